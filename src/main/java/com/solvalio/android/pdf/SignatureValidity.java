package com.solvalio.android.pdf;

/**
 * What a signature check found. Every part counts as valid until a check proves otherwise; a
 * signature that has not been tested is neither valid nor invalid.
 */
public class SignatureValidity {
	private boolean tested;
	/**
	 * This starts true, and a check clears it on failure. An untested signature is still kept out
	 * of isAllValid and isNotValid by the tested field.
	 */
	private boolean validSignatureObject = true;
	private boolean validCertificateChain = true;
	/**
	 * Unlike the other checks, this starts false, so trust has to be set explicitly. It plays no
	 * part in isAllValid or isNotValid.
	 */
	private boolean trustedChain;
	private boolean validSignatureHash = true;
	/**
	 * isAllValid and isNotValid both ignore this flag, so a later update must be checked
	 * separately.
	 */
	private boolean contentAppended;
	private Throwable exception;
	private String message;

	public void setTested(boolean tested) {
		this.tested = tested;
	}

	public void setValidSignatureObject(boolean valid) {
		validSignatureObject = valid;
	}

	public void setValidCertificateChain(boolean valid) {
		validCertificateChain = valid;
	}

	public void setTrustedChain(boolean trusted) {
		trustedChain = trusted;
	}

	public void setValidSignatureHash(boolean valid) {
		validSignatureHash = valid;
	}

	/** Bytes follow the signed ranges: the document was changed by a later update. */
	public void setContentAppended(boolean appended) {
		contentAppended = appended;
	}

	/**
	 * This records the failure that ended the check together with a readable message; both are
	 * stored as given, null included.
	 */
	public void setException(Throwable exception, String message) {
		this.exception = exception;
		this.message = message;
	}

	public boolean isTested() {
		return tested;
	}

	public boolean isValidSignatureObject() {
		return validSignatureObject;
	}

	public boolean isValidCertificateChain() {
		return validCertificateChain;
	}

	public boolean isValidSignatureHash() {
		return validSignatureHash;
	}

	public boolean isContentAppended() {
		return contentAppended;
	}

	public boolean isTrustedChain() {
		return trustedChain;
	}

	public Throwable getException() {
		return exception;
	}

	public String getMessage() {
		return message;
	}

	/** Tested, and the object, the hash and the certificate chain all hold. */
	public boolean isAllValid() {
		return tested && validSignatureObject && validSignatureHash && validCertificateChain;
	}

	/** Tested, and the signature object or the hash is wrong. A chain that fails alone is not enough. */
	public boolean isNotValid() {
		return tested && (!validSignatureObject || !validSignatureHash);
	}
}
