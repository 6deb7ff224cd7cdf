/*
 * Accumulates a page's content-stream operators in a byte buffer and writes them out as a deflated
 * stream. Drawing calls take coordinates with y growing downward and flip them to PDF space by
 * subtracting from the transform's vertical translation. Paint changes are written lazily:
 * applyPaint compares the new paint with the last one written and emits only the operators that
 * differ, adding ExtGState references for alpha and blend mode. The constructor opens a "q", and
 * both writeCompressed and getContentBytes append the matching "Q". saveState and restoreState
 * keep a stack of paints in step with the q/Q nesting, so the writer's view of the current paint
 * matches the stream.
 */
package com.solvalio.android.pdfProcess.content;

import android.graphics.Color;
import android.graphics.Matrix;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.content.PDFObjectStore;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.parser.ByteArrayBuffer;
import com.solvalio.android.pdf.parser.PdfWriter;
import com.solvalio.android.pdf.parser.PdfStringEncoder;
import com.solvalio.android.pdf.security.PdfEncryption;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfViewer.fonts.encodings.GlyphEncoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.zip.DeflaterOutputStream;

public class PageContentWriter extends PdfStream {
	private static final byte[] SAVE_OPERATOR = "q\n".getBytes();
	private static final byte[] RESTORE_OPERATOR = "Q\n".getBytes();
	public static final String TM_OPERATOR = " Tm";
	public static final String CM_OPERATOR = " cm";
	public static final byte NEWLINE = 10;
	private static final byte SPACE = 32;

	/**
	 * Holds every operator written so far. Copies made by copy share this object, and setData
	 * replaces it for this writer only.
	 */
	private ByteArrayBuffer buffer;
	/**
	 * Source of the ExtGState resource ids that applyPaint writes with "gs".
	 */
	private PDFPage page;
	/**
	 * Copy of the last paint written into the stream. While it is null, the next applyPaint writes
	 * the paint's full state instead of differences.
	 */
	private PDFPaint currentPaint;

	/**
	 * A copy of the stack of painting contexts, synchronized with the saved
	 * graphics states written to the content stream.
	 */
	private Stack<PDFPaint> paintStack;
	/**
	 * Its vertical translation serves as the page height when flipping y. drawXObject and drawText
	 * also premultiply it into their matrices.
	 */
	private Matrix transform;

	public PageContentWriter(Matrix transform, PDFPage page) {
		super();
		this.transform = transform;
		this.page = page;
		buffer = new ByteArrayBuffer(512);
		currentPaint = null;
		paintStack = new Stack<PDFPaint>();
		saveState();
	}

	private PageContentWriter(PdfDictionary dict, PDFObjectStore doc) {
		super(dict, doc);
	}

	public void writeRaw(byte[] b) {
		buffer.append(b);
	}

	public void writeByte(int b) {
		buffer.append((byte) b);
	}

	@Override
	public void saveState() {
		writeRaw(SAVE_OPERATOR);

		// Keep track of the paint stack
		paintStack.push(currentPaint);
	}

	/**
	 * Each call must pair with an earlier saveState; popping an empty Stack throws
	 * EmptyStackException.
	 */
	@Override
	public void restoreState() {
		buffer.append(RESTORE_OPERATOR);

		// Restore paint stack
		currentPaint = paintStack.pop();
	}

	public void writeString(String str) {
		buffer.append(str.getBytes());
	}

	@Override
	public PdfObject copy() {
		PageContentWriter result = new PageContentWriter(this, document);
		result.setReference(null);
		// The copy shares the same buffer object, so writes through either writer land in one
		// stream; it draws on the same page with the same transform and saved states.
		result.buffer = buffer;
		result.page = page;
		result.transform = transform;
		// The stack is cloned, so later saves and restores on one writer do not move the other's
		// stack. The copy's own currentPaint starts null, so applyPaint writes the full current
		// paint into the shared buffer, or nothing when the paint is null.
		result.paintStack = (Stack<PDFPaint>) paintStack.clone();
		result.applyPaint(currentPaint);

		return result;
	}

