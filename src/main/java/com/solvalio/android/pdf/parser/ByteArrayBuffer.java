package com.solvalio.android.pdf.parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A growing array of bytes.
 */
public class ByteArrayBuffer
{
	private byte[] buf;
	private int count;

	public ByteArrayBuffer()
	{
		this(64);
	}

	public ByteArrayBuffer(int capacity)
	{
		// A capacity of 0 or less becomes 1.
		buf = new byte[Math.max(1, capacity)];
	}

	/**
	 * A buffer holding a copy of initial.
	 */
	public ByteArrayBuffer(byte[] initial)
	{
		buf = Arrays.copyOf(initial, Math.max(1, initial.length));
		count = initial.length;
	}

	private void ensure(int extra)
	{
		// Grows to double the size, or to exactly the size needed when that is more. A 64-byte
		// array holding 60 bytes grows to 128 when 10 more are appended.
		if (count + extra > buf.length)
			buf = Arrays.copyOf(buf, Math.max(buf.length * 2, count + extra));
	}

	public void append(byte b)
	{
		ensure(1);
		buf[count++] = b;
	}

	public void append(byte[] b)
	{
		append(b, 0, b.length);
	}

	public void append(byte[] b, int off, int len)
	{
		ensure(len);
		System.arraycopy(b, off, buf, count, len);
		count += len;
	}

	public byte byteAt(int i)
	{
		return buf[i];
	}

	public int size()
	{
		return count;
	}

	public byte[] toByteArray()
	{
		return Arrays.copyOf(buf, count);
	}

	/**
	 * The first len bytes.
	 */
	public byte[] toByteArray(int len)
	{
		return Arrays.copyOf(buf, len);
	}

	/**
	 * The bytes from index from up to, not including, index to.
	 */
	public byte[] copyRange(int from, int to)
	{
		return Arrays.copyOfRange(buf, from, to);
	}

	public InputStream toInputStream(int offset)
	{
		// The stream shares the current array and ends at the size at this call, so later appends
		// do not show in it.
		return new ByteArrayInputStream(buf, offset, count - offset);
	}

	/**
	 * A copy of the content followed by suffix.
	 */
	public byte[] withSuffix(byte[] suffix)
	{
		// copyOf pads to the new length with zeros, and the suffix then fills that padding.
		byte[] b = Arrays.copyOf(buf, count + suffix.length);
		System.arraycopy(suffix, 0, b, count, suffix.length);
		return b;
	}

	public void writeTo(OutputStream out) throws IOException
	{
		out.write(buf, 0, count);
	}
}
