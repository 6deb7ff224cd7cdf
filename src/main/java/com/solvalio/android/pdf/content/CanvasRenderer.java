/*
 * Executes content-stream operators against a PictureRecorder's canvas while tracking the PDF
 * graphics state. Path-construction operators build up currentPath. The next paint operator fills
 * or strokes it, applies any pending W or W* clip and then discards it, so each path is used once.
 * Text operators draw through the state's font and advance textX or textY so later runs continue
 * from there. saveState, restoreState and applyMatrix keep the recorder's save stack and matrix in
 * step with the graphics state. Marked content that reports itself invisible suppresses painting.
 */
package com.solvalio.android.pdf.content;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.parser.PeekInputStream;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfOperator;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.PageObject;
import com.solvalio.android.pdfViewer.render.ResourceMap;
import com.solvalio.android.pdfViewer.graphics.GraphicsState;
import com.solvalio.android.pdfViewer.images.BaseImage;

import java.util.Stack;

public class CanvasRenderer extends ContentStreamProcessor {

	/**
	 * Destination of all drawing: its canvas takes direct draws, and its record and clip methods
	 * take pattern draws, images and clips.
	 */
	public PictureRecorder recorder;
	private static final int MAX_BUFFER_SIZE = 1048576;
	private static final int CHUNK_SIZE = 1024 * 50;

	private int pathDepth = 0;
	/**
	 * Path being built between the first construction operator and the paint operator that
	 * consumes it; null while no path is open.
	 */
	private Path currentPath;
	/**
	 * End point of the last segment, kept for the v operator, whose first control point is the
	 * current point.
	 */
	private PointF currentPoint;
	
	public CanvasRenderer(ResourceMap parentMap, DocumentContext docContext, PictureRecorder recorder) {
		super(parentMap, docContext);
		this.recorder = recorder;
	}
	
	@Override
	protected void restoreState() {
		// Both the processor's stack and the recorder's stack are popped, so the two stay paired
		// with the pushes made by saveState.
		super.restoreState();
		recorder.restoreState();
	}

	@Override
	protected void applyMatrix(Matrix matrix) {
		recorder.concatMatrix(matrix);
		
		// the graphics state needs to keep a copy of the CTM matrix. This is used when
		// rendering patterns. The originally CTM must be applied to the pattern's matrix.
		graphicsState.ctm.preConcat(matrix);
	}

	/**
	 * Fills and/or strokes a finished path according to the paint operator, closing it and
	 * choosing the fill rule before drawing. s, b, b* and the f-family fill operators close the
	 * path. f*, b* and B* select the even-odd rule, and F, f, B and b select nonzero winding,
	 * while S, s and n leave the fill type as it is. With no pattern the path goes straight to the
	 * canvas; with a pattern the recorder gets the pattern, the CTM and the paint.
	 */
	protected void paintPath(Path path, PdfOperator operator) throws PDFException {
		if (operator.matches("s") || operator.matches("F") || operator.matches("f")
				|| operator.matches("f*") || operator.matches("b") || operator.matches("b*"))
			path.close();

		if (operator.matches("f*") || operator.matches("b*") || operator.matches("B*")) {
			path.setFillType(Path.FillType.EVEN_ODD);
		} else if (operator.matches("F") || operator.matches("f") || operator.matches("B") || operator.matches("b")) {
			path.setFillType(Path.FillType.WINDING);
		}

		if (operator.matches("S") || operator.matches("s")) {
			if (graphicsState.strokePattern == null) {
				recorder.canvas.drawPath(path, graphicsState.getStrokePaint());
			} else {
				recorder.recordPathDraw(path, graphicsState.strokePattern, graphicsState.ctm, graphicsState.getStrokePaint());
			}
		} else if (operator.matches("f") || operator.matches("F") || operator.matches("f*")) {
			if (graphicsState.fillPattern == null) {
				recorder.canvas.drawPath(path, graphicsState.getFillPaint());
			} else {
				recorder.recordPathDraw(path, graphicsState.fillPattern, graphicsState.ctm, graphicsState.getFillPaint());
			}
		} else if (operator.matches("B*") || operator.matches("b*") || operator.matches("B") || operator.matches("b")) {
			// The fill is drawn before the stroke so the stroke lies on top of the fill.
			if (graphicsState.fillPattern == null) {
				recorder.canvas.drawPath(path, graphicsState.getFillPaint());
			} else {
				recorder.recordPathDraw(path, graphicsState.fillPattern, graphicsState.ctm, graphicsState.getFillPaint());
			}
			
			if (graphicsState.strokePattern == null) {
				recorder.canvas.drawPath(path, graphicsState.getStrokePaint());
			} else {
				recorder.recordPathDraw(path, graphicsState.strokePattern, graphicsState.ctm, graphicsState.getStrokePaint());
			}
		} else if (operator.matches("n")) {
			// do nothing
		} else {
			throw new PDFException("Unrecognized path command: " + operator.getName());
		}

	}

