package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.solvalio.android.pdf.text.TextRun;
import com.solvalio.android.pdfViewer.graphics.GraphicsState;
import com.solvalio.android.pdfViewer.render.FontContext;

import java.util.HashMap;
import java.util.Vector;

/**
 * A font at a size: how its strings split into codes, the widths and unicode text of the codes,
 * and the drawing of their glyphs. This class draws through a substitute Android Typeface chosen
 * by the font's name, with the PDF's widths; the subclasses draw the glyphs of an embedded font
 * program. Text space is y-up; widths are in glyph units (1000 per em but for Type 3 fonts).
 */
public class PdfFont implements Cloneable {
	protected String name;
	protected String baseFont;
	protected float fontSize;
	/** Glyph units to text space per unit of font size: 0.001, or FontMatrix[0] for Type 3. */
	protected float widthScale = 0.001f;

	/** The encoding CMap of a composite (Type 0) font; null for one-byte codes. */
	protected CMap cmap;
	protected CMap toUnicode;
	/** Composite fonts whose codes are unicode values (the Uni...-UCS2 CMaps). */
	protected boolean unicodeCodes;
	/** Simple fonts: unicode by code, from the encoding and /Differences; 0 where none. */
	protected char[] unicodes = new char[256];
	/** Simple fonts: glyph names by code, from /Differences; null where none. */
	protected String[] glyphNames = new String[256];
	/** True when codes without a /Differences name take the font program's own encoding. */
	protected boolean builtInEncoding;

	protected float[] widths;
	protected int firstChar;
	protected HashMap<Integer, Float> cidWidths;
	/** MissingWidth (simple fonts) or DW (composite fonts). */
	protected float defaultWidth;
	protected float ascent = 800, descent = -200;
	protected Typeface typeface = Typeface.DEFAULT;

	/** The codes of the last decoded string and their byte counts. */
	private int[] codes = new int[0], lengths = new int[0];

	protected PdfFont() {
	}

	PdfFont(String name, String baseFont, float size) {
		this.name = name;
		this.baseFont = baseFont;
		this.fontSize = size;
	}

	/** Splits a string's bytes into codes; returns their number. */
	private int decode(char[] chars) {
		if (codes.length < chars.length) {
			codes = new int[chars.length];
			lengths = new int[chars.length];
		}
		if (cmap != null) {
			return cmap.decode(chars, codes, lengths);
		}
		for (int i = 0; i < chars.length; i++) {
			// Each char holds one byte of the string.
			codes[i] = chars[i] & 0xFF;
			lengths[i] = 1;
		}
		return chars.length;
	}

	protected int toCid(int code) {
		return cmap != null ? cmap.toCid(code) : code;
	}

	/** The width of a code in glyph units. */
	protected float glyphWidth(int code, int cid) {
		// Order: composite /W widths, then simple /Widths, then the program's own width.
		if (cidWidths != null) {
			Float w = cidWidths.get(cid);
			return w != null ? w : defaultWidth;
		}
		if (widths != null) {
			// firstChar 32 with 95 widths: code 65 takes widths[33]; codes 31 and 127 take
			// defaultWidth.
			return code >= firstChar && code - firstChar < widths.length ? widths[code - firstChar] : defaultWidth;
		}
		return programWidth(code, cid);
	}

	/** The width of a code's glyph in the font program, in glyph units; here the substitute's. */
	protected float programWidth(int code, int cid) {
		String text = drawnText(code, cid);
		if (text == null) {
			return defaultWidth;
		}
		Paint paint = new Paint();
		paint.setTypeface(typeface);
		// Measured at size 1000 so the result is already in glyph units.
		paint.setTextSize(1000);
		return paint.measureText(text);
	}

	/** The unicode text of a code, for extraction; empty if unknown. */
	private String textOf(int code, int cid) {
		// Extraction prefers ToUnicode; drawing through drawnText prefers the encoding.
		String text = toUnicode != null ? toUnicode.toUnicode(code) : null;
		if (text == null) {
			text = drawnText(code, cid);
		}
		return text != null ? text : "";
	}

	/** The unicode text that the substitute Typeface draws for a code, or null. */
	private String drawnText(int code, int cid) {
		if (cmap == null) {
			if (code < 256 && unicodes[code] != 0) {
				return String.valueOf(unicodes[code]);
			}
		} else if (unicodeCodes) {
			// The code itself is the UTF-16 unit.
			return String.valueOf((char) code);
		}
		return toUnicode != null ? toUnicode.toUnicode(code) : null;
	}

	/**
	 * Draws one glyph with its origin at (x, y) in text space. Here through the substitute
	 * Typeface, stretched to the PDF's width.
	 */
	protected void drawGlyph(Canvas canvas, int code, int cid, float x, float y, Paint paint) {
		String text = drawnText(code, cid);
		if (text == null) {
			return;
		}
		paint.setTypeface(typeface);
		paint.setTextSize(fontSize);
		// Reset before measuring, or the stretch of the previous glyph would skew the measure.
		paint.setTextScaleX(1);
		float measured = paint.measureText(text);
		float width = glyphWidth(code, cid) * widthScale * fontSize;
		if (measured > 0 && width > 0) {
			// Measured 6 and PDF width 5 give a scale of about 0.833.
			paint.setTextScaleX(width / measured);
		}
		canvas.save();
		canvas.translate(x, y);
		// Text space is y-up and Android draws text y-down, so the glyph is flipped about its
		// baseline.
		canvas.scale(1, -1);
		canvas.drawText(text, 0, 0, paint);
		canvas.restore();
	}

