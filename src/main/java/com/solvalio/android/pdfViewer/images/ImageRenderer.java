package com.solvalio.android.pdfViewer.images;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.IndexedColorSpace;
import com.solvalio.android.pdfViewer.images.samples.RowPainter;
import com.solvalio.android.pdfViewer.images.samples.SampleReader;

/**
 * Paints image samples. The canvas is in image pixel space (row 0 at the top); only the rows and
 * columns inside its clip are read and drawn. Samples pass through a chain of row painters: a
 * colour-key test on the raw samples, 16 to 8 bit reduction, 1/2/4 bit level tables, the /Decode
 * remap, and the conversion to ARGB with the mask's alpha. With no colour space the image is a
 * stencil painted in the paint's colour.
 */
public class ImageRenderer {

	public static void render(SampleReader sr, ImageMask mask, ColorSpace cs, double[] decode, Canvas canvas, Paint paint) {
		int width = sr.getWidth();
		int height = sr.getHeight();
		Rect clip = canvas.getClipBounds();
		// the rows SampleReader reads: the clip grown by one pixel, within the image
		clip.set(Math.max(clip.left - 1, 0), Math.max(clip.top - 1, 0), Math.min(clip.right + 1, width),
				Math.min(clip.bottom + 1, height));
		if (clip.width() <= 0 || clip.height() <= 0) {
			return;
		}

		int bits = sr.getBitsPerComponent();
		boolean indexed = cs instanceof IndexedColorSpace;
		int[] pixels = new int[clip.width() * clip.height()];
		// One flag per column of the whole image width, refilled for every row before PixelPainter
		// reads it.
		boolean[] keyedOut = mask != null && mask.isColorKey() ? new boolean[width] : null;

		// Each painter wraps the one built before it, so the chain runs in reverse order of
		// building: colour key, 16 to 8 bits, level tables, /Decode, then pixels. The colour key
		// comes first so that it sees raw samples.
		RowPainter chain = new PixelPainter(cs, mask, decode, keyedOut, paint.getColor(), clip, width, height, pixels);
		if (cs != null) {
			if (decode != null) {
				// No level table runs for an indexed space, so /Decode works on raw indexes of the
				// image's bit depth. Other samples reach it already at 8 bits.
				chain = new DecodePainter(decode, indexed ? bits : 8, indexed, chain);
			}
			if (!indexed && bits < 8) {
				chain = new LookupRowPainter(bits == 1 ? LookupRowPainter.oneBitLevels
						: bits == 2 ? LookupRowPainter.twoBitLevels : LookupRowPainter.fourBitLevels, chain);
			}
			if (bits == 16) {
				chain = new SixteenToEightPainter(chain);
			}
		}
		if (keyedOut != null) {
			chain = new ColorKeyPainter(mask, keyedOut, chain);
		}

		sr.paintTo(chain, canvas, paint);

		Bitmap bitmap = Bitmap.createBitmap(pixels, clip.width(), clip.height(), Bitmap.Config.ARGB_8888);
		// samples are smoothed when the image is shrunk, and shown as blocks when it is enlarged
		Paint bitmapPaint = new Paint();
		// A mapped radius below 1 means one sample covers less than one device pixel, so the image
		// is being shrunk.
		bitmapPaint.setFilterBitmap(canvas.getMatrix().mapRadius(1) < 1);
		bitmapPaint.setAlpha(paint.getAlpha());
		canvas.drawBitmap(bitmap, clip.left, clip.top, bitmapPaint);
		// The bitmap is made for this one draw and freed straight after it.
		bitmap.recycle();
	}

	/** Marks the pixels whose raw samples fall in the mask's colour-key ranges. */
	private static class ColorKeyPainter implements RowPainter {
		private ImageMask mask;
		private boolean[] keyedOut;
		private RowPainter delegate;

		ColorKeyPainter(ImageMask mask, boolean[] keyedOut, RowPainter delegate) {
			this.mask = mask;
			this.keyedOut = keyedOut;
			this.delegate = delegate;
		}