	@Override
	protected void processPathOperator(PdfOperator operator, Stack operandStack) throws PDFException {
		// A new path starts at the first construction operator after the last paint. A lone h with
		// no open path is ignored rather than creating an empty path.
		if (currentPath == null) {
			if (operator.matches("h"))
				return;
			// Start of a new path; any pending clip is cleared.
			currentPath = new Path();
			// The current point starts at the origin until an m, l, curve or re sets it.
			currentPoint = new PointF(0, 0);
			graphicsState.pendingClip = null;
		}
		if (operator.matches("m")) {
			// Operands come off the stack in reverse order, so y is popped before x; the same
			// holds for every operator below.
			float y = PdfNumbers.toFloat(operandStack.pop());
			float x = PdfNumbers.toFloat(operandStack.pop());
			currentPath.moveTo(x, y);
			currentPoint.x = x;
			currentPoint.y = y;
		} else if (operator.matches("l")) {
			float y = PdfNumbers.toFloat(operandStack.pop());
			float x = PdfNumbers.toFloat(operandStack.pop());
			currentPath.lineTo(x, y);
			currentPoint.x = x;
			currentPoint.y = y;
		} else if (operator.matches("c")) {
			float y3 = PdfNumbers.toFloat(operandStack.pop());
			float x3 = PdfNumbers.toFloat(operandStack.pop());
			float y2 = PdfNumbers.toFloat(operandStack.pop());
			float x2 = PdfNumbers.toFloat(operandStack.pop());
			float y1 = PdfNumbers.toFloat(operandStack.pop());
			float x1 = PdfNumbers.toFloat(operandStack.pop());
			currentPath.cubicTo(x1, y1, x2, y2, x3, y3);
			currentPoint.x = x3;
			currentPoint.y = y3;
		} else if (operator.matches("v")) {
			float y3 = PdfNumbers.toFloat(operandStack.pop());
			float x3 = PdfNumbers.toFloat(operandStack.pop());
			float y2 = PdfNumbers.toFloat(operandStack.pop());
			float x2 = PdfNumbers.toFloat(operandStack.pop());
			// v takes its first control point from the current point, which is why currentPoint is
			// tracked.
			currentPath.cubicTo(currentPoint.x, currentPoint.y, x2, y2, x3, y3);
			currentPoint.x = x3;
			currentPoint.y = y3;
		} else if (operator.matches("y")) {
			// the second control point coincides with the end point
			float y3 = PdfNumbers.toFloat(operandStack.pop());
			float x3 = PdfNumbers.toFloat(operandStack.pop());
			float y2 = PdfNumbers.toFloat(operandStack.pop());
			float x2 = PdfNumbers.toFloat(operandStack.pop());
			currentPath.cubicTo(x2, y2, x3, y3, x3, y3);
			currentPoint.x = x3;
			currentPoint.y = y3;
		} else if (operator.matches("h")) {
			currentPath.close();
		} else if (operator.matches("re")) {
			// Example: 10 20 30 40 re gives the closed rectangle (10,20), (40,20), (40,60),
			// (10,60), leaving the current point at (10,20).
			float h = PdfNumbers.toFloat(operandStack.pop());
			float w = PdfNumbers.toFloat(operandStack.pop());
			float y = PdfNumbers.toFloat(operandStack.pop());
			float x = PdfNumbers.toFloat(operandStack.pop());

			currentPath.moveTo(x, y);
			currentPath.lineTo(x + w, y);
			currentPath.lineTo(x + w, y + h);
			currentPath.lineTo(x, y + h);
			currentPath.close();
			currentPoint.x = x;
			currentPoint.y = y;
		}else if (operator.matches("W")){
			// Clipping is only recorded here; processPaintOperator applies it once the path is
			// painted.
			graphicsState.pendingClip = operator.getName();
		}else if (operator.matches("W*")) {
			graphicsState.pendingClip = operator.getName();
		} else
			throw new PDFException("Unrecognized path command: " + operator.getName());
	}

	@Override
	protected void showTextArray(PdfArray array) throws PDFException {
		// Render array elements one at a time.
		recorder.canvas.save();
		// Hidden marked content is clipped away: it draws nothing but still moves the text position.
		if (markedContent != null && !markedContent.isVisible())
			recorder.canvas.clipRect(0, 0, 0, 0);
		// The canvas is moved to the text origin by the text matrix, then the text position, then
		// the rise, then horizontal scaling, so glyphs are drawn at the origin of this local
		// space.
		recorder.canvas.concat(graphicsState.textMatrix);
		recorder.canvas.translate((float) graphicsState.textX, (float) graphicsState.textY);
		recorder.canvas.translate(0, (float) graphicsState.textRise);
		recorder.canvas.scale((float) graphicsState.horizontalScale, 1);
		for (int i = 0; i < array.size(); i++) {
			PdfObject element = array.get(i);
			if (element instanceof PdfString) {
				char[] characters = ((PdfString) element).getChars();
				float widthOfDrawnText = graphicsState.font.drawText(characters, recorder.canvas, graphicsState);
				// The text position is advanced as well as the canvas, so a later show operator
				// continues where this array stopped. Writing mode 1 is vertical.
				if (graphicsState.font.getWritingMode() == 1) {
					graphicsState.textY -= widthOfDrawnText;
					recorder.canvas.translate(0, -widthOfDrawnText);
				} else {
					// textX takes the width times horizontalScale because it lives in unscaled
					// text space, while the canvas, already scaled, moves by the raw width.
					graphicsState.textX += widthOfDrawnText * graphicsState.horizontalScale;
					recorder.canvas.translate(widthOfDrawnText, 0);
				}

			} else {
				// A number in the array is an adjustment in thousandths of the font size,
				// subtracted from the position: 250 at font size 12 gives dx = -3, moving the next
				// string back by 3 units.
				float dx = -(float) (PdfNumbers.toDouble(element) / 1000 * graphicsState.font.getFontSize());
				if (graphicsState.font.getWritingMode() == 1) {
					graphicsState.textY += dx;
					recorder.canvas.translate(0, dx);
				} else {
					graphicsState.textX += dx * graphicsState.horizontalScale;
					recorder.canvas.translate(dx, 0);
				}
			}
		}
		// Restoring undoes the text transforms and any hidden-content clip; the position change
		// survives only in textX and textY.
		recorder.canvas.restore();
	}

