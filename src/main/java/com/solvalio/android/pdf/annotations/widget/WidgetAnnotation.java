package com.solvalio.android.pdf.annotations.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.PDFRenderHints;
import com.solvalio.android.pdf.annotations.Widget;
import com.solvalio.android.pdf.annotations.support.ValueHolder;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.form.ComboField;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.android.pdf.form.data.ButtonField;
import com.solvalio.android.pdf.form.data.CheckBoxField;
import com.solvalio.android.pdf.form.data.DefaultAppearance;
import com.solvalio.android.pdf.form.data.AbstractFormField;
import com.solvalio.android.pdf.form.data.RadioButtonGroupControl;
import com.solvalio.android.pdf.parser.ContentBuilder;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfProcess.content.RenderContext;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.PageObject;
import com.solvalio.android.pdfViewer.render.ResourceMap;
import com.solvalio.android.pdfViewer.fonts.FontFactory;
import com.solvalio.android.pdfViewer.fonts.PdfFont;
import com.solvalio.android.pdfViewer.fonts.encodings.FontEncoding;
import com.solvalio.android.pdfViewer.render.FontContext;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Base class for form field widget annotations.
 */
public abstract class WidgetAnnotation extends AnnotationBase implements Widget {
	/**
	 * These paints are static and shared by all widgets, so changing one changes every widget's
	 * drawing.
	 */
	public static final Paint HIGHLIGHT_PAINT = new Paint();
	public static final Paint BORDER_PAINT;
	public static final DecimalFormat NUMBER_FORMAT;

	static {
		HIGHLIGHT_PAINT.setColor(Color.rgb(205, 213, 255));
		HIGHLIGHT_PAINT.setStyle(Paint.Style.FILL);
		HIGHLIGHT_PAINT.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

		BORDER_PAINT = new Paint();
		BORDER_PAINT.setColor(Color.rgb(255, 0, 0));
		BORDER_PAINT.setStyle(Paint.Style.STROKE);
		BORDER_PAINT.setStrokeWidth(2f);

		// A US locale keeps the decimal separator a dot, as PDF content needs; the pattern writes
		// 15 as "15.0" and keeps up to seven fractional digits.
		NUMBER_FORMAT = new DecimalFormat("0.0######", new DecimalFormatSymbols(Locale.US));
	}

	protected ValueHolder appearanceCache;
	protected String appearanceState;
	private String formattedText;
	protected AbstractFormField field;
	private String caption;
	private PdfFont font;
	private int maxLength;
	private int borderColor;
	private int background;
	private int rotation;
	protected ResourceMap appearanceResources;
	private int vertAlign;
	protected final int zeroValueA = 0;
	protected final int zeroValueB = 0;
	protected final int zeroValueC = 0;
	/**
	 * 0 is also the value given by /H /I and by a missing /H.
	 */
	private int highlightMode = 0;
	/**
	 * -1 marks that no widget-level alignment was read; getHorzTextAlign then uses the field's
	 * alignment.
	 */
	private int horzTextAlign = -1;

	public WidgetAnnotation(float verticalPosition, AbstractFormField field) {
		super(verticalPosition);

		this.setField(field);
		// White is the default background; an /MK /BG read in applyDictionary replaces it.
		setBackground(Color.WHITE);
	}

