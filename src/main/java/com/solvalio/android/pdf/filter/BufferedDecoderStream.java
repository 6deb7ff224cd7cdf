/*
 * Turns a decoder that produces output in chunks into an InputStream. A subclass implements fill
 * to write the next decoded chunk into buffer and return its length. The read methods hand out
 * bytes from buffer[pos, limit) and call fill again once that range is used up. Mark and reset are
 * passed to source, and reset also drops any decoded bytes still buffered.
 */
package com.solvalio.android.pdf.filter;

import java.io.IOException;
import java.io.InputStream;

public abstract class BufferedDecoderStream extends InputStream {
	protected InputStream source;
	protected byte[] buffer;
	protected int pos, limit;
	
	protected static final int EOF = -1;

	protected BufferedDecoderStream(InputStream source) {
		this(source, 512);
	}
	
	protected BufferedDecoderStream(InputStream source, int bufSize) {
		buffer = new byte[bufSize];
		pos = 0;
		limit = 0;
		this.source = source;
	}
	
	@Override
	public synchronized void mark(int readlimit) {
		source.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return source.markSupported();
	}

	/**
	 * Returns the number of bytes written from index 0. Zero or EOF means there is no more output,
	 * and the read methods then report end of stream.
	 */
	protected abstract int fill(byte[] buffer) throws IOException;
	
	@Override
	public int read() throws IOException {
		if (pos >= limit) {
			limit = fill(buffer);
			pos = 0;
		}
		// The mask keeps a 0xFF data byte (255) apart from EOF (-1).
		return pos < limit ? buffer[pos++] & 0xff : EOF;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int total = 0;
		
		if (pos < limit) {
			total = Math.min(length, limit-pos);
			System.arraycopy(this.buffer, pos, buffer, offset, total);
			offset += total;
			length -= total;
			pos += total;
		}
		
		while (length > 0) {
			limit = fill(this.buffer);
			pos = 0;
			// Once fill reports no data, the call returns the bytes already copied, or EOF when
			// none were copied.
			if (limit <= 0) {
				if (total == 0)
					total = EOF;
				break;
			}
			int copied = Math.min(length, limit);
			System.arraycopy(this.buffer, 0, buffer, offset, copied);
			offset += copied;
			length -= copied;
			total += copied;
			pos += copied;
		}

		return total;
	}

	@Override
	public synchronized void reset() throws IOException {
		pos = 0;
		limit = 0;
		source.reset();
	}
}
