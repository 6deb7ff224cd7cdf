package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.objects.IndirectReference;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.security.PdfEncryption;

/**
 * An object created in memory and added to a document.
 */
public class NewObject implements ObjectLoader
{
	/**
	 * Held strongly, unlike objects read from the file, so it is never dropped before saving.
	 */
	private final PdfObject object;

	public NewObject(PdfObject object)
	{
		this.object = object;
	}

	public PdfObject getObject()
	{
		return object;
	}

	@Override
	public PdfObject loadObject(PDFObjectStore document, PdfEncryption encryption, IndirectReference ref)
	{
		// The same instance is returned every time, so changes made to it are what gets saved. It
		// is returned as it is, never decrypted.
		return object;
	}

	/**
	 * An object in memory has no file header to check.
	 */
	@Override
	public void verifyHeader(PDFObjectStore doc, IndirectReference ref)
	{
	}
}
