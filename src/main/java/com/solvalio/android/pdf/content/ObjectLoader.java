/*
 * Defines how a store entry produces the object for a reference, given the store and an encryption
 * environment, and how it checks the object's header for that reference.
 */
package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.IndirectReference;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.security.PdfEncryption;

public interface ObjectLoader
{
	PdfObject loadObject(PDFObjectStore document, PdfEncryption environment, IndirectReference ref) throws PDFException;

	void verifyHeader(PDFObjectStore doc, IndirectReference ref) throws PDFException;
}
