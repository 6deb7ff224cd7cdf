package com.solvalio.android.pdf.annotations.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.WidgetCombo;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.form.data.ComboBoxField;
import com.solvalio.android.pdf.form.data.FormField2;
import com.solvalio.android.pdf.parser.ContentBuilder;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfProcess.content.RenderContext;
import com.solvalio.android.pdfViewer.fonts.FontFactory;
import com.solvalio.android.pdfViewer.fonts.PdfFont;
import com.solvalio.android.pdfViewer.fonts.encodings.FontEncoding;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.FontContext;
import com.solvalio.android.pdfViewer.render.ResourceMap;
import com.solvalio.viewer.cache.Utils;

/**
 * Combo box widget. On screen it shows the widget plus a drop-down button; in the PDF it writes
 * the selected value into the normal appearance stream.
 */
public class ComboWidget extends ChoiceWidget implements WidgetCombo {

	public ComboWidget(float zoom, FormField2 field) {
		super(zoom, field);
	}

	@Override
	public void drawCanvas(Canvas canvas, boolean selected) {
		super.drawCanvas(canvas, selected);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.LTGRAY);
		paint.setMaskFilter(new EmbossMaskFilter(new float[] {
				1, 1, 1
		}, .9f, 1, 1));
				
		// The button is 16 units wide and inset 2 units from the right, top and bottom edges.
		float w = 16;
		float bx = getRectangle().width() - w - 2;
		
		canvas.drawRect(bx, 2, getRectangle().width() - 2, getRectangle().height() - 2, paint);
		paint.setMaskFilter(null);
		
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		// Draw triangle arrow
		Path arrow = new Path();
		// The arrow is 6 wide and 6 high, centred in the button and pointing down. Example: ax =
		// bx + 5.
		float aw = 6;
		float ax = bx + (w - aw)/2;
		arrow.moveTo(ax, getRectangle().height()/2 - 3);
		arrow.lineTo(ax+6, getRectangle().height()/2 - 3);
		arrow.lineTo(w/2 + bx, getRectangle().height()/2 + 3);
		arrow.lineTo(ax, getRectangle().height()/2 - 3);
		canvas.drawPath(arrow, paint);		
	}

	@Override
	protected void drawContent(PageContentWriter contentWriter, RenderContext renderContext) throws PDFException {
		// The cached appearance is dropped so the stream rebuilt below is used.
		appearanceCache = null;
		PdfDictionary wdic = dictionary;
		PdfDictionary resources = ((FormField2) getField()).getAcroForm().getDefaultResources();
		
		String txt = ((ComboBoxField) getField()).getValue();
		// The display text of the selected option replaces the stored value unless that text is
		// blank.
		String dispVal = ((ComboBoxField) getField()).getDisplayValue(txt);
		if (!Utils.isBlank(dispVal)) {
			txt = dispVal;
		}

		if (wdic != null) {
			PdfDictionary appearance = ((PdfDictionary) wdic.get("AP"));
			if (appearance == null) {
				appearance = new PdfDictionary();
				wdic.put("AP", appearance);
			}
			
			PdfObject normal = appearance.get("N");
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
					if (bmcIdx < 0 ) {
						strm = buildAppearanceStream(txt, w, h);
					} else {
						String prefix = content.substring(0, bmcIdx);
						String suffix = content.substring(emcIdx + 3, content.length());
						ContentBuilder sb = new ContentBuilder();
						sb.append(prefix);
						sb.append(buildAppearanceStream(txt, w, h));
						sb.append(suffix);
						strm = sb.toByteArray();
					}
					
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
		
		sb.append("/Tx BMC q ");

		// The clip is inset 1 unit on each side. Example: 100 by 20 gives "1 1 98.0 18.0 re W n".
		sb.append("1 1 " + (width - 2) + " " + (height - 2)+" re W n");

		sb.append("\nBT\n");
		String DA = getDefaultAppearance(); 
		if (DA != null) {
			sb.append(DA);
		} else {
			String font = "/" + FontFactory.getDefaultFont().getName();
			sb.append(font + " " + FontFactory.getDefaultFont().getFontSize() + " Tf");
		}
		// For an empty value only the font is set; no Td or Tj is written.
		if (!PdfNumbers.isEmpty((Object) text)) {
			
			PointF point = computeTextPosition(text, getFont(),
					width, height, getHorzTextAlign());
			
			sb.append("\n" + NUMBER_FORMAT.format(point.x) + " " + NUMBER_FORMAT.format(point.y) + " Td");
			
			String defEncoding = FontEncoding.getInstance().encode(text, false);
			
			sb.append("\n(");
			// The value is escaped so parentheses or backslashes in it cannot end the string
			// literal early.
			sb.append(PdfString.escape(defEncoding, false, false));
			sb.append(") Tj");
		}
		
		sb.append("\nET \nQ EMC");
		return sb.toByteArray();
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
		
		// Example for alignment 0: width 100 and text width 40 give x = 58.
		float x, y;
		
		FontContext fntContext = new FontContext();
		text = PdfNumbers.normalize(text);
		float twidth = (float) font.getStringWidth(text.toCharArray(), fntContext);
		
		// Alignment 0 places the text at the right edge, anything else at the left spacing
		x = alignment == 0 ? (float) (width - twidth - horzSpacing)
				: alignment == 0 ? (width - twidth)/2 : horzSpacing;
		// The text is centred vertically. Example: height 20, ascent 9 and descent -2 give y =
		// 4.5.
		y = (height - font.getAscent() + font.getDescent())/2;
		
		return new PointF(x, y);
	}
	
	/**
	 * Gets the form field linked to this widget
	 */
	public ComboBoxField getFormField() {
		return (ComboBoxField) field;
	}

	@Override
	protected void loadFromDictionary(PdfDictionary wdic, DocumentContext ctx, ResourceMap resources, Destinations dests, float pageheight) throws PDFException {
		// AS is optional; without it appearanceState keeps its current value.
		PdfName as = (PdfName) wdic.get("AS");
		if (as != null) {
			appearanceState = as.getName();
		}
		if(resources != null)
			resources.initialize(null, false);
		updateForDocument((PDFDocument) null, false);
	}
}
