/*
 * Decodes LZW-compressed data as a pull stream. readCode unpacks variable-width codes most
 * significant bit first; decodeNext turns one code into its byte string in outBuffer while growing
 * the string table; fill hands that string out, across several calls when the caller's buffer is
 * smaller. Code 256 rebuilds the table, and decoding ends at code 257 or when the source runs out.
 * Code width grows from 9 to 12 bits as the table fills, with EarlyChange moving each switch one
 * entry sooner. The constructor is private, so open builds every instance and wraps it in a
 * predictor stream whenever a parameter dictionary is given.
 */
package com.solvalio.android.pdf.filter;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.parser.PdfNumbers;

import java.io.IOException;
import java.io.InputStream;

public class LZWDecodeStream extends BufferedDecoderStream {
	/**
	 * An entry stores only its last byte, the code of its prefix string and the full string
	 * length, so a string is rebuilt by walking prefixes backward.
	 */
	private static class LzwEntry {
		public int value = 0;
		public int prefix = 0;
		public int length = 0;
	}

	private int bitBuffer, bitCount;
	private int codeBits;
	private int earlyChange;
	/**
	 * Slots from 258 up are filled as strings are learned; literal codes and the two control codes
	 * never read their slots.
	 */
	private LzwEntry table[] = new LzwEntry[4097];
	private int tableSize;
	private int prevCode;
	private int firstByte;
	private int stringLength;
	/**
	 * Holds the string of the latest code; fill may drain it over several calls, tracked by
	 * pendingCount and outOffset.
	 */
	private byte outBuffer[] = new byte[4097];
	private boolean isFirstCode;
	private int pendingCount = 0;
	private int outOffset = -1;

	private LZWDecodeStream(InputStream inp, PdfDictionary params) throws PDFException {
		super(inp);

		for (int i = 0; i < table.length; i++) {
			table[i] = new LzwEntry();
		}

		// Defaults to 1 unless the parameters supply EarlyChange.
		earlyChange = 1;

		if (params != null && params.get("EarlyChange") != null) {
			earlyChange = PdfNumbers.toInt(params.get("EarlyChange"));
		}

		bitCount = 0;
		resetTable();
	}

	public static InputStream open(InputStream inp, PdfDictionary params) throws PDFException {
		LZWDecodeStream lzw = new LZWDecodeStream(inp, params);

		if (params != null) {
			return new PredictorInputStream(lzw, params);
		}

		return lzw;
	}

	private void resetTable() {
		// 258 is the first free code after the 256 literals and the clear and end codes;
		// isFirstCode makes the next code add no entry, since there is no previous string yet.
		tableSize = 258;
		codeBits = 9;
		stringLength = 0;
		isFirstCode = true;
	}

	private boolean decodeNext() throws IOException {
		int code;

		while ((code = readCode()) != -1 && (code != 257)) {
			if (code == 256) {
				resetTable();
			} else {
				if (tableSize >= 4097) {
					throw new IOException("Bad LZW stream - expected clear-table code");
				}
				// Length of the entry this code will add (the previous string plus one byte),
				// taken before stringLength is overwritten.
				int cLength = stringLength + 1;
				if (code < 256) {
					outBuffer[0] = (byte) code;
					stringLength = 1;
				} else if (code < tableSize) {
					stringLength = table[code].length;
					int c = code;
					// Fills the string from its end back to index 1 along the prefix chain; the
					// code left over is a literal and becomes the first byte.
					for (int i = stringLength - 1; i > 0; i--) {
						outBuffer[i] = (byte) table[c].value;
						c = table[c].prefix;
					}
					outBuffer[0] = (byte) c;
				} else if (code == tableSize) {
					outBuffer[stringLength] = (byte) firstByte;
					stringLength++;
				} else {
					throw new IOException("Bad LZW stream - unexpected code");
				}
				firstByte = outBuffer[0];
				if (isFirstCode) {
					isFirstCode = false;
				} else {
					table[tableSize].length = cLength;
					table[tableSize].prefix = prevCode;
					table[tableSize].value = firstByte;
					tableSize++;
					// With EarlyChange 1 the width becomes 10 bits once tableSize reaches 511, one
					// entry earlier than with 0.
					if (tableSize + earlyChange == 512) {
						codeBits = 10;
					} else if (tableSize + earlyChange == 1024) {
						codeBits = 11;
					} else if (tableSize + earlyChange == 2048) {
						codeBits = 12;
					}
				}
				prevCode = code;

				return true;
			}
		}

		return false;
	}

	private int readCode() throws IOException {
		int c;

		// Pulls whole bytes until enough bits are buffered; a source ending mid-code returns -1,
		// which decodeNext treats as end of data. E.g. at 9 bits two bytes give 16 bits: the top 9
		// form the code, 7 remain, and the mask drops older high bits.
		while (bitCount < codeBits) {
			if ((c = source.read()) == -1) {
				return -1;
			}

			bitBuffer = (bitBuffer << 8) | (c & 0xFF);
			bitCount += 8;
		}

		c = (bitBuffer >> (bitCount - codeBits)) & ((1 << codeBits) - 1);
		bitCount -= codeBits;

		return c;
	}

	@Override
	protected int fill(byte[] buffer) throws IOException {
		// Drains the rest of the previous string first, so bytes from two codes are never mixed in
		// one call.
		if (pendingCount > 0) {
			int length = Math.min(buffer.length, pendingCount);

			System.arraycopy(outBuffer, outOffset, buffer, 0, length);

			pendingCount -= length;
			outOffset += length;

			return length;
		} else {
			if (!decodeNext()) {
				return EOF;
			} else {
				int length = Math.min(buffer.length, stringLength);
				System.arraycopy(outBuffer, 0, buffer, 0, length);

				pendingCount = stringLength - length;
				outOffset = length;

				return length;
			}
		}
	}
}
