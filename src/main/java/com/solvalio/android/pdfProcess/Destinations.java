package com.solvalio.android.pdfProcess;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfViewer.model.Destination;

/**
 * Resolves the destinations of a document: explicit arrays [page /XYZ left top zoom],
 * [page /Fit], [page /FitH top], [page /FitV left], [page /FitR l b r t], [page /FitB...], and
 * names, looked up in the catalog's /Dests (PDF 1.1) or its /Names /Dests name tree.
 */
public class Destinations {
	private final PDFDocument document;

	public Destinations(PDFDocument document) {
		this.document = document;
	}

	/**
	 * The destination d names, or null when it names none of this document's pages.
	 */
	public Destination resolveDest(PdfObject d) throws PDFException {
		// A name or string is looked up first; what it names may be a dictionary whose /D holds
		// the array.
		if (d instanceof PdfName || d instanceof PdfString) {
			d = lookupName(d);
		}
		if (d instanceof PdfDictionary) {
			d = ((PdfDictionary) d).get("D");
		}
		if (!(d instanceof PdfArray) || ((PdfArray) d).size() < 1) {
			return null;
		}
		PdfArray arr = (PdfArray) d;
		PDFPage page = findPage(arr.get(0));
		if (page == null) {
			return null;
		}
		PdfObject fit = arr.size() > 1 ? arr.get(1) : null;
		// Page boxes keep their upper edge in bottom, so this is the top of the crop box, used
		// when no top is given.
		double top = page.getCropBox().bottom;
		// With no fit type, or with Fit, FitB or FitR, the destination shows the whole page (type
		// 1); FitR's rectangle is not read.
		if (fit == null || fit.isName("Fit") || fit.isName("FitB") || fit.isName("FitR")) {
			return new Destination(page, 1, 0, top, 0);
		} else if (fit.isName("FitH") || fit.isName("FitBH")) {
			return new Destination(page, 2, 0, number(arr, 2, top), 0);
		} else if (fit.isName("FitV") || fit.isName("FitBV")) {
			return new Destination(page, 3, number(arr, 2, page.getCropBox().left), top, 0);
		}
		// /XYZ and any other fit type: left, top and zoom, each replaced by its default when it is
		// null or missing.
		return new Destination(page, 0, number(arr, 2, page.getCropBox().left), number(arr, 3, top), number(arr, 4, 0));
	}

	/**
	 * The number at i, or dflt when the entry is null or absent.
	 */
	private static double number(PdfArray arr, int i, double dflt) throws PDFException {
		// Any entry that is not a number, null included, also gives dflt.
		PdfObject o = i < arr.size() ? arr.get(i) : null;
		return o instanceof PdfNumber ? PdfNumbers.toDouble(o) : dflt;
	}

	/**
	 * The page a destination's first entry names: a page dictionary, or a page index as written
	 * for a document with no page dictionary at hand.
	 */
	private PDFPage findPage(PdfObject p) {
		// A number is taken as a 0-based page index; one outside the document gives null.
		if (p instanceof PdfNumber) {
			int index = p.intValue();
			return index >= 0 && index < document.getPageCount() ? document.getPage(index) : null;
		}
		for (int i = 0; i < document.getPageCount(); i++) {
			// Matched by identity, so only the very dictionary the page holds counts, not an equal
			// copy.
			if (document.getPage(i).getDictionary() == p) {
				return document.getPage(i);
			}
		}
		return null;
	}

	private PdfObject lookupName(PdfObject name) throws PDFException {
		PdfDictionary catalog = document.getCatalog();
		String key = name.getStringValue();
		// A name in /Dests wins over the same name in the /Names /Dests tree.
		PdfObject dests = catalog.get("Dests");
		if (dests instanceof PdfDictionary) {
			PdfObject d = ((PdfDictionary) dests).get(key);
			if (d != null) {
				return d;
			}
		}
		PdfObject names = catalog.get("Names");
		if (names instanceof PdfDictionary) {
			PdfObject tree = ((PdfDictionary) names).get("Dests");
			if (tree instanceof PdfDictionary) {
				return lookupTree((PdfDictionary) tree, key);
			}
		}
		return null;
	}

	/**
	 * Looks key up in a name tree node: its /Names pairs, else the /Kids whose /Limits hold it.
	 */
	private static PdfObject lookupTree(PdfDictionary node, String key) throws PDFException {
		PdfObject names = node.get("Names");
		if (names instanceof PdfArray) {
			PdfArray arr = (PdfArray) names;
			// /Names holds key and value pairs; a trailing key with no value is ignored.
			for (int i = 0; i + 1 < arr.size(); i += 2) {
				if (key.equals(arr.get(i).getStringValue())) {
					return arr.get(i + 1);
				}
			}
		}
		PdfObject kids = node.get("Kids");
		if (kids instanceof PdfArray) {
			PdfArray arr = (PdfArray) kids;
			for (int i = 0; i < arr.size(); i++) {
				PdfDictionary kid = (PdfDictionary) arr.get(i);
				PdfObject limits = kid.get("Limits");
				// A kid whose /Limits (lowest key, highest key) leave out the key is skipped; a
				// kid with no usable /Limits is searched.
				if (limits instanceof PdfArray && ((PdfArray) limits).size() == 2
						&& (key.compareTo(((PdfArray) limits).get(0).getStringValue()) < 0
								|| key.compareTo(((PdfArray) limits).get(1).getStringValue()) > 0)) {
					continue;
				}
				PdfObject d = lookupTree(kid, key);
				if (d != null) {
					return d;
				}
			}
		}
		return null;
	}
}
