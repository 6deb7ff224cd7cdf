/*
 * Paints a JPXDecode image through the native JPEG2000 decoder, decoding only the part that the
 * canvas clip covers. Whether the native decoder exists is checked once per instance, and a decode
 * that throws turns it off for that instance. A missing decoder or any failure draws the inherited
 * red error marker. The sample reader, color space and decode array getters return null; this
 * class's paint does not go through ImageRenderer.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.errors.PDFErrorHandling;
import com.solvalio.android.pdf.nativ.JPEG2000Decoder;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.images.samples.SampleReader;

public class Jpeg2000Image extends BaseImage {

	private int width, height;
	private PdfStream imageDict;
	private ImageMask mask;
	
	private boolean nativeDecodeAvailable;
	
	public Jpeg2000Image(PdfStream imageDict, ImageMask mask) throws PDFException {
		width = PdfNumbers.toInt(imageDict.get("Width"));
		height = PdfNumbers.toInt(imageDict.get("Height"));
		
		this.imageDict = imageDict;
		this.mask = mask;

		nativeDecodeAvailable = JPEG2000Decoder.isNativeAvailable();
	}
	
	private void drawFallback(Canvas canvas) {
		drawErrorMarker(canvas);
	}

	/**
	 * The clip, widened by a pixel and clamped to width by height, is the region passed to the
	 * native call. An empty region draws nothing, and a nonzero result from the decoder counts as
	 * a failure.
	 */
	private void decodeJpeg2000(Canvas canvas, Paint paint) throws PDFException {
		// check clip and only decode the area we need
		Rect clip = clipBoundsToImage(canvas, width, height);
		
		if (clip.width() > 0 && clip.height() > 0) {
			// draw the image
			if (0 != JPEG2000Decoder.decodeAndPaintBA(imageDict.getFilterData("JPXDecode"), canvas, clip.left, clip.top,
					clip.right, clip.bottom, paint)) {
				drawErrorMarker(canvas);
			}
		}
	}

	@Override
	public SampleReader getSampleReader() throws PDFException {
		return null;
	}

	@Override
	public void paint(Canvas canvas, Paint paint) {
		try {
			if (nativeDecodeAvailable) {
				try {
					// decode without anti aliasing, then restore the previous setting
					boolean antiAlias = paint.isAntiAlias();
					paint.setAntiAlias(false);
					decodeJpeg2000(canvas, paint);
					paint.setAntiAlias(antiAlias);
				} catch (Throwable ex) {
					// stop using the native decoder and mark the image as failed
					nativeDecodeAvailable = false;
					drawErrorMarker(canvas);
				}
			} else {
				drawFallback(canvas);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			DebugFlags.report(ex);
			PDFErrorHandling.addError(ex, "Error creating image: ");
			drawErrorMarker(canvas);
		}
	}

	@Override
	public ColorSpace getColorSpace() {
		return null;
	}
	
	@Override
	public ImageMask getMask() {
		return mask;
	}
	
	@Override
	public double[] getDecodeArray() {
		return null;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}
}
