/*
 * Wraps an input stream so that each byte read passes through an RC4 keystream and is decrypted in
 * place as it arrives.
 */
package com.solvalio.android.pdf.filter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decrypts (or encrypts) with RC4 the bytes read through it.
 */
public class RC4InputStream extends FilterInputStream
{
	private final RC4Cipher cipher;

	public RC4InputStream(InputStream in, byte[] key, int keyLength)
	{
		super(in);
		cipher = new RC4Cipher(key, 0, keyLength);
	}

	@Override
	public int read() throws IOException
	{
		byte[] b = new byte[1];
		// Goes through the array read so the byte is also decrypted, and the & 0xff turns the
		// signed byte into a value from 0 to 255.
		return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		int n = in.read(b, off, len);
		// Only the n bytes actually read are run through the cipher, so the keystream stays in
		// step with the stream position; at end of stream (-1) nothing is touched.
		if (n > 0)
			cipher.crypt(b, off, b, off, n);
		return n;
	}
}
