/*
 * Renders a PDF content stream onto an Android Canvas by filling in the drawing hooks of
 * ContentStreamProcessor. Path operators build a Path lazily. A later paint operator strokes or
 * fills that path, applies any pending W or W* clip to the canvas, and then discards the path.
 * Graphics-state saves and restores are mirrored by canvas save and restore, so clips and matrices
 * applied in between are undone together. Text is drawn under a temporary transform built from the
 * text matrix, text position, rise and horizontal scale, while the text position in the graphics
 * state advances for the next text operator.
 */
package com.solvalio.android.pdf.content;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfOperator;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfViewer.images.BaseImage;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.PageObject;
import com.solvalio.android.pdfViewer.render.ResourceMap;

import java.util.Stack;

public class CanvasContentRenderer extends ContentStreamProcessor {

	protected Canvas canvas;

	/**
	 * The path under construction; it is null when no path is open, which is the state after every
	 * paint operator.
	 */
	private Path currentPath;
	/**
	 * End point of the last segment, used as the first control point of the v operator.
	 */
	private PointF currentPoint;

	public CanvasContentRenderer(ResourceMap res, DocumentContext docContext, Canvas c) {
		super(res, docContext);
		this.canvas = c;
	}

	@Override
	protected void restoreState() {
		// Pairs with saveState, which pushes both the processor state and a canvas save, so clips
		// and matrices applied since then are dropped here.
		super.restoreState();
		canvas.restore();
	}

	@Override
	protected void applyMatrix(Matrix m) {
		canvas.concat(m);
	}

	@Override
	protected void processPathOperator(PdfOperator op, Stack stack) throws PDFException {
		// The first path operator opens a new path and drops any clip request left over from
		// before; a lone h with no open path does nothing.
		if (currentPath == null) {
			if (op.matches("h")) {
				return;
			}
			currentPath = new Path();
			currentPoint = new PointF(0, 0);
			graphicsState.pendingClip = null;
		}
		if (op.matches("m")) {
			// Operands come off the stack in reverse order, so for 10 20 m the first pop yields
			// y=20 and the second yields x=10.
			float y = PdfNumbers.toFloat(stack.pop());
			float x = PdfNumbers.toFloat(stack.pop());
			currentPath.moveTo(x, y);
			currentPoint.set(x, y);
		} else if (op.matches("l")) {
			float y = PdfNumbers.toFloat(stack.pop());
			float x = PdfNumbers.toFloat(stack.pop());
			currentPath.lineTo(x, y);
			currentPoint.set(x, y);
		} else if (op.matches("c")) {
			float y3 = PdfNumbers.toFloat(stack.pop());
			float x3 = PdfNumbers.toFloat(stack.pop());
			float y2 = PdfNumbers.toFloat(stack.pop());
			float x2 = PdfNumbers.toFloat(stack.pop());
			float y1 = PdfNumbers.toFloat(stack.pop());
			float x1 = PdfNumbers.toFloat(stack.pop());
			currentPath.cubicTo(x1, y1, x2, y2, x3, y3);
			currentPoint.set(x3, y3);
		} else if (op.matches("v")) {
			// The first control point is the current point
			float y3 = PdfNumbers.toFloat(stack.pop());
			float x3 = PdfNumbers.toFloat(stack.pop());
			float y2 = PdfNumbers.toFloat(stack.pop());
			float x2 = PdfNumbers.toFloat(stack.pop());
			currentPath.cubicTo(currentPoint.x, currentPoint.y, x2, y2, x3, y3);
			currentPoint.set(x3, y3);
		} else if (op.matches("y")) {
			// Paint with x2=x3, y2=y3
			float y3 = PdfNumbers.toFloat(stack.pop());
			float x3 = PdfNumbers.toFloat(stack.pop());
			float y2 = PdfNumbers.toFloat(stack.pop());
			float x2 = PdfNumbers.toFloat(stack.pop());
			currentPath.cubicTo(x2, y2, x3, y3, x3, y3);
			currentPoint.set(x3, y3);
		} else if (op.matches("h")) {
			currentPath.close();
		} else if (op.matches("re")) {
			// For 10 20 30 40 re the subpath runs (10,20), (40,20), (40,60), (10,60) and closes,
			// and the current point becomes (10,20).
			float height = PdfNumbers.toFloat(stack.pop());
			float width = PdfNumbers.toFloat(stack.pop());
			float y = PdfNumbers.toFloat(stack.pop());
			float x = PdfNumbers.toFloat(stack.pop());

			currentPath.moveTo(x, y);
			currentPath.lineTo(x + width, y);
			currentPath.lineTo(x + width, y + height);
			currentPath.lineTo(x, y + height);
			currentPath.close();
			currentPoint.set(x, y);
		} else if (op.matches("W")) {
			// W and W* only record the rule here; processPaintOperator applies the clip once the
			// next paint operator arrives.
			graphicsState.pendingClip = op.getName();
		} else if (op.matches("W*")) {
			graphicsState.pendingClip = op.getName();
		} else {
			// Any other operator routed here fails the content stream with a PDFException.
			throw new PDFException("Unrecognized path command: " + op.getName());
		}
	}

