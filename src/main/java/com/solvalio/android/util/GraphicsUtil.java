/*
 * Helpers for drawing and PDF geometry. Factory methods build stroke paints that use butt caps,
 * miter joins and a miter limit of 10 unless told otherwise, with an optional dash effect. Other
 * methods convert between Android Matrix values and the six-number PDF matrix order, and read
 * float arrays from PDF arrays.
 */
package com.solvalio.android.util;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.PointF;

import com.solvalio.android.drawing.DashEffect;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.parser.PdfNumbers;

public class GraphicsUtil {

	/**
	 * Calculates the distance between point and end point
	 * 
	 * @param p1 the start point
	 * @param p2 the end point
	 * @return  the distance between p1 and p2
	 */
	public static float distance(PointF p1, PointF p2) {
		return (float) Math.sqrt((p2.y - p1.y) * (p2.y - p1.y) + (p2.x - p1.x) * (p2.x - p1.x));
	}
	
	public static Paint createStrokePaint(float lineWidth) {
		Paint strokePaint = new Paint();
		strokePaint.setStrokeWidth(lineWidth);
		strokePaint.setStrokeCap(Cap.BUTT);
		strokePaint.setStrokeJoin(Join.MITER);
		strokePaint.setStrokeMiter(10);
		strokePaint.setStyle(Style.STROKE);
		return strokePaint;
	}
	
	public static Paint createStrokePaint(float lineWidth, Cap endCap, Join corner) {
		Paint strokePaint = new Paint();
		strokePaint.setStrokeWidth(lineWidth);
		strokePaint.setStrokeCap(endCap);
		strokePaint.setStrokeJoin(corner);
		strokePaint.setStrokeMiter(10);
		strokePaint.setStyle(Style.STROKE);
		return strokePaint;
	}
	
	public static Paint createDashedPaint(float lineWidth, Cap endCap, Join corner, float[] dashPattern, float offset) {
		Paint pen = new Paint();
		pen.setStrokeWidth(lineWidth);
		pen.setStrokeCap(endCap);
		pen.setStrokeJoin(corner);
		pen.setStrokeMiter(10);
		pen.setStyle(Style.STROKE);
		// A dash effect is set only for a pattern of even length of at least two: {3} or {3, 2, 1}
		// leave the line solid, while {3, 2} dashes it.
		if (dashPattern != null && dashPattern.length >= 2 && dashPattern.length % 2 == 0) {
			pen.setPathEffect(new DashEffect(dashPattern, offset));
		}
		return pen;
	}
	
	public static Paint createDashedPaint(float lineWidth, float[] dashPattern) {
		Paint pen = new Paint();
		pen.setStrokeWidth(lineWidth);
		pen.setStrokeCap(Cap.BUTT);
		pen.setStrokeJoin(Join.MITER);
		pen.setStrokeMiter(10);
		pen.setStyle(Style.STROKE);
		// Uses the same pattern check as the other overload, with the dash phase fixed at 0.
		if (dashPattern != null && dashPattern.length >= 2 && dashPattern.length % 2 == 0) {
			pen.setPathEffect(new DashEffect(dashPattern, 0));
		}
		return pen;
	}
	
	/**
	 * Appends in PDF order a, b, c, d, e, f: x scale, y skew, x skew, y scale, then the
	 * translation, so a point maps as x' = a x + c y + e and y' = b x + d y + f.
	 */
	public static void writeMatrix(PdfArray outArray, Matrix m) {
		float[] values = new float[9];
		m.getValues(values);
		
		outArray.add(new PdfNumber(values[Matrix.MSCALE_X]));
		outArray.add(new PdfNumber(values[Matrix.MSKEW_Y]));
		outArray.add(new PdfNumber(values[Matrix.MSKEW_X]));
		outArray.add(new PdfNumber(values[Matrix.MSCALE_Y]));
		outArray.add(new PdfNumber(values[Matrix.MTRANS_X]));
		outArray.add(new PdfNumber(values[Matrix.MTRANS_Y]));
	}


	/**
	 * Takes the six values in PDF order and lays them out in the row-major order of
	 * Matrix.getValues, with an identity last row; a translation of (5, 7) gives {1, 0, 5, 0, 1,
	 * 7, 0, 0, 1}.
	 */
	public static float[] buildMatrix(float sx, float ky, float kx, float sy, float tx, float ty) {
		return new float[] { sx, kx, tx, ky, sy, ty, 0.0f, 0.0f, 1.0f };
	}	
	
	public static float[] matrixToValues(Matrix m) {
		float[] values = new float[9];
		m.getValues(values);
		// Returns the PDF-order values a b c d e f, as writeMatrix writes them: indexes 0, 3, 1,
		// 4, 2, 5 of the 3x3 row-major array.
		return new float[] { values[0], values[3], values[1], values[4], values[2], values[5] };
	}


	public static float[] readFloats(PdfArray array) throws PDFException {
		float[] values;
		// If size is greater than one use it otherwise duplicate the 0th value
		if (array.size() > 1) {
			values = new float[array.size()];
			for (int i = 0; i < array.size(); i++) {
				values[i] = PdfNumbers.toFloat(array.get(i));
			}
		} else {
			values = new float[2];
			values[0] = values[1] = PdfNumbers.toFloat(array.get(0));
		}
		return values;
	}
}
