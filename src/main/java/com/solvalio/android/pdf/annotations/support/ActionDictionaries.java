/*
 * Converts between viewer Action objects and PDF action dictionaries in both directions, and
 * prunes GoTo actions from Next chains. buildActionDict writes Type, S and the keys for each
 * action type, and hands GoTo actions to buildExplicitDest to build a destination array.
 * collectActions parses an action and its whole Next chain, depth first, into a Vector, keeping an
 * identity map of the dictionaries on the current path so that loops end. putNextAction,
 * resolveNext and resolveNextChain call each other recursively to cut out every GoTo action whose
 * explicit destination starts with a given page object, splicing that action's own Next chain into
 * its place.
 */
package com.solvalio.android.pdf.annotations.support;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNull;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;
import com.solvalio.android.pdfViewer.actions.GotoPageRemoteAction;
import com.solvalio.android.pdfViewer.actions.HideShowAction;
import com.solvalio.android.pdfViewer.actions.LaunchAction;
import com.solvalio.android.pdfViewer.actions.NamedAction;
import com.solvalio.android.pdfViewer.actions.NullAction;
import com.solvalio.android.pdfViewer.actions.ResetForm;
import com.solvalio.android.pdfViewer.actions.SetOCGState;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;
import com.solvalio.android.pdfViewer.actions.URLAction;
import com.solvalio.android.pdfViewer.model.Destination;
import com.solvalio.android.pdfViewer.model.OptionalContentGroups;
import com.solvalio.android.pdfViewer.model.PageReferences;

import java.util.IdentityHashMap;
import java.util.Vector;

public class ActionDictionaries {

	/**
	 * Key under which buildActionDict and buildExplicitDest store the destination array;
	 * parseAction reads the same key as a literal.
	 */
	public static final String DEST_KEY = "D";
	public static final String FILE_KEY = "F";

	/**
	 * Converts an Action instance into a PdfDictionary
	 */
	public static PdfDictionary buildActionDict(Action a, PdfDictionary pageDict) throws PDFException {
		// Type and S are always written first, so an action of an unsupported type still comes
		// back as a dictionary holding only these two entries.
		PdfDictionary aDict = new PdfDictionary();
		aDict.put("Type", new PdfName("Action"));
		aDict.put("S", new PdfName(a.getActionType()));

		if (a instanceof GotoPageAction) {
			buildExplicitDest((GotoPageAction) a, aDict, pageDict);
		} else if (a instanceof GotoPageRemoteAction) {
			GotoPageRemoteAction remote = (GotoPageRemoteAction) a;
			aDict.put(FILE_KEY, new PdfString(remote.getFileName()));
			PdfArray d = new PdfArray();
			// Remote page numbers are 1-based in the action and 0-based in the array, so page 3 is
			// written as 2; parseAction adds the 1 back.
			d.add(new PdfInteger(remote.getPageNumber() - 1));
			// Always Fit, so no coordinates or zoom are written for remote targets.
			d.add(new PdfName("Fit"));
			aDict.put(DEST_KEY, d);
		} else if (a instanceof LaunchAction) {
			aDict.put(FILE_KEY, new PdfString(((LaunchAction) a).getFileName()));
		} else if (a instanceof NullAction) {
			// do nothing
		} else if (a instanceof URLAction) {
			aDict.put("URI", new PdfString(((URLAction) a).getURL()));
		} else if (a instanceof HideShowAction) {
			aDict.put("T", new PdfString(((HideShowAction) a).getFieldName()));
			aDict.put("H", new PdfBoolean(((HideShowAction) a).isHide()));
		} else if (a instanceof ResetForm) {
			// do nothing
		} else if (a instanceof NamedAction) {
			aDict.put("N", new PdfName(((NamedAction) a).getActionName()));
		} else if (DebugFlags.isDebug()) {
			System.out.println("ActionUtil.getActionDict Unsupported Action Type: " + a.getActionType());
		}

		return aDict;
	}

	/**
	 * Returns the explicit destination array of a GoTo action if its first
	 * entry is the given page, otherwise null.
	 * 
	 * @param action
	 *            the action dictionary to inspect
	 * @param srcPage
	 *            the page the destination has to point at
	 * @throws PDFException
	 *             if something fails as the lower layer
	 */
	private static PdfArray findDestArray(PdfDictionary action, PdfDictionary srcPage) throws PDFException {
		PdfName s = (PdfName) action.get("S");
		if (s != null && s.matches("GoTo")) {
			PdfObject root;
			root = action.get("D");
			if (root != null && root instanceof PdfArray) {
				PdfArray destArray = (PdfArray) root;
				// This is an identity comparison: the entry must be the very same dictionary
				// object as srcPage. Page numbers, equal copies and named destinations never
				// match.
				if (destArray.get(0) == srcPage) {
					return destArray;
				}
			}
		}
		return null;
	}

