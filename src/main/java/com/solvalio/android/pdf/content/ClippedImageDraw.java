/*
 * Draws one image under a recorded list of operations, replaying them on the canvas in order: Path
 * and Rect entries clip, PointF entries translate, Matrix entries concatenate, and the string push
 * saves. The image is then mapped into the unit square with y flipped and painted, unless it lies
 * wholly outside the clip.
 */
package com.solvalio.android.pdf.content;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import com.solvalio.android.pdfViewer.images.BaseImage;

public class ClippedImageDraw {
	private BaseImage image;
	private Object[] ops;
	private Paint paint;

	public ClippedImageDraw(BaseImage image, Object[] ops, Paint paint) {
		this.image = image;
		this.ops = ops;
		this.paint = paint;
	}

	public void drawClipped(Canvas canvas) {
		int saveNum = canvas.save();

		for (Object op: ops) {
			if (op instanceof Path) {
				canvas.clipPath((Path)op);
			} else if (op instanceof Rect) {
				canvas.clipRect((Rect)op);
			} else if (op instanceof PointF) {
				canvas.translate(((PointF)op).x, ((PointF)op).y);
			} else if (op instanceof Matrix) {
				canvas.concat((Matrix)op);
			} else if (op instanceof String) {
				if (op.equals(("push"))) {
					canvas.save();
				}
			}
		}

		canvas.scale(1 / (float)image.getWidth(), -1 / (float)image.getHeight());
		canvas.translate(0, -image.getHeight());

		if (!canvas.quickReject(0, 0, image.getWidth(), image.getHeight(), Canvas.EdgeType.AA)) {
			image.paint(canvas, paint);
		}

		// Returning to the count taken on entry also undoes every save added by push entries.
		canvas.restoreToCount(saveNum);
	}
}
