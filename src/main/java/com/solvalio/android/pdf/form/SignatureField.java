/*
 * Declares what a signature field offers: whether it has been signed, clearing it, its validity,
 * and reading or setting the name, reason, location and time stored with it.
 */
package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SignatureValidity;

import java.util.Date;

/**
 * A signature field.
 */
public interface SignatureField extends FormField {
	boolean clearSignature();

	Date getSignDateTime();

	String getSignLocation();

	String getSignName();

	String getSignReason();

	SignatureValidity getSignatureValidity();

	boolean hasBeenSigned();

	boolean isSignAuthor();

	void setSignDateTime(Date date) throws PDFException;

	void setSignLocation(String location) throws PDFException;

	void setSignName(String name) throws PDFException;

	void setSignReason(String reason) throws PDFException;
}
