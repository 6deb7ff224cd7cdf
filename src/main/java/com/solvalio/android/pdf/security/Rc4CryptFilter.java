/*
 * Encrypts and decrypts PDF object data with RC4 under a key derived for each object. Each method
 * takes the MD5 of the first keyLength/8 bytes of the file key, followed by the object number as 3
 * bytes and the generation number as 2 bytes, and keys RC4 with the first min(16, keyLength/8 + 5)
 * bytes of that digest. As RC4 is a symmetric stream cipher, the same run both encrypts and
 * decrypts and leaves the length unchanged.
 */
package com.solvalio.android.pdf.security;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.filter.MD5Digest;
import com.solvalio.android.pdf.filter.RC4Cipher;
import com.solvalio.android.pdf.filter.RC4InputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Rc4CryptFilter implements CryptFilter {
	/**
	 * Key length in bits, divided by 8 wherever the key is read.
	 */
	private int keyLength;
	private byte[] key;

	public Rc4CryptFilter(int keyLength, byte[] key) {
		this.keyLength = keyLength;
		this.key = key;
	}

	@Override
	public int getEncryptedSize(int length) {
		return length;
	}

	@Override
	public InputStream openCipherStream(int objNum, int genNum,
			InputStream stream) {
		final int keyByteLength = keyLength / 8;	

		// Example: a 40-bit key gives 5 + 5 = 10 key bytes, and a 128-bit key gives min(16, 21) =
		// 16.
		int keySize = Math.min(16, (keyByteLength) + 5);
		MD5Digest md5 = new MD5Digest();
		md5.update(key, 0, keyByteLength);
		md5.updateInt(objNum, 3);
		md5.updateInt(genNum, 2);
		byte[] decryptKey = md5.digest();

		return new RC4InputStream(stream, decryptKey, keySize);
	}

	@Override
	public String getAlgorithmName() {
		return "RC4";
	}

	@Override
	public void copyThroughCipher(int objNum, int genNum, InputStream in,
			OutputStream out) throws IOException, PDFException {
		final int keyByteLength = keyLength / 8;		
		int keySize = Math.min(16, (keyByteLength) + 5);
		MD5Digest md5 = new MD5Digest();
		md5.update(key, 0, keyByteLength);
		md5.updateInt(objNum, 3);
		md5.updateInt(genNum, 2);

		byte[] digest = md5.digest();
		// One cipher serves all chunks, so the keystream carries on across reads instead of
		// restarting for each buffer.
		RC4Cipher cipher = new RC4Cipher(digest, 0, keySize);

		byte[] buf = new byte[5120];
		byte[] cipherOutput = new byte[5120];
		int bytesRead = in.read(buf);
		while (bytesRead > 0) {
			cipher.crypt(buf, 0, cipherOutput, 0, bytesRead);
			out.write(cipherOutput, 0, bytesRead);
			bytesRead = in.read(buf);
		}
	}

	@Override
	public void writeCipherOutput(int objNum, int genNum, byte[] original, OutputStream out)
			throws IOException {
		byte[] cipherOutput = applyCipher(objNum, genNum, original);
		out.write(cipherOutput);
	}
	
	@Override
	public byte[] applyCipher(int objNum, int genNum, byte[] original) {
		final int keyByteLength = keyLength / 8;		
		int keySize = Math.min(16, (keyByteLength) + 5);
		MD5Digest md5 = new MD5Digest();
		md5.update(key, 0, keyByteLength);
		md5.updateInt(objNum, 3);
		md5.updateInt(genNum, 2);

		byte[] digest = md5.digest();
		// A fresh cipher on each call starts the keystream from its beginning, so all of an
		// object's bytes must be passed in one call.
		RC4Cipher cipher = new RC4Cipher(digest, 0, keySize);
		
		byte[] output = new byte[original.length];
		cipher.crypt(original, output);
		
		return output;
	}
	
	@Override
	public byte[] decryptBytes(int objNum, int genNum, byte[] original) throws IOException, PDFException {
		return applyCipher(objNum, genNum, original);
	}
}