	/**
	 * Reads a PdfDictionary and creates an appropriate Action instance and
	 * returns it. If a specific actionType is not supported, then a
	 * NullAction() is returned.
	 */
	private static Action parseAction(PdfDictionary aDict, Destinations dp, OptionalContentGroups optionalContent) throws PDFException {
		Action action;
		int i;

		PdfName s = (PdfName) aDict.get("S");
		// An action without S becomes a NullAction.
		if (s == null) {
			action = new NullAction();
		} else if (s.matches("GoTo")) {
			// resolveDest may return null for a destination it cannot resolve; that case falls
			// back to a NullAction.
			Destination destination = dp.resolveDest(aDict.get("D"));
			if (destination != null) {
				action = new GotoPageAction(destination.getPage());
				applyDestination((GotoPageAction) action, destination);
			} else {
				action = new NullAction();
			}
		} else if (s.matches("GoToR")) {
			PdfObject oDest = aDict.get("D");
			if (oDest instanceof PdfArray) {
				PdfArray destArray = (PdfArray) oDest;
				// The 0-based page index in the array becomes 1-based here, so 0 becomes page 1.
				int pageno = PdfNumbers.toInt(destArray.get(0));
				PdfObject oFile = aDict.get("F");
				String fileName = readFileSpec(oFile);

				action = new GotoPageRemoteAction(fileName, pageno + 1);
			} else {
				action = new NullAction();
			}
		} else if (s.matches("URI")) {
			PdfObject o = aDict.get("URI");
			// A URI entry that is missing or not a string yields a URLAction with a null URL.
			action = (o instanceof PdfString ? new URLAction(((PdfString) o).getString()) : new URLAction(null));
		} else if (s.matches("Launch")) {
			PdfObject o = aDict.get("F");
			String file = readFileSpec(o);

			action = new LaunchAction(file);
		} else if (s.matches("Hide")) {
			String t = null;
			// H defaults to true, meaning hide, when it is absent or not a boolean.
			boolean b = true;
			if (aDict.get("T") instanceof PdfString) {
				t = ((PdfString) aDict.get("T")).getString();
			}
			if (aDict.get("H") != null && aDict.get("H") instanceof PdfBoolean) {
				b = ((PdfBoolean) aDict.get("H")).booleanValue();
			}
			action = new HideShowAction(t, b);
		} else if (s.matches("ResetForm")) {
			action = new ResetForm();
		} else if (s.matches("SetOCGState")) {
			// State holds a mode name followed by its groups. For example, [/OFF g1 g2 /Toggle g3]
			// gives two sequences, OFF{g1,g2} and Toggle{g3}. Any name other than Toggle or OFF
			// counts as ON, and entries that are neither names nor dictionaries are skipped.
			PdfArray sarr = (PdfArray) aDict.get("State");
			Vector seqs = new Vector();
			// i moves forward only inside the body. The inner loop stops on the next name, so each
			// outer pass starts at a mode name.
			for (i = 0; i < sarr.size();) {
				PdfName n = (PdfName) sarr.get(i);
				int state = n.matches("Toggle") ? SetOCGState.OCG_ACTION_TOGGLE : n
						.matches("OFF") ? SetOCGState.OCG_ACTION_OFF : SetOCGState.OCG_ACTION_ON;
				i++;
				Vector grps = new Vector();
				while (i < sarr.size()) {
					PdfObject obj = sarr.get(i);
					if (obj instanceof PdfName) {
						break;
					} else if (obj instanceof PdfDictionary) {
						grps.add(optionalContent.resolve((PdfDictionary) obj));
					}
					i++;
				}
				seqs.add(new SetOCGState.Sequence(state, grps));
			}
			return new SetOCGState(seqs);
		} else if (s.matches("Named")) {
			PdfObject oname = aDict.get("N");
			if (oname instanceof PdfName) {
				action = new NamedAction(((PdfName) oname).getName());
			} else if (oname instanceof PdfString) {
				action = new NamedAction(((PdfString) oname).getString());
			} else {
				action = new NamedAction(null);
			}
		} else if (s.matches("SubmitForm")) {
			PdfObject o = aDict.get("F");
			if (o != null && o instanceof PdfDictionary) {
				// The URL comes from the F entry inside the file specification dictionary, not
				// from the action itself.
				PdfObject ofo = ((PdfDictionary) o).get("F");
				if (ofo != null) {
					String url = ofo.getStringValue();
					int flags = PdfNumbers.toInt(aDict.get("Flags"));
					return new SubmitFormAction(url, flags);
				}
			}

			// In debug builds a malformed SubmitForm throws; in other builds it becomes a
			// NullAction.
			if (DebugFlags.isDebug())
				throw new PDFException("Invalid Submit Form Action");

			action = new NullAction();
		} else {
			if (DebugFlags.isDebug())
				System.out.println("Unusupported Action in pdfViewer.annots.ActionUtil.createAction: " + s);
			action = new NullAction();
		}
		return action;
	}

