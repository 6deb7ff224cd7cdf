package com.solvalio.android.pdf.content;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Shader;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfOperator;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdf.text.TextRun;
import com.solvalio.android.pdfViewer.fonts.PdfFont;
import com.solvalio.android.pdfViewer.images.BaseImage;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.PageObject;
import com.solvalio.android.pdfViewer.render.ResourceMap;

import java.util.Stack;
import java.util.Vector;

/**
 * The CanvasTextExtractor replays the PDF content stream to extract the text content. It uses a Canvas to perform the
 * transformations, this allows the extractor to take advantage of the Canvas object to transform the text to page
 * coordinates.
 */
public class CanvasTextExtractor extends ContentStreamProcessor
{
	/**
	 * Text runs already transformed to page coordinates, in content-stream order.
	 */
	private Vector<TextRun> elements = new Vector<TextRun>();

	// Tracks whether text needs to be hidden.
	private boolean textHidden = false;

	private Matrix baseMatrix;

	public Canvas canvas;

	public CanvasTextExtractor(ResourceMap resources, DocumentContext documentContext, Matrix base)
	{
		super(resources, documentContext);

		this.baseMatrix = base;
		// A Canvas without a bitmap, used only to track the save/restore stack and the current
		// transform.
		canvas = new Canvas();
	}

	@Override
	protected void restoreState()
	{
		super.restoreState();

		// Canvas restore is paired with the graphics state restore so that canvas.getMatrix()
		// always matches the current transform.
		canvas.restore();
	}

	@Override
	protected void saveState()
	{
		super.saveState();

		canvas.save();
	}

	@Override
	protected void applyMatrix(Matrix matrix)
	{
		// While text is hidden, transforms are not applied to the canvas.
		if (!textHidden)
			canvas.concat(matrix);
	}

	@Override
	protected void processPathOperator(PdfOperator operation, Stack arguments) throws PDFException
	{
		// Just ignore unknown operations...

		// But make sure that they are consumed...
		arguments.clear();
	}

	@Override
	protected void showTextArray(PdfArray array) throws PDFException
	{
		if (!textHidden) {
			PdfObject obj;
			TextRun run = null;

			PdfFont font = graphicsState.font;

			// Space width per unit of font size. If the font reports no space width, the default
			// width is used.
			float spaceWidth = (float) (font.getCharWidth(' ') / font.getFontSize());
			if (spaceWidth == 0) {
				spaceWidth = (float) (font.getDefaultWidth() / font.getFontSize());
			}

			double totOff = 0;
			float off;

			TextRun curRun;
			for (int i = 0; i < array.size(); i++) {
				curRun = run;

				obj = array.get(i);
				if (obj instanceof PdfString) {
					run = font.createRun(((PdfString) obj).getChars(), graphicsState);
					totOff += run.getAdvance();

					if (curRun != null) {
						curRun.appendRun(run);
						run = curRun;
					}
				} else {
					// Array numbers are thousandths of text space, and negative values move right.
					// For example, -250 gives an offset of 0.25.
					off = -(float) (PdfNumbers.toDouble(obj) / 1000);

					// look at runs and decide how we interpret offsets. Use the font information

					if (curRun != null)
						// Make sure the last character is not a space already. If so the offset will be added to
						// the run.
						if (off >= spaceWidth * 0.6 && i < array.size() - 1) {
							if (curRun.getText().length() > 0
									&& curRun.getText().charAt(curRun.getText().length() - 1) == ' ')
								curRun.advance(off);
							else {
								if (array.get(i + 1) instanceof PdfString) {
									PdfString nextStr = (PdfString) array.get(i + 1);
									if (nextStr.getString().length() > 0 && nextStr.getString().charAt(0) == ' ')
										curRun.advance(off);
									else {
										curRun.appendChar(' ', off);
									}
								} else {
									curRun.appendChar(' ', off);
								}
							}
						} else if (i < array.size() - 1)
							curRun.advance(off);

					totOff += off;
				}
			}

			if (run == null) {
				graphicsState.textX += totOff * font.getFontSize() * graphicsState.horizontalScale;
				return;
			}

			Matrix txTx = new Matrix(graphicsState.textMatrix);
			txTx.preTranslate((float) graphicsState.textX, (float) graphicsState.textY);
			txTx.preScale((float) graphicsState.horizontalScale, 1);
			txTx.preScale(font.getFontSize(), font.getFontSize());

			// Composition order: the base matrix is outermost, then the canvas transform, then the
			// text transform.
			Matrix pageTx = new Matrix(baseMatrix);
			pageTx.preConcat(canvas.getMatrix());

			pageTx.preConcat(txTx);

			run.applyMatrix(pageTx);

			// Text of hidden marked content is left out, but still moves the text position.
			if (markedContent == null || markedContent.isVisible())
				elements.add(run);

			// The array's advance, in ems, moves the text position for the next show operator.
			graphicsState.textX += totOff * font.getFontSize() * graphicsState.horizontalScale;
		}
	}

	@Override
	protected void showText(char[] text)
	{
		if (!textHidden) {
			PdfFont font = graphicsState.font;

			TextRun run = font.createRun(text, graphicsState);

			// Setup the transformation matrices necessary to transform the text to page coordinates
			Matrix txTx = new Matrix(graphicsState.textMatrix);
			txTx.preTranslate((float) graphicsState.textX, (float) graphicsState.textY);
			txTx.preScale((float) graphicsState.horizontalScale, 1);
			txTx.preScale(font.getFontSize(), font.getFontSize());

			Matrix pageTx = new Matrix(baseMatrix);
			pageTx.preConcat(canvas.getMatrix());

			pageTx.preConcat(txTx);

			run.applyMatrix(pageTx);

			// As in showTextArray, the text of hidden marked content is left out.
			if (markedContent == null || markedContent.isVisible())
				elements.add(run);

			graphicsState.textX += font.getStringWidth(text, graphicsState);
		}
	}

	@Override
	protected void beginMarkedContent(String tag)
	{
		// There is no nesting count, so the end of any marked content clears this flag.
		if (tag.equals("qsdw")) { // Special marked content that hides the text it contains. //$NON-NLS-1$
			textHidden = true;
		}
	}

	@Override
	protected void endMarkedContent()
	{
		// Any end of marked content makes text visible again.
		textHidden = false;
	}

	@Override
	protected void processPaintOperator(PdfOperator operation, Stack arguments) throws PDFException
	{
		// Ignore paint operations...

		arguments.clear();
	}

	@Override
	protected void drawImage(BaseImage image)
	{
		// Images are ignored.
	}

	@Override
	protected void fillShading(Shader shader)
	{
		// Shadings are ignored.
	}

	@Override
	protected void drawObject(PageObject xObject) throws PDFException
	{
		if (!textHidden) {
			// Save and restore keep the XObject's transform changes from leaking into the page.
			saveState();
			xObject.drawToContext(this);
			restoreState();
		}
	}

	public void setPageContext(ResourceMap pageContext)
	{
		this.resources = pageContext;
	}

	public void setDocumentContext(DocumentContext documentContext)
	{
		this.documentContext = documentContext;
	}

	@Override
	protected Matrix currentMatrix()
	{
		return canvas.getMatrix();
	}

	public DocumentContext getDocumentContext()
	{
		return documentContext;
	}

	public ResourceMap getPageContext()
	{
		return resources;
	}

	public Vector<TextRun> getElements()
	{
		return elements;
	}
}
