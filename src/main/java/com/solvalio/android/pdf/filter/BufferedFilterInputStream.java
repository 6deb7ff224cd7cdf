/*
 * Chains filters by buffering: fetch, written by subclasses, fills buffer[dataPos, dataEnd) with
 * output, and ensureData supplies input in sourceBuffer[fillStart, fillEnd). When the source is
 * also a BufferedFilterInputStream, that stream's output buffer serves directly as this stream's
 * input, so no copy is made. After eof is set or an IOException is stored, refill does nothing
 * more, and read and skip rethrow the stored error.
 */
package com.solvalio.android.pdf.filter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class BufferedFilterInputStream extends FilterInputStream {
	protected byte[] buffer;
	protected byte[] sourceBuffer;
	protected int fillEnd = 0, fillStart = 0;

	protected boolean eof;

	protected IOException ioError;

	protected int dataEnd = 0, dataPos = 0, lookAhead;

	public BufferedFilterInputStream(InputStream source, int sourceBufferSize, int bufferSize, int lookAhead) {
		super(source);
		this.lookAhead = lookAhead;
		// Space for lookAhead bytes plus one more is reserved past bufferSize.
		buffer = new byte[bufferSize + lookAhead + 1];
		ioError = null;
		eof = false;
		// Shares the upstream output buffer so it can be read in place.
		if (source instanceof BufferedFilterInputStream) {
			sourceBuffer = ((BufferedFilterInputStream) source).buffer;
		} else {
			sourceBuffer = new byte[sourceBufferSize];
		}
	}

	@Override
	public synchronized int available() {
		if (dataEnd <= dataPos)
			refill();

		return dataEnd - dataPos;
	}

	/**
	 * Returns true while unconsumed input remains; otherwise it loads more and returns false on
	 * eof, a stored error, or an empty read.
	 */
	protected boolean ensureData() {
		if (fillEnd <= fillStart) {
			if (eof || ioError != null) {
				return false;
			}

			try {
				if (in instanceof BufferedFilterInputStream) {
					BufferedFilterInputStream bin = (BufferedFilterInputStream) in;
					// Hands the consumed position back to the upstream stream. After its refill,
					// this stream's input window becomes upstream's new output window.
					bin.dataPos = fillStart;
					bin.refill();
					sourceBuffer = bin.buffer;
					fillStart = bin.dataPos;
					fillEnd = bin.dataEnd;
				} else {
					fillStart = 0;
					// A -1 result from read leaves fillEnd below fillStart, so the check below
					// returns false.
					fillEnd = in.read(sourceBuffer, fillStart, sourceBuffer.length);
				}
			} catch (IOException e) {
				ioError = e;
				return false;
			}

			if (fillEnd <= fillStart) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Skips until skip reports end (-1) or an error is stored, keeping the first IOException. The
	 * input window is then emptied.
	 */
	public synchronized void drain() {
		try {
			while (!eof && ioError == null) {
				if (skip(Long.MAX_VALUE) < 0) {
					eof = true;
				}
			}
		} catch (IOException e) {
			if (ioError == null)
				ioError = e;
		}
		fillEnd = fillStart = 0;
	}

	/**
	 * Called by refill after clearBuffer, so output is written from index 0 and dataEnd is
	 * advanced.
	 */
	public abstract void fetch();

	protected void refill() {
		if (eof || ioError != null) {
			return;
		}
		clearBuffer();
		fetch();
	}

	protected void clearBuffer() {
		dataEnd = dataPos = 0;
	}

	@Override
	public synchronized int read() throws IOException {
		if (dataEnd <= dataPos) {
			refill();
			// The stored error is checked first, so a failed fetch throws instead of looking like
			// end of stream.
			if (ioError != null) {
				throw ioError;
			}
			if (dataEnd <= dataPos) {
				return -1;
			}
		}
		return buffer[dataPos++] & 0xff;
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (b == null) {
			// With a null array, len bytes are skipped and the result is len, or -1 if the stream
			// ended first.
			len = (int) skip(len);
		} else if (len > 0) {

			if (dataEnd <= dataPos) {
				refill();
				if (dataEnd <= dataPos) {
					if (ioError != null) {
						throw ioError;
					}
					return -1;
				}
			}
			// At most the bytes already buffered are copied, so a call can return fewer than len
			// without refilling.
			int avail = dataEnd - dataPos;
			if (len > avail) {
				len = avail;
			}
			System.arraycopy(buffer, dataPos, b, off, len);
			off += len;
			dataPos += len;
		}

		return len;
	}

	@Override
	public synchronized long skip(long n) throws IOException {
		long remaining = n;
		while (remaining > 0) {
			if (dataEnd <= dataPos) {
				refill();
				if (dataEnd <= dataPos) {
					if (ioError != null) {
						throw ioError;
					}
					return -1;
				}
			}

			int avail = dataEnd - dataPos;
			// For example, with 10 bytes buffered and 25 requested, the 10 are consumed, a refill
			// follows and 15 remain. The result is n, or -1 if the stream ends before all are
			// skipped.
			if (avail >= remaining) {
				dataPos += remaining;
				remaining = 0;
			} else {
				dataPos += avail;
				remaining -= avail;
			}
		}
		return n;
	}
}
