package com.solvalio.android.pdf.filter;

/**
 * Implements the RC4 encryption algorithm.
 */
public class RC4Cipher implements Cloneable {

	/**
	 * Permutation state, with i and j as the keystream indices.
	 */
	private byte[] sbox = new byte[256];
	private short i = 0, j = 0;

	public RC4Cipher(byte[] key, int offset, int length) {
		for (int i = 0; i < 256; i++)
			sbox[i] = (byte) i;

		// now swap bytes in sbox
		for (int i = 0; i < 256; i++) {
			byte b = sbox[i];
			// + binds before &, so signed key and sbox bytes still give j modulo 256. Key bytes
			// cycle over length.
			j = (short) (j + key[this.i + offset] + b & 0xff);
			sbox[i] = sbox[j];
			sbox[j] = b;
			if (++this.i >= length)
				this.i = 0;
		}

		// The indices start at zero for keystream generation.
		this.i = 0;
		this.j = 0;
	}

	/**
	 * Encrypts/decrypts the data from the specified data array, starting at the given offset, and writes the result
	 * to the destination array starting at the given offset.
	 * 
	 * @param data
	 *            The data array to read data from.
	 * @param off
	 *            The byte offset defining the start position where data is read from the data array.
	 * @param result
	 *            The data array to write data to.
	 * @param offset
	 *            The byte offset defining the start position where encrypted data is written.
	 * @param length
	 *            The number of bytes to be en/decrypted.
	 */
	public synchronized void crypt(byte[] data, int off, byte[] result, int offset, int length) {
		short t;
		while (length-- > 0) {
			i = (short) (i + 1 & 0xff);
			t = sbox[i];
			// t holds a signed byte; masking j afterwards keeps it within 0..255.
			j += t;
			j = (short) (j & 0xff);
			sbox[i] = sbox[j];
			sbox[j] = (byte) t;
			t = (short) (t + sbox[i]);
			t = (short) (t & 0xff);
			// Each call continues the same keystream, so chunks must go through one instance in
			// order. XOR makes encryption and decryption the same operation.
			result[offset++] = (byte) (data[off++] ^ sbox[t]);
		}
	}

	/**
	 * Encrypts/decrypts the whole data array and writes the result to the destination array.
	 * 
	 * @param data
	 *            The data array to read data from.
	 * @param result
	 *            The byte array to receive the en/decrypted data.
	 */
	public void crypt(byte[] data, byte[] result) {
		crypt(data, 0, result, 0, data.length);
	}

	/**
	 * Encrypts/decrypts the first bytes of the data array and writes the result to the destination array.
	 * 
	 * @param data
	 *            The data array to read data from.
	 * @param result
	 *            The byte array to receive the en/decrypted data.
	 * @param length
	 *            The amount of bytes in the plain data slice to be en/decrypted.
	 */
	public void crypt(byte[] data, byte[] result, int length) {
		crypt(data, 0, result, 0, length);
	}
}