		@Override
		public void paintRows(int row, int[][] samples, Canvas canvas, Paint paint) {
			for (int x = 0; x < keyedOut.length; x++) {
				keyedOut[x] = mask.isKeyedOut(samples, x);
			}
			delegate.paintRows(row, samples, canvas, paint);
		}
	}

	/**
	 * Maps samples through the /Decode ranges: 8-bit levels for colour components, the index
	 * itself for an indexed space.
	 */
	private static class DecodePainter implements RowPainter {
		private double[] decode;
		private int max;
		private boolean indexed;
		private RowPainter delegate;

		DecodePainter(double[] decode, int bits, boolean indexed, RowPainter delegate) {
			this.decode = decode;
			this.max = (1 << bits) - 1;
			this.indexed = indexed;
			this.delegate = delegate;
		}

		@Override
		public void paintRows(int row, int[][] samples, Canvas canvas, Paint paint) {
			for (int c = 0; c < samples.length && 2 * c + 1 < decode.length; c++) {
				double dmin = decode[2 * c];
				// A sample v maps to dmin + v * (dmax - dmin) / max. With 8 bits and /Decode [1
				// 0], 0 gives 255 and 255 gives 0. For a 4-bit index with [15 0], 3 gives 12.
				double scale = (decode[2 * c + 1] - dmin) / max;
				double factor = indexed ? 1 : 255;
				for (int x = 0; x < samples[c].length; x++) {
					int v = (int) Math.round((dmin + samples[c][x] * scale) * factor);
					// Results are clamped to 0..255, and this also caps the indexes of deeper
					// images.
					samples[c][x] = v < 0 ? 0 : v > 255 ? 255 : v;
				}
			}
			delegate.paintRows(row, samples, canvas, paint);
		}
	}

	/** Turns the clip's part of each row into ARGB pixels, with the mask's alpha. */
	private static class PixelPainter implements RowPainter {
		private ColorSpace cs;
		private ImageMask mask;
		private boolean stencilPaintsOne;
		private boolean[] keyedOut;
		private int color;
		private Rect clip;
		private int width, height;
		private int[] pixels;
		private int[] rgb;

		PixelPainter(ColorSpace cs, ImageMask mask, double[] decode, boolean[] keyedOut, int color, Rect clip, int width, int height,
				int[] pixels) {
			this.cs = cs;
			this.mask = mask;
			// a stencil paints its 0 samples, or its 1 samples with /Decode [1 0]
			this.stencilPaintsOne = cs == null && decode != null && decode[0] > decode[1];
			this.keyedOut = keyedOut;
			// The stencil colour is forced opaque; the paint's alpha is applied when the bitmap is
			// drawn.
			this.color = color | 0xFF000000;
			this.clip = clip;
			this.width = width;
			this.height = height;
			this.pixels = pixels;
			this.rgb = new int[width];
		}

		@Override
		public void paintRows(int row, int[][] samples, Canvas canvas, Paint paint) {
			// Rows outside the clip are read but not stored.
			if (row < clip.top || row >= clip.bottom) {
				return;
			}
			if (cs != null) {
				// The whole row is converted, but only the clip's columns are copied out.
				cs.toRgbArray(samples, rgb);
			}
			// The pixel buffer holds only the clip, so its rows start at clip.top and its columns
			// at clip.left.
			int out = (row - clip.top) * clip.width();
			for (int x = clip.left; x < clip.right; x++, out++) {
				int argb;
				if (cs == null) {
					// A stencil sample paints when its value matches stencilPaintsOne; otherwise
					// the pixel stays transparent.
					argb = (samples[0][x] == 1) == stencilPaintsOne ? color : 0;
				} else if (keyedOut != null && keyedOut[x]) {
					argb = 0;
				} else {
					argb = rgb[x] | 0xFF000000;
					if (mask != null && !mask.isColorKey()) {
						// A soft or stencil mask replaces the alpha. Colour keys were already
						// handled through keyedOut.
						argb = (argb & 0x00FFFFFF) | (mask.alphaAt(x, row, width, height) << 24);
					}
				}
				pixels[out] = argb;
			}
		}
	}
}
