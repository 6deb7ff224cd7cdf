package com.solvalio.android.pdfViewer.graphics;

import android.graphics.Matrix;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.GrayColorSpace;
import com.solvalio.android.pdfViewer.fonts.FontFactory;
import com.solvalio.android.pdfViewer.fonts.PdfFont;
import com.solvalio.android.pdfViewer.pattern.Pattern;
import com.solvalio.android.pdfViewer.render.FontContext;

/**
 * The graphics state of a content stream: paints for filling and stroking, the current
 * transformation and text matrices, text positions, font, colour spaces, patterns and a clip
 * waiting for the next paint operator.
 */
public class GraphicsState extends FontContext {
	/**
	 * Each state owns its Paints, and copy() makes new ones, so changing one state's Paint never
	 * changes another state's.
	 */
	private Paint fillPaint;
	private Paint strokePaint;

	public Matrix textMatrix = new Matrix();
	/** The matrices of the "cm" operators so far, from user space to the page's default space. */
	public Matrix ctm = new Matrix();

	public double textX, textY, lineX, lineY;
	public double leading;

	public PdfFont font;

	public Pattern fillPattern, strokePattern;
	public ColorSpace fillColorSpace, strokeColorSpace;

	/** "W" or "W*" when the path being built is to clip, else null. */
	public String pendingClip;

	/** The alpha that ExtGState CA and ca values scale when the stream takes alpha from the state. */
	public float fillAlphaBase = 255, strokeAlphaBase = 255;

	/**
	 * @param antiAlias whether paths are drawn anti-aliased
	 */
	public GraphicsState(boolean antiAlias) {
		// These starting values are those of the PDF initial graphics state: black in DeviceGray,
		// line width 1, butt cap, miter join and miter limit 10.
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(0xFF000000);
		fillPaint.setAntiAlias(antiAlias);

		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(0xFF000000);
		strokePaint.setAntiAlias(antiAlias);
		strokePaint.setStrokeWidth(1);
		strokePaint.setStrokeCap(Paint.Cap.BUTT);
		strokePaint.setStrokeJoin(Paint.Join.MITER);
		strokePaint.setStrokeMiter(10);

		fillColorSpace = GrayColorSpace.getInstance();
		strokeColorSpace = GrayColorSpace.getInstance();
		font = FontFactory.getDefaultFont();
	}

	private GraphicsState(GraphicsState other) {
		// Paints and matrices are copied, but the font, patterns and colour spaces are shared by
		// reference.
		fillPaint = new Paint(other.fillPaint);
		strokePaint = new Paint(other.strokePaint);
		textMatrix = new Matrix(other.textMatrix);
		ctm = new Matrix(other.ctm);
		textX = other.textX;
		textY = other.textY;
		lineX = other.lineX;
		lineY = other.lineY;
		leading = other.leading;
		font = other.font;
		fillPattern = other.fillPattern;
		strokePattern = other.strokePattern;
		fillColorSpace = other.fillColorSpace;
		strokeColorSpace = other.strokeColorSpace;
		pendingClip = other.pendingClip;
		fillAlphaBase = other.fillAlphaBase;
		strokeAlphaBase = other.strokeAlphaBase;
		// These are text state fields from FontContext. A field added there needs a line here too,
		// or every copy starts it afresh.
		charSpacing = other.charSpacing;
		wordSpacing = other.wordSpacing;
		horizontalScale = other.horizontalScale;
		textRise = other.textRise;
		renderMode = other.renderMode;
	}

	/**
	 * A copy for "q": it shares no Paint or Matrix with this state.
	 */
	public GraphicsState copy() {
		return new GraphicsState(this);
	}

	public Paint getFillPaint() {
		return fillPaint;
	}

	public Paint getStrokePaint() {
		return strokePaint;
	}
}
