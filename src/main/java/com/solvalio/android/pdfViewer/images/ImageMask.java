package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The transparency of an image: a soft mask (/SMask, a gray image giving the alpha), a stencil
 * mask (/Mask stream, 1 = masked out) or a colour key (/Mask array of raw sample ranges). A mask
 * image may have other dimensions than the image; it is scaled to fit.
 */
public class ImageMask {
	/** [min0 max0 min1 max1 ...] in raw sample values, or null */
	private int[] colorKey;
	/** the mask's alpha, 0 (transparent) to 255, row by row */
	private byte[] alpha;
	private int maskWidth, maskHeight;

	/**
	 * @param imageObj the image whose /SMask (soft) or /Mask is read
	 * @param cs the image's colour space, which gives the components of a colour key
	 */
	public ImageMask(PdfStream imageObj, boolean soft, ColorSpace cs) throws PDFException {
		PdfObject m = imageObj.get(soft ? "SMask" : "Mask");
		if (m instanceof PdfArray) {
			PdfArray a = (PdfArray) m;
			// The key holds two entries per component. With no colour space, the whole array is
			// kept.
			int n = cs == null ? a.size() : Math.min(a.size(), 2 * cs.getNumComponents());
			colorKey = new int[n];
			for (int i = 0; i < n; i++) {
				colorKey[i] = PdfNumbers.toInt(a.get(i));
			}
		} else if (m instanceof PdfStream) {
			readMask((PdfStream) m, soft);
		}
	}

	private void readMask(PdfStream mask, boolean soft) throws PDFException {
		maskWidth = PdfNumbers.toInt(mask.get("Width"));
		maskHeight = PdfNumbers.toInt(mask.get("Height"));
		// A stencil /Mask is always one bit deep, whatever its dictionary says. A soft mask
		// defaults to 8 bits, which makes max 255.
		int bits = soft ? PdfNumbers.toIntOrDefault(mask.get("BitsPerComponent"), 8) : 1;
		int max = (1 << bits) - 1;
		boolean inverted = false;
		PdfObject d = mask.get("Decode");
		if (d instanceof PdfArray && ((PdfArray) d).size() >= 2) {
			// A /Decode whose first value exceeds its second, such as [1 0], flips every sample.
			inverted = PdfNumbers.toDouble(((PdfArray) d).get(0)) > PdfNumbers.toDouble(((PdfArray) d).get(1));
		}
		// Rows are padded to whole bytes, so a 10-pixel 1-bit row takes (10 + 7) / 8 = 2 bytes.
		int rowBytes = (maskWidth * bits + 7) / 8;
		byte[] row = new byte[rowBytes];
		alpha = new byte[maskWidth * maskHeight];
		// rows missing from a short stream stay opaque
		Arrays.fill(alpha, (byte) 255);
		try {
			DataInputStream in = new DataInputStream(mask.openStream());
			for (int y = 0; y < maskHeight; y++) {
				in.readFully(row);
				for (int x = 0; x < maskWidth; x++) {
					int v;
					// With 16 bits max is 65535, so the high byte is scaled by 257. For example,
					// 0x80 gives 32896, and then an alpha of 32896 * 255 / 65535 = 128.
					if (bits == 16) {
						// the high byte is enough for an alpha of 0 to 255
						v = (row[2 * x] & 0xff) * max / 255;
					} else {
						int bit = x * bits;
						// Samples are packed high bits first. At 4 bits, x = 3 starts at bit 12,
						// so byte 1 shifted right by 8 - 4 - 4 = 0 gives its low nibble.
						v = ((row[bit >> 3] & 0xff) >> (8 - bits - (bit & 7))) & max;
					}
					if (inverted) {
						v = max - v;
					}
					// a soft mask's value is the alpha; a stencil's 1 masks out
					int a = soft ? v * 255 / max : (v == 1 ? 0 : 255);
					alpha[y * maskWidth + x] = (byte) a;
				}
			}
		} catch (IOException ex) {
			DebugFlags.report(ex);
		}
	}

	public boolean isColorKey() {
		return colorKey != null;
	}

	/**
	 * Whether the raw samples of pixel x fall in every component's colour-key range.
	 */
	public boolean isKeyedOut(int[][] samples, int x) {
		// Only components that have both a min and a max are tested; any components beyond the
		// key's ranges are not checked.
		for (int c = 0; 2 * c + 1 < colorKey.length && c < samples.length; c++) {
			int v = samples[c][x];
			if (v < colorKey[2 * c] || v > colorKey[2 * c + 1]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The alpha (0 to 255) of the image pixel (x, y) of an image of the given size.
	 */
	public int alphaAt(int x, int y, int imageWidth, int imageHeight) {
		// A colour-key mask, or a stream mask with no size, leaves every pixel opaque.
		if (alpha == null || maskWidth <= 0 || maskHeight <= 0) {
			return 255;
		}
		// This is nearest-neighbour scaling, done in long so that x * maskWidth cannot overflow.
		// With a 100-wide mask on a 400-wide image, x = 399 reads mask column 99.
		int mx = (int) ((long) x * maskWidth / imageWidth);
		int my = (int) ((long) y * maskHeight / imageHeight);
		return alpha[my * maskWidth + mx] & 0xff;
	}
}