	@Override
	public void setData(byte[] b) throws PDFException {
		buffer = new ByteArrayBuffer(b);
	}

	private void writeOp(String op, byte delimiter) {
		buffer.append(op.getBytes());
		buffer.append(delimiter);
	}

	private void writeLineWidth(float width) {
		writeNumber(width, true);
		writeOp("w", NEWLINE);
	}

	private void writeDashPattern(float[] pattern, float phase) {
		PdfArray.write(this, pattern);
		writeNumber(phase, true);
		writeOp("d", NEWLINE);
	}

	/**
	 * Alpha is dropped here and handled through ExtGState in applyPaint. For example, 0xFF336699
	 * gives about 0.2 0.4 0.6.
	 */
	private String colorComponents(int androidColor) {
		// Components scaled to the range 0..1
		float red = (float) Color.red(androidColor) / 255;
		float green = (float) Color.green(androidColor) / 255;
		float blue = (float) Color.blue(androidColor) / 255;
		return (String.valueOf(red) + " "
				+ String.valueOf(green) + " "
				+ String.valueOf(blue));
	}

	private void writeStrokeColor(int color) {
		String strStrokeColor = colorComponents(color) + " RG\n";
		buffer.append(strStrokeColor.getBytes());
	}

	private void writeFillColor(int color) {
		String strFillColor = colorComponents(color) + " rg\n";
		buffer.append(strFillColor.getBytes());
	}

	private void setColor(int color) {
		writeFillColor(color);
		writeStrokeColor(color);
	}

	/**
	 * A null paint writes nothing and leaves the current paint as it is. The stored value is a new
	 * PDFPaint built from the argument, so a caller changing its own paint object afterwards still
	 * shows up as a difference on the next call.
	 */
	private void applyPaint(PDFPaint paint) {
		if (paint != null) {
			if (currentPaint == null) {
				writeFillColor(paint.getFillColor());
				writeStrokeColor(paint.getStrokeColor());
				writeLineWidth(paint.getStrokeWidth());
				if (paint.getDashPattern() != null)
					writeDashPattern(paint.getDashPattern(),
							paint.getDashPhase());

				// write graphics state
				String mode = null;
				PDFPaint.Composite composite = paint.getComposite();
				int strokeAlpha = Color.alpha(paint.getStrokeColor());
				int fillAlpha = Color.alpha(paint.getFillColor());
				// A graphics state is only needed for a composite mode or for color that is not
				// fully opaque. Alpha 128 becomes 128/255, about 0.502.
				if (composite != null || strokeAlpha != 255
						|| fillAlpha != 255) {
					try {
						if (null != composite
								&& composite.equals(PDFPaint.Composite.MULTIPLY))
							mode = "Multiply";

						String id = page.useExtGState(
								(float) strokeAlpha / 255,
								(float) fillAlpha / 255, mode);

						writeString("/");
						writeString(id);
						writeString(" gs\n");
					} catch (PDFException e) {
						// Only the message is carried over, because drawing methods declare no
						// checked exception.
						throw new RuntimeException(e.getMessage());
					}
				}
			} else {
				if (currentPaint.getFillColor() != paint.getFillColor())
					writeFillColor(paint.getFillColor());

				if (currentPaint.getStrokeColor() != paint.getStrokeColor())
					writeStrokeColor(paint.getStrokeColor());

				if (currentPaint.getStrokeWidth() != paint.getStrokeWidth())
					writeLineWidth(paint.getStrokeWidth());

				// Compares array references, not contents, so equal patterns in different arrays
				// are written again. No pattern is a solid line, an empty array.
				if (currentPaint.getDashPattern() != paint.getDashPattern()) {
					writeDashPattern(paint.getDashPattern() != null ? paint.getDashPattern() : new float[0],
							paint.getDashPhase());
				}

				// write graphics state
				String mode = null;
				boolean rewrite = false;
				PDFPaint.Composite currentComposite = currentPaint
						.getComposite();
				PDFPaint.Composite composite = paint.getComposite();
				int currentStrokeAlpha = Color.alpha(currentPaint
						.getStrokeColor());
				int strokeAlpha = Color.alpha(paint.getStrokeColor());
				int currentFillAlpha = Color.alpha(currentPaint.getFillColor());
				int fillAlpha = Color.alpha(paint.getFillColor());

				// Triggers a rewrite when exactly one side has a composite, or when both have one
				// and they differ. The null checks come first so that equals is never called on
				// null.
				if ((currentComposite != null || composite != null)
						&& (currentComposite == null && composite != null
								|| currentComposite != null && composite == null
								|| !currentComposite.equals(composite)))
					rewrite = true;

				if (currentStrokeAlpha != strokeAlpha
						|| currentFillAlpha != fillAlpha)
					rewrite = true;

				if (rewrite) {
					try {
						if (null != composite
								&& composite.equals(PDFPaint.Composite.MULTIPLY))
							mode = "Multiply";

						String id = page.useExtGState(
								(float) strokeAlpha / 255,
								(float) fillAlpha / 255, mode);

						writeString("/");
						writeString(id);
						writeString(" gs\n");
					} catch (PDFException e) {
						throw new RuntimeException(e.getMessage());
					}
				}
			}
			currentPaint = new PDFPaint(paint);
		}
	}

