package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdfProcess.PDFPage;

/**
 * Drag a box: a new, unsigned signature field there. Tapping it later signs the document.
 */
public class SignatureDrawingTool extends AnnotDrawingTool {

	public SignatureDrawingTool(Context context) {
		super(context);
	}

	/**
	 * The field joins the document's form, and its widget the page.
	 */
	@Override
	protected AnnotationBase createAnnotation(PDFPage page) throws PDFException {
		// A tap makes no field; only a dragged box is used.
		if (!dragged())
			return null;
		// The dragged box is converted to page space. Any PDFException from creating the field
		// goes to the caller.
		return page.getDocument().createSignatureField(page, toPage(dragRect()));
	}
}
