package com.solvalio.android.pdf.security;

import com.solvalio.android.pdf.PDFException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encrypts and decrypts the strings and streams of one object, keyed by its object and
 * generation numbers.
 */
public interface CryptFilter
{
	/**
	 * The size that length bytes take once encrypted.
	 */
	int getEncryptedSize(int length);

	/**
	 * objNum and genNum select each object's key, so equal bytes in two objects encrypt
	 * differently.
	 */
	InputStream openCipherStream(int objNum, int genNum, InputStream in);

	String getAlgorithmName();

	void copyThroughCipher(int objNum, int genNum, InputStream in, OutputStream out) throws IOException, PDFException;

	void writeCipherOutput(int objNum, int genNum, byte[] data, OutputStream out) throws IOException;

	byte[] applyCipher(int objNum, int genNum, byte[] data);

	byte[] decryptBytes(int objNum, int genNum, byte[] data) throws IOException, PDFException;
}