	/**
	 * Reads currentPaint, so a paint must have been applied before this is called. A style other
	 * than the three listed writes no painting operator and leaves the path unpainted.
	 */
	private void paintPath() {
		if (currentPaint.getStyle() == PDFPaint.Style.STROKE)
			writeOp("S", NEWLINE);
		else if (currentPaint.getStyle() == PDFPaint.Style.FILL)
			writeOp("f", NEWLINE);
		else if (currentPaint.getStyle() == PDFPaint.Style.FILLANDSTROKE)
			writeOp("B", NEWLINE);
	}

	/**
	 * Android's Matrix stores values row by row as scaleX, skewX, transX, skewY, scaleY, transY
	 * and three perspective terms. PDF's "a b c d e f" therefore comes from indices 0, 3, 1, 4, 2
	 * and 5, and the perspective row is ignored.
	 */
	public void writeConcatMatrix(Matrix xForm) {
		float[] matrix = new float[9];
		xForm.getValues(matrix);
		writeNumber(matrix[0], true);
		writeString(" ");
		writeNumber(matrix[3], true);
		writeString(" ");
		writeNumber(matrix[1], true);
		writeString(" ");
		writeNumber(matrix[4], true);
		writeString(" ");
		writeNumber(matrix[2], true);
		writeString(" ");
		writeNumber(matrix[5], false);
		writeString(" ");
		writeOp("cm", NEWLINE);
	}

	/**
	 * Same number order as writeConcatMatrix. The suffix constants already begin with a space.
	 */
	private void writeMatrixOp(Matrix xForm, String suffix) {
		float[] matrix = new float[9];
		xForm.getValues(matrix);
		writeNumber(matrix[0], true);
		writeString(" ");
		writeNumber(matrix[3], true);
		writeString(" ");
		writeNumber(matrix[1], true);
		writeString(" ");
		writeNumber(matrix[4], true);
		writeString(" ");
		writeNumber(matrix[2], true);
		writeString(" ");
		writeNumber(matrix[5], false);
		writeString(" ");
		writeString(suffix);
		writeString("\n");
	}

	public float getTranslateY() {
		float[] matVals = new float[9];
		transform.getValues(matVals);
		return matVals[Matrix.MTRANS_Y];
	}

	/**
	 * Path-building operators end with a space, so a path stays on one line until the painting
	 * operator ends it with a newline.
	 */
	public void moveTo(float x, float y) {
		float[] matVals = new float[9];
		transform.getValues(matVals);
		float offset = matVals[Matrix.MTRANS_Y];
		writeNumber(x, true);
		writeNumber(offset - y, true);
		writeOp("m", SPACE);
	}

