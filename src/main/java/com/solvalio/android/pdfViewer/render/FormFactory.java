package com.solvalio.android.pdfViewer.render;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdf.parser.RectangleParser;
import com.solvalio.android.util.GraphicsUtil;

/**
 * Makes the PageObject of a form XObject: its content with its own resources (falling back to
 * those of the content that uses it), its /BBox, its /Matrix and its optional content group.
 */
public class FormFactory {

	/**
	 * @param layers the optional content the form is drawn in, or null to use the form's /OC
	 */
	public PageObject createForm(PdfStream form, DocumentContext dc, ResourceMap parent, MarkedContentState layers) throws PDFException {
		PdfObject res = form.get("Resources");
		// Passing parent lets names the form lacks be found in the resources of the content that
		// uses it. This holds even when the form has no /Resources.
		ResourceMap resources = new ResourceMap(parent, res instanceof PdfDictionary ? (PdfDictionary) res : null);

		PdfObject box = form.get("BBox");
		// A missing /BBox gives an empty rectangle.
		RectF bbox = box instanceof PdfArray ? RectangleParser.toRectF((PdfArray) box) : new RectF();

		Matrix matrix = new Matrix();
		PdfObject m = form.get("Matrix");
		// A /Matrix that does not have exactly six entries is ignored, and the identity stays.
		if (m instanceof PdfArray && ((PdfArray) m).size() == 6) {
			PdfArray a = (PdfArray) m;
			matrix.setValues(GraphicsUtil.buildMatrix(PdfNumbers.toFloat(a.get(0)), PdfNumbers.toFloat(a.get(1)), PdfNumbers.toFloat(a.get(2)),
					PdfNumbers.toFloat(a.get(3)), PdfNumbers.toFloat(a.get(4)), PdfNumbers.toFloat(a.get(5))));
		}

		// Layers passed in by the caller win over the form's own /OC.
		if (layers == null) {
			PdfObject oc = form.get("OC");
			if (oc instanceof PdfDictionary) {
				layers = new MarkedContentState((PdfDictionary) oc, dc.getOptionalContent());
			}
		}
		// The /BBox serves as all three boxes of the form.
		return new PageObject(form, dc, resources, bbox, bbox, bbox, layers, matrix, false, false);
	}
}
