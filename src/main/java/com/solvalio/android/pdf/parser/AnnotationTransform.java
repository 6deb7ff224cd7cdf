package com.solvalio.android.pdf.parser;

import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * A rotation matrix with the size it yields, as PdfNumbers.pageMatrix and
 * PdfNumbers.getAnnotationTransform build them.
 */
public class AnnotationTransform {
	/**
	 * Both fields are public, mutable and start as null.
	 */
	public Matrix matrix;
	public PointF size;
}
