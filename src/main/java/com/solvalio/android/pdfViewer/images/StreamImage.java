package com.solvalio.android.pdfViewer.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.images.samples.OneBitStreamReader;
import com.solvalio.android.pdfViewer.images.samples.SampleReader;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;

/**
 * An image stream: JPEG (DCTDecode) data decoded by BitmapFactory, or raw samples painted through
 * the sample readers. A stencil mask (/ImageMask true) has no colour space. An image file read
 * from an input stream is decoded the same way as JPEG data.
 */
public class StreamImage extends BaseImage {
	private PdfStream imageObj;
	private InputStream input;
	private ColorSpace colorSpace;
	private ImageMask mask;
	private double[] decode;
	private boolean jpeg;
	private int width, height;
	private SoftReference<Bitmap> decoded;

	public StreamImage(PdfStream imageObj, ColorSpace cs, ImageMask mask) throws PDFException {
		this.imageObj = imageObj;
		this.colorSpace = cs;
		this.mask = mask;
		width = PdfNumbers.toInt(imageObj.get(widthKey));
		height = PdfNumbers.toInt(imageObj.get(heightKey));
		decode = parseDecodeArray(imageObj.get(decodeKey));
		// Both the full and the abbreviated filter name count as JPEG.
		jpeg = imageObj.hasFilter("DCTDecode") || imageObj.hasFilter("DCT");
	}

	/**
	 * Here jpeg is forced on, and imageObj, colour space, mask and /Decode stay null, so paint()
	 * always takes the BitmapFactory path.
	 */
	public StreamImage(InputStream in, int width, int height) {
		this.input = in;
		this.width = width;
		this.height = height;
		jpeg = true;
	}

	@Override
	public SampleReader getSampleReader() throws PDFException {
		if (colorSpace == null) {
			// a stencil mask: one bit per pixel, whatever its dictionary says
			return new OneBitStreamReader(new DataInputStream(imageObj.openStream()), width, height);
		}
		return SampleReader.createReader(imageObj, colorSpace.getNumComponents());
	}

	@Override
	public void paint(Canvas canvas, Paint paint) {
		if (!jpeg) {
			super.paint(canvas, paint);
			return;
		}
		// The decoded bitmap is held softly. Under memory pressure it may be reclaimed, and the
		// next paint then decodes it again.
		Bitmap bitmap = decoded != null ? decoded.get() : null;
		try {
			if (bitmap == null) {
				bitmap = decodeJpeg();
				decoded = new SoftReference<Bitmap>(bitmap);
			}
		} catch (Throwable ex) {
			// Catching Throwable also covers an OutOfMemoryError from a large bitmap. The image
			// then draws as an error marker, and decoding is tried again on the next paint.
			bitmap = null;
		}
		if (bitmap == null) {
			drawErrorMarker(canvas);
			return;
		}
		Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		bitmapPaint.setAlpha(paint.getAlpha());
		// The bitmap is stretched into the width by height box, so a JPEG whose pixel size differs
		// from /Width and /Height still fills it.
		canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), bitmapPaint);
	}

	/**
	 * Draws the image into the box (0, 0, width, height) of the canvas.
	 */
	public void draw(Canvas canvas, Paint paint) {
		paint(canvas, paint);
	}

	/**
	 * Decodes the JPEG data, then applies an inverting /Decode (gray and RGB) and the mask.
	 */
	private Bitmap decodeJpeg() throws PDFException {
		Bitmap bitmap;
		if (input != null) {
			bitmap = BitmapFactory.decodeStream(input);
		} else {
			byte[] data = imageObj.getFilterData(imageObj.hasFilter("DCTDecode") ? "DCTDecode" : "DCT");
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		if (bitmap == null) {
			return null;
		}
		// Only gray and RGB data are inverted; four-component data is left as decoded.
		boolean invert = decode != null && decode[0] > decode[1] && colorSpace != null && colorSpace.getNumComponents() < 4;
		// A colour-key mask is not applied to JPEG data.
		if (!invert && (mask == null || mask.isColorKey())) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int p = pixels[y * w + x];
				if (invert) {
					// XOR flips the colour bits and keeps the alpha, so 0xFF102030 becomes
					// 0xFFEFDFCF.
					p ^= 0x00FFFFFF;
				}
				if (mask != null && !mask.isColorKey()) {
					// Mask alpha is looked up by the decoded bitmap's size, which can differ from
					// /Width and /Height.
					p = (p & 0x00FFFFFF) | (mask.alphaAt(x, y, w, h) << 24);
				}
				pixels[y * w + x] = p;
			}
		}
		// The source bitmap is freed once its pixels are copied.
		bitmap.recycle();
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	@Override
	public ImageMask getMask() {
		return mask;
	}

	@Override
	public double[] getDecodeArray() {
		return decode;
	}

	@Override
	public ColorSpace getColorSpace() {
		return colorSpace;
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
