package com.solvalio.android.pdfProcess;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.DocumentEvent;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdf.form.data.FormBuilder;
import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.TextSelection;
import com.solvalio.android.pdf.content.CanvasRenderer;
import com.solvalio.android.pdf.content.CanvasTextExtractor;
import com.solvalio.android.pdf.content.PictureRecorder;
import com.solvalio.android.pdf.objects.IndirectReference;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdf.parser.PeekableInputStream;
import com.solvalio.android.pdf.text.SelectedText;
import com.solvalio.android.pdf.text.TextRun;
import com.solvalio.android.pdfViewer.render.ResourceMap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.Vector;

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
	/**
	 * Replaced by ownResources with the page's own copy once the page needs to change it.
	 */
	private PdfDictionary resources;
	/**
	 * Set by PDFDocument within the media box: top is the lower y, bottom the upper y, so height()
	 * is positive.
	 */
	private final RectF cropBox;
	private final int rotation;
	private Vector<Annotation> annotations;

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
		// Negative rotations count too: -90 % 180 is -90, +180 gives 90, so -90 and 270 are both
		// turned.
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
	 * Records the page as it is shown (turned by its rotation, cut to its crop box, y down, one unit
	 * a point) on a white background.
	 */
	public IPicture getIPicture() throws PDFException {
		// Rounded up so that part of a point at the edge is not cut off.
		int width = (int) Math.ceil(getDisplayWidth());
		int height = (int) Math.ceil(getDisplayHeight());
		PictureRecorder recorder = new PictureRecorder(width, height);
		Paint background = new Paint();
		background.setColor(Color.WHITE);
		// The background is drawn before any transform, so it covers the whole picture.
		recorder.canvas.drawRect(0, 0, width, height, background);
		recorder.concatMatrix(PdfNumbers.pageMatrix(rotation, cropBox.width(), cropBox.height()).matrix);
		// As in displayMatrix, this shift is applied to points before the page matrix: the crop
		// box's lower left corner goes to the origin first.
		recorder.translate(-getDisplayX(), -getDisplayY());

		CanvasRenderer renderer = new CanvasRenderer(new ResourceMap(null, resources), document.getDocumentContext(), recorder);
		renderer.process(new PeekableInputStream(getContents()));
		recorder.finishRecording();
		return recorder;
	}

	/**
	 * The page's content: its /Contents stream, or the streams of its array joined by line ends.
	 */
	private byte[] getContents() throws PDFException {
		PdfObject contents = dictionary.get("Contents");
		if (contents instanceof PdfStream) {
			return ((PdfStream) contents).getStreamData();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (contents instanceof PdfArray) {
			for (int i = 0; i < ((PdfArray) contents).size(); i++) {
				PdfObject part = ((PdfArray) contents).get(i);
				if (part instanceof PdfStream) {
					byte[] data = ((PdfStream) part).getStreamData();
					out.write(data, 0, data.length);
					// A line end between streams keeps the last token of one from running into the
					// first of the next.
					out.write('\n');
				}
			}
		}
		// A page with no content stream gives no bytes and draws blank.
		return out.toByteArray();
	}

	/**
	 * The places of a text on this page, ignoring case, with the words around each. The runs are
	 * laid out as the page is shown (y down), where TextRun orders and joins them into lines; the
	 * quadrilaterals are then given in page space.
	 */
	public List<? extends TextPosition> findTextOccurrences(String text) {
		Vector<TextPosition> found = new Vector<TextPosition>();
		try {
			Matrix toDisplay = displayMatrix();
			found.addAll(TextRun.findMatchesWithContext(text, textRuns(toDisplay), pageIndex, false, false));
			// TextRun works in display space, so the results are moved back only after the search.
			toPageSpace(found, toDisplay);
		} catch (PDFException e) {
			DebugFlags.report(e);
			// Partial results are dropped on an error, so the caller gets all or nothing.
			found.clear();
		}
		return found;
	}

	/**
	 * The text of the runs inside an area of page space, one quadrilateral (in page space) per
	 * run; null when the area holds no text.
	 */
	public TextSelection selectText(RectF area) {
		try {
			Matrix toDisplay = displayMatrix();
			RectF inDisplay = new RectF(area);
			// mapRect gives the bounding rectangle of the turned area.
			toDisplay.mapRect(inDisplay);
			Vector<TextPosition> found = new Vector<TextPosition>();
			for (Object run : textRuns(toDisplay)) {
				TextPosition position = ((TextRun) run).positionInRect(inDisplay);
				if (position != null)
					found.add(position);
			}
			if (found.isEmpty())
				return null;
			toPageSpace(found, toDisplay);
			return new SelectedText(found);
		} catch (PDFException e) {
			DebugFlags.report(e);
			return null;
		}
	}

	/**
	 * From page space to the page as shown at zoom 1 (y down, origin at its top left).
	 */
	private Matrix displayMatrix() {
		// Copied, so that changes here do not reach the matrix pageMatrix returned.
		Matrix toDisplay = new Matrix(PdfNumbers.pageMatrix(rotation, cropBox.width(), cropBox.height()).matrix);
		toDisplay.preTranslate(-getDisplayX(), -getDisplayY());
		return toDisplay;
	}

	/**
	 * The page's text runs, in display space, joined into lines.
	 */
	private Vector textRuns(Matrix toDisplay) throws PDFException {
		CanvasTextExtractor extractor = new CanvasTextExtractor(new ResourceMap(null, resources), document.getDocumentContext(), toDisplay);
		extractor.process(new PeekableInputStream(getContents()));
		return TextRun.mergeRuns(extractor.getElements(), true);
	}

	/**
	 * Moves positions found in display space into page space.
	 */
	private static void toPageSpace(Vector<TextPosition> found, Matrix toDisplay) {
		Matrix toPage = new Matrix();
		toDisplay.invert(toPage);
		for (TextPosition position : found) {
			PointF[] quad = position.getQuadrilateral();
			// The points are moved in place, inside the positions themselves.
			for (PointF point : quad) {
				float[] xy = { point.x, point.y };
				toPage.mapPoints(xy);
				point.set(xy[0], xy[1]);
			}
			// TextRun gives the descent edge first: turn to top left, top right, bottom left, bottom right
			PointF left = quad[0], right = quad[1];
			// Swaps the two edges: the first pair becomes the last.
			quad[0] = quad[2];
			quad[1] = quad[3];
			quad[2] = left;
			quad[3] = right;
		}
	}

	/**
	 * Converts a point of the page as shown (at zoom 1, y down, origin at its top left) into page
	 * space.
	 */
	public PointF convPoint(float x, float y) {
		// The same transform as displayMatrix.
		Matrix toDisplay = PdfNumbers.pageMatrix(rotation, cropBox.width(), cropBox.height()).matrix;
		toDisplay.preTranslate(-getDisplayX(), -getDisplayY());
		Matrix toPage = new Matrix();
		toDisplay.invert(toPage);
		float[] pt = { x, y };
		toPage.mapPoints(pt);
		return new PointF(pt[0], pt[1]);
	}

	/**
	 * The page's annotations, built once from /Annots, each made by its /Subtype
	 * (AnnotationBase.createAnnotation); a widget is the one the document's form made for that
	 * dictionary, so that the page and the field share it. Rectangles and points are in page space.
	 */
	public Vector<Annotation> getAnnotations() throws PDFException {
		// Built once; later changes to /Annots are seen only through addAnnotation and
		// removeAnnotation.
		if (annotations == null) {
			Vector<Annotation> list = new Vector<Annotation>();
			PdfObject annots = dictionary.get("Annots");
			if (annots instanceof PdfArray) {
				PdfArray array = (PdfArray) annots;
				ResourceMap resourceMap = new ResourceMap(null, resources);
				AcroForm form = document.getAcroForm();
				for (int i = 0; i < array.size(); i++) {
					PdfObject o = array.get(i);
					// Entries that are not dictionaries are skipped.
					if (!(o instanceof PdfDictionary)) {
						continue;
					}
					// The form's own widget is reused so that the page and its field act on one
					// object.
					AnnotationBase widget = form instanceof FormBuilder ? ((FormBuilder) form).getWidget((PdfDictionary) o) : null;
					if (widget != null) {
						widget.onAttach(this);
						list.add(widget);
					} else {
						list.add(AnnotationBase.createAnnotation(this, (PdfDictionary) o, document.getDocumentContext(), resourceMap,
								document.getDestinations()));
					}
				}
			}
			annotations = list;
		}
		return annotations;
	}

	/**
	 * The topmost visible annotation whose rectangle holds the page-space point, or null.
	 */
	public Annotation intersectsAnnot(float x, float y) throws PDFException {
		Vector<Annotation> list = getAnnotations();
		// From the end, since annotations later in /Annots are drawn over earlier ones.
		for (int i = list.size() - 1; i >= 0; i--) {
			Annotation a = list.get(i);
			if (!a.isHidden() && a instanceof AnnotationBase && ((AnnotationBase) a).hitTest(x, y)) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Adds a new annotation: its dictionary, with its appearance, becomes an object of the
	 * document listed in /Annots, and listeners hear DocumentEvent.ANNOTATION_ADDED.
	 */
	public void addAnnotation(AnnotationBase annot) throws PDFException {
		// The list is built before /Annots changes, so the new annotation is not read in and then
		// added a second time, and the list is not null below.
		getAnnotations();
		PdfDictionary dict = annot.getDictionary();
		PdfObject reference = document.addObject(dict);
		// /P points back at the page dictionary's reference.
		dict.put("P", this.reference);
		annot.onAttach(this);
		annot.markModified();
		PdfObject annots = dictionary.get("Annots");
		if (!(annots instanceof PdfArray)) {
			annots = new PdfArray();
			dictionary.put("Annots", annots);
		}
		((PdfArray) annots).add(reference);
		annotations.add(annot);
		document.setIsDocumentModified(true);
		document.fireDocumentChanged(new DocumentEvent(DocumentEvent.ANNOTATION_ADDED, pageIndex, annot));
	}

	/**
	 * Takes the annotation out of /Annots and the page's list; listeners hear
	 * DocumentEvent.ANNOTATION_DELETED.
	 */
	public void removeAnnotation(Annotation annot) throws PDFException {
		PdfObject annots = dictionary.get("Annots");
		if (annot instanceof AnnotationBase && annots instanceof PdfArray) {
			PdfArray array = (PdfArray) annots;
			// Backwards, so a removal does not shift entries still to be checked; every entry for
			// the dictionary goes.
			for (int i = array.size() - 1; i >= 0; i--) {
				// Matched by identity with the dictionary the annotation holds.
				if (array.get(i) == ((AnnotationBase) annot).getDictionary()) {
					array.remove(i);
				}
			}
		}
		getAnnotations().remove(annot);
		document.setIsDocumentModified(true);
		document.fireDocumentChanged(new DocumentEvent(DocumentEvent.ANNOTATION_DELETED, pageIndex, annot));
	}

	/**
	 * Gives the name of a graphics state in the page's /ExtGState resources with the given stroke
	 * and fill alpha (0 to 1) and blend mode (null for none), adding one if there is none yet.
	 */
	public String useExtGState(float strokeAlpha, float fillAlpha, String blendMode) throws PDFException {
		PdfObject states = ownResources().get("ExtGState");
		if (!(states instanceof PdfDictionary)) {
			states = new PdfDictionary();
			// resources is the page's own dictionary here, since ownResources just returned it.
			resources.put("ExtGState", states);
		}
		PdfDictionary gsDict = (PdfDictionary) states;
		for (Enumeration<String> keys = gsDict.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			PdfObject o = gsDict.get(key);
			// An existing state with the same values is reused instead of adding a copy.
			if (o instanceof PdfDictionary && isAlphaState((PdfDictionary) o, strokeAlpha, fillAlpha, blendMode)) {
				return key;
			}
		}
		// The first free GSn name: with GS1 and GS2 taken, GS3.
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
	 * The page's own resource dictionary: inherited resources are first copied into the page, so
	 * that other pages stay as they are.
	 */
	private PdfDictionary ownResources() throws PDFException {
		if (!(dictionary.get("Resources") instanceof PdfDictionary)) {
			// Inherited resources are copied; a page with none gets an empty dictionary.
			resources = resources != null ? (PdfDictionary) resources.copy() : new PdfDictionary();
			dictionary.put("Resources", resources);
		}
		return resources;
	}

	/**
	 * Draws the normal appearance of the page's annotations into its content and removes them
	 * from the page; hidden annotations and those without an appearance are only removed. With
	 * skipWidgets, the widgets of form fields stay (PDFDocument.flattenFields takes them).
	 */
	public void flattenAnnotations(boolean skipWidgets) throws PDFException {
		flattenAnnotations(null, skipWidgets);
	}

	/**
	 * Flattens the annotations of the page that are in only (all when only is null).
	 */
	void flattenAnnotations(Set<PdfDictionary> only, boolean skipWidgets) throws PDFException {
		PdfObject o = dictionary.get("Annots");
		if (!(o instanceof PdfArray)) {
			return;
		}
		// Marked modified even when no annotation matches.
		document.setIsDocumentModified(true);
		PdfArray annots = (PdfArray) o;
		// The old content is put between "q" and this "Q", so whatever state it leaves does not
		// change where the appearances are drawn.
		StringBuilder content = new StringBuilder("Q\n");
		for (int i = 0; i < annots.size(); i++) {
			PdfDictionary annot = (PdfDictionary) annots.get(i);
			if ((only != null && !only.contains(annot)) || (skipWidgets && annot.get("Subtype") != null && annot.get("Subtype").isName("Widget"))) {
				continue;
			}
			// Removed before drawing, so an annotation that draws nothing is still gone; stepping
			// back keeps the next entry from being skipped.
			annots.remove(i--);
			PdfObject appearance = normalAppearance(annot);
			if (appearance != null && (PdfNumbers.toIntOrDefault(annot.get("F"), 0) & AnnotationBase.FLAG_HIDDEN) == 0) {
				drawAppearance(annot, appearance, content);
			}
		}
		// More than "Q\n" means something was drawn; otherwise the content is left as it is.
		if (content.length() > 2) {
			PdfStream before = new PdfStream();
			before.setData("q\n".getBytes(StandardCharsets.ISO_8859_1));
			PdfStream after = new PdfStream();
			after.setData(content.toString().getBytes(StandardCharsets.ISO_8859_1));
			PdfArray contents = new PdfArray();
			contents.add(document.addObject(before));
			// Taken as stored, so the old content streams are referred to, not copied.
			PdfObject old = dictionary.getDirect("Contents");
			for (int i = 0; old instanceof PdfArray && i < ((PdfArray) old).size(); i++) {
				contents.add(((PdfArray) old).getDirect(i));
			}
			// A single content stream.
			if (old != null && !(old instanceof PdfArray)) {
				contents.add(old);
			}
			contents.add(document.addObject(after));
			dictionary.put("Contents", contents);
		}
	}

	/**
	 * The /AP /N stream of an annotation as stored, a reference as a rule; the one of its /AS
	 * state when there are several. Null when there is none.
	 */
	private static PdfObject normalAppearance(PdfDictionary annot) throws PDFException {
		PdfObject ap = annot.get("AP");
		PdfObject n = ap instanceof PdfDictionary ? ((PdfDictionary) ap).getDirect("N") : null;
		PdfObject resolved = n instanceof IndirectReference ? ((IndirectReference) n).getObject() : n;
		// A dictionary that is not a stream holds one appearance per state; /AS picks one.
		if (resolved instanceof PdfDictionary && !(resolved instanceof PdfStream) && annot.get("AS") != null) {
			n = ((PdfDictionary) resolved).getDirect(annot.get("AS").getStringValue());
			resolved = n instanceof IndirectReference ? ((IndirectReference) n).getObject() : n;
		}
		// The stored form is returned, so that a reference can be reused in drawAppearance.
		return resolved instanceof PdfStream ? n : null;
	}

	/**
	 * Adds the appearance to the page's XObjects and writes the operators that draw it into the
	 * annotation's rectangle: its bounding box, transformed by its matrix, is fitted to /Rect.
	 */
	private void drawAppearance(PdfDictionary annot, PdfObject stored, StringBuilder content) throws PDFException {
		PdfStream appearance = (PdfStream) (stored instanceof IndirectReference ? ((IndirectReference) stored).getObject() : stored);
		float[] bbox = PdfNumbers.toFloatArray((PdfArray) appearance.get("BBox"));
		float[] rect = PdfNumbers.toFloatArray((PdfArray) annot.get("Rect"));
		float[] m = PdfNumbers.toFloatArray((PdfArray) appearance.get("Matrix"));
		// Without /BBox or /Rect nothing is drawn, though the annotation has already been taken
		// off the page.
		if (bbox == null || rect == null) {
			return;
		}
		// The corners may be written in any order; this puts the lower left first.
		RectF box = new RectF(Math.min(bbox[0], bbox[2]), Math.min(bbox[1], bbox[3]), Math.max(bbox[0], bbox[2]), Math.max(bbox[1], bbox[3]));
		if (m != null) {
			Matrix matrix = new Matrix();
			// PDF's [a b c d e f] in the row-major order Matrix uses: a c e / b d f / 0 0 1.
			matrix.setValues(new float[] { m[0], m[2], m[4], m[1], m[3], m[5], 0, 0, 1 });
			matrix.mapRect(box);
		}
		// Scales the transformed box onto /Rect; a box with no width or height keeps scale 1 on
		// that axis.
		float sx = box.width() == 0 ? 1 : (Math.abs(rect[2] - rect[0]) / box.width());
		float sy = box.height() == 0 ? 1 : (Math.abs(rect[3] - rect[1]) / box.height());
		PdfObject x = ownResources().get("XObject");
		if (!(x instanceof PdfDictionary)) {
			x = new PdfDictionary();
			resources.put("XObject", x);
		}
		int n = 1;
		// The first free Fln name in the page's XObjects.
		while (((PdfDictionary) x).getDirect("Fl" + n) != null) {
			n++;
		}
		((PdfDictionary) x).put("Fl" + n, stored instanceof IndirectReference ? stored : document.addObject(appearance));
		// For a box 0 0 100 50 and a /Rect 10 20 210 120 this writes "q 2 0 0 2 10 20 cm /Fl1 Do
		// Q"; box.top is the lower y.
		content.append("q ").append(new PdfNumber(sx)).append(" 0 0 ").append(new PdfNumber(sy)).append(' ')
				.append(new PdfNumber(Math.min(rect[0], rect[2]) - sx * box.left)).append(' ')
				.append(new PdfNumber(Math.min(rect[1], rect[3]) - sy * box.top)).append(" cm /Fl").append(n).append(" Do Q\n");
	}
	/**
	 * True for a graphics state that sets these alphas and blend mode and nothing else.
	 */
	private static boolean isAlphaState(PdfDictionary gs, float strokeAlpha, float fillAlpha, String blendMode) throws PDFException {
		for (Enumeration<String> keys = gs.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			// Any other key means the state does more, so it is not reused.
			if (!key.equals("Type") && !key.equals("CA") && !key.equals("ca") && !key.equals("BM")) {
				return false;
			}
		}
		PdfObject bm = gs.get("BM");
		// Alphas must match exactly as floats; a state without /BM matches only a null blendMode.
		return gs.get("CA") != null && PdfNumbers.toFloat(gs.get("CA")) == strokeAlpha && gs.get("ca") != null
				&& PdfNumbers.toFloat(gs.get("ca")) == fillAlpha && (blendMode == null ? bm == null : bm != null && bm.isName(blendMode));
	}
}
