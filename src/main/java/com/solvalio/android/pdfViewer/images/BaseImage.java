/*
 * Paints one PDF image XObject onto an Android canvas and gives image subclasses shared helpers.
 * The static paintImage skips images hidden by optional content or with a non-positive size. It
 * resolves the color space and maps image pixels onto the unit square. It then picks a decoder by
 * filter: DCT and JBIG2 streams go to their own image classes, and all others are unpacked by a
 * SampleReader and drawn by ImageRenderer. For the instance paint method, subclasses supply the
 * sample reader, mask, color space, decode array and size that it passes to ImageRenderer.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.RgbColorSpace;
import com.solvalio.android.pdfViewer.images.samples.SampleReader;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.MarkedContentState;
import com.solvalio.android.pdfViewer.render.ResourceMap;

public abstract class BaseImage {
	protected static final String decodeKey = "Decode";
	protected static final String filterKey = "Filter";
	protected static final String widthKey = "Width";
	protected static final String dctDecodeKey = "DCTDecode";
	protected static final String colorSpaceKey = "ColorSpace";
	protected static final String bitsPerComponentKey = "BitsPerComponent";
	protected static final String deviceRgbKey = "DeviceRGB";
	protected static final String decodeParmsKey = "DecodeParms";
	protected static final String heightKey = "Height";
	
	
	private MarkedContentState optionalContentState;

	public static void paintImage(PdfStream imageObj, ResourceMap res, DocumentContext docContext, Canvas canvas, Paint paint) throws PDFException {
		PdfDictionary optionalContent = (PdfDictionary)imageObj.get("OC"); 
		if (null != optionalContent) {
			// Visibility comes from the image's OC dictionary checked against the document's
			// optional content settings; a hidden image draws nothing.
			MarkedContentState ms = new MarkedContentState(optionalContent, docContext.getOptionalContent());
			if (!ms.isVisible()) {
				return;
			}
		}
		
		int width = PdfNumbers.toInt(imageObj.get("Width"));
		int height = PdfNumbers.toInt(imageObj.get("Height"));
		
		// if the image dimensions are <= 0, exit without trying to render
		if (width <= 0 || height <= 0)
			return;
		
		
		ColorSpace colorSpace = RgbColorSpace.getInstance();
		PdfObject colorSpaceObj = imageObj.get("ColorSpace");
		if (null != colorSpaceObj)
			colorSpace = docContext.getColorSpaceFactory().getColorSpace(colorSpaceObj, res, docContext);

		// The save count is taken before the matrix changes, so restoreToCount in the finally
		// block undoes the transform even when a decoder throws.
		int savedCanvas = canvas.save();
		
		try {
			// The matrix shifts y by -height, then scales by 1/width and -1/height, so pixel (x,
			// y) lands at (x/width, 1 - y/height): with width 200 and height 100, pixel (0, 0)
			// goes to (0, 1) and (200, 100) to (1, 0).
			Matrix imageTransform = new Matrix();
			// flip y-axis so images draw right way up
			imageTransform.preScale(1.0f / width, -1.0f / height);
			imageTransform.preTranslate(0, -height);
			canvas.concat(imageTransform);
		
			ImageMask mask = null;
	        // A Mask entry takes precedence over SMask, and the boolean passed to ImageMask is
	        // true only for SMask; only the final branch passes the mask on.
	        if (imageObj.get("Mask") != null) {
	            mask = new ImageMask(imageObj, false, colorSpace);
	        }
	        else if (imageObj.get("SMask") != null) {
		        mask = new ImageMask(imageObj, true, colorSpace);
	        }
				
			if (imageObj.hasFilter("DCTDecode")|| imageObj.hasFilter("DCT")) {
				new StreamImage(imageObj, colorSpace, null).paint(canvas, paint);
			} else if (imageObj.hasFilter("JBIG2Decode")) {
				new Jbig2Image(imageObj).paint(canvas, paint);
			} else {
				double[] decode = parseDecodeArray(imageObj.get(decodeKey));
				SampleReader sr = SampleReader.createReader(imageObj, colorSpace.getNumComponents());

				ImageRenderer.render(sr, mask, colorSpace, decode, canvas, paint);
			}
		} finally {
			canvas.restoreToCount(savedCanvas);
		}
	}
	
	/**
	 * Returns null when the entry is absent, not an array, empty, or every pair is exactly 0 and
	 * 1; any other pair returns the whole array. For example [0 1 0 1 0 1] gives null, while [1 0]
	 * gives {1.0, 0.0}.
	 */
	protected static double[] parseDecodeArray(PdfObject decode) throws PDFException {
		if (null == decode || !(decode instanceof PdfArray)) {
			return null;
		}

		PdfArray decodeObj = (PdfArray) decode;
		
		double[] newDecode = new double[decodeObj.size()];

		for (int i = 0; i < decodeObj.size(); i++) {
			newDecode[i] = PdfNumbers.toDouble(decodeObj.get(i));
		}
		
		// ignore decode values if they are 0.0 and 1.0
		for (int i = 0; i + 1 < newDecode.length; i += 2) {
			if (newDecode[i] != 0.0 || newDecode[i+1] != 1.0) {
				return newDecode;
			}
		}
		
		return null;
	}

	protected int unsignedByte(byte b) {
		return b & 0xff;
	}
	
	/**
	 * Canvas clip bounds are in local coordinates, which after paintImage's transform are image
	 * pixels. For a clip of left 0, top 10, right 50, bottom 60 on a 40 by 100 image, the result
	 * is 0, 9, 40, 61.
	 */
	protected Rect clipBoundsToImage(Canvas canvas, int width, int height) {
		Rect r = canvas.getClipBounds();
		
		// grow the clip by 1 pixel on each side, clamped to the image
		r.top--; r.top = r.top < 0 ? 0 : r.top;
		r.bottom++; r.bottom = r.bottom <= height ? r.bottom : height;
		r.left--; r.left = r.left < 0 ? 0 : r.left;
		r.right++; r.right = r.right <= width ? r.right : width;
		
		return r;
	}

	public abstract SampleReader getSampleReader() throws PDFException;

	public void drawErrorMarker(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5.0f);
		paint.setAntiAlias(true);
		canvas.drawRect(new Rect(5,5,getWidth() - 10, getHeight() - 10), paint);
		canvas.drawLine(0, 0, getWidth(), getHeight(), paint);
		canvas.drawLine(0, getHeight(), getWidth(), 0, paint);
	}

	/**
	 * Elapsed milliseconds go to standard output; any Throwable from the subclass getters or the
	 * render leaves the error marker instead.
	 */
	public void paint(Canvas canvas, Paint paint) {
		try {
			 long start = System.currentTimeMillis();

			ImageRenderer.render(getSampleReader(), getMask(), getColorSpace(), getDecodeArray(), canvas, paint);
			
			System.out.println("Paint (Java): " + (System.currentTimeMillis() - start) + " ms");
		} catch (Throwable ex) {
			// draw an error marker on any failure, including an OutOfMemoryError
			drawErrorMarker(canvas);
		}
	}
	
	public void setOptionalContentState(MarkedContentState optionalContentState) {
		this.optionalContentState = optionalContentState;
	}
	
	public abstract ImageMask getMask();
	
	public abstract double[] getDecodeArray();

	public boolean isVisible() {
		return (null == optionalContentState || optionalContentState.isVisible());
	}
	
	public abstract ColorSpace getColorSpace();

	public MarkedContentState getOptionalContentState() {
		return optionalContentState;
	}
	
	public abstract int getWidth();
	public abstract int getHeight();

}