	/**
	 * Draws a string's glyphs from the canvas origin, which is in text space, with the fill and
	 * stroke of the render mode, and returns the advance: the glyph widths plus the character and
	 * word spacing (without the horizontal scaling, which the canvas carries).
	 */
	public float drawText(char[] chars, Canvas canvas, GraphicsState gs) {
		int count = decode(chars);
		int mode = gs.renderMode;
		// Modes 0 to 7: fill in 0, 2, 4, 6; stroke in 1, 2, 5, 6; modes 3 and 7 draw neither.
		Paint fill = mode == 0 || mode == 2 || mode == 4 || mode == 6 ? new Paint(gs.getFillPaint()) : null;
		Paint stroke = mode == 1 || mode == 2 || mode == 5 || mode == 6 ? new Paint(gs.getStrokePaint()) : null;
		boolean vertical = getWritingMode() == 1;
		float pen = 0;
		for (int i = 0; i < count; i++) {
			int code = codes[i];
			int cid = toCid(code);
			float width = glyphWidth(code, cid) * widthScale * fontSize;
			// Vertical glyphs are centred on the origin and placed downward along the pen.
			float x = vertical ? -width / 2 : pen;
			float y = vertical ? -pen - 0.88f * fontSize : 0;
			if (fill != null) {
				drawGlyph(canvas, code, cid, x, y, fill);
			}
			if (stroke != null) {
				drawGlyph(canvas, code, cid, x, y, stroke);
			}
			// Vertical writing advances by the font size per glyph, whatever its width.
			pen += (vertical ? fontSize : width) + spacing(code, lengths[i], gs);
		}
		return pen;
	}

	private static float spacing(int code, int length, FontContext ctx) {
		// Word spacing applies only to a single-byte code 32.
		return (float) (ctx.charSpacing + (code == 32 && length == 1 ? ctx.wordSpacing : 0));
	}

	/**
	 * The text of a string with the offset of each char along the baseline, in ems (text space
	 * over the font size): the extractor scales the run by the font size.
	 */
	public TextRun createRun(char[] chars, GraphicsState gs) {
		int count = decode(chars);
		// Keeps the spacing division below finite for a zero font size.
		float size = fontSize != 0 ? fontSize : 1;
		StringBuilder text = new StringBuilder();
		Vector<Double> offsets = new Vector<Double>();
		double x = 0;
		for (int i = 0; i < count; i++) {
			int code = codes[i];
			int cid = toCid(code);
			String unicode = textOf(code, cid);
			double width = glyphWidth(code, cid) * widthScale;
			for (int k = 0; k < unicode.length(); k++) {
				// A code with several unicode chars shares its width evenly: width 0.6 and "fi"
				// give offsets x and x + 0.3.
				offsets.add(x + width * k / unicode.length());
				text.append(unicode.charAt(k));
			}
			// Spacing is in text space; dividing by the size brings it to ems.
			x += width + spacing(code, lengths[i], gs) / size;
		}
		// In the run's own units, ems, the font size is 1.
		return new TextRun(text.toString(), x, offsets, ascent / 1000f, -descent / 1000f, 1, getWritingMode() == 1);
	}

	/** The advance of a string in text space: widths, spacing and horizontal scaling. */
	public double getStringWidth(char[] chars, FontContext ctx) {
		int count = decode(chars);
		double width = 0;
		for (int i = 0; i < count; i++) {
			int code = codes[i];
			width += glyphWidth(code, toCid(code)) * widthScale * fontSize + spacing(code, lengths[i], ctx);
		}
		// Horizontal scaling applies to the whole sum, spacing included.
		return width * ctx.horizontalScale;
	}

	/** The width of one code in text space at this size. */
	public double getCharWidth(char code) {
		return glyphWidth(code, toCid(code)) * widthScale * fontSize;
	}

	/** The MissingWidth or DW in text space at this size. */
	public double getDefaultWidth() {
		return defaultWidth * widthScale * fontSize;
	}

	/** 0 for horizontal, 1 for vertical writing. */
	public int getWritingMode() {
		return cmap != null ? cmap.writingMode : 0;
	}

	public float getFontSize() {
		return fontSize;
	}

	public String getName() {
		return name;
	}

	public String getBaseFontName() {
		return baseFont;
	}

	/** The same font at another size. */
	public PdfFont withSize(float size) {
		try {
			PdfFont font = (PdfFont) clone();
			font.fontSize = size;
			// clone() shares the arrays; fresh ones keep a clone's decode from overwriting the
			// original's codes.
			font.codes = new int[0];
			font.lengths = new int[0];
			return font;
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	/** The ascent above the baseline in text space at this size. */
	public float getAscent() {
		return ascent / 1000f * fontSize;
	}

	/** The descent in text space at this size, negative below the baseline. */
	public float getDescent() {
		return descent / 1000f * fontSize;
	}
}
