package com.solvalio.android.pdfViewer.model;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.parser.PdfLayer;
import com.solvalio.android.pdfViewer.render.LayerResolver;

import java.util.IdentityHashMap;

/**
 * The optional content groups of a document, read from the catalog's /OCProperties, each visible
 * as its default configuration (/D: /BaseState, /ON, /OFF) sets it.
 */
public class OptionalContentGroups implements LayerResolver {
	/**
	 * Keyed by object identity, so a group is found only through the very dictionary instance
	 * stored here, never through an equal copy.
	 */
	private final IdentityHashMap<PdfDictionary, PdfLayer> layers = new IdentityHashMap<PdfDictionary, PdfLayer>();

	/**
	 * No groups: every layer asked for is visible.
	 */
	public OptionalContentGroups() {
	}

	/**
	 * @param ocProperties
	 *            the catalog's /OCProperties
	 */
	public OptionalContentGroups(PdfDictionary ocProperties) throws PDFException {
		PdfObject groups = ocProperties.get("OCGs");
		PdfObject config = ocProperties.get("D");
		PdfDictionary d = config instanceof PdfDictionary ? (PdfDictionary) config : new PdfDictionary();
		PdfObject base = d.get("BaseState");
		// Any /BaseState other than the name OFF leaves unlisted groups visible, including a
		// missing one.
		boolean baseVisible = !(base instanceof PdfName && base.isName("OFF"));
		IdentityHashMap<PdfDictionary, Boolean> states = new IdentityHashMap<PdfDictionary, Boolean>();
		readStates(d.get("ON"), Boolean.TRUE, states);
		// /OFF is read after /ON, so a group listed in both ends hidden.
		readStates(d.get("OFF"), Boolean.FALSE, states);
		if (groups instanceof PdfArray) {
			PdfArray arr = (PdfArray) groups;
			for (int i = 0; i < arr.size(); i++) {
				PdfObject g = arr.get(i);
				if (g instanceof PdfDictionary) {
					Boolean state = states.get(g);
					// Entries that are not dictionaries are skipped; a group in neither list takes
					// the base state.
					layers.put((PdfDictionary) g, new PdfLayer(state != null ? state.booleanValue() : baseVisible));
				}
			}
		}
	}

	private static void readStates(PdfObject list, Boolean state, IdentityHashMap<PdfDictionary, Boolean> states) throws PDFException {
		if (list instanceof PdfArray) {
			PdfArray arr = (PdfArray) list;
			for (int i = 0; i < arr.size(); i++) {
				PdfObject g = arr.get(i);
				if (g instanceof PdfDictionary) {
					states.put((PdfDictionary) g, state);
				}
			}
		}
	}

	/**
	 * The layer of the group; a group the document does not list is visible.
	 */
	@Override
	public synchronized PdfLayer resolve(PdfDictionary group) {
		// A group the document does not list gets a visible layer. It is stored, so later calls
		// return that same layer. The method is synchronized because it may write the map.
		PdfLayer layer = layers.get(group);
		if (layer == null) {
			layer = new PdfLayer(true);
			layers.put(group, layer);
		}
		return layer;
	}
}
