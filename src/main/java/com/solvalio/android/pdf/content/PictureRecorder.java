package com.solvalio.android.pdf.content;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.Rect;

import com.solvalio.android.pdfProcess.IPicture;
import com.solvalio.android.pdfViewer.images.BaseImage;
import com.solvalio.android.pdfViewer.pattern.Pattern;

import java.util.Stack;
import java.util.Vector;

/**
 * Records a series of drawing operations to Android Pictures. Image and
 * pattern path draws are kept as separate elements together with the clip
 * and transform operations in effect when they were recorded.
 */
public class PictureRecorder implements IPicture {
	/**
	 * The elements that form the recording: finished Pictures and the
	 * clipped draws recorded between them
	 */
	private Vector<Object> pictures = new Vector<Object>();

	/**
	 * The dimensions used when recording each Picture
	 */
	private int width, height;

	/**
	 * The Picture that we're currently recording to
	 */
	private Picture picture;

	/**
	 * The saved operations that are being saved to the current picture
	 */
	private Vector<Object> ops = new Vector<Object>();

	/**
	 * The stack to the save call stack in ops to truncate the op list on restores
	 */
	private Stack<Integer> saveStack = new Stack<Integer>();

	/**
	 * Use this to record additional methods to the picture
	 */
	public Canvas canvas;

	/**
	 * An indicator that a block from ops was introduced for a save call
	 */
	private static final String PUSH_MARKER = "push";

	/**
	 * Create a recorder for the given size.
	 *
	 * @param width Width of entire picture
	 * @param height Height of entire picture
	 */
	public PictureRecorder(int width, int height) {
		// Record the dimensions
		this.width = width;
		this.height = height;

		// Start the picture
		picture = new Picture();
		canvas = picture.beginRecording(width, height);
	}

	public void saveState() {
		canvas.save();

		// Stores the ops size from before the marker. restoreState truncates back to it, dropping
		// the marker and everything recorded after it. With 3 ops, 3 is pushed and the marker sits
		// at index 3.
		saveStack.push(new Integer(ops.size()));
		ops.add(PUSH_MARKER);
	}

	public void translate(float dx, float dy) {
		canvas.translate(dx, dy);

		// Each canvas change is also kept in ops so it can be replayed onto a new Picture and into
		// clipped draws.
		ops.add(new PointF(dx, dy));
	}

	public void clipRect(int l, int t, int r, int b) {
		Rect rect = new Rect(l, t, r, b);
		canvas.clipRect(rect);

		ops.add(rect);
	}

	public void concatMatrix(Matrix m) {
		canvas.concat(m);

		ops.add(m);
	}

	public void clipPath(Path clipPath) {
		canvas.clipPath(clipPath);

		ops.add(clipPath);
	}

	public void recordPathDraw(Path path, Pattern pattern, Matrix transform, Paint paint) {
		// Start a new picture
		canvas.restoreToCount(1);
		picture.endRecording();
		pictures.add(picture);
		picture = null;

		picture = new Picture();
		canvas = picture.beginRecording(width, height);
		for (Object op: ops) {
			if (op instanceof Path) {
				canvas.clipPath((Path)op);
			} else if (op instanceof Rect) {
				canvas.clipRect((Rect)op);
			} else if (op instanceof PointF) {
				float dx = ((PointF)op).x;
				float dy = ((PointF)op).y;
				canvas.translate(dx, dy);
			} else if (op instanceof Matrix) {
				canvas.concat((Matrix)op);
			} else if (op == PUSH_MARKER) {
				canvas.save();
			}
		}

		// Compile down to an element that can be drawn to a clipping region
		Object[] opCopy = ops.toArray();
		ClippedPatternDraw pd = new ClippedPatternDraw(path, pattern, opCopy, transform, paint);

		// Add
		pictures.add(pd);
	}

	public void recordImageDraw(BaseImage image, Paint paint) {
		// Start a new picture
		canvas.restoreToCount(1);
		picture.endRecording();
		pictures.add(picture);
		picture = null;

		picture = new Picture();
		canvas = picture.beginRecording(width, height);
		for (Object op : ops) {
			if (op instanceof Path) {
				canvas.clipPath((Path) op);
			} else if (op instanceof Rect) {
				canvas.clipRect((Rect) op);
			} else if (op instanceof PointF) {
				float dx = ((PointF) op).x;
				float dy = ((PointF) op).y;
				canvas.translate(dx, dy);
			} else if (op instanceof Matrix) {
				canvas.concat((Matrix) op);
			} else if (op == PUSH_MARKER) {
				canvas.save();
			}
		}

		// Compile down to an element that can be drawn to a clipping region
		Object[] opCopy = ops.toArray();
		ClippedImageDraw pd = new ClippedImageDraw(image, opCopy, paint);

		// Add
		pictures.add(pd);
	}

	public void restoreState() {
		// Save count 1 is the recording's base. A restore with no matching save is ignored, and
		// ops and saveStack are left untouched.
		if (canvas.getSaveCount() > 1) { // Ensure the save/restore count is in a good state before terminating a save
			canvas.restore();
			ops.setSize(saveStack.pop()); // Recover the ops list to before the last save
		}
	}

	/**
	 * Afterwards canvas, ops and saveStack are null, so any further recording call throws
	 * NullPointerException.
	 */
	public void finishRecording() {
		picture.endRecording();
		canvas.restoreToCount(1);
		pictures.add(picture);

		picture = null;
		canvas = null;
		ops = null;
		saveStack = null;
	}

	@Override
	public void draw(Canvas tileCanvas) {
		// Elements are drawn in recording order, so each clipped draw is layered between the
		// Pictures recorded before and after it.
		for (Object picture: pictures) {
			if (picture instanceof Picture) { // Entire sub picture records can be drawn using one call
				tileCanvas.drawPicture((Picture)picture);

			} else if (picture instanceof ClippedImageDraw) {
				((ClippedImageDraw)picture).drawClipped(tileCanvas);

			} else if (picture instanceof ClippedPatternDraw) { // Draw each portion of clipped path draws
				((ClippedPatternDraw)picture).drawClipped(tileCanvas);
			}
		}
	}
}
