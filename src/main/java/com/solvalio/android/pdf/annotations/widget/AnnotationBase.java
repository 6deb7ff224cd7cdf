package com.solvalio.android.pdf.annotations.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.support.ActionDictionaries;
import com.solvalio.android.pdf.annotations.support.ValueHolder;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.parser.PdfConverter;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfProcess.content.RenderContext;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;
import com.solvalio.android.pdfViewer.model.Destination;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.PageObject;
import com.solvalio.android.pdfViewer.render.ResourceMap;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Base of every annotation. Its rectangle and points are in page space (PDF units, y up), as
 * PDFPage.convPoint gives points: the rectangle's left and top hold /Rect's lower-left corner, its
 * right and bottom the upper-right one. A vertical position other than 0 flips them against it
 * instead (WidgetAnnotation.setVerticalPosition). Pictures are drawn with the rectangle's upper-left
 * corner at the origin and y down.
 */
public abstract class AnnotationBase implements Annotation {
	/** /F flags (ISO 32000 table 165). */
	public static final int FLAG_INVISIBLE = 1, FLAG_HIDDEN = 2, FLAG_PRINT = 4, FLAG_NOZOOM = 8, FLAG_NOROTATE = 16;

	/**
	 * This is replaced wholesale by applyDictionary and copyPropertiesTo, and every markModified
	 * writes the annotation's state back into it.
	 */
	protected PdfDictionary dictionary;
	/**
	 * The field is final, so getRectangle hands out the live object; changing the returned RectF
	 * moves the annotation.
	 */
	protected final RectF bounds = new RectF();
	/**
	 * This is the cached picture. Null means getDrawingPicture builds it again.
	 */
	protected Picture drawingPicture;
	/**
	 * A value of 0 means the bounds hold /Rect's values directly; any other value is the height
	 * the bounds are flipped against.
	 */
	protected float verticalPosition;

	private String subtype;
	private int flags;
	private int color = Color.BLACK;
	private float borderWidth = 1;
	private String contents;
	private boolean modified;
	private PDFPage page;
	private DocumentContext documentContext;
	private ResourceMap resources;
	private Destinations destinations;

	/**
	 * A new annotation starts with a dictionary holding only /Type /Annot.
	 */
	public AnnotationBase(float verticalPosition) {
		this.verticalPosition = verticalPosition;
		dictionary = new PdfDictionary();
		dictionary.put("Type", new PdfName("Annot"));
	}

	public AnnotationBase(String subtype) {
		this(0f);
		setSubtype(subtype);
	}

	/**
	 * Builds the annotation of a non-widget annotation dictionary by its /Subtype; subtypes with no
	 * class of their own are drawn from their appearance only (RenderedAnnotation).
	 */
	public static AnnotationBase createAnnotation(PDFPage page, PdfDictionary dict, DocumentContext ctx, ResourceMap res,
			Destinations dests) throws PDFException {
		// A missing /Subtype reads as the empty string and ends up as a RenderedAnnotation.
		PdfName type = (PdfName) dict.get("Subtype");
		String subtype = type == null ? "" : type.getName();
		AnnotationBase annot;
		if (subtype.equals("Circle")) {
			annot = new CircleAnnotation(subtype);
		} else if (subtype.equals("Square")) {
			annot = new SquareAnnotation(subtype);
		} else if (subtype.equals("Line")) {
			annot = new LineAnnotation(subtype);
		} else if (subtype.equals("Polygon") || subtype.equals("PolyLine")) {
			annot = new PolygonAnnotation(subtype);
		} else if (subtype.equals("Text")) {
			annot = new NoteAnnotation(subtype);
		} else if (subtype.equals("FreeText")) {
			annot = new FreeTextAnnotation(subtype);
			((FreeTextAnnotation) annot).setRestored(true);
		} else if (subtype.equals("Highlight") || subtype.equals("Underline") || subtype.equals("StrikeOut")
				|| subtype.equals("Squiggly")) {
			annot = new HighlightAnnotation(subtype);
		} else if (subtype.equals("Stamp")) {
			annot = new StampAnnotation(subtype);
		} else if (subtype.equals("Ink")) {
			annot = new MovableAnnotation(subtype);
		} else if (subtype.equals("Link")) {
			annot = new ActionAnnotation(subtype);
		} else if (subtype.equals("Popup")) {
			// This is built without a subtype; applyDictionary then takes it from /Subtype.
			annot = new PopupAnnotation(0);
		} else if (subtype.equals("FileAttachment")) {
			annot = new FileAttachmentAnnotation(0);
		} else {
			annot = new RenderedAnnotation(subtype);
		}
		// The page is set first so that code run from applyDictionary can reach the page and its
		// document.
		annot.page = page;
		// Position 0 means the bounds keep /Rect's raw values.
		annot.applyDictionary(dict, ctx, res, dests, 0);
		// The appearance is recorded only after applyDictionary, because it is fitted to the
		// rectangle read there.
		PdfDictionary ap = annot.getAppearanceDictionary();
		if (ap != null) {
			annot.buildAppearance(AppearanceBuilder.build(ap, ctx, res, annot.getRectangle()));
		}
		return annot;
	}

