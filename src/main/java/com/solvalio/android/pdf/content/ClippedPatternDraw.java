package com.solvalio.android.pdf.content;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import com.solvalio.android.pdfViewer.pattern.Pattern;
import com.solvalio.android.pdfViewer.pattern.ShadingPattern;
import com.solvalio.android.pdfViewer.pattern.TilingPattern;

/**
 * Replays recorded clips and transforms in their original order, then fills one path with a
 * pattern. The transform is the CTM the path was drawn with, which the pattern's matrix is
 * combined with.
 */
public class ClippedPatternDraw {
	private Path path;
	private Pattern pattern;
	private Object[] ops;
	private Matrix transform;
	private Paint paint;

	public ClippedPatternDraw(Path path, Pattern pattern, Object[] ops, Matrix transform, Paint paint) {
		this.path = path;
		this.pattern = pattern;
		this.ops = ops;
		// Copies, so that later changes to the caller's CTM or paint do not reach this recorded
		// draw.
		this.transform = new Matrix(transform);
		this.paint = new Paint(paint);
	}

	public void drawClipped(Canvas canvas) {
		int saveNum = canvas.save();

		for (Object op : ops) {
			if (op instanceof Path) {
				canvas.clipPath((Path) op);
			} else if (op instanceof Rect) {
				canvas.clipRect((Rect) op);
			} else if (op instanceof PointF) {
				canvas.translate(((PointF) op).x, ((PointF) op).y);
			} else if (op instanceof Matrix) {
				canvas.concat((Matrix) op);
			} else if ("push".equals(op)) {
				canvas.save();
			}
		}

		// a stroke fills the outline of the stroked path
		Path area = path;
		// For a stroke, the outline that the paint's width, joins and caps give is the area to
		// clip and fill.
		if (paint.getStyle() == Paint.Style.STROKE) {
			area = new Path();
			paint.getFillPath(path, area);
		}
		canvas.clipPath(area);

		// Any other kind of pattern draws nothing.
		if (pattern instanceof TilingPattern) {
			((TilingPattern) pattern).drawTiled(area, canvas, transform, paint);
		} else if (pattern instanceof ShadingPattern) {
			((ShadingPattern) pattern).fill(canvas, transform, paint);
		}

		canvas.restoreToCount(saveNum);
	}
}
