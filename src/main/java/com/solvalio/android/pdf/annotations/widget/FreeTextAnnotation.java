package com.solvalio.android.pdf.annotations.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfProcess.content.RenderContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Text shown in a box: /Contents in the font size and colour of /DA, aligned by /Q, wrapped to the
 * rectangle; the colour is the box's background and the border is drawn in the text colour.
 */
public class FreeTextAnnotation extends AnnotationBase {
	private boolean restored;
	private float fontSize;
	private int textColor;

	public FreeTextAnnotation(String subtype) {
		super(subtype);
		setColor(Color.TRANSPARENT);
		setPrintable(true);
		// Default /DA: Helvetica 12 in gray 0, black.
		dictionary.put("DA", new PdfString("/Helv 12 Tf 0 g"));
	}

	/**
	 * True for a free text loaded or restored rather than just drawn; a just drawn one is opened
	 * for editing when its component is made.
	 */
	public boolean isRestored() {
		return restored;
	}

	public void setRestored(boolean restored) {
		this.restored = restored;
	}

	/**
	 * Reads the font size and text colour from the Tf and g/rg/k operators of /DA.
	 */
	private void readTextStyle() {
		// Used when /DA has no Tf or colour operator.
		float size = 12;
		int color = Color.BLACK;
		try {
			String da = getDefaultAppearance();
			// Operands are the tokens just before each operator; a later operator overrides an
			// earlier one.
			String[] t = da == null ? new String[0] : da.trim().split("\\s+");
			for (int i = 0; i < t.length; i++) {
				if (t[i].equals("Tf") && i >= 1) {
					size = PdfNumbers.toFloat(t[i - 1]);
				} else if (t[i].equals("g") && i >= 1) {
					// Gray g is scaled to 0..255, e.g. 0.5 gives 128.
					int v = Math.round(PdfNumbers.toFloat(t[i - 1]) * 255);
					color = Color.rgb(v, v, v);
				} else if (t[i].equals("rg") && i >= 3) {
					color = Color.rgb(Math.round(PdfNumbers.toFloat(t[i - 3]) * 255), Math.round(PdfNumbers.toFloat(t[i - 2]) * 255),
							Math.round(PdfNumbers.toFloat(t[i - 1]) * 255));
				} else if (t[i].equals("k") && i >= 4) {
					// k is 1 - K, so "0 0 0 0.5 k" gives gray 128.
					float k = 1 - PdfNumbers.toFloat(t[i - 1]);
					color = Color.rgb(Math.round((1 - PdfNumbers.toFloat(t[i - 4])) * k * 255),
							Math.round((1 - PdfNumbers.toFloat(t[i - 3])) * k * 255), Math.round((1 - PdfNumbers.toFloat(t[i - 2])) * k * 255));
				}
			}
		} catch (PDFException e) {
			// A number that can't be read is reported, and the values found so far or the defaults
			// are kept.
			DebugFlags.report(e);
		}
		// A size of zero or below falls back to 12.
		fontSize = size <= 0 ? 12 : size;
		textColor = color;
	}

	/**
	 * The font size of /DA.
	 */
	public float getFontSize() {
		// Parsed again on each call so it follows changes to /DA.
		readTextStyle();
		return fontSize;
	}

	/**
	 * The text colour of /DA.
	 */
	public int getTextColor() {
		readTextStyle();
		return textColor;
	}

	/**
	 * Sets /DA to Helvetica of the size in the colour.
	 */
	public void setTextStyle(float size, int color) {
		// Always written as rg; e.g. size 12 and pure red give "/Helv 12.0 Tf 1.0 0.0 0.0 rg".
		dictionary.put("DA", new PdfString("/Helv " + size + " Tf " + Color.red(color) / 255f + " " + Color.green(color) / 255f + " "
				+ Color.blue(color) / 255f + " rg"));
	}

	/**
	 * /Q: 0 left, 1 centred, 2 right.
	 */
	public int getAlignment() {
		try {
			// A /Q that can't be read as an integer gives 0, left.
			return PdfNumbers.toInt(dictionary.get("Q"));
		} catch (PDFException e) {
			return 0;
		}
	}