	/**
	 * Creates a widget of the appropriate concrete type (push-button,
	 * radio, check-box, text-field, combo, or signature) for the supplied form
	 * field and initialises it from the field dictionary.
	 *
	 * @param field	the form field that owns the widget
	 * @param dictionary	the field (or annotation) dictionary
	 * @param documentContext the current document context.
	 * @param destinations the destination map.
	 * @param resourceMap the resource map
	 * @param maxLength the maximum text length (used by text fields).
	 * @param horzAlign the alignment value stored with {@link #setVertAlign(int)}.
	 * @return a fully initialised widget, or {@code null} if the field has no field type
	 * @throws PDFException if the field type is not supported or any part of the initialisation fails.
	 */
	public static WidgetAnnotation createWidget(AbstractFormField field, PdfDictionary dictionary, DocumentContext documentContext, Destinations destinations, ResourceMap resourceMap, int maxLength, int horzAlign) throws PDFException {
		WidgetAnnotation widget = null;
		// A field with no field type yields no widget and returns null instead of throwing; an
		// unknown class with a type throws.
		String type = field.getFieldSubtype();

		if (type != null) {

			// Order matters because the checks use instanceof: a more specific class must be
			// tested before any class it extends, or it would get the wrong widget.
			if (field instanceof RadioButtonGroupControl) {
				// Every widget made here starts at vertical position 0.
				widget = new RadioButtonWidget(0, field);
			} else if (field instanceof CheckBoxField) {
				widget = new CheckBoxWidget(0, field);
			} else if (field instanceof ButtonField) {
				widget = new PushButtonWidget(0, field);
			} else if (field instanceof TextField) {
				widget = new TextFieldWidget(0, field);
			} else if (field instanceof ComboField) {
				widget = new ComboWidget(0, field);
			} else if (field instanceof SignatureField) {
				widget = new SignatureWidget(0, field);
			} else {
				throw new PDFException("Unsupported widget type: " + type);
			}


		}

		if (widget != null) {
			// The dictionary is stored before the other steps because applyDictionary,
			// buildStream and the appearance lookups read it.
			widget.dictionary = dictionary;
			// Reads /H, the alignment, the /MK values and the base entries from the dictionary.
			widget.applyDictionary(dictionary, documentContext, resourceMap, destinations, 0);

			// MaxLen is stored before buildStream, which may rebuild the appearance.
			widget.setMaxLength(maxLength);

			// The horizontal alignment argument is stored as the vertical alignment value.
			widget.setVertAlign(horzAlign);

			// buildStream acts only when the dictionary has no /AP.
			widget.buildStream(dictionary, documentContext, resourceMap, destinations, 0);

			PdfDictionary appearanceDict = (PdfDictionary) dictionary.get("AP");

			if (appearanceDict != null) {
				widget.buildAppearance(AppearanceBuilder.build(appearanceDict, documentContext, resourceMap, widget.getRectangle()));
			}
		}

		return widget;
	}

	/**
	 * Computes the font and formatted default-appearance string
	 * to be used when rendering the widget’s text or caption.
	 * <p>
	 * If the field’s default appearance specifies a zero font size, the size
	 * is auto-calculated from the widget’s rectangle height (width when the
	 * widget is rotated by 90 or 270 degrees). Multi-line text fields use a
	 * smaller maximum size than other fields. The computed size is applied to
	 * {@link #font} using {@link PdfFont#withSize(float)}, and when both the
	 * font name and the DA string are present, {@link #formattedText} is built
	 * with the font name and the new size in front of the rest of the DA string
	 * from its {@code Tf} operator on.
	 * <p>
	 * If the field already specifies a non-zero font size, the default font is
	 * used as-is and the original DA string is stored in {@link #formattedText}.
	 *
	 * @see AbstractFormField#getDefaultAppearance()
	 * @see DefaultAppearance
	 */
	private void computeTextLayout() {
		// Both branches set font; only the auto-size branch can leave formattedText null.
		PdfFont dfont = field.getDefaultAppearance().getFont();

		if (field.getDefaultAppearance().getFontSize() == 0) {
			// An auto font size is 75 percent of the box height; for example, a 20-unit-high box
			// gives 15, capped at 12 for multi-line text and 42 otherwise.
			float fontSize = (float) (getRectangle().height() * 0.75);
			// This is true for rotations of 90 and 270 (and -90), where the text runs along the
			// box width, so width is used instead of height.
			if (getRotation() % 90 == 0 && getRotation() % 180 != 0) {
				fontSize = (float) (getRectangle().width() * 0.75);
			}

			if (field instanceof TextField && ((TextField) field).isMultiLine()) {
				fontSize = Math.min(12, fontSize);
			} else {
				fontSize = Math.min(42, fontSize);
			}

			font = dfont.withSize(fontSize);

			DefaultAppearance defaultAppearance = field.getDefaultAppearance();
			String fd = defaultAppearance.getDefaultAppearance();

			// If the font name or DA string is empty, only the font is resized and formattedText
			// stays null, so later getFormattedText calls compute the layout again.
			if (!PdfNumbers.isEmpty(field.getDefaultAppearance().getFontName()) && !PdfNumbers.isEmpty(fd)) {
				int daFontNameStart = fd.indexOf(field.getDefaultAppearance().getFontName());
				// The rebuilt string keeps everything from " Tf" onward; if the DA string has no "
				// Tf", sizeIdx is -1 and substring throws.
				int sizeIdx = fd.indexOf(" Tf");

				if (daFontNameStart == -1) {
					// When the font name is not found in the DA string, anything before it is
					// dropped and a new "/Name size" prefix is made.
					formattedText = "/" +
							defaultAppearance.getFontName() +
							" " +
							NUMBER_FORMAT.format(fontSize) +
							fd.substring(sizeIdx);
				} else {
					// Everything before the name is kept. Example: DA "/Helv 0 Tf 0 g" with name
					// "Helv" and size 15 gives "/Helv 15.0 Tf 0 g".
					formattedText = fd.substring(0, daFontNameStart) +
							field.getDefaultAppearance().getFontName() +
							" " +
							NUMBER_FORMAT.format(fontSize) +
							fd.substring(sizeIdx);
				}
			}
		} else {
			font = dfont;
			// A fixed size keeps the DA string unchanged and uses the font as the default
			// appearance gives it.
			formattedText = field.getDefaultAppearance().getDefaultAppearance();
		}
	}


