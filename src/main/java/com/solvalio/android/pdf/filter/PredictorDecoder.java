/*
 * Reverses PDF predictor filtering on a byte array according to the Predictor, Columns, Colors and
 * BitsPerComponent parameters. Predictor values of 10 and above are handled row by row: each row
 * starts with a PNG filter type byte, is copied into curRow, undone against the left neighbour and
 * prevRow, and appended to a new array. Predictor 2 undoes TIFF horizontal differencing in place
 * in the given array, and any other value returns the data unchanged.
 */
package com.solvalio.android.pdf.filter;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.parser.ByteArrayBuffer;
import com.solvalio.android.pdf.parser.PdfNumbers;

public class PredictorDecoder {

	private byte[] data;
	/**
	 * Both rows carry bytesPerPixel leading bytes that stay zero, so the first pixel's left and
	 * upper-left neighbours read as 0; prevRow starts all zero for the first row.
	 */
	private byte[] curRow;
	private byte[] prevRow;
	private int predictor = 1;
	private int colors = 1;
	private int bitsPerComponent = 8;
	private int bytesPerPixel;
	private int rowBytes;
	private int inPos;
	int columns = 1;
	private int samplesPerRow;

	private boolean loadRow() {
		byte[] swap;
		// Swapping turns the previous curRow into the new prevRow. A partial last row is not
		// loaded, and that ends decoding.
		swap = prevRow;
		prevRow = curRow;
		curRow = swap;

		boolean loaded = false;
		if (inPos + rowBytes <= data.length) {
			System.arraycopy(data, inPos, curRow, bytesPerPixel, rowBytes);
			inPos += rowBytes;
			loaded = true;
		}

		return loaded;
	}

	private void applyUp() {
		for (int j = bytesPerPixel; j < rowBytes + bytesPerPixel; j++) {
			curRow[j] = (byte) ((prevRow[j] & 0xFF) + curRow[j]);
		}
	}

	private void applyAverage() {
		for (int j = bytesPerPixel; j < rowBytes + bytesPerPixel; j++) {
			int a = curRow[j - bytesPerPixel] & 0xFF;
			int b = prevRow[j] & 0xFF;
			curRow[j] = (byte) ((((a + b) >> 1) & 0xFF) + curRow[j]);
		}
	}

	private void applyTiff() {
		if (predictor == 2) {
			if (bitsPerComponent == 1) {
				for (int i = 0; i < data.length; i += rowBytes) {
					for (int j = i, e = rowBytes + i > data.length ? data.length : rowBytes + i; j < e; j++) {
						// The row's already decoded previous byte is placed above cur, so the
						// shifts can pull bits across the byte boundary; a row's first byte has no
						// such neighbour.
						int left = j > i ? data[(j - 1)] & 0xFF : 0;
						int cur = data[j] & 0xFF;

						cur |= left << 8;
						// each bit adds (xor) the bit colors places to its left, already un-filtered
						for (int bit = 7; bit >= 0; bit--)
							cur ^= (cur >> colors) & (1 << bit);

						data[j] = (byte) cur;
					}
				}
			} else if (bitsPerComponent == 8) {
				for (int i = 0; i < data.length; i += rowBytes) {
					for (int j = i + colors, e = rowBytes + i > data.length ? data.length : rowBytes + i; j < e; j++) {
						// The loop runs left to right, so each sample adds its left neighbour
						// after that neighbour was itself restored; byte arithmetic wraps modulo
						// 256.
						data[j] += data[j - colors];
					}
				}
			} else {
				BitBuffer bb = new BitBuffer(data);
				for (int i = 0; i < data.length; i += rowBytes) {
					// srcOffset trails destOffset by one pixel in bits, and each sum is written
					// back truncated to bitsPerComponent bits.
					int srcOffset = i * 8;
					int destOffset = srcOffset + bitsPerComponent * colors;
					for (int col = 1; col < columns; col++) {
						for (int c = 0; c < colors; c++) {
							int next = bb.readBits(srcOffset, bitsPerComponent) + bb.readBits(destOffset, bitsPerComponent);
							bb.writeBits(destOffset, bitsPerComponent, next);
							srcOffset += bitsPerComponent;
							destOffset += bitsPerComponent;
						}
					}
				}
			}
		}
	}

	private void applyPaeth() {
		for (int j = bytesPerPixel; j < rowBytes + bytesPerPixel; j++) {
			int a = curRow[j - bytesPerPixel] & 0xFF;
			int b = prevRow[j] & 0xFF;
			int c = prevRow[j - bytesPerPixel] & 0xFF;

			int p = a + b - c;
			int pa = Math.abs(p - a);
			int pb = Math.abs(p - b);
			int pc = Math.abs(p - c);

			if (pa <= pb && pa <= pc) {
				curRow[j] = (byte) (a + curRow[j]);
			} else if (pb <= pc) {
				curRow[j] = (byte) (b + curRow[j]);
			} else {
				curRow[j] = (byte) (c + curRow[j]);
			}
		}
	}

	private boolean decodeRow() {
		boolean decoded = false;

		// A row needs its type byte plus at least one more byte. An unknown type byte leaves the
		// row's bytes as copied, but the row still counts as decoded.
		if (inPos < data.length - 1) {
			// PNG filter type byte, offset to the PNG predictor values 10..14
			int predType = (data[inPos] & 0xFF) + 10;
			inPos++;
			if (loadRow()) {
				switch (predType) {
				case 10:
					break;
				case 11:
					applySub();
					break;
				case 12:
					applyUp();
					break;
				case 13:
					applyAverage();
					break;
				case 14:
					applyPaeth();
					break;
				}
				decoded = true;

			}
		}
		return decoded;
	}

	private void applySub() {
		for (int j = bytesPerPixel; j < rowBytes + bytesPerPixel; j++) {
			int a = curRow[j - bytesPerPixel] & 0xFF;
			curRow[j] = (byte) (a + curRow[j]);
		}
	}

	public byte[] decode(byte[] data, PdfDictionary params) throws PDFException {
		this.data = data;

		if (params.get("Predictor") != null) {
			predictor = PdfNumbers.toInt(params.get("Predictor"));
		}
		if (params.get("Columns") != null) {
			columns = PdfNumbers.toInt(params.get("Columns"));
		}
		if (params.get("Colors") != null) {
			colors = PdfNumbers.toInt(params.get("Colors"));
		}
		if (params.get("BitsPerComponent") != null) {
			bitsPerComponent = PdfNumbers.toInt(params.get("BitsPerComponent"));
		}

		samplesPerRow = columns * colors;
		// Both values round up to whole bytes: 5 columns of 1 color at 4 bits give a bytesPerPixel
		// of 1 and a rowBytes of (20 + 7) >> 3 = 3.
		bytesPerPixel = colors * bitsPerComponent + 7 >> 3;
		rowBytes = samplesPerRow * bitsPerComponent + 7 >> 3;

		curRow = new byte[rowBytes + bytesPerPixel];
		prevRow = new byte[rowBytes + bytesPerPixel];

		inPos = 0;
		if (predictor >= 10) {
			ByteArrayBuffer dataSet = new ByteArrayBuffer();
			while (decodeRow()) {
				dataSet.append(curRow, bytesPerPixel, rowBytes);
			}
			data = dataSet.toByteArray();
		} else {
			applyTiff();
		}
		return data;
	}

}