	public void setAlignment(int q) {
		dictionary.put("Q", new PdfInteger(q));
	}

	private float padding() {
		// Inset on each side: border width plus 2.
		return getBorderWidth() + 2;
	}

	/**
	 * The text split at line breaks and wrapped at word boundaries to the box width.
	 */
	private List<String> lines(Paint paint) {
		List<String> lines = new ArrayList<String>();
		float width = bounds.width() - 2 * padding();
		String text = getContents() == null ? "" : getContents();
		// Each paragraph gives at least one line, so an empty paragraph keeps a blank line.
		for (String paragraph : text.split("\r\n|\r|\n")) {
			String line = "";
			for (String word : paragraph.split(" ")) {
				String next = line.isEmpty() ? word : line + " " + word;
				// A word wider than the box is never split; it gets a line of its own.
				if (!line.isEmpty() && paint.measureText(next) > width) {
					lines.add(line);
					line = word;
				} else {
					line = next;
				}
			}
			lines.add(line);
		}
		return lines;
	}

	private float lineX(Paint paint, String line) {
		float free = bounds.width() - 2 * padding() - paint.measureText(line);
		int q = getAlignment();
		// E.g. free space 40 and /Q 1 gives padding + 20.
		return padding() + (q == 1 ? free / 2 : q == 2 ? free : 0);
	}

	@Override
	protected void drawContent(PageContentWriter writer, RenderContext renderContext) throws PDFException {
		readTextStyle();
		float w = bounds.width(), h = bounds.height(), b = getBorderWidth();
		PDFPaint paint = new PDFPaint();
		// A fully transparent colour draws no background.
		if (Color.alpha(getColor()) != 0) {
			paint.setFillColor(getColor());
			paint.setStyle(PDFPaint.Style.FILL);
			writer.fillRect(paint, 0, 0, w, h);
		}
		if (b > 0) {
			paint.setStrokeColor(textColor);
			paint.setStrokeWidth(b);
			paint.setStyle(PDFPaint.Style.STROKE);
			// Inset by half the border width so the stroke stays inside the box.
			writer.fillRect(paint, b / 2, b / 2, w - b, h - b);
		}
		Paint text = textPaint(fontSize);
		// ascent is negative, so the first baseline sits one ascent below the padding; lines
		// advance by descent - ascent.
		float y = padding() - text.ascent();
		for (String line : lines(text)) {
			writeText(writer, line, lineX(text, line), y, fontSize, textColor);
			y += text.descent() - text.ascent();
		}
	}

	@Override
	public Picture getDrawingPicture() {
		// Recorded once; later style or text changes show only after the picture is cleared.
		if (drawingPicture == null) {
			readTextStyle();
			float w = bounds.width(), h = bounds.height(), b = getBorderWidth();
			drawingPicture = new Picture();
			Canvas c = drawingPicture.beginRecording((int) w, (int) h);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			if (Color.alpha(getColor()) != 0) {
				paint.setColor(getColor());
				c.drawRect(0, 0, w, h, paint);
			}
			if (b > 0) {
				paint.setColor(textColor);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(b);
				c.drawRect(b / 2, b / 2, w - b / 2, h - b / 2, paint);
			}
			Paint text = textPaint(fontSize);
			text.setColor(textColor);
			float y = padding() - text.ascent();
			for (String line : lines(text)) {
				c.drawText(line, lineX(text, line), y, text);
				y += text.descent() - text.ascent();
			}
			drawingPicture.endRecording();
		}
		return drawingPicture;
	}

	@Override
	public void saveToDictionary(PdfDictionary d) throws PDFException {
		super.saveToDictionary(d);
		// the colour is the background; the text colour is in /DA
		d.remove("CA");
	}

	@Override
	public String getSubtype() {
		return "FreeText";
	}

	@Override
	public String getTypeName() {
		return "Free Text";
	}
}