	/**
	 * Lazily builds the appearance holder from the {@code /AP} entry.
	 */
	protected ValueHolder resolveAppearance() {
		// The holder is built once and reused; a read failure leaves it null, so the next call
		// tries again.
		if (appearanceCache == null && dictionary != null) {
			try {
				PdfDictionary appearanceDict = (PdfDictionary) dictionary.get("AP");
				if (appearanceDict != null) {
					// A fresh DocumentContext is used here, not the one the widget was loaded
					// with.
					appearanceCache = AppearanceBuilder.build(appearanceDict, new DocumentContext(), appearanceResources, getRectangle());
				}
			} catch (PDFException e) {
			}
		}
		return appearanceCache;
	}

	/**
	 * Sets the widget rotation.
	 */
	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	/**
	 * Renders the cached
	 * {@link #getDrawingPicture() drawing picture} (if one exists), and, when
	 * the field is editable and field highlighting is enabled
	 * in the {@link PDFRenderHints}, it additionally
	 * <ul>
	 *   <li>Fills the widget’s bounds with a translucent highlight colour.</li>
	 *   <li>Outlines the widget when the field is marked “required”.</li>
	 * </ul>
	 *
	 * @param canvas	the target canvas.
	 * @param annotationVisible	a flag passed through from the caller.
	 */
	@Override
	public void drawWidget(Canvas canvas, boolean annotationVisible) {
		// On first use, getDrawingPicture builds the picture from /AP.
		if (getDrawingPicture() != null) {
			canvas.drawPicture(getDrawingPicture());
		}

		// The highlight and the required-field border are drawn only for editable fields with
		// highlighting on.
		if (isEditable() && PDFRenderHints.isHighlightFields()) {
			// The highlight uses MULTIPLY, so it tints the appearance under it instead of covering
			// it.
			canvas.drawRect(0, 0, bounds.width(), bounds.height(), HIGHLIGHT_PAINT);

			if (isRequired()) {
				canvas.drawRect(0, 0, bounds.width(), bounds.height(), BORDER_PAINT);
			}
		}
	}

	/**
	 * Builds the visual appearance of the widget from a supplied
	 * {@link ValueHolder} that may contain a {@link Hashtable} keyed by
	 * appearance-state names. When a page object is found for the current
	 * appearance state it is rendered into the widget’s
	 * {@link #getDrawingPicture() drawing picture}; if rendering fails the
	 * exception is logged.
	 * If the holder does not contain such a table, the call is delegated to the
	 * {@link AnnotationBase#buildAppearance(ValueHolder)} implementation.
	 *
	 * @param appearanceHolder	may be an instance of {@link PageObject} or a
	 *                         	{@link Hashtable} containing entries for each
	 *                         	appearance state.
	 * @see AnnotationBase#buildAppearance(ValueHolder)
	 */
	@Override
	public void buildAppearance(ValueHolder appearanceHolder) {
		// A state table is used only with a non-null appearance state; any other holder, or a null
		// state, goes to the base class.
		if (appearanceHolder != null && appearanceHolder.getOriginal() instanceof Hashtable && getAppearanceState() != null) {
			PageObject pObject = (PageObject) ((Hashtable) appearanceHolder.getOriginal()).get(getAppearanceState());

			// An unknown state leaves drawingPicture as it was.
			if (pObject != null) {
				drawingPicture = new Picture();
				Canvas canvas = drawingPicture.beginRecording((int) getRectangle().width(), (int) getRectangle().height());

				try {
					// A drawing failure is logged and recording still ends, so the picture keeps
					// whatever was drawn before the failure.
					pObject.drawFitted(canvas, getRectangle());
				} catch (PDFException e) {
					Log.d("Exception on appearance stream geneeration", Log.getStackTraceString(e));
				}

				drawingPicture.endRecording();
			}
		} else {
			super.buildAppearance(appearanceHolder);
		}
	}