	/**
	 * A string is returned as is, a dictionary yields its F entry (which must be a string), and
	 * anything else, including null, gives null.
	 */
	private static String readFileSpec(PdfObject oFile) throws PDFException {
		if (oFile instanceof PdfString) {
			return ((PdfString) oFile).getString();
		} else if (oFile instanceof PdfDictionary) {
			return ((PdfString) ((PdfDictionary) oFile).get("F")).getString();
		}
		return null;
	}

	/**
	 * Parses an action dictionary and every action of its Next chain, adding
	 * them to actionDest in the order they are executed.
	 * 
	 * @param actionPdf
	 *            the first action dictionary of the chain
	 * @throws PDFException
	 */
	public static void collectActions(PdfDictionary actionPdf, Vector actionDest, Destinations dp, OptionalContentGroups optionalContent)
			throws PDFException {
		// Each top-level call starts with an empty identity map, so loop detection is not shared
		// between calls.
		collectActions(actionPdf, actionDest, dp, optionalContent, new IdentityHashMap());
	}

	private static void collectActions(PdfDictionary actionPdf, Vector actionDest, Destinations dp, OptionalContentGroups optionalContent,
			IdentityHashMap visiting) throws PDFException {
		// Skips a dictionary already on the current recursion path, which stops Next loops.
		// Because it is removed again at the end, a dictionary reached through two separate
		// branches is parsed and added once per branch.
		if (visiting.containsKey(actionPdf)) {
			return;
		}
		visiting.put(actionPdf, Boolean.TRUE);

		Action action = parseAction(actionPdf, dp, optionalContent);
		// The action is added before its Next actions, so the Vector holds them in execution
		// order.
		actionDest.add(action);

		PdfObject o = actionPdf.get("Next");
		if (o != null) {
			if (o instanceof PdfDictionary) {
				PdfDictionary oA = (PdfDictionary) o;
				collectActions(oA, actionDest, dp, optionalContent, visiting);
			} else if (o instanceof PdfArray) {
				PdfArray aA = (PdfArray) o;
				for (int i = 0; i < aA.size(); i++) {
					PdfDictionary oA = (PdfDictionary) aA.get(i);
					collectActions(oA, actionDest, dp, optionalContent, visiting);
				}
			}
		}

		// Keeps the map limited to the current path, as described above.
		visiting.remove(actionPdf);
	}

	private static void addLeftCoordinate(PdfArray destArray, int left) {
		// A negative left is written as PDF null, which tells the viewer to keep its current
		// value.
		if (left >= 0) {
			destArray.add(new PdfInteger(left));
		} else {
			destArray.add(new PdfNull());
		}
	}

	/**
	 * Walks an array of Next actions. Each action whose destination points at
	 * srcPage is replaced by its own next chain, or removed if it has none;
	 * nested arrays that become empty are removed as well.
	 */
	public static void resolveNextChain(PdfArray arr, PdfDictionary srcPage) throws PDFException {
		// Walks backwards so removing an entry does not shift those still to visit.
		for (int i = arr.size() - 1; i >= 0; i--) {
			PdfObject o = arr.get(i);
			if (o instanceof PdfArray) {
				PdfArray nextArray = (PdfArray) o;
				// Nested arrays are pruned in place first, and any that end up empty are dropped
				// from this one.
				resolveNextChain(nextArray, srcPage);
				if (nextArray.size() == 0) {
					arr.remove(i);
				}
			} else if (o instanceof PdfDictionary) {
				PdfDictionary action = (PdfDictionary) o;
				// The action's own Next is pruned before deciding its fate. If it targets srcPage,
				// the already-pruned chain, either a dictionary or an array, takes its slot.
				PdfObject nextRef = resolveNext(action, srcPage);
				PdfArray destArray = findDestArray(action, srcPage);
				if (destArray != null) {
					if (nextRef != null) {
						arr.set(i, nextRef);
					} else {
						arr.remove(i);
					}
				}
			}
		}
	}

