/*
 * Wraps any input stream with a one-byte look-ahead. peek reads a byte into next and keeps it
 * until read, advance or the array read consumes it, and position counts only the bytes consumed.
 */
package com.solvalio.android.pdf.parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A PeekInputStream over any input stream, holding one byte of look-ahead.
 */
public class PeekableInputStream extends PeekInputStream
{
	private final InputStream in;
	/**
	 * -2 means no byte is held. -1 is a held end of stream, so repeated peeks at the end do not
	 * read the stream again.
	 */
	private int next = -2;
	private long position;

	public PeekableInputStream(InputStream in)
	{
		this.in = in;
	}

	public PeekableInputStream(byte[] data)
	{
		this(new ByteArrayInputStream(data));
	}

	@Override
	public int peek() throws IOException
	{
		if (next == -2)
			next = in.read();
		return next;
	}

	/**
	 * Consumes the byte that peek shows.
	 */
	public void advance() throws IOException
	{
		read();
	}

	@Override
	public int read() throws IOException
	{
		int b = peek();
		if (b != -1) {
			next = -2;
			// End of stream leaves next and position as they are.
			position++;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
			return 0;
		int n = 0;
		// A peeked byte is delivered first and the rest is filled from the stream: after peek
		// returns 'A', read(b, 0, 4) puts 'A' in b[0] and up to 3 more bytes after it.
		if (next != -2) {
			if (next == -1)
				return -1;
			b[off] = (byte) next;
			next = -2;
			n = 1;
		}
		int r = n < len ? in.read(b, off + n, len - n) : 0;
		if (r > 0)
			n += r;
		// This happens only when nothing was held and the stream is at its end.
		if (n == 0)
			return -1;
		position += n;
		return n;
	}

	@Override
	public long getPosition()
	{
		return position;
	}

	@Override
	public void close() throws IOException
	{
		in.close();
	}
}
