/*
 * Reverses PNG (Predictor 10 and up) or TIFF (Predictor 2) row prediction on bytes read from
 * source. Each fill swaps curRow and prevRow, reads one row into curRow, undoes its filter in
 * place and copies rowBytes bytes out. Rows are stored from offset bytesPerPixel, and the first
 * bytesPerPixel bytes of both arrays are never written and stay zero. So the first pixel's left
 * neighbour reads as zero, and the first row sees an all-zero row above it.
 */
package com.solvalio.android.pdf.filter;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.parser.PdfNumbers;

import java.io.IOException;
import java.io.InputStream;

public class PredictorInputStream extends BufferedDecoderStream {
	private int predictor = 1;
	private int colors = 1;
	private int bitsPerComponent = 8;
	private int samplesPerRow;
	private int bytesPerPixel;
	private int rowBytes;
	private byte[] curRow;
	private byte[] prevRow;

	/**
	 * Missing entries default to Predictor 1, Columns 1, Colors 1 and BitsPerComponent 8. Sizes
	 * are computed in long to reject overflow. For example, Columns 10, Colors 1 and
	 * BitsPerComponent 1 give bytesPerPixel (1+7)>>3 = 1 and rowBytes (10+7)>>3 = 2.
	 */
	public PredictorInputStream(InputStream source, PdfDictionary parms) throws PDFException {
		super(source);
		int columns = 1;

		if (parms.get("Predictor") != null)
			predictor = PdfNumbers.toInt(parms.get("Predictor"));
		if (parms.get("Columns") != null)
			columns = PdfNumbers.toInt(parms.get("Columns"));
		if (parms.get("Colors") != null)
			colors = PdfNumbers.toInt(parms.get("Colors"));
		if (parms.get("BitsPerComponent") != null)
			bitsPerComponent = PdfNumbers.toInt(parms.get("BitsPerComponent"));

		if (columns < 1 || colors < 1)
			throw new IllegalArgumentException("Invalid predictor parameters");
		if (bitsPerComponent != 1 && bitsPerComponent != 2 && bitsPerComponent != 4 && bitsPerComponent != 8
				&& bitsPerComponent != 16)
			throw new IllegalArgumentException("Invalid predictor parameters");

		long samples = (long) columns * colors;
		if (samples > Integer.MAX_VALUE)
			throw new IllegalArgumentException("Invalid predictor parameters");
		long pixelBytes = ((long) colors * bitsPerComponent + 7) >> 3;
		long lineBytes = (samples * bitsPerComponent + 7) >> 3;
		if (lineBytes + pixelBytes > Integer.MAX_VALUE)
			throw new IllegalArgumentException("Invalid predictor parameters");

		samplesPerRow = (int) samples;
		bytesPerPixel = (int) pixelBytes;
		rowBytes = (int) lineBytes;
		curRow = new byte[rowBytes + bytesPerPixel];
		prevRow = new byte[rowBytes + bytesPerPixel];

		// Override buffer from superclass with our own tailored buffer.
		buffer = new byte[rowBytes];
	}

	/**
	 * Picks whichever of left a, above b or upper-left c is closest to a+b-c, with ties going to
	 * a, then b. For example, a=10, b=20 and c=15 give p=15, pa=5, pb=5 and pc=0, so c is added.
	 */
	private void unfilterPaeth() {
		for (int i = bytesPerPixel; i < rowBytes + bytesPerPixel; i++) {
			int a = curRow[i - bytesPerPixel] & 0xff;
			int b = prevRow[i] & 0xff;
			int c = prevRow[i - bytesPerPixel] & 0xff;
			int p = a + b - c;
			int pa = Math.abs(p - a);
			int pb = Math.abs(p - b);
			int pc = Math.abs(p - c);

			if (pa <= pb && pa <= pc)
				curRow[i] += a;
			else if (pb <= pc)
				curRow[i] += b;
			else
				curRow[i] += c;
		}
	}

	/**
	 * Returns false on a short row, meaning source returned 0 or -1 before rowBytes arrived, and
	 * fill then reports no data.
	 */
	private boolean readRow() throws IOException {
		byte[] tmp = prevRow;
		prevRow = curRow;
		curRow = tmp;

		int read = 0, n;
		while (read < rowBytes && (n = source.read(curRow, bytesPerPixel + read, rowBytes - read)) > 0)
			read += n;
		return read >= rowBytes;
	}

