/*
 * Serves PDF bytes from a file by forwarding each read, write, append and copy to a
 * RandomAccessFileWrapper. The one-argument constructor opens the file with mode r. close releases
 * the wrapper and reports any failure instead of throwing it, and finalize closes the wrapper only
 * if close was never called.
 */
package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.source.PDFContent;
import com.solvalio.android.debug.DebugFlags;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class RandomAccessPDFContent implements PDFContent {
	
	private RandomAccessFileWrapper raf;

	public RandomAccessPDFContent(File file) throws IOException {
		raf = new RandomAccessFileWrapper(file, "r");
	}
	
	public RandomAccessPDFContent(File file, String mode) throws IOException {
		raf = new RandomAccessFileWrapper(file, mode);
	}

	@Override
	public void append(byte[] bytes) throws IOException {
		raf.append(bytes);
	}

	@Override
	public void close() {
		try {
			raf.close();
		} catch (Throwable t) {
			DebugFlags.report(t);
		}
		// After this, raf is null, so any further call on this object throws a
		// NullPointerException.
		raf = null;
	}
	
	@Override
	protected void finalize() {
		try {
			if (raf != null) {
				raf.close();
			}
		} catch (IOException ignored) {
		} finally {
			raf = null;
		}
	}

	@Override
	public long length() throws IOException {
		return raf.length();
	}

	@Override
	public int read(long ofs) throws IOException {
		return raf.readUnsignedByteAt(ofs);
	}

	@Override
	public int read(long position, byte[] arr, int off, int len)
			throws IOException {
		return raf.readAt(position, arr, off, len);
	}

	@Override
	public void setBytes(byte[] bytes, long position) throws IOException {
		raf.writeAt(bytes, position);
	}

	@Override
	public void writeContents(OutputStream os) throws IOException {
		// Copies the whole file, from offset 0 for its current length.
		raf.copyTo(os, 0, raf.length());
	}

	@Override
	public void writeContents(OutputStream os, long offset, long len) throws IOException {
		raf.copyTo(os, offset, len);
	}
}
