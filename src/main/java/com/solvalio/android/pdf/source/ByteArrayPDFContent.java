/*
 * Keeps a document's bytes in one array that grows as needed, where length counts the bytes in use
 * and may be less than the array's size. Reads and writes are synchronized on the object, so they
 * see the array and length together.
 */
package com.solvalio.android.pdf.source;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * PDF content held in memory.
 */
public class ByteArrayPDFContent implements PDFContent
{
	/**
	 * May be longer than length after growth; bytes past length are spare.
	 */
	private byte[] bytes;
	private int length;

	public ByteArrayPDFContent(byte[] bytes)
	{
		this.bytes = bytes;
		length = bytes.length;
	}

	@Override
	public synchronized void append(byte[] b)
	{
		// Appending writes at the current length, so setBytes grows the array when needed.
		setBytes(b, length);
	}

	/**
	 * Memory holds nothing to release.
	 */
	@Override
	public void close()
	{
	}

	@Override
	public synchronized long length()
	{
		return length;
	}

	@Override
	public synchronized int read(long pos)
	{
		// Masking with 0xff gives 0 to 255, which keeps -1 free for the end of the content.
		return pos < length ? bytes[(int) pos] & 0xff : -1;
	}

	@Override
	public synchronized int read(long pos, byte[] b, int off, int len)
	{
		if (pos >= length)
			return -1;
		// Copies no more than remain: with length 10, pos 8 and len 5, n is 2.
		int n = (int) Math.min(len, length - pos);
		System.arraycopy(bytes, (int) pos, b, off, n);
		return n;
	}

	@Override
	public synchronized void setBytes(byte[] b, long pos)
	{
		int end = (int) pos + b.length;
		if (end > bytes.length)
			bytes = Arrays.copyOf(bytes, Math.max(end, bytes.length * 2));
		System.arraycopy(b, 0, bytes, (int) pos, b.length);
		length = Math.max(length, end);
	}

	@Override
	public synchronized void writeContents(OutputStream os) throws IOException
	{
		// Writes only the used bytes, not the spare capacity.
		os.write(bytes, 0, length);
	}

	@Override
	public synchronized void writeContents(OutputStream os, long off, long len) throws IOException
	{
		os.write(bytes, (int) off, (int) len);
	}
}