	@Override
	protected void showTextArray(PdfArray arr) throws PDFException {
		// The matching restore at the end undoes the text transforms, so they do not leak into
		// later drawing.
		canvas.save();
		// Hidden marked content is clipped away, so it draws nothing but still moves the text
		// position.
		if (markedContent != null && !markedContent.isVisible()) {
			canvas.clipRect(0, 0, 0, 0);
		}
		canvas.concat(graphicsState.textMatrix);
		canvas.translate((float)graphicsState.textX, (float)graphicsState.textY); // TD/Td
		canvas.translate(0, (float)graphicsState.textRise); // text rise
		canvas.scale((float)graphicsState.horizontalScale, 1); // TZ

		for (int i = 0; i < arr.size(); i++) {
			PdfObject arrObj = arr.get(i);

			if (arrObj instanceof PdfString) {
				char[] unicodes = ((PdfString)arrObj).getChars();
				float textAdvance = graphicsState.font.drawText(unicodes, canvas, graphicsState);

				// The text position accumulates the advance so the next text operator starts after
				// this run: down in vertical writing, else along x.
				if (graphicsState.font.getWritingMode() == 1) {
					graphicsState.textY -= textAdvance;
					canvas.translate(0, -textAdvance);
				} else {
					graphicsState.textX += textAdvance * graphicsState.horizontalScale;
					canvas.translate(textAdvance, 0);
				}
			} else {
				// Each number is in 1/1000 of a text unit
				float dx = -(float)(PdfNumbers.toDouble(arrObj) / 1000.0 * graphicsState.font.getFontSize());
				if (graphicsState.font.getWritingMode() == 1) {
					graphicsState.textY += dx;
					canvas.translate(0, dx);
				} else {
					graphicsState.textX += dx * graphicsState.horizontalScale;
					canvas.translate(dx, 0);
				}
			}
		}
		canvas.restore();
	}


	@Override
	protected void drawObject(PageObject o) throws PDFException {
		// A page object is drawn only if it and any enclosing marked content are visible, and the
		// save/restore pair keeps its canvas changes from leaking.
		boolean visible = o.isVisible();
		if (markedContent != null) {
			visible &= markedContent.isVisible();
		}
		if (visible) {
			saveState();
			o.draw(canvas);
			restoreState();
		}
	}

	@Override
	protected void drawImage(BaseImage img) {
		boolean visible = img.isVisible();
		if (markedContent != null) {
			visible &= markedContent.isVisible();
		}

		if (visible) {
			// Restoring to this count at the end undoes the image mapping concatenated below.
			int saveCount = canvas.save();

			// Map from (0..1) space to the image's space
			Matrix map = new Matrix();
			// Y is flipped
			map.preScale(1 / (float)img.getWidth(), -1 / (float)img.getHeight());
			// Combined with the scale, pixel (x,y) maps to (x/w, 1-y/h): for a 200x100 image,
			// pixel (0,0) lands at (0,1) and (200,100) at (1,0), filling the unit square that the
			// current matrix places on the page.
			map.preTranslate(0, -img.getHeight());

			canvas.concat(map);

			img.paint(canvas, graphicsState.getFillPaint());

			canvas.restoreToCount(saveCount);
		}
	}

