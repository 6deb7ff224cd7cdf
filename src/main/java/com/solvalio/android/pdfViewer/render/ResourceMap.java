package com.solvalio.android.pdfViewer.render;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;

/**
 * The named resources a content stream can use: the entries of a /Resources dictionary, looked
 * up by category and name. A form XObject's or pattern's map falls back to the map of the content
 * that uses it.
 */
public class ResourceMap {
	private final ResourceMap parent;
	private final PdfDictionary resources;

	/**
	 * @param parent
	 *            the map consulted for names this one lacks, or null
	 * @param resources
	 *            the /Resources dictionary, or null
	 */
	public ResourceMap(ResourceMap parent, PdfDictionary resources) {
		this.parent = parent;
		this.resources = resources;
	}

	/**
	 * The entry name of the category (such as /Font), or null.
	 */
	private PdfObject lookup(String category, String name) throws PDFException {
		if (resources != null) {
			PdfObject dict = resources.get(category);
			if (dict instanceof PdfDictionary) {
				PdfObject o = ((PdfDictionary) dict).get(name);
				// Only a present entry ends the search. A name missing here is looked up in the
				// parent, so this map's entries shadow its parent's.
				if (o != null) {
					return o;
				}
			}
		}
		// The chain ends at a map with no parent, which returns null.
		return parent != null ? parent.lookup(category, name) : null;
	}

	private PdfDictionary lookupDictionary(String category, String name) throws PDFException {
		PdfObject o = lookup(category, name);
		// A name found here that is not a dictionary yields null; the parent is not searched for
		// it.
		return o instanceof PdfDictionary ? (PdfDictionary) o : null;
	}

	public PdfDictionary getFont(String name) throws PDFException {
		return lookupDictionary("Font", name);
	}

	public PdfDictionary getXObject(String name) throws PDFException {
		return lookupDictionary("XObject", name);
	}

	public PdfDictionary getExtGState(String name) throws PDFException {
		return lookupDictionary("ExtGState", name);
	}

	public PdfDictionary getPattern(String name) throws PDFException {
		return lookupDictionary("Pattern", name);
	}

	public PdfDictionary getShading(String name) throws PDFException {
		return lookupDictionary("Shading", name);
	}

	/**
	 * A /Properties entry, such as the optional content group of a marked-content sequence.
	 */
	public PdfDictionary getProperties(String name) throws PDFException {
		return lookupDictionary("Properties", name);
	}

	/**
	 * A named colour space (/ColorSpace entry): a name or an array.
	 */
	public PdfObject getResource(String name) throws PDFException {
		// Returns the raw entry, a name or an array, without a dictionary check.
		return lookup("ColorSpace", name);
	}

	/**
	 * The fonts of this map's own /Resources.
	 */
	public FontResourceMap getFontResources() throws PDFException {
		// Only this map's own /Font entry; fonts of the parent are not included.
		PdfObject fonts = resources != null ? resources.get("Font") : null;
		return new FontResourceMap(fonts instanceof PdfDictionary ? (PdfDictionary) fonts : null);
	}
}
