/*
 * Reads a PDFContent source as a byte stream from a chosen offset, with one byte of lookahead
 * through peek. Single-byte reads and peeks go through a 64-byte buffer that is refilled from the
 * current position. Bulk reads copy from that buffer when it holds more than was asked for, and
 * otherwise read straight from the source. position counts the bytes consumed, and length caps
 * reads at the source's size.
 */
package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.parser.PeekInputStream;
import com.solvalio.android.pdf.source.PDFContent;

import java.io.IOException;

public class PDFContentInputStream extends PeekInputStream
{
	private PDFContent content;
	private long position;
	private long length;
	private byte[] buffer = new byte[64];
	private int bufferOffset = 0;
	private int bufferCount = 0;

	public PDFContentInputStream(PDFContent source) throws PDFException
	{
		try {
			content = source;
			position = 0;
			length = content.length();
		} catch (IOException e) {
			throw new PDFException("Error creating PDF input stream.", e);
		}
	}

	/**
	 * The buffer starts empty, so the first read fetches from initialPosition.
	 */
	public PDFContentInputStream(PDFContent source, long initialPosition) throws PDFException
	{
		try {
			content = source;
			position = initialPosition;
			length = content.length();
		} catch (IOException e) {
			throw new PDFException("Error creating PDF input stream.", e);
		}
	}

	@Override
	public long getPosition()
	{
		return position;
	}

	@Override
	public int peek() throws IOException
	{
		if (position < length) {
			if (bufferOffset < bufferCount)
				return buffer[bufferOffset] & 0xff;

			// peek fills the buffer without moving position, so the next read returns this same
			// byte from the buffer.
			bufferCount = content.read(position, buffer, 0, buffer.length);

			if (bufferCount > 0) {
				bufferOffset = 0;
				return buffer[bufferOffset] & 0xff;
			}
		}

		return -1;
	}

	@Override
	public int read() throws IOException
	{
		if (position < length) {
			if (bufferOffset < bufferCount) {
				position++;
				return buffer[bufferOffset++] & 0xff;
			}

			// The refill starts at position, which is just past the last buffered byte because
			// each buffered byte advanced position by one.
			bufferCount = content.read(position, buffer, 0, buffer.length);

			if (bufferCount > 0) {
				position++;
				bufferOffset = 0;
				return buffer[bufferOffset++] & 0xff;
			}
		}

		return -1;
	}

	@Override
	public int read(byte[] bytes) throws IOException
	{
		return read(bytes, 0, bytes.length);
	}

	@Override
	public int read(byte[] bytes, int offset, int count) throws IOException
	{
		// The count is clamped to what remains: at position 90 of 100, a request for 20 gives len
		// 10. At the end len is 0, and -1 is returned.
		int len = (int) Math.min(length - position, count);

		if (len > 0) {
			if (bufferOffset < bufferCount) {
				// The buffer is used only when it holds strictly more than len bytes; an exact fit
				// also goes to the direct read below.
				if (bufferCount - bufferOffset > len) {
					System.arraycopy(buffer, bufferOffset, bytes, offset, len);
					bufferOffset += len;
				} else {
					// The read request exceeds the buffered data... Read directly from the source
					bufferCount = 0;
					// The buffer is dropped because position moves past the bytes it holds.
					content.read(position, bytes, offset, len);
				}
			} else
				content.read(position, bytes, offset, len);

			position += len;
		} else
			len = -1;

		return len;
	}
}