	// identity

	public String getSubtype() {
		return subtype;
	}

	/**
	 * Unlike the other setters, this writes /Subtype into the dictionary at once.
	 */
	public void setSubtype(String subtype) {
		this.subtype = subtype;
		dictionary.put("Subtype", new PdfName(subtype));
	}

	public String getTypeName() {
		return getSubtype();
	}

	public String getDisplayName() {
		return getTypeName();
	}

	public PdfDictionary getDictionary() {
		return dictionary;
	}

	/**
	 * /DA, the default appearance string (font and colour operators), or null.
	 */
	public String getDefaultAppearance() throws PDFException {
		return dictionary.getString("DA");
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	// geometry

	@Override
	public RectF getRectangle() {
		return bounds;
	}

	/**
	 * The last two arguments are width and height: setBounds(10, 20, 30, 40) gives right 40 and
	 * bottom 60.
	 */
	public void setBounds(float left, float top, float width, float height) {
		bounds.set(left, top, left + width, top + height);
	}

	/**
	 * Reads /Rect into the bounds: raw for a vertical position of 0, else flipped against it.
	 */
	public void updateRectangle(float verticalPosition) {
		this.verticalPosition = verticalPosition;
		try {
			PdfArray rect = (PdfArray) dictionary.get("Rect");
			// A missing or short /Rect gives an empty rectangle at the origin instead of an error.
			if (rect == null || rect.size() < 4) {
				bounds.set(0, 0, 0, 0);
				return;
			}
			float x1 = PdfNumbers.toFloat(rect.get(0)), y1 = PdfNumbers.toFloat(rect.get(1));
			float x2 = PdfNumbers.toFloat(rect.get(2)), y2 = PdfNumbers.toFloat(rect.get(3));
			// The corners of /Rect may come in any order, so min and max normalise them.
			float bottom = Math.min(y1, y2), top = Math.max(y1, y2);
			if (verticalPosition == 0) {
				bounds.set(Math.min(x1, x2), bottom, Math.max(x1, x2), top);
			} else {
				// This is the flip: with position 792 and /Rect y from 100 to 150, top becomes 642
				// and bottom 692.
				bounds.set(Math.min(x1, x2), verticalPosition - top, Math.max(x1, x2), verticalPosition - bottom);
			}
		} catch (PDFException e) {
			// A malformed /Rect is logged and leaves an empty rectangle, so loading goes on.
			DebugFlags.report(e);
			bounds.set(0, 0, 0, 0);
		}
	}

	/**
	 * Recomputes the rectangle from the annotation's own geometry; kinds with points override it.
	 */
	public void revalidateRectangle() {
	}

	/**
	 * Only the bounds move here. markModified then rewrites /Rect and the appearance.
	 */
	public void shiftRectangle(float tx, float ty) {
		bounds.offset(tx, ty);
		markModified();
	}

	/**
	 * The x of a page-space point in the picture, whose origin is the rectangle's upper-left
	 * corner.
	 */
	protected float pictureX(float x) {
		return x - bounds.left;
	}

	/**
	 * The y of a page-space point in the picture, growing down from the rectangle's upper edge.
	 */
	protected float pictureY(float y) {
		// For example, with bounds.bottom at 200 (the upper edge, y up), a point at y 150 lands 50
		// down in the picture.
		return bounds.bottom - y;
	}

	public boolean hitTest(float x, float y) {
		// RectF.contains treats the right and bottom edges as outside, and it never hits an empty
		// rectangle.
		return getRectangle().contains(x, y);
	}

	// flags and style

	public int getFlags() {
		return flags;
	}

	private void setFlag(int flag, boolean on) {
		// This changes only the field; /F is written by saveToDictionary.
		flags = on ? flags | flag : flags & ~flag;
	}

	@Override
	public boolean isHidden() {
		// Only bit 2 of /F counts here; the invisible bit does not stop paint.
		return (flags & FLAG_HIDDEN) != 0;
	}

	public void setHidden(boolean hidden) {
		setFlag(FLAG_HIDDEN, hidden);
	}

	public boolean isInvisible() {
		return (flags & FLAG_INVISIBLE) != 0;
	}

	public boolean isPrintable() {
		return (flags & FLAG_PRINT) != 0;
	}

	public void setPrintable(boolean printable) {
		setFlag(FLAG_PRINT, printable);
	}

	public void setNoZoom(boolean noZoom) {
		setFlag(FLAG_NOZOOM, noZoom);
	}

	public void setNoRotate(boolean noRotate) {
		setFlag(FLAG_NOROTATE, noRotate);
	}

	/**
	 * The colour (/C) as ARGB; its alpha is the opacity (/CA).
	 */
	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public float getBorderWidth() {
		return borderWidth;
	}

	public void setBorderWidth(float borderWidth) {
		this.borderWidth = borderWidth;
	}

	/**
	 * Annotations may be changed when the document allows it or the owner password was given.
	 */
	public boolean canEdit() {
		PDFDocument doc = page == null ? null : page.getDocument();
		PDFPermissions permissions = doc == null ? null : doc.getPermissions();
		// With no page, no document or no permissions, editing is allowed.
		return permissions == null || permissions.ownerPasswordEntered() || permissions.isModifyAnnotsAllowed();
	}

	public boolean isModified() {
		return modified;
	}

	/**
	 * Records a change: the dictionary is rewritten from the annotation's state, the appearance
	 * regenerated and the document marked modified.
	 */
	public void markModified() {
		// This is set before saving, so it stays set even when saving or regenerating fails.
		modified = true;
		// A failure in either step is logged, and the document is still marked modified.
		try {
			saveToDictionary(dictionary);
			refreshAppearance();
		} catch (PDFException e) {
			DebugFlags.report(e);
		}
		if (page != null && page.getDocument() != null) {
			page.getDocument().setIsDocumentModified(true);
		}
	}

	public void copyPropertiesTo(AnnotationBase target) {
		// The target gets its own dictionary from copy(). Its page, subtype, modified flag and
		// cached picture are not set here. It shares the same context, resources and destinations.
		target.dictionary = (PdfDictionary) dictionary.copy();
		target.bounds.set(bounds);
		target.verticalPosition = verticalPosition;
		target.flags = flags;
		target.color = color;
		target.borderWidth = borderWidth;
		target.contents = contents;
		target.documentContext = documentContext;
		target.resources = resources;
		target.destinations = destinations;
	}

	/**
	 * Called when the annotation is added to a page. FileAttachmentAnnotation embeds its file
	 * here.
	 */
	public void onAttach(PDFPage page) throws PDFException {
		this.page = page;
	}

	public PDFPage getPage() {
		return page;
	}

	/**
	 * The actions run when the annotation is activated: /A with its /Next chain, a link's /Dest,
	 * then the mouse-up action /AA /U. Null when there are none.
	 */
	public List<Action> getActions(PDFPage page) throws PDFException {
		// The page passed in, not the annotation's own page, is used, so it must belong to a
		// document.
		PDFDocument doc = page.getDocument();
		Destinations dests = destinations != null ? destinations : doc.getDestinations();
		Vector<Action> actions = new Vector<Action>();
		PdfObject a = dictionary.get("A");
		// /A takes precedence; /Dest is read only when /A is not a dictionary.
		if (a instanceof PdfDictionary) {
			ActionDictionaries.collectActions((PdfDictionary) a, actions, dests, doc.getDocumentContext().getOptionalContent());
		} else if (dictionary.get("Dest") != null) {
			Destination destination = dests.resolveDest(dictionary.get("Dest"));
			// A /Dest that does not resolve adds no action.
			if (destination != null) {
				GotoPageAction action = new GotoPageAction(destination.getPage());
				ActionDictionaries.applyDestination(action, destination);
				actions.add(action);
			}
		}
		PdfDictionary aa = (PdfDictionary) dictionary.get("AA");
		// The /AA /U actions come last in the list, after those from /A or /Dest.
		if (aa != null && aa.get("U") instanceof PdfDictionary) {
			ActionDictionaries.collectActions((PdfDictionary) aa.get("U"), actions, dests, doc.getDocumentContext().getOptionalContent());
		}
		// An empty list is returned as null, so callers check for null, not isEmpty.
		return actions.isEmpty() ? null : actions;
	}

	// load and save

	/**
	 * Takes the dictionary, reads the entries every annotation has (/Rect, /F, /C, /CA, border
	 * width, /Contents), then the subtype's own through loadFromDictionary.
	 */
	void applyDictionary(PdfDictionary d, DocumentContext ctx, ResourceMap res, Destinations dests, float verticalPosition)
			throws PDFException {
		// The given dictionary is kept, not copied, so later saves write into that same object.
		dictionary = d;
		documentContext = ctx;
		resources = res;
		destinations = dests;
		// This must follow the assignment, because updateRectangle reads /Rect from the dictionary
		// just set.
		updateRectangle(verticalPosition);
		PdfName type = (PdfName) d.get("Subtype");
		if (type != null) {
			subtype = type.getName();
		}
		flags = PdfNumbers.toInt(d.get("F"));
		try {
			// When /C cannot be turned into a colour, the previous colour is kept.
			color = AppearanceBuilder.toColor((PdfArray) d.get("C"));
		} catch (AppearanceException e) {
			// no usable /C: the default colour stays
		}
		if (d.get("CA") != null) {
			// /CA replaces the alpha: 0.5 gives round(127.5) = 128, that is, alpha 0x80.
			color = (color & 0xFFFFFF) | (Math.round(PdfNumbers.toFloat(d.get("CA")) * 255) << 24);
		}
		PdfDictionary bs = (PdfDictionary) d.get("BS");
		PdfArray border = (PdfArray) d.get("Border");
		// /BS /W takes precedence over the third entry of the older /Border array.
		if (bs != null && bs.get("W") != null) {
			borderWidth = PdfNumbers.toFloat(bs.get("W"));
		} else if (border != null && border.size() >= 3) {
			borderWidth = PdfNumbers.toFloat(border.get(2));
		}
		PdfObject text = d.get("Contents");
		// A /Contents that is not a string leaves contents as it was.
		if (text instanceof PdfString) {
			contents = ((PdfString) text).getString();
		}
		// The subtype's own entries are read last, after the common fields are set.
		loadFromDictionary(d, ctx, res, dests, verticalPosition);
	}

	/**
	 * Reads the subtype's own entries; the common ones are read already.
	 */
	protected void loadFromDictionary(PdfDictionary d, DocumentContext ctx, ResourceMap res, Destinations dests, float pageHeight)
			throws PDFException {
	}

	/**
	 * Writes the annotation's state into d: /Type, /Subtype, /Rect, /F, /C, /CA, /BS, /Contents and
	 * /M. Subclasses add their entries after calling this.
	 */
	public void saveToDictionary(PdfDictionary d) throws PDFException {
		d.put("Type", new PdfName("Annot"));
		if (getSubtype() != null) {
			d.put("Subtype", new PdfName(getSubtype()));
		}
		PdfArray rect = new PdfArray();
		rect.add(new PdfNumber(bounds.left));
		// /Rect is written as lower-left then upper-right. With a vertical position the flip is
		// undone: 792 - 692 gives back 100.
		rect.add(new PdfNumber(verticalPosition == 0 ? bounds.top : verticalPosition - bounds.bottom));
		rect.add(new PdfNumber(bounds.right));
		rect.add(new PdfNumber(verticalPosition == 0 ? bounds.bottom : verticalPosition - bounds.top));
		d.put("Rect", rect);
		d.put("F", new PdfInteger(flags));
		// A colour of exactly 0 (Color.TRANSPARENT) writes an empty /C array.
		d.put("C", colorArray(color));
		// /CA is written only for a colour that is not opaque; an opaque colour removes any old
		// /CA.
		if (Color.alpha(color) != 255) {
			d.put("CA", new PdfNumber(Color.alpha(color) / 255f));
		} else {
			d.remove("CA");
		}
		// The border width always goes to /BS /W, and /Border is removed, so the two cannot
		// disagree.
		PdfDictionary bs = new PdfDictionary();
		bs.put("W", new PdfNumber(borderWidth));
		d.put("BS", bs);
		d.remove("Border");
		if (contents != null) {
			d.put("Contents", new PdfString(contents));
		} else {
			d.remove("Contents");
		}
		// /M is set to the current time on every save.
		d.put("M", PdfConverter.convert(new Date()));
	}

	/**
	 * An RGB colour array; an empty one for a fully transparent colour.
	 */
	protected static PdfArray colorArray(int color) {
		PdfArray a = new PdfArray();
		// Only exactly 0 counts as transparent; a colour such as 0x00FF0000 still writes its RGB
		// values.
		if (color != Color.TRANSPARENT) {
			// Each channel is scaled to the range 0 to 1: 255 writes 1, and 128 writes about
			// 0.502.
			a.add(new PdfNumber(Color.red(color) / 255f));
			a.add(new PdfNumber(Color.green(color) / 255f));
			a.add(new PdfNumber(Color.blue(color) / 255f));
		}
		return a;
	}

	protected PdfDictionary getAppearanceDictionary() throws PDFException {
		return (PdfDictionary) dictionary.get("AP");
	}

	// appearance

	/**
	 * Records the appearance held by h (a PageObject, or a Hashtable of them by state, chosen by
	 * /AS or as the only entry) into the drawing picture, fitted to the rectangle.
	 */
	public void buildAppearance(ValueHolder h) {
		// A null holder, or a null value in it, records nothing and keeps any earlier picture.
		Object appearance = h == null ? null : h.getOriginal();
		if (appearance instanceof Hashtable) {
			Hashtable states = (Hashtable) appearance;
			Object state = null;
			try {
				state = dictionary.get("AS");
			} catch (PDFException e) {
				DebugFlags.report(e);
			}
			// /AS picks the state. A state missing from the table gives null, and nothing is
			// recorded.
			if (state instanceof PdfName) {
				appearance = states.get(((PdfName) state).getName());
			} else {
				// Without /AS, a table with a single state uses it; with several states, none is
				// chosen.
				appearance = states.size() == 1 ? states.elements().nextElement() : null;
			}
		}
		if (appearance instanceof PageObject) {
			RectF rect = getRectangle();
			drawingPicture = new Picture();
			// The picture size is the rectangle rounded up: 10.2 by 5.5 records at 11 by 6.
			Canvas canvas = drawingPicture.beginRecording((int) Math.ceil(rect.width()), (int) Math.ceil(rect.height()));
			try {
				((PageObject) appearance).drawFitted(canvas, rect);
			} catch (PDFException e) {
				// A failed draw is logged, and the picture may stay empty.
				DebugFlags.report(e);
			}
			// This must run even after a failure, or the Picture would stay in recording.
			drawingPicture.endRecording();
		}
	}

	/**
	 * The picture the annotation is drawn from; by default the recorded /AP appearance.
	 */
	public Picture getDrawingPicture() {
		// The picture is built on first use and then cached; clearCache forces the next call to
		// build it again.
		if (drawingPicture == null) {
			try {
				PdfDictionary ap = getAppearanceDictionary();
				if (ap != null) {
					// A missing DocumentContext is replaced by a new empty one so the build can
					// still run.
					buildAppearance(AppearanceBuilder.build(ap, documentContext != null ? documentContext : new DocumentContext(),
							resources, getRectangle()));
				}
			} catch (PDFException e) {
				DebugFlags.report(e);
			}
		}
		return drawingPicture;
	}

	public Picture getPicture() {
		return getDrawingPicture();
	}

	public void clearCache() {
		drawingPicture = null;
	}

	public void refreshAppearance() throws PDFException {
		// A null writer means drawing into a new form that is stored as /AP /N.
		regenerateAppearance(null, null);
	}

	/**
	 * Drops the cached picture and has drawContent draw the appearance. With no writer given, one
	 * is made for a form of the rectangle's size (origin at its upper-left corner, y down) and,
	 * if drawContent wrote into it, stored as /AP /N.
	 */
	protected void regenerateAppearance(PageContentWriter writer, RenderContext renderContext) throws PDFException {
		// The cache is cleared first so that the next getDrawingPicture builds from the new
		// appearance.
		clearCache();
		if (writer != null) {
			drawContent(writer, renderContext);
			return;
		}
		float w = bounds.width(), h = bounds.height();
		Matrix flip = new Matrix();
		// writeText passes -y, so with this shift a picture y lands at h - y in the form: a height
		// of 50 and y of 10 give 40.
		flip.preTranslate(0, h);
		PageContentWriter form = new PageContentWriter(flip, page);
		// The length is taken before drawing. When drawContent writes nothing, /AP is left as it
		// was, so kinds drawn only from /AP keep it.
		int empty = form.getContentBytes().length;
		drawContent(form, renderContext);
		if (form.getContentBytes().length > empty) {
			form.put("Type", new PdfName("XObject"));
			form.put("Subtype", new PdfName("Form"));
			PdfArray bbox = new PdfArray();
			bbox.add(new PdfNumber(0));
			bbox.add(new PdfNumber(0));
			// /BBox spans the rectangle's size from 0,0, the same area as the picture.
			bbox.add(new PdfNumber(w));
			bbox.add(new PdfNumber(h));
			form.put("BBox", bbox);
			PdfDictionary ap = new PdfDictionary();
			ap.setDocument(dictionary.getDocument());
			ap.putObject("N", form);
			dictionary.put("AP", ap);
		}
	}

	/**
	 * Draws the appearance into the writer, in picture coordinates (see pictureX/pictureY).
	 * Kinds whose look comes only from their /AP draw nothing.
	 */
	protected void drawContent(PageContentWriter writer, RenderContext renderContext) throws PDFException {
	}

	/**
	 * A text paint of the given size, for laying out text that writeText puts into an appearance.
	 */
	protected static Paint textPaint(float size) {
		// This is used only to measure and lay out text; the appearance itself is written in
		// Helvetica.
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(size);
		paint.setTypeface(Typeface.SANS_SERIF);
		return paint;
	}

	/**
	 * Writes one line of text in Helvetica (resource /Helv of the appearance) with its baseline at
	 * y, rectangle coordinates.
	 */
	protected void writeText(PageContentWriter writer, String text, float x, float y, float size, int color) throws PDFException {
		// Resources are added only once per form. A form that already has /Resources gets no /Helv
		// from here, so it must define /Helv itself.
		if (writer.get("Resources") == null) {
			PdfDictionary font = new PdfDictionary();
			font.put("Type", new PdfName("Font"));
			font.put("Subtype", new PdfName("Type1"));
			font.put("BaseFont", new PdfName("Helvetica"));
			// Characters outside WinAnsiEncoding cannot be shown in this font.
			font.put("Encoding", new PdfName("WinAnsiEncoding"));
			PdfDictionary fonts = new PdfDictionary();
			fonts.put("Helv", font);
			PdfDictionary resources = new PdfDictionary();
			resources.put("Font", fonts);
			writer.put("Resources", resources);
		}
		Matrix at = new Matrix();
		// y is negated because the form's y axis points up while picture coordinates grow down.
		at.setTranslate(x, -y);
		writer.drawText(text, color, at, "Helv", size);
		// drawText leaves its saved state open
		writer.restoreState();
	}

	/**
	 * Brings the appearance up to date with the document; widgets regenerate theirs.
	 */
	public void updateForDocument(PDFDocument doc, boolean isOpen) {
	}

	// drawing chain: paint -> draw -> drawCanvas -> drawWidget

	@Override
	public void paint(Canvas canvas, boolean forPrinting) {
		// Only the hidden flag is checked on this path.
		if (!isHidden()) {
			draw(canvas, forPrinting);
		}
	}

	public void draw(Canvas canvas, boolean forPrinting) {
		// Painting always draws the annotation unselected.
		drawCanvas(canvas, false);
	}

	public void drawCanvas(Canvas canvas, boolean selected) {
		drawWidget(canvas, selected);
	}

	public void drawWidget(Canvas canvas, boolean selected) {
		Picture picture = getDrawingPicture();
		// An annotation that has no /AP and draws nothing of its own has no picture and is not
		// drawn.
		if (picture != null) {
			// The picture's origin is the rectangle's upper-left corner, so the caller translates
			// the canvas there first.
			canvas.drawPicture(picture);
		}
	}
}
