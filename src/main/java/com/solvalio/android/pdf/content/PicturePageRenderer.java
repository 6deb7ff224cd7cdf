/*
 * Records a content stream into an Android Picture by running the canvas renderer with no canvas
 * at first. A canvas exists only once setGlyphWidth runs, which begins a recording; until then
 * text, images and paths are skipped. recordPicture processes the whole stream, ends any recording
 * and returns the Picture. That result is null if setGlyphWidth was never called.
 */
package com.solvalio.android.pdf.content;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfOperator;
import com.solvalio.android.pdf.parser.PeekInputStream;
import com.solvalio.android.pdfViewer.images.BaseImage;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.ResourceMap;

public class PicturePageRenderer extends CanvasContentRenderer
{
	private Picture picture;

	private PicturePageRenderer(ResourceMap pageContext, DocumentContext documentContext, Canvas c)
	{
		super(pageContext, documentContext, c);
	}

	public static Picture recordPicture(ResourceMap pageContext, DocumentContext documentContext, PeekInputStream in)
			throws PDFException
	{
		// A null canvas means nothing is drawn until setGlyphWidth starts a recording.
		PicturePageRenderer renderer = new PicturePageRenderer(pageContext, documentContext, null);
		renderer.process(in);
		if (renderer.picture != null) {
			renderer.picture.endRecording();
		}

		return renderer.picture;
	}

	@Override
	protected void setGlyphWidth(float width, RectF rect)
	{
		// Each call starts a new Picture and replaces any earlier one. Sizes round up, so a
		// rectangle 10.2 wide records 11 pixels. Without a rectangle, the width is used with zero
		// height.
		picture = new Picture();
		if (rect != null)
			canvas = picture.beginRecording((int) Math.ceil(rect.width()), (int) Math.ceil(rect.height()));
		else
			canvas = picture.beginRecording((int) Math.ceil(width), 0);
	}

	@Override
	protected void showTextArray(PdfArray array) throws PDFException
	{
		// Draw only once recording has begun
		if (canvas != null)
			super.showTextArray(array);
	}

	@Override
	protected void drawImage(BaseImage image)
	{
		// Draw only once recording has begun
		if (canvas != null)
			super.drawImage(image);
	}

	@Override
	protected void showText(char[] text)
	{
		// Draw only once recording has begun
		if (canvas != null)
			super.showText(text);
	}

	@Override
	protected void paintPath(Path path, PdfOperator operation) throws PDFException
	{
		// Draw only once recording has begun
		if (canvas != null)
			super.paintPath(path, operation);
	}

}