	@Override
	protected void drawObject(PageObject po) throws PDFException {
		// Drawn only when both the object and the enclosing marked content are visible.
		boolean draw = po.isVisible();

		if (markedContent != null)
			draw &= markedContent.isVisible();

		if (draw) {
			// The save/restore pair keeps state or canvas changes made while the object draws from
			// spreading to the rest of the stream.
			saveState();

			po.drawToState(this);

			restoreState();
		}
	}

	@Override
	protected void fillShading(Shader shader) {
		if (markedContent != null && !markedContent.isVisible())
			return;
		// The fill paint is copied so that setting the shader leaves the state's own paint
		// untouched; drawPaint then covers the whole current clip.
		Paint paint = new Paint(graphicsState.getFillPaint());
		paint.setShader(shader);
		recorder.canvas.drawPaint(paint);
	}

	/**
	 * Replaces the state object outright, so later operators read and change the given instance.
	 */
	public void setGraphicsState(GraphicsState state) {
		graphicsState = state;
	}

	@Override
	protected void drawImage(BaseImage image) {
		boolean draw = image.isVisible();

		if (markedContent != null)
			draw &= markedContent.isVisible();

		if (draw) {
			// a copy: the image is painted when the tile is drawn, after later colour changes
			recorder.recordImageDraw(image, new Paint(graphicsState.getFillPaint()));
		}
	}

	@Override
	protected void showText(char[] characters) {
		recorder.canvas.save();
		if (markedContent != null && !markedContent.isVisible())
			recorder.canvas.clipRect(0, 0, 0, 0);
		recorder.canvas.concat(graphicsState.textMatrix);
		recorder.canvas.translate((float) graphicsState.textX, (float) graphicsState.textY);
		recorder.canvas.translate(0, (float) graphicsState.textRise);
		recorder.canvas.scale((float) graphicsState.horizontalScale, 1);
		// The font draws the glyphs and returns their advance in the local, unscaled space.
		double advance = graphicsState.font.drawText(characters, recorder.canvas, graphicsState);
		// Advancing the text position by the drawn width lets the next text operator continue
		// after this run: down in vertical writing, else along x.
		if (graphicsState.font.getWritingMode() == 1)
			graphicsState.textY -= advance;
		else
			graphicsState.textX += advance * graphicsState.horizontalScale;
		recorder.canvas.restore();
	}

	public void renderStream(PeekInputStream pis, boolean useAlphaFromState) throws PDFException {
		super.processStream(pis, useAlphaFromState);
	}

	@Override
	protected void beginMarkedContent(String tag) {

	}

	@Override
	protected void endMarkedContent() {

	}

	@Override
	protected Matrix currentMatrix() {
		return recorder.canvas.getMatrix();
	}

	@Override
	public void process(PeekInputStream is) throws PDFException {
		super.process(is);
	}

	@Override
	protected void saveState() {
		// Pushes the processor state and then the recorder state, the same order in which
		// restoreState pops them.
		super.saveState();
		recorder.saveState();
	}

	public GraphicsState getGraphicsState(){
		return graphicsState;
	}

	@Override
	protected void processPaintOperator(PdfOperator operator, Stack operandStack) throws PDFException {
		// A paint operator with no open path does nothing.
		if (currentPath != null){
			String clipCommand = graphicsState.pendingClip;
			// The pending clip is taken and cleared here so it applies to this path only.
			graphicsState.pendingClip = null;
			// The path is painted before it clips, so the clip limits only later painting.
			if (!operator.matches("n") && (markedContent == null || markedContent.isVisible())){
				paintPath(currentPath, operator);
			}
			if (clipCommand != null){
				// The clip fill type is set after paintPath has set the fill type of fill
				// operators, so the fill rule does not decide how the path clips.
				if ("W".equals(clipCommand)){
					currentPath.setFillType(Path.FillType.WINDING);
				} else {
					currentPath.setFillType(Path.FillType.EVEN_ODD);
				}
				recorder.clipPath(currentPath);
			}
			// Dropping the path makes the next construction operator start a fresh one.
			currentPath = null;
		}
	}
}
