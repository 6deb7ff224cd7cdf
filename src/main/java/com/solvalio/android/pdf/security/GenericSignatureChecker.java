package com.solvalio.android.pdf.security;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SignatureValidity;

/**
 * For a signature whose sub-filter no checker knows: it is tested, found neither valid nor
 * invalid, and says why.
 */
public class GenericSignatureChecker extends NullSignatureChecker {
	private String filter;
	private String subFilter;

	public GenericSignatureChecker(String filter, String subFilter) {
		this.filter = filter;
		this.subFilter = subFilter;
	}

	@Override
	public SignatureValidity verifyObject() {
		SignatureValidity validity = getValidity();
		// Marked as tested, so it does not show as untested. The inherited hash methods change
		// nothing.
		validity.setTested(true);
		validity.setValidCertificateChain(false);
		validity.setException(new PDFException("Unsupported signature: " + filter + " / " + subFilter),
				"Unsupported signature sub-filter " + subFilter + ".");
		return validity;
	}
}
