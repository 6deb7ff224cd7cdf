package com.solvalio.android.pdf.security;

import com.solvalio.android.pdf.SignatureValidity;

import java.security.cert.Certificate;

/**
 * Checks one signature: verifyObject once, then updateHash with every block of the file in order,
 * then verifyHash.
 */
public interface SignatureChecker {
	SignatureValidity verifyObject();

	/**
	 * fileOffset is the file position of data[0], and only the first length bytes of data count.
	 */
	SignatureValidity updateHash(byte[] data, int fileOffset, int length);

	SignatureValidity verifyHash();

	Certificate[] getCertificates();

	SignatureValidity getValidity();
}
