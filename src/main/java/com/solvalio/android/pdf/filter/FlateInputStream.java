/*
 * Inflates zlib data read from source with java.util.zip.Inflater. Compressed input is fed in
 * 512-byte chunks only when the inflater produces nothing, and each inflated chunk goes to
 * BufferedDecoderStream through fill.
 */
package com.solvalio.android.pdf.filter;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

public class FlateInputStream extends BufferedDecoderStream {
	protected Inflater inflater = new Inflater();
	protected byte[] inBuf = new byte[512];

	public FlateInputStream(InputStream source) {
		super(source);
	}

	@Override
	protected int fill(byte[] buffer) throws IOException {
		try {
			// First drains any output the inflater can still produce from earlier input.
			int len = inflater.inflate(buffer);
			while (len == 0 && !inflater.finished()) {
				int l = source.read(inBuf, 0, inBuf.length);
				// If source runs out before the stream finishes, the result is end of stream.
				if (l == EOF)
					return EOF;
				inflater.setInput(inBuf, 0, l);
				len = inflater.inflate(buffer);
			}
			return len == 0 ? EOF : len;
		} catch (DataFormatException e) {
			String m = e.getMessage();
			// The IOException subclass lets read report bad data through its declared exception.
			throw new ZipException(m != null ? m : "Invalid ZLIB data format");
		}
	}

	@Override
	public synchronized void reset() throws IOException {
		// The inflater is cleared so decoding restarts from the source's marked position.
		inflater.reset();
		super.reset();
	}
}
