package com.solvalio.android.pdf.annotations.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFRenderHints;
import com.solvalio.android.pdf.SignatureValidity;
import com.solvalio.android.pdf.annotations.WidgetSignature;
import com.solvalio.android.pdf.annotations.support.ValueHolder;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.form.data.AbstractFormField;
import com.solvalio.android.pdf.parser.PdfConverter;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfProcess.content.RenderContext;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.PageObject;
import com.solvalio.android.pdfViewer.render.ResourceMap;

import java.util.Hashtable;

/**
 * Widget implementation for digital signature form fields.
 *
 * Signed fields show their normal appearance stream, optionally with a
 * validity mark on top. Unsigned fields are drawn with a "Sign Here" tag.
 */
public class SignatureWidget extends WidgetAnnotation implements WidgetSignature {
	public static final String SIG_SUBTYPE = "Sig";

	private static final Typeface boldTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);

	private static Typeface plainTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
	private static int tagBorderColor = Color.rgb(181, 78, 69);
	private static int fillColor = Color.rgb(235, 123, 98);
	private static Path tagPath = new Path();
	private static Picture cachedPicture;

	static {
		tagPath.moveTo(1, 1);
		tagPath.lineTo(29, 1);
		tagPath.lineTo(33, 6);
		tagPath.lineTo(29, 10);
		tagPath.lineTo(1, 10);
		tagPath.close();
	}

	/**
	 * Creates a signature widget for the given form field.
	 *
	 * @param verticalPosition vertical position passed to the base annotation
	 * @param field the form field this widget is associated with
	 */
	public SignatureWidget(float verticalPosition, AbstractFormField field) {
		super(verticalPosition, field);
		dictionary = field.getDictionary();
	}

	/**
	 * Draws a "Sign Here" placeholder tag on a canvas.
	 *
	 * @param canvas the canvas to draw on
	 */
	private static void drawSignTag(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(fillColor);
		canvas.drawPath(tagPath, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(tagBorderColor);
		canvas.drawPath(tagPath, paint);
		// The border is stroked twice with the same paint.
		canvas.drawPath(tagPath, paint);

		paint.setColor(Color.BLACK);
		paint.setTypeface(plainTypeface);
		paint.setTextSize(6);
		canvas.drawText("Sign Here", 2, 8, paint);
	}

	/**
	 * Renders a PDF appearance stream from a page object, optionally
	 * adding a signature verify mark or sign tag on top.
	 *
	 * @param pObject the page object containing the appearance stream (may be null)
	 */
	private void renderAppearance(PageObject pObject) {
		drawingPicture = new Picture();
		// The recording size is truncated to whole units, so a rectangle 20.7 wide records a
		// 20-unit canvas.
		Canvas canvas = drawingPicture.beginRecording((int) getRectangle().width(), (int) getRectangle().height());

		if (pObject != null) {
			try {
				pObject.drawFitted(canvas, getRectangle());
			} catch (PDFException e) {
				// A failed render is only logged; the picture still records whatever was drawn
				// before the failure, plus the mark or tag below.
				Log.d("Exception on appearance stream geneeration", Log.getStackTraceString(e));
			}
		}

		// The mark is chosen from the field's signature, not from whether an appearance stream was
		// found, so a signed field with no stream still gets a validity mark on an empty picture.
		if (((SignatureField) field).getSignature() != null) {
			if (PDFRenderHints.isRenderSignatureVerify()) {
				drawSmallValidity(canvas);
			}
		} else {
			if (PDFRenderHints.isRenderSignatureTag()) {
				drawSignTag(canvas);
			}
		}

		drawingPicture.endRecording();
	}

	/**
	 * Draws a small (60% scale) validity checkmark on a canvas.
	 *
	 * @param canvas the canvas to draw on
	 */
	private void drawSmallValidity(Canvas canvas) {
		canvas.save();
		// Scaling to 0.6 shrinks the 22-unit check mark to about 13 units, so it fits in a corner
		// of the field.
		canvas.scale(0.6f, 0.6f);
		drawValidityMark(canvas);
		canvas.restore();
	}

	/**
	 * Draws a large (150% scale) validity checkmark on a canvas.
	 *
	 * @param canvas the canvas to draw on
	 */
	private void drawLargeValidity(Canvas canvas) {
		canvas.save();
		canvas.scale(1.5f, 1.5f);
		drawValidityMark(canvas);
		canvas.restore();
	}

	/**
	 * Draws a blue question mark to indicate unknown validity status.
	 *
	 * @param canvas the canvas to draw on
	 */
	private static void drawUnknownMark(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(Color.BLUE);
		paint.setTextSize(32);
		paint.setTypeface(boldTypeface);
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		Rect bounds = new Rect();
		String text = "?";
		paint.getTextBounds(text, 0, text.length(), bounds);

		paint.setStyle(Paint.Style.FILL);
		// The baseline sits at the glyph height plus 2 so the top of the question mark lands about
		// 2 units below the canvas top.
		canvas.drawText(text, 1, bounds.height() + 2, paint);

		paint.setColor(Color.BLUE);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawText(text, 1, bounds.height() + 2, paint);
	}

	/**
	 * Updates the bounding rectangle and writes it back to the PDF dictionary
	 * if the rectangle was degenerate (zero-sized).
	 *
	 * @param verticalPosition vertical offset used to recompute the rectangle
	 */
	@Override
	public void updateRectangle(float verticalPosition) {
		super.updateRectangle(verticalPosition);

		// Only a rectangle that is exactly zero at the origin is written back, so fields whose
		// rectangle was missing get the recomputed one persisted and other rectangles are left as
		// they came.
		if (bounds != null && bounds.left == 0 && bounds.top == 0 && bounds.width() == 0 && bounds.height() == 0) {
			dictionary.put("Rect", PdfConverter.convert(bounds));
		}
	}

	/**
	 * Draws this signature widget onto the supplied canvas.
	 * Signed fields draw their drawing picture. Unsigned fields
	 * delegate to the base class implementation.
	 *
	 * @param canvas the canvas to draw on
	 * @param keepAnnotation passed on to the base class implementation
	 */
	@Override
	public void drawWidget(Canvas canvas, boolean keepAnnotation) {
		if (isInvisible()) {
			return;
		}

		// A signed field draws only its picture and returns, so it never receives the editable
		// highlight or required outline from the base class.
		if (((SignatureField) getField()).getSignature() != null) {
			if (getDrawingPicture() != null) {
				canvas.drawPicture(getDrawingPicture());
			}
			return;
		}

		super.drawWidget(canvas, keepAnnotation);
	}

	/**
	 * Attempts to build the appearance from the annotation's appearance
	 * state; falls back to renderAppearance called with a null page object.
	 *
	 * @param appearanceHolder a holder potentially containing a page object
	 */
	@Override
	public void buildAppearance(ValueHolder appearanceHolder) {
		// A state table is used only when an appearance state is set; a missing state entry yields
		// a null page object, which still records the mark or tag.
		if (appearanceHolder != null && appearanceHolder.getOriginal() instanceof Hashtable && getAppearanceState() != null) {
			renderAppearance((PageObject) ((Hashtable) appearanceHolder.getOriginal()).get(getAppearanceState()));
		} else if (appearanceHolder != null && appearanceHolder.getOriginal() instanceof PageObject) {
			renderAppearance((PageObject) appearanceHolder.getOriginal());
		} else {
			renderAppearance(null);
		}
	}

	/**
	 * Clears the cached appearance holder and rebuilds the picture without
	 * an appearance stream.
	 *
	 * @throws PDFException declared by the overridden method
	 */
	@Override
	protected void regenerateAppearance(PageContentWriter pageContentWriter, RenderContext renderContext) throws PDFException {
		// Clearing the cache first makes the rebuild render with a null page object, so the
		// appearance stream is dropped and only the mark or tag remains.
		appearanceCache = null;
		buildAppearance(appearanceCache);
	}

	/**
	 * Build stream has no effect for signature widgets.
	 * 
	 * @param dictionary the field dictionary
	 * @param documentContext the document context
	 * @param resourceMap the resource map
	 * @param destinations the destinations
	 * @param verticalPosition the vertical position
	 * @throws PDFException declared by the overridden method
	 */
	@Override
	protected void buildStream(PdfDictionary dictionary, DocumentContext documentContext, ResourceMap resourceMap, Destinations destinations, float verticalPosition) throws PDFException {
		// nothing
	}

	/**
	 * Draws a mark indicating the validity status of the digital signature
	 * attached to this field: a green checkmark for valid signatures, a red X
	 * for invalid signatures, and a question mark otherwise. Nothing is drawn
	 * when no validity is available.
	 *
	 * @param canvas the canvas to draw the validity mark onto
	 */
	public void drawValidityMark(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(5f);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);

		SignatureValidity sv = ((SignatureField) getField()).getSignatureValidity();
		// With no validity object nothing is drawn, which differs from the question mark used for
		// a validity that is neither all valid nor not valid.
		if (sv != null) {
			if (sv.isAllValid()) {
				paint.setColor(Color.rgb(0, 255, 0));
				canvas.drawLine(2, 13, 8, 18, paint);
				canvas.drawLine(8, 18, 22, 4, paint);
			} else if (sv.isNotValid()) {
				paint.setColor(Color.rgb(255, 0, 0));
				canvas.drawLine(2, 2, 20, 20, paint);
				canvas.drawLine(2, 20, 20, 2, paint);
			} else {
				drawUnknownMark(canvas);
			}
		}
	}

	public void refreshPicture() {
		buildAppearance(resolveAppearance());
	}

	/**
	 * Returns the Picture to represent this widget. If the signature field is unsigned, a default tag will show. If
	 * the field is signed, the appearance will show.
	 */
	@Override
	public Picture getPicture() {
		if (((SignatureField) getField()).getSignature() == null) {
			// Returning the default sign tag picture
			if (cachedPicture == null) {
				cachedPicture = new Picture();
				Canvas canvas = cachedPicture.beginRecording(35, 10);
				drawSignTag(canvas);
				cachedPicture.endRecording();
			}
			return cachedPicture;
		} else {
			return getDrawingPicture();
		}
	}

	/**
	 * Signature widgets are never drawn with the required-field outline.
	 *
	 * @return false always.
	 */
	@Override
	public boolean isRequired() {
		return false;
	}
}