	/**
	 * The rectangle's lower-left corner in PDF space is at offset-(y+h). For example, offset 792,
	 * y 100 and h 50 give 642. Under PDF content-stream rules, W narrows the clip only once the
	 * next path-painting operator runs.
	 */
	public void clipRect(float x, float y, float w, float h) {
		float[] matVals = new float[9];
		transform.getValues(matVals);
		float offset = matVals[Matrix.MTRANS_Y];
		writeNumber(x, true);
		writeNumber(offset - (y + h), true);
		writeNumber(w, true);
		writeNumber(h, true);
		writeOp("re", SPACE);
		writeOp("W", NEWLINE);
	}

	public void curveTo(float x1, float y1, float x2, float y2,
			float x3, float y3) {
		float[] matVals = new float[9];
		transform.getValues(matVals);
		float offset = matVals[Matrix.MTRANS_Y];
		writeNumber(x1, true);
		writeNumber(offset - y1, true);
		writeNumber(x2, true);
		writeNumber(offset - y2, true);
		writeNumber(x3, true);
		writeNumber(offset - y3, true);
		writeOp("c", SPACE);
	}

	/**
	 * Flips y against the given height instead of the transform's translation.
	 */
	public void drawRect(float height, PDFPaint paint, float x, float y,
			float w, float h) {
		applyPaint(paint);
		writeNumber(x, true);
		writeNumber(height - (y + h), true);
		writeNumber(w, true);
		writeNumber(h, true);
		writeOp("re", SPACE);
		paintPath();
	}

	/**
	 * Writes a fixed-point number with two decimals. For example, -3.456 becomes "-3.46" and 1.05
	 * becomes "1.05" thanks to the zero padding. When the rounded fraction reaches 100, as with
	 * 2.996, the whole part is bumped and "3" is written with no decimals.
	 */
	public void writeNumber(float num, boolean space) {
		if (num < 0) {
			writeString("-");
			num = -num;
		}

		long wholeValue = (long) num;
		long fracValue = Math.round((num - wholeValue) * 100);
		if (fracValue == 100) {
			writeString(Long.toString(wholeValue + 1));
		} else {
			writeString(Long.toString(wholeValue));
			writeString(".");
			if (fracValue < 10)
				writeString("0");

			writeString(Long.toString(fracValue));
		}
		if (space)
			buffer.append(SPACE);
	}

	public void fillRect(PDFPaint paint, float x, float y, float w, float h) {
		float[] matVals = new float[9];
		transform.getValues(matVals);
		float offset = matVals[Matrix.MTRANS_Y];

		applyPaint(paint);
		writeNumber(x, true);
		writeNumber(offset - (y + h), true);
		writeNumber(w, true);
		writeNumber(h, true);
		writeOp("re", SPACE);
		paintPath();
	}

	public void fillCurve(PDFPaint paint, float x, float y, float x1, float y1,
			float x2, float y2, float x3, float y3) {
		float[] matVals = new float[9];
		transform.getValues(matVals);
		float offset = matVals[Matrix.MTRANS_Y];

		applyPaint(paint);
		writeNumber(x, true);
		writeNumber(offset - y, true);
		writeOp("m", SPACE);
		writeNumber(x1, true);
		writeNumber(offset - y1, true);
		writeNumber(x2, true);
		writeNumber(offset - y2, true);
		writeNumber(x3, true);
		writeNumber(offset - y3, true);
		writeOp("c", SPACE);
		paintPath();
	}

	/**
	 * The q/Q pair keeps the cm and any paint change from leaking past this XObject. restoreState
	 * also brings back the paint that was current before.
	 */
	public void drawXObject(AppearanceContent xObject, PDFPaint paint,
			Matrix content) {
		saveState();

		if (paint != null)
			applyPaint(paint);

		// preConcat makes the result transform×content, so the content matrix is applied to points
		// first.
		Matrix copy = new Matrix(transform);
		copy.preConcat(content);

		writeMatrixOp(copy, CM_OPERATOR);
		writeString("/" + xObject.name + " Do\n");

		restoreState();
	}