	/**
	 * Merges the supplied {@code fontResources} dictionary into
	 * the {@code Resources} dictionary of the given {@code stream}.
	 * <ul>
	 *   <li>If the stream has no {@code Resources} entry,
	 *       a copy of the supplied dictionary is added.</li>
	 *   <li>If a {@code Resources} entry already exists, the supplied
	 *       entries are merged into it.</li>
	 * </ul>
	 *
	 * @param stream	the PDF content stream into which resources will be merged.
	 * @param fontResources	a {@link PdfDictionary} containing the resources
	 *                     	required by the widget; may be {@code null}.
	 * @throws PDFException if the stream’s dictionary cannot be modified.
	 */
	protected void mergeResources(PdfStream stream, PdfDictionary fontResources) throws PDFException {
		if (fontResources != null) {
			PdfDictionary existingResources = (PdfDictionary) stream.get("Resources");
			if (existingResources == null) {
				// A copy is stored so later merges into the stream's resources do not change the
				// caller's dictionary.
				stream.put("Resources", fontResources.copy());
			} else {
				// Entries are merged into the stream's own Resources in place.
				PdfDictionary.merge(existingResources, fontResources);
			}
		}
	}

	/**
	 * Builds the normal appearance of a widget whose dictionary has none, from its field's value.
	 */
	protected void buildStream(PdfDictionary dictionary, DocumentContext documentContext, ResourceMap resourceMap, Destinations destinations, float verticalPosition) throws PDFException {
		// Only a visible widget with no /AP gets a generated appearance; any other widget keeps
		// its own.
		if (dictionary.get("AP") == null && !isHidden()) {
			regenerateAppearance(null, null);
		}
	}

	/**
	 * Writes text into the normal appearance: the /Tx BMC ... EMC block of the /AP /N stream is
	 * replaced, or a new stream with the widget's size is made when there is none.
	 */
	protected void writeTextAppearance(String txt) throws PDFException {
		// The cached appearance is dropped so the stream rebuilt below is used.
		appearanceCache = null;
		PdfDictionary wdic = dictionary;
		// This may be null; then no resources are copied or merged.
		PdfDictionary resources = field.getForm().getDefaultResources();

		if (wdic != null) {
			// /AP, when present, must be a dictionary.
			PdfDictionary appearance = ((PdfDictionary) wdic.get("AP"));
			if (appearance == null) {
				appearance = new PdfDictionary();
				// The new stream becomes an object of the widget's document.
				appearance.setDocument(wdic.getDocument());
				wdic.put("AP", appearance);
			}
			
			PdfObject normal = appearance.get("N");
			// /Rect must be present and hold at least four numbers.
			PdfArray rect = ((PdfArray) wdic.get("Rect"));
			// Rect is [x1 y1 x2 y2]. Example: [10 20 110 40] gives width 100 and height 20.
			float w = PdfNumbers.toFloat(rect.get(2)) - PdfNumbers.toFloat(rect.get(0));
			float h = PdfNumbers.toFloat(rect.get(3)) - PdfNumbers.toFloat(rect.get(1));
			
			// With no normal appearance, a new form stream is made whose BBox starts at the origin
			// and has the widget's size.
			if (normal == null) {
				//create the appearance state
				PdfStream apStrm = new PdfStream();
				//the bounding box is the widget rect
				PdfArray bBox = new PdfArray();
				bBox.add(new PdfNumber(0.0));
				bBox.add(new PdfNumber(0.0));
				bBox.add(new PdfNumber(w));
				bBox.add(new PdfNumber(h));
				apStrm.put("BBox", bBox);
				
				// Copy resources from acroform
				if (resources != null) {
					// The AcroForm default resources let the font named in the default appearance
					// resolve inside the stream.
					apStrm.put("Resources", resources.copy());
				}
				// The new stream holds only the /Tx block.
				apStrm.setData(buildAppearanceStream(txt, w, h));
				
				appearance.putObject("N", apStrm);
			} else if (normal != null){
				if (normal instanceof PdfStream) {
					PdfStream apStrm = ((PdfStream) normal);
					byte[] buf = apStrm.getStreamData();
					// The bytes are decoded with the platform default charset.
					String content = new String(buf);
					
					mergeResources(apStrm, resources);
					// Check if the content follows the BMC..EMC structure
					int bmcIdx = content.indexOf("/Tx");
					int emcIdx = content.lastIndexOf("EMC");
					
					byte[] strm;
					// Without /Tx the whole stream is replaced, dropping any other content in it.
					if (bmcIdx < 0 ) {
						strm = buildAppearanceStream(txt, w, h);
					} else {
						String prefix = content.substring(0, bmcIdx);
						// 3 is the length of "EMC", so the old marker is not kept alongside the
						// new one.
						String suffix = content.substring(emcIdx + 3, content.length());
						ContentBuilder sb = new ContentBuilder();
						sb.append(prefix);
						sb.append(buildAppearanceStream(txt, w, h));
						sb.append(suffix);
						strm = sb.toByteArray();
					}
					
					// The new content is stored unencoded.
					apStrm.remove("Filter");
					apStrm.remove("DecodeParms");
					apStrm.setData(strm);
				}
			}
		}
	}
	