	private static void addTopCoordinate(PdfArray d, GotoPageAction action) {
		// Picks the crop-box edge for the page rotation; negative rotations are made non-negative
		// first, so -90 becomes 270. Example: rotation 0, crop bottom 792, y 100 gives 692.
		// Because 270 is tested before 180 and 90, 270 uses right, 180 adds top, and 90 adds left.
		// Rotations that are not multiples of 90 keep the crop bottom, and the result is truncated
		// to an int.
		int ir = action.getPage().getPageRotation();
		double ty = action.getPage().getCropBox().bottom;

		while (ir < 0) {
			ir += 360;
		}

		if (ir % 360 == 0) {
			ty = action.getPage().getCropBox().bottom - action.getY();
		} else if (ir % 270 == 0) {
			ty = action.getPage().getCropBox().right - action.getY();
		} else if (ir % 180 == 0) {
			ty = action.getY() + action.getPage().getCropBox().top;
		} else if (ir % 90 == 0) {
			ty = action.getY() + action.getPage().getCropBox().left;
		}
		d.add(new PdfInteger((int) ty));
	}

	private static void buildExplicitDest(GotoPageAction action, PdfDictionary aDict, PdfDictionary pageDict) throws PDFException {
		PdfArray d = new PdfArray();

		// With no page dictionary, the bare page index number is written; otherwise a page
		// reference is looked up from pageDict.
		if (pageDict == null) {
			d.add(new PdfInteger(action.getPage().getPageIndex()));
		} else {
			d.add(PageReferences.getPageReference(pageDict, action.getPage()
					.getPageIndex()));
		}

		// Zoom modes 1 to 4 are Fit, FitH with a top, FitV with a left, and XYZ with left, top and
		// zoom; these match the fit types 1, 2, 3 and 0 in applyDestination. Any other mode
		// becomes XYZ with a null zoom.
		switch (action.getZoomMode()) {
		case 1:
			d.add(new PdfName("Fit"));
			break;
		case 2:
			d.add(new PdfName("FitH"));
			addTopCoordinate(d, action);
			break;
		case 3:
			d.add(new PdfName("FitV"));
			addLeftCoordinate(d, action.getX());
			break;
		case 4:
			d.add(new PdfName("XYZ"));
			addLeftCoordinate(d, action.getX());
			addTopCoordinate(d, action);
			// A scale of zero or less is written as null, so the current zoom is kept.
			if (action.getScale() <= 0.0) {
				d.add(new PdfNull());
			} else {
				d.add(new PdfNumber(action.getScale()));
			}
			break;
		default:
			d.add(new PdfName("XYZ"));
			addLeftCoordinate(d, action.getX());
			addTopCoordinate(d, action);
			d.add(new PdfNull());
			break;
		}
		aDict.put(DEST_KEY, d);
	}

	public static void applyDestination(GotoPageAction ga, Destination destination) {
		// Fit types other than 0 to 3 leave the action's zoom settings untouched.
		if (destination.getFitType() == 0.0) {
			ga.setZoomMode(4);
			ga.setX(destination.getX());
			ga.setY(destination.getY());
			ga.setScale(destination.getScale());
		} else if (destination.getFitType() == 1.0) {
			ga.setZoomMode(1);
		} else if (destination.getFitType() == 2.0) {
			ga.setZoomMode(2);
			ga.setY(destination.getY());
		} else if (destination.getFitType() == 3.0) {
			ga.setZoomMode(3);
			ga.setX(destination.getX());
		}
	}

	private static PdfObject resolveNext(PdfDictionary oA, PdfDictionary srcPage) throws PDFException {
		PdfArray aA;
		// Returns what remains under Next after pruning, or null. For a dictionary, putNextAction
		// may replace or remove the entry, so it is read again afterwards. An array emptied by
		// pruning removes Next altogether.
		PdfObject nextRef = oA.get("Next");
		if (nextRef instanceof PdfDictionary) {
			PdfDictionary nextAction = (PdfDictionary) nextRef;
			putNextAction(oA, "Next", nextAction, srcPage);
			nextRef = oA.get("Next");
		} else if (nextRef instanceof PdfArray) {
			aA = (PdfArray) nextRef;
			resolveNextChain(aA, srcPage);
			if (aA.size() == 0) {
				oA.remove("Next");
				nextRef = null;
			}
		}
		return nextRef;
	}

	/**
	 * If the action's destination points at srcPage, the entry under name in
	 * oA is replaced by the action's next chain, or removed if there is none.
	 * 
	 * @param action
	 *            the action stored in oA under name
	 * @param srcPage
	 *            the page the action's destination is matched against
	 * @throws PDFException
	 *             if something fails as the lower layer
	 */
	public static void putNextAction(PdfDictionary oA, String name, PdfDictionary action, PdfDictionary srcPage) throws PDFException {
		// The action's own chain is pruned first, so whatever replaces it under name is already
		// free of actions that target srcPage.
		PdfObject nextRef = resolveNext(action, srcPage);
		PdfArray destArray;
		destArray = findDestArray(action, srcPage);
		if (destArray != null) {
			if (nextRef != null) {
				oA.put(name, nextRef);
			} else {
				oA.remove(name);
			}
		}
	}
}