	private void unfilterSub() {
		for (int i = bytesPerPixel; i < rowBytes + bytesPerPixel; i++) {
			// The compound assignment narrows the sum, so results wrap modulo 256.
			curRow[i] += curRow[i - bytesPerPixel] & 0xff;
		}
	}

	private void unfilterAverage() {
		for (int i = bytesPerPixel; i < rowBytes + bytesPerPixel; i++) {
			// Addition binds tighter than >>, so the floor average of left and above is added. For
			// example, 200 and 101 add 150.
			curRow[i] += (curRow[i - bytesPerPixel] & 0xff) + (prevRow[i] & 0xff) >> 1;
		}
	}

	private boolean readPngRow() throws IOException {
		// Each PNG row starts with a filter-type byte; adding 10 maps it to 10–14. Any other value
		// leaves the row as read.
		int filterPredictor = source.read() + 10;

		if (!readRow())
			return false;

		switch (filterPredictor) {
		case 10:
			return true; // None
		case 11:
			unfilterSub();
			break;
		case 12:
			unfilterUp();
			break;
		case 13:
			unfilterAverage();
			break;
		case 14:
			unfilterPaeth();
			break;
		}

		return true;
	}

	private boolean unfilterTiff() throws IOException {
		if (!readRow())
			return false;

		// Predictors below 10 other than 2 pass rows through unchanged.
		if (predictor != 2)
			return true; // None

		// current keeps the previous byte in its high bits. Going from high bit to low, each bit
		// is XORed with the bit colors places to its left, which is already decoded.
		if (bitsPerComponent == 1) {
			long current;
			int i;
			// asum that the value starting byte was equal to bytesPerPixel-1
			current = curRow[bytesPerPixel - 1];
			for (i = bytesPerPixel; i < rowBytes + bytesPerPixel; i++) {
				current = (current << 8) | curRow[i] & 0xff;
				// each bit adds (xor) the bit colors places to its left, already un-filtered
				for (int bit = 7; bit >= 0; bit--)
					current ^= (current >> colors) & (1 << bit);
				curRow[i] = (byte) current;
			}
		} else if (bitsPerComponent == 8) {
			// no endien issue when (bitsPerComponent == 8)

			for (int i = bytesPerPixel; i < rowBytes + bytesPerPixel; i++) {
				// With 8 bits, colors equals bytesPerPixel, so this adds the same component of the
				// previous pixel.
				curRow[i] += curRow[i - colors];
			}
		} else {
			// asum that the value starting byte was equal to bytesPerPixel.
			long mask = (1 << bitsPerComponent) - 1;
			long current = 0;
			int curAvailableBits = 0;
			long result = 0;
			int resultAvailableBits = 0;
			int i = bytesPerPixel;
			int j = bytesPerPixel;
			int[] pixels = new int[5];

			for (int sample = 0; sample < samplesPerRow; sample++) {
				while (curAvailableBits < bitsPerComponent) {
					current = current << 8 | curRow[j] & 0xff;
					curAvailableBits += 8;
					++j;
				}
				pixels[4] = pixels[3];
				pixels[3] = pixels[2];
				pixels[2] = pixels[1];
				pixels[1] = pixels[0];
				pixels[0] = (int) (pixels[colors] + (current >> (curAvailableBits - bitsPerComponent)) & mask);
				result = (result << bitsPerComponent) | pixels[0];
				curAvailableBits -= bitsPerComponent;
				resultAvailableBits += bitsPerComponent;
				while (resultAvailableBits >= 8) {
					curRow[i] = (byte) (result >> (resultAvailableBits - 8));
					resultAvailableBits -= 8;
					++i;
				}
			}
			// Leftover bits are left-aligned in the final byte.
			if (resultAvailableBits > 0) {
				curRow[i++] = (byte) (result << (8 - resultAvailableBits)); // left shift to pad the starting bits
			}
		}
		return true;
	}

	private void unfilterUp() {
		for (int i = bytesPerPixel; i < rowBytes + bytesPerPixel; i++) {
			curRow[i] += prevRow[i] & 0xff;
		}
	}

	private boolean nextRow() throws IOException {
		return predictor >= 10 ? readPngRow() : unfilterTiff();
	}

	@Override
	protected int fill(byte[] buffer) throws IOException {
		int count = 0;
		if (nextRow()) {
			System.arraycopy(curRow, bytesPerPixel, buffer, 0, rowBytes);
			count = rowBytes;
		}
		return count;
	}
}