	/**
	 * Builds a /Tx marked-content block: a clip, the font from DA or the default font, then the
	 * value. It must end in EMC so a later rebuild can find and replace it.
	 */
	private byte[] buildAppearanceStream(String text, float width, float height) {
		
		ContentBuilder sb = new ContentBuilder();
		
		// BMC opens the block that a later writeTextAppearance finds by its /Tx tag.
		sb.append("/Tx BMC q ");

		// The clip is inset 1 unit on each side. Example: 100 by 20 gives "1 1 98.0 18.0 re W n".
		sb.append("1 1 " + (width - 2) + " " + (height - 2)+" re W n");

		sb.append("\nBT\n");
		// The field's default appearance with its font size worked out, else the default font.
		String DA = getFormattedText(); 
		// getFormattedText returns null when the DA has no font name or is empty; then the default
		// font and size are written.
		if (DA != null) {
			sb.append(DA);
		} else {
			String font = "/" + FontFactory.getDefaultFont().getName();
			sb.append(font + " " + FontFactory.getDefaultFont().getFontSize() + " Tf");
		}
		// For an empty value only the font is set; no Td or Tj is written.
		if (!PdfNumbers.isEmpty(text)) {
			appendTextContent(sb, text, width, height);
		}
		
		// The block always ends with EMC, which writeTextAppearance looks for on the next rebuild.
		sb.append("\nET \nQ EMC");
		return sb.toByteArray();
	}

	/**
	 * Writes the text operators that show text on one line, placed by the text alignment.
	 */
	protected void appendTextContent(ContentBuilder sb, String text, float width, float height) {
		PointF point = computeTextPosition(text, getFont(),
				width, height, getHorzTextAlign());
		
		// Td sets the text origin relative to the start of the BT block.
		sb.append("\n" + NUMBER_FORMAT.format(point.x) + " " + NUMBER_FORMAT.format(point.y) + " Td");
		appendShowText(sb, text);
	}

	/**
	 * Writes text as a string shown with Tj.
	 */
	protected static void appendShowText(ContentBuilder sb, String text) {
		// The text is encoded with the default encoding, not one taken from the field's font.
		String defEncoding = FontEncoding.getInstance().encode(text, false);
		
		sb.append("\n(");
		// The value is escaped so parentheses or backslashes in it cannot end the string
		// literal early.
		sb.append(PdfString.escape(defEncoding, false, false));
		sb.append(") Tj");
	}
	
