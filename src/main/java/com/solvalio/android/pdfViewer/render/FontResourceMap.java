package com.solvalio.android.pdfViewer.render;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;

import java.util.Collections;
import java.util.Enumeration;

/**
 * The /Font dictionary of a resource dictionary: font names and their font dictionaries.
 */
public class FontResourceMap {
	private final PdfDictionary fonts;

	/**
	 * @param fonts
	 *            the /Font dictionary, or null when there is none
	 */
	public FontResourceMap(PdfDictionary fonts) {
		this.fonts = fonts;
	}

	public Enumeration<String> keys() {
		// With no /Font dictionary the enumeration is empty, never null.
		return fonts != null ? fonts.keys() : Collections.<String> emptyEnumeration();
	}

	public PdfDictionary getDictionary(String name) throws PDFException {
		PdfObject o = fonts != null ? fonts.get(name) : null;
		// A missing name gives null, and so does an entry that is not a dictionary; no parent map
		// is consulted.
		return o instanceof PdfDictionary ? (PdfDictionary) o : null;
	}
}