	public void drawText(String text, int color, Matrix transformMatrix,
			String fontID, float fontSize) throws PDFException {

		saveState();
		// Sets fill and stroke straight from the color without going through applyPaint, so
		// currentPaint is left untouched.
		setColor(color);

		writeString("BT\n");

		// Set the text matrix and the font
		Matrix copy = new Matrix(transform);
		copy.preConcat(transformMatrix);

		writeMatrixOp(copy, TM_OPERATOR);
		// The font size goes through String.valueOf, not writeNumber, so it keeps full float
		// precision.
		writeString("/" + fontID + " " + String.valueOf(fontSize) + " Tf\n");

		// Write the text
		if ("ZapfDingbats".equalsIgnoreCase(fontID)
				|| "Symbol".equalsIgnoreCase(fontID)) {
			writeString(PdfStringEncoder.encodeString(text, 1));
		} else {
			// All other fonts go through encodeString with mode 0 and then WinAnsiEncoding, and
			// the resulting bytes are written raw.
			String encodedString = PdfStringEncoder.encodeString(text, 0);

			// Convert to WinAnsiEncoding
			writeRaw(GlyphEncoding.findByName("WinAnsiEncoding").encode(encodedString, false));
		}
		writeString(" Tj\n");

		writeString("ET\n");
	}

	public void writeNameOp(String operator, String value) {
		PdfName.encode(this, value);
		writeString(" ");
		writeOp(operator, NEWLINE);
	}

	/**
	 * The bytes must already form path operators; they are painted with the style of the paint
	 * just applied.
	 */
	public void writeBytes(byte[] stroke, PDFPaint paint) {
		applyPaint(paint);
		writeRaw(stroke);
		paintPath();
	}

	public PDFPage getPage() {
		return page;
	}

	@Override
	public void writeCompressed(PdfWriter output, PdfEncryption encryption,
			int level, int iterations) throws IOException, PDFException {
		// The buffer itself stays unchanged, so each call deflates the same content plus one
		// closing "Q". That "Q" matches the "q" written by the constructor.
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		DeflaterOutputStream filtered = new DeflaterOutputStream(out);

		buffer.writeTo(filtered);

		// Add restore here so that the stream itself is nested
		filtered.write(RESTORE_OPERATOR);

		filtered.flush();
		// close finishes the deflater, which has to happen before toByteArray or the stream would
		// be cut short.
		filtered.close();

		setFilteredData(out.toByteArray(), "FlateDecode");

		super.writeCompressed(output, encryption, level, iterations);

	}

	public void applyAndPaint(PDFPaint appliedPaint) {
		applyPaint(appliedPaint);
		paintPath();
	}

	/**
	 * Always strokes with "S", whatever style the paint has.
	 */
	public void strokeLine(PDFPaint apply, float x, float y, float x1, float y1) {
		float[] matVals = new float[9];
		transform.getValues(matVals);
		float offset = matVals[Matrix.MTRANS_Y];

		applyPaint(apply);
		writeNumber(x, true);
		writeNumber(offset - y, true);
		writeOp("m", SPACE);
		writeNumber(x1, true);
		writeNumber(offset - y1, true);
		writeOp("l", SPACE);
		writeOp("S", NEWLINE);
	}

	public void resetGraphicsState() {
		// Returns to the outer saved state and saves it again, so the stream keeps one open "q";
		// that state has no paint, so applying a default paint writes its full state.
		writeString("Q q\n");
		currentPaint = null;
		applyPaint(new PDFPaint());
	}

	@Override
	public InputStream getInputStream() throws PDFException {
		// Unlike getContentBytes, this stream stops at the buffer's end and has no closing "Q".
		return buffer.toInputStream(0);
	}

	@Override
	public byte[] getContentBytes() throws PDFException {
		return buffer.withSuffix(RESTORE_OPERATOR);
	}
}
