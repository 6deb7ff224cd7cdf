/*
 * Draws glyphs whose shapes are PDF content streams. For a character code, picture finds the glyph
 * name, takes that name's stream from the procedure dictionary and records it once through
 * PicturePageRenderer into a Picture. Each result is cached by code, failures included. drawGlyph
 * maps the picture through the font matrix, the font size and the pen position, then replays it,
 * tinted with the paint's colour when the picture has a height.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.PicturePageRenderer;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.parser.PeekableInputStream;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.ResourceMap;

import java.util.HashMap;

/** A Type 3 font: each glyph is a content stream of /CharProcs, recorded once into a Picture. */
class Type3Font extends PdfFont {
	private final PdfDictionary charProcs;
	private final ResourceMap resources;
	private final DocumentContext context;
	private final float[] fontMatrix;
	/**
	 * Code to recorded glyph. A null value marks a code already tried that has no drawable stream,
	 * so it is not parsed again.
	 */
	private final HashMap<Integer, Picture> pictures = new HashMap<Integer, Picture>();

	Type3Font(PdfDictionary charProcs, float[] fontMatrix, ResourceMap resources, DocumentContext context) {
		this.charProcs = charProcs;
		this.fontMatrix = fontMatrix;
		this.resources = resources;
		this.context = context;
		widthScale = fontMatrix[0];
	}

	private Picture picture(int code) {
		if (!pictures.containsKey(code)) {
			Picture picture = null;
			try {
				// Codes of 256 and above, and codes without a glyph name, get no procedure.
				PdfObject proc = code < 256 && glyphNames[code] != null ? charProcs.get(glyphNames[code]) : null;
				if (proc instanceof PdfStream) {
					picture = PicturePageRenderer.recordPicture(resources, context,
							new PeekableInputStream(((PdfStream) proc).getStreamData()));
				}
			} catch (PDFException e) {
				picture = null;
			}
			// The null from a failed or missing procedure is stored too, so containsKey stops
			// later retries.
			pictures.put(code, picture);
		}
		return pictures.get(code);
	}

	@Override
	protected float programWidth(int code, int cid) {
		return defaultWidth;
	}

	@Override
	protected void drawGlyph(Canvas canvas, int code, int cid, float x, float y, Paint paint) {
		Picture picture = picture(code);
		if (picture == null) {
			return;
		}
		Matrix matrix = new Matrix();
		// Android's Matrix is row-major, so PDF's [a b c d e f] goes in as a c e / b d f / 0 0 1.
		matrix.setValues(new float[] { fontMatrix[0], fontMatrix[2], fontMatrix[4], fontMatrix[1], fontMatrix[3],
				fontMatrix[5], 0, 0, 1 });
		// Font matrix first, then font size, then the pen position. With [0.001 0 0 0.001 0 0] at
		// size 12, a glyph point at 500 lands 6 units right of x.
		matrix.postScale(fontSize, fontSize);
		matrix.postTranslate(x, y);
		if (picture.getHeight() > 0) {
			// d1 (recorded with its box's height; d0 with none): the glyph's shape in the paint's colour
			Paint tint = new Paint();
			// SRC_IN keeps the layer's coverage but replaces its colours with the paint's.
			tint.setColorFilter(new PorterDuffColorFilter(paint.getColor(), PorterDuff.Mode.SRC_IN));
			canvas.saveLayer(null, tint);
		} else {
			canvas.save();
		}
		canvas.concat(matrix);
		canvas.drawPicture(picture);
		// Pops either the layer or the plain save, whichever branch pushed.
		canvas.restore();
	}
}
