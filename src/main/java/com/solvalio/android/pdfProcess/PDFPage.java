package com.solvalio.android.pdfProcess;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.parser.PdfNumbers;

import java.util.Enumeration;

/**
 * A page of a document, with the attributes it has or inherits from the page tree (Resources,
 * MediaBox, CropBox, Rotate). Boxes are RectFs in page space: left and top hold the lower left
 * corner, right and bottom the upper right one.
 */
public class PDFPage {
	private final PDFDocument document;
	private final int pageIndex;
	private final PdfDictionary dictionary;
	private final PdfObject reference;
	private PdfDictionary resources;
	private final RectF cropBox;
	private final int rotation;

	/**
	 * @param reference
	 *            the indirect reference of the page dictionary
	 * @param resources
	 *            the page's own or inherited /Resources, or null
	 */
	PDFPage(PDFDocument document, int pageIndex, PdfDictionary dictionary, PdfObject reference, PdfDictionary resources,
			RectF cropBox, int rotation) {
		this.document = document;
		this.pageIndex = pageIndex;
		this.dictionary = dictionary;
		this.reference = reference;
		this.resources = resources;
		this.cropBox = cropBox;
		this.rotation = rotation;
	}

	public PDFDocument getDocument() {
		return document;
	}

	/**
	 * The 0-based index of the page.
	 */
	public int getPageIndex() {
		return pageIndex;
	}

	public PdfDictionary getDictionary() {
		return dictionary;
	}

	/**
	 * The indirect reference of the page dictionary, as destinations name the page.
	 */
	public PdfObject getReference() {
		return reference;
	}

	/**
	 * The page's resource dictionary, its own or inherited; null if it has none.
	 */
	public PdfDictionary getResources() {
		return resources;
	}

	/**
	 * The /Rotate of the page, a multiple of 90 that may be negative.
	 */
	public int getPageRotation() {
		return rotation;
	}

	/**
	 * The crop box, within the media box.
	 */
	public RectF getCropBox() {
		return cropBox;
	}

	/**
	 * The page-space x of the crop box's lower left corner, where display space starts.
	 */
	public float getDisplayX() {
		return cropBox.left;
	}

	/**
	 * The page-space y of the crop box's lower left corner.
	 */
	public float getDisplayY() {
		return cropBox.top;
	}

	private boolean isTurned() {
		return ((rotation % 180) + 180) % 180 == 90;
	}

	/**
	 * The width of the page as shown, after its rotation.
	 */
	public float getDisplayWidth() {
		return isTurned() ? cropBox.height() : cropBox.width();
	}

	public float getDisplayHeight() {
		return isTurned() ? cropBox.width() : cropBox.height();
	}

	/**
	 * Converts a point of the page as shown (at zoom 1, y down, origin at its top left) into page
	 * space.
	 */
	public PointF convPoint(float x, float y) {
		Matrix toDisplay = PdfNumbers.pageMatrix(rotation, cropBox.width(), cropBox.height()).matrix;
		toDisplay.preTranslate(-getDisplayX(), -getDisplayY());
		Matrix toPage = new Matrix();
		toDisplay.invert(toPage);
		float[] pt = { x, y };
		toPage.mapPoints(pt);
		return new PointF(pt[0], pt[1]);
	}

	/**
	 * Gives the name of a graphics state in the page's /ExtGState resources with the given stroke
	 * and fill alpha (0 to 1) and blend mode (null for none), adding one if there is none yet.
	 */
	public String useExtGState(float strokeAlpha, float fillAlpha, String blendMode) throws PDFException {
		PdfObject own = dictionary.get("Resources");
		if (!(own instanceof PdfDictionary)) {
			// Inherited resources are copied into the page, so that other pages stay as they are.
			resources = resources != null ? (PdfDictionary) resources.copy() : new PdfDictionary();
			dictionary.put("Resources", resources);
		}
		PdfObject states = resources.get("ExtGState");
		if (!(states instanceof PdfDictionary)) {
			states = new PdfDictionary();
			resources.put("ExtGState", states);
		}
		PdfDictionary gsDict = (PdfDictionary) states;
		for (Enumeration<String> keys = gsDict.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			PdfObject o = gsDict.get(key);
			if (o instanceof PdfDictionary && isAlphaState((PdfDictionary) o, strokeAlpha, fillAlpha, blendMode)) {
				return key;
			}
		}
		int n = 1;
		while (gsDict.getDirect("GS" + n) != null) {
			n++;
		}
		PdfDictionary gs = new PdfDictionary();
		gs.put("Type", new PdfName("ExtGState"));
		gs.put("CA", new PdfNumber(strokeAlpha));
		gs.put("ca", new PdfNumber(fillAlpha));
		if (blendMode != null) {
			gs.put("BM", new PdfName(blendMode));
		}
		gsDict.put("GS" + n, gs);
		return "GS" + n;
	}

	/**
	 * True for a graphics state that sets these alphas and blend mode and nothing else.
	 */
	private static boolean isAlphaState(PdfDictionary gs, float strokeAlpha, float fillAlpha, String blendMode) throws PDFException {
		for (Enumeration<String> keys = gs.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			if (!key.equals("Type") && !key.equals("CA") && !key.equals("ca") && !key.equals("BM")) {
				return false;
			}
		}
		PdfObject bm = gs.get("BM");
		return gs.get("CA") != null && PdfNumbers.toFloat(gs.get("CA")) == strokeAlpha && gs.get("ca") != null
				&& PdfNumbers.toFloat(gs.get("ca")) == fillAlpha && (blendMode == null ? bm == null : bm != null && bm.isName(blendMode));
	}
}