	/**
	 * Get point where to draw the text, related to alignment
	 * @param text
	 * @param font
	 * @param width
	 * @param height
	 * @param alignment
	 */
	private PointF computeTextPosition(String text, PdfFont font, float width, float height, int alignment) {
		
		// Spacing from the border
		int horzSpacing = 2;
		
		// Example for alignment 2: width 100 and text width 40 give x = 58.
		float x, y;
		
		FontContext fntContext = new FontContext();
		// Only the copy that is measured is normalized; the text shown is used as given.
		text = PdfNumbers.normalize(text);
		float twidth = (float) font.getStringWidth(text.toCharArray(), fntContext);
		
		// Quadding 2 places the text at the right edge, 1 centres it, anything else keeps it at the
		// left spacing.
		x = alignment == 2 ? (float) (width - twidth - horzSpacing)
				: alignment == 1 ? (width - twidth)/2 : horzSpacing;
		// The text is centred vertically. Example: height 20, ascent 9 and descent -2 give y =
		// 4.5.
		y = (height - font.getAscent() + font.getDescent())/2;
		
		return new PointF(x, y);
	}
	
	/**
	 * Reads widget-level entries from the supplied field dictionary:
	 * Highlight mode
	 * Text alignment
	 * Border colour / width
	 * Background colour
	 * Widget caption
	 * Rotation
	 * <p>
	 * All values are optional; missing entries and colours that cannot be
	 * read keep their default values.
	 *
	 * @param dictionary	the widget’s field dictionary
	 * @param documentContext the document context
	 * @param resourceMap the resource map
	 * @param destinations the map of named destinations
	 * @param verticalPosition	the vertical position of the field
	 * @throws PDFException if the dictionary contains an invalid PDF object
	 */
	@Override
	void applyDictionary(PdfDictionary dictionary, DocumentContext documentContext, ResourceMap resourceMap, Destinations destinations, float verticalPosition) throws PDFException {
		super.applyDictionary(dictionary, documentContext, resourceMap, destinations, verticalPosition);
		this.appearanceResources = resourceMap;

		PdfName flag = (PdfName) dictionary.get("H");
		if (flag != null) {
			if (flag.isName("I")) {
				highlightMode = 0;
			} else if (flag.isName("O")) {
				highlightMode = 2;
			} else if (flag.isName("P")) {
				highlightMode = 3;
			} else if (flag.isName("T")) {
				highlightMode = 4;
			} else {
				highlightMode = 0;
			}
		} else {
			highlightMode = 0;
		}

		horzTextAlign = AbstractFormField.parseHorzTextAlign(dictionary);

		// Without /MK, the border colour, background, caption and rotation keep their values.
		PdfDictionary keyDictionary = (PdfDictionary) dictionary.get("MK");

		if (keyDictionary != null) {
			try {
				// A border width of 1 is set only when the border colour is read without error; an
				// unreadable colour keeps both the previous colour and width.
				borderColor = AppearanceBuilder.toColor((PdfArray) keyDictionary.get("BC"));
				setBorderWidth(1);
			} catch (AppearanceException e) {
			}

			try {
				// An unreadable /BG keeps the previous background, which is white for a new
				// widget.
				background = AppearanceBuilder.toColor((PdfArray) keyDictionary.get("BG"));
			} catch (AppearanceException e) {
			}

			if (keyDictionary.get("CA") != null) {
				// /CA must be a string, or the cast throws.
				caption = ((PdfString) keyDictionary.get("CA")).getString();
			}

			// /R must be an integer object, or the cast below throws.
			if (keyDictionary.get("R") != null) {
				// MK rotation replaces the stored rotation that computeTextLayout uses to pick
				// height or width.
				rotation = ((PdfInteger) keyDictionary.get("R")).getValue();
			}
		}
	}

	/**
	 * Regenerates the widget’s appearance for the owning {@link PDFDocument}.
	 * @param pdfDocument the document that contains this widget. may be null
	 * @param isOpen  	{@code true} if a fresh appearance should be generated
	 *               	for a widget that is not hidden.
	 */
	@Override
	public void updateForDocument(PDFDocument pdfDocument, boolean isOpen) {
		try {
			// With isOpen false nothing is regenerated.
			if (isOpen && !isHidden()) {
				regenerateAppearance(null, null);
			}
		} catch (PDFException e) {
			// Failures are reported, not thrown to the caller.
			DebugFlags.report(e);
		}
	}

