package com.solvalio.android.pdf.source;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The bytes of a PDF file, read and written at absolute offsets.
 */
public interface PDFContent
{
	/**
	 * Adds b after the current last byte.
	 */
	void append(byte[] b) throws IOException;

	void close();

	long length() throws IOException;

	int read(long pos) throws IOException;

	/**
	 * Returns the count copied, which may be less than len, or -1 at the end.
	 */
	int read(long pos, byte[] b, int off, int len) throws IOException;

	void setBytes(byte[] b, long pos) throws IOException;

	void writeContents(OutputStream os) throws IOException;

	void writeContents(OutputStream os, long off, long len) throws IOException;
}
