package com.solvalio.android.pdf.security;

import com.solvalio.android.pdf.SignatureValidity;

import java.security.cert.Certificate;

/**
 * Used when no checker could be built for a signature (its classes failed to load): the signature
 * stays untested.
 */
public class NullSignatureChecker implements SignatureChecker {
	/**
	 * The same object is returned by every method and never altered here, so it keeps its initial
	 * state.
	 */
	private SignatureValidity validity = new SignatureValidity();

	@Override
	public SignatureValidity verifyObject() {
		return validity;
	}

	@Override
	public SignatureValidity updateHash(byte[] data, int fileOffset, int length) {
		return validity;
	}

	@Override
	public SignatureValidity verifyHash() {
		return validity;
	}

	@Override
	public Certificate[] getCertificates() {
		// There are no certificates: this returns null, not an empty array.
		return null;
	}

	@Override
	public SignatureValidity getValidity() {
		return validity;
	}
}