	/**
	 * Update the annotation to use the given font.
	 *
	 * @param font the font.
	 */
	public void setFont(PdfFont font) {
		this.font = font;
	}

	@Override
	public boolean hitTest(float x, float y) {
		// Read-only widgets never take touches, whatever the base test would give.
		if (!isEditable()) {
			return false;
		}

		return super.hitTest(x, y);
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setVerticalPosition(float verticalPosition) {
		float height = bounds.height();
		// The top is flipped to measure from the new vertical position, keeping the height
		// unchanged.
		bounds.top = verticalPosition - (bounds.top + height);
		// Example: position 800, top 100 and height 20 give top 680 and bottom 700.
		bounds.bottom = bounds.top + height;
		this.verticalPosition = verticalPosition;
	}

	public void setVertAlign(int align) {
		this.vertAlign = align;
	}

	@Override
	public boolean canEdit() {
		// The field must be an AbstractFormField, and its form must not be null.
		PDFDocument doc = ((AbstractFormField) getField()).getForm().getDocument();

		if (doc != null) {
			PDFPermissions permissions = doc.getPermissions();

			// Form editing is refused only when fill-in is not allowed and no owner password was
			// given; with no document it is always allowed.
			if (!permissions.ownerPasswordEntered() && !permissions.isFillFormFieldsAllowed()) {
				return false;
			}
		}

		return true;
	}

	public void setMaxLength(int length) {
		this.maxLength = length;
	}

	public void setFormattedText(String text) {
		formattedText = text;
	}

	/**
	 * Returns the appearance state.
	 *
	 * @return the appearance state.
	 */
	@Override
	public String getAppearanceState() {
		return appearanceState;
	}

	/**
	 * Returns the background color.
	 *
	 * @return the background color.
	 */
	@Override
	public int getBackground() {
		return background;
	}

	/**
	 * Returns the border color.
	 *
	 * @return the border color.
	 */
	@Override
	public int getBorderColor() {
		return borderColor;
	}

	/**
	 * Returns the caption.
	 *
	 * @return the caption.
	 */
	@Override
	public String getCaption() {
		return caption;
	}

	@Override
	public Picture getDrawingPicture() {
		if (drawingPicture == null) {
			// The picture is built only while none exists; an existing picture is never rebuilt
			// here.
			buildAppearance(resolveAppearance());
		}

		return drawingPicture;
	}

	/**
	 * Returns the FormField this widget is attached to.
	 *
	 * @return FormField
	 */
	@Override
	public FormField getField() {
		return field;
	}

	@Override
	public int getHighlightMode() {
		return highlightMode;
	}

	/**
	 * Returns the horizontal text alignment.
	 *
	 * @return the horizontal text alignment.
	 */
	@Override
	public int getHorzTextAlign() {
		// -1 means the widget dictionary set no alignment, so the field-level alignment is used.
		return horzTextAlign == -1 ? field.getHorzTextAlign() : horzTextAlign;
	}

	/**
	 * Returns the subtype of this widget.
	 *
	 * @return the subtype of this widget.
	 */
	@Override
	public String getSubtype() {
		return "Widget";
	}

	/**
	 * Check the field flags to determine if it is editable.
	 *
	 * @return true if the field is editable.
	 */
	@Override
	public boolean isEditable() {
		// bit 1: read-only
		return ((field.getFlags() & AbstractFormField.READ_ONLY_FLAG) == 0);
	}

	/**
	 * Returns the appearance dictionary entry for this widget.
	 *
	 * @return The appearance dictionary for this widget.
	 * @throws PDFException Thrown when the dictionary cannot be read.
	 */
	@Override
	protected PdfDictionary getAppearanceDictionary() throws PDFException {
		return findNormalAppearance();
	}

	/**
	 * Returns the type of annotation.
	 *
	 * @return the type of annotation.
	 */
	@Override
	public String getTypeName() {
		// Widgets have an empty type name.
		return "";
	}

	/**
	 * Locates the {@code /N} (normal) appearance stream for this widget.
	 *
	 * <p>The {@code /N} entry of the appearance dictionary ({@code /AP}) may contain either:
	 * <ul>
	 *   <li>a single {@link PdfStream} (used for all appearance states), or</li>
	 *   <li>a nested {@link PdfDictionary} keyed by appearance-state names
	 *       (the currently selected state is chosen via
	 *       {@link #getAppearanceState()}).</li>
	 * </ul>
	 *
	 * @return	the matching {@link PdfStream} that defines the widget’s normal
	 *         	appearance, or {@code null} if no suitable stream exists.
	 * @throws PDFException if the underlying dictionary cannot be read.
	 */
	public PdfStream findNormalAppearance() throws PDFException {
		if (dictionary != null) {
			PdfDictionary appearance = (PdfDictionary) dictionary.get("AP");
			if (appearance != null) {
				PdfObject normalAppearance = appearance.get("N");

				if (normalAppearance instanceof PdfStream) {
					return (PdfStream) normalAppearance;
				} else if (normalAppearance instanceof PdfDictionary) {
					// The current appearance state selects the stream; with a null or unknown
					// state there is no stream and null is returned.
					PdfObject appearanceState = ((PdfDictionary) normalAppearance).get(getAppearanceState());

					if (appearanceState instanceof PdfStream) {
						return (PdfStream) appearanceState;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Check the field flags to determine if it is required.
	 *
	 * @return true if the field is required.
	 */
	public boolean isRequired() {
		// bit 2: required
		return ((field.getFlags() & AbstractFormField.REQUIRED_FLAG) != 0);
	}

	/**
	 * Reset the form field to its default state.
	 */
	public void reset() {
	}

	/**
	 * Set the appearance state.
	 *
	 * @param appearanceState the appearance state.
	 */
	@Override
	public void setAppearanceState(String appearanceState) {
		// Setting the state does not rebuild the picture; drawingPicture stays as it was.
		this.appearanceState = appearanceState;

		if (dictionary != null) {
			// Keeping /AS in step with the field lets the saved dictionary show the same state.
			dictionary.put("AS", new PdfName(appearanceState));
		}
	}

	/**
	 * Set the background color.
	 *
	 * @param backgroundColor the background color.
	 */
	@Override
	public void setBackground(int backgroundColor) {
		this.background = backgroundColor;
	}

	@Override
	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}

	/**
	 * Set the caption.
	 *
	 * @param caption the caption.
	 */
	@Override
	public void setCaption(String caption) {
		this.caption = caption;
	}

	/**
	 * Set the field for this widget.
	 *
	 * @param field field to set
	 */
	@Override
	public void setField(FormField field) {
		// The cast throws for a FormField that is not an AbstractFormField.
		this.field = (AbstractFormField) field;
	}

	@Override
	public void setHidden(boolean hidden) {
		super.setHidden(hidden);
		if (dictionary != null) {
			// The /F entry is rewritten from the full flag set so hidden and printable stay
			// consistent when saved.
			dictionary.put("F", new PdfInteger(getFlags()));
		}
	}

	/**
	 * Set the highlight mode.
	 *
	 * @param highlightMode highlight mode to set
	 */
	@Override
	public void setHighlightMode(int highlightMode) {
		this.highlightMode = highlightMode;
	}

	/**
	 * Determine whether this widget can print.
	 *
	 * @param printable If true, this widget can print.
	 */
	@Override
	public void setPrintable(boolean printable) {
		super.setPrintable(printable);
		if (dictionary != null) {
			// The /F entry is rewritten from the full flag set, as in setHidden.
			dictionary.put("F", new PdfInteger(getFlags()));
		}
	}

	public String getFormattedText() {
		if (formattedText == null) {
			// Computing the layout also sets font.
			computeTextLayout();
		}

		return formattedText;
	}

	public PdfFont getFont() {
		if (font == null) {
			// Computing the layout may also set formattedText.
			computeTextLayout();
		}

		return font;
	}

	public PdfFont getFontResolved() {
		// Same as getFont.
		if (font == null) {
			computeTextLayout();
		}

		return font;
	}

	public void refresh() throws PDFException {
		try {
			// Any PDFException from the rebuild is dropped, so this method never actually throws
			// it.
			clearCache();
			regenerateAppearance(null, null);
		} catch (PDFException e) {
		}
	}

	public int getRotation() {
		return rotation;
	}

	public int getVertAlign() {
		return vertAlign;
	}
}