	@Override
	protected void showText(char[] unicodes) {
		canvas.save();
		if (markedContent != null && !markedContent.isVisible()) {
			canvas.clipRect(0, 0, 0, 0);
		}
		canvas.concat(graphicsState.textMatrix);
		canvas.translate((float)graphicsState.textX, (float)graphicsState.textY); // TD/Td
		canvas.translate(0, (float)graphicsState.textRise); // text rise
		canvas.scale((float)graphicsState.horizontalScale, 1); // TZ
		// Only the graphics-state position advances here, because the canvas is restored straight
		// afterwards and needs no translate.
		double advance = graphicsState.font.drawText(unicodes, canvas, graphicsState);
		if (graphicsState.font.getWritingMode() == 1) {
			graphicsState.textY -= advance;
		} else {
			graphicsState.textX += advance * graphicsState.horizontalScale;
		}

		canvas.restore();
	}

	@Override
	protected void fillShading(Shader shader) {
		if (markedContent != null && !markedContent.isVisible()) {
			return;
		}
		// The copy keeps the shader off the shared fill paint, and drawPaint covers the whole
		// current clip.
		Paint paint = new Paint(graphicsState.getFillPaint());
		paint.setShader(shader);
		canvas.drawPaint(paint);
	}

	@Override
	protected void beginMarkedContent(String mcTag) {
	}

	@Override
	protected void endMarkedContent() {
	}

	@Override
	protected Matrix currentMatrix() {
		// Returns the canvas's total matrix, so any transform already on the canvas when it was
		// handed in is included.
		return canvas.getMatrix();
	}

	@Override
	protected void saveState() {
		super.saveState();
		canvas.save();
	}

	@Override
	protected void processPaintOperator(PdfOperator op,	Stack stack) throws PDFException {
		// A paint operator with no open path does nothing; the pending clip is read and cleared
		// first so that it applies to this path only.
		if (currentPath != null) {
			// Process any clip request
			String clipOp = graphicsState.pendingClip;
			graphicsState.pendingClip = null;

			// The path is painted before it clips, so the clip limits only later painting.
			if (!op.matches("n")) {
				// This is a paint op
				paintPath(currentPath, op);
			}
			// The clip's winding rule overrides any fill type that paintPath set, and the clip
			// stays on the canvas until the next restoreState.
			if (clipOp != null) {
				if ("W".equals(clipOp)) {
					currentPath.setFillType(Path.FillType.WINDING);
				} else {
					currentPath.setFillType(Path.FillType.EVEN_ODD);
				}
				canvas.clipPath(currentPath);
			}
			// Clearing the path makes the next path operator start a fresh Path.
			currentPath = null;
		}
	}

	/**
	 * s, f, F, f*, b and b* close the path before drawing; Path.close adds a segment back to the
	 * start of the subpath.
	 */
	protected void paintPath(Path path, PdfOperator op) throws PDFException {
		if (op.matches("s") || op.matches("F") || op.matches("f") || op.matches("f*")
				|| op.matches("b") || op.matches("b*")) {
			path.close();
		}

		// Starred operators fill with even-odd; F, f, B and b use nonzero winding; S and s leave
		// the fill type as it is.
		if (op.matches("f*") || op.matches("b*") || op.matches("B*")) {
			path.setFillType(Path.FillType.EVEN_ODD);
		} else if (op.matches("F") || op.matches("f") || op.matches("B") || op.matches("b")) {
			path.setFillType(Path.FillType.WINDING);
		}

		if (op.matches("S") || op.matches("s")) {
			canvas.drawPath(path, graphicsState.getStrokePaint());
		} else if (op.matches("f") || op.matches("F") || op.matches("f*")) {
			canvas.drawPath(path, graphicsState.getFillPaint());
		} else if (op.matches("B*") || op.matches("b*") || op.matches("B") || op.matches("b")) {
			canvas.drawPath(path, graphicsState.getFillPaint());
			canvas.drawPath(path, graphicsState.getStrokePaint());
		} else if (op.matches("n")) { // end path no-op
		} else {
			// n is handled above as a no-op, so only operators this method does not know reach
			// this exception.
			throw new PDFException("Unrecognized path command: " + op.getName());
		}
	}
}
