package com.solvalio.android.pdfViewer.model;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdfProcess.PDFDocument;

/**
 * Finds how a destination names a page of a document.
 */
public class PageReferences {
	/**
	 * The reference to the page pageIndex of the document that holds dict.
	 */
	public static PdfObject getPageReference(PdfDictionary dict, int pageIndex) throws PDFException {
		// Only a dictionary whose document is a PDFDocument can name pages; any other, null
		// included, throws.
		if (!(dict.getDocument() instanceof PDFDocument)) {
			throw new PDFException("Not a page of a document: " + pageIndex);
		}
		return ((PDFDocument) dict.getDocument()).getPage(pageIndex).getReference();
	}
}
