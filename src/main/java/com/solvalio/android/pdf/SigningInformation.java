package com.solvalio.android.pdf;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * The private key and certificate chain that sign a document, taken from one alias of a key store.
 */
public class SigningInformation {
	private PrivateKey privateKey;
	private Certificate[] certificateChain;

	public SigningInformation(KeyStore keyStore, String alias, String password) throws GeneralSecurityException {
		// A null password is passed on as a null char array, not an empty one.
		privateKey = (PrivateKey) keyStore.getKey(alias, password == null ? null : password.toCharArray());
		// KeyStore.getKey returns null when the alias is missing or holds no key; a key that is
		// not a PrivateKey fails the cast.
		if (privateKey == null) {
			throw new GeneralSecurityException("No private key under the alias " + alias);
		}
		certificateChain = keyStore.getCertificateChain(alias);
		// When the store has no chain for the alias, the single certificate is used instead, so
		// the chain is never null or empty after construction.
		if (certificateChain == null || certificateChain.length == 0) {
			Certificate certificate = keyStore.getCertificate(alias);
			if (certificate == null) {
				throw new GeneralSecurityException("No certificate under the alias " + alias);
			}
			certificateChain = new Certificate[] {certificate};
		}
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public Certificate[] getCertificateChain() {
		return certificateChain;
	}

	/** The signer's own certificate: the first of the chain. */
	public Certificate getSignerCertificate() {
		// Index 0 always exists, because the constructor leaves at least one certificate.
		return certificateChain[0];
	}
}
