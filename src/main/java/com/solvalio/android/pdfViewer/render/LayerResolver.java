package com.solvalio.android.pdfViewer.render;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.parser.PdfLayer;

/**
 * Gives the layer of an optional content group dictionary.
 */
public interface LayerResolver {
	/**
	 * May throw a PDFException.
	 */
	PdfLayer resolve(PdfDictionary group) throws PDFException;
}
