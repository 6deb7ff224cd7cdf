/*
 * Decodes LZW-compressed data with 9- to 12-bit codes, where 256 clears the table and 257 ends the
 * data, then applies a predictor when the parameters name one other than 1. decode sets up the
 * state and calls decodeNext once per code. Each call leaves that code's string in
 * outputBuf[0..outputLength), and readCode pulls codes most significant bit first through an int
 * bit accumulator.
 */
package com.solvalio.android.pdf.filter;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.parser.PdfNumbers;

import java.io.ByteArrayOutputStream;

public class LZWDecoder implements StreamFilter {

	/**
	 * Each entry stores a string as its length, its last byte and the code of the string without
	 * that byte, so a string is rebuilt backwards through the prev links.
	 */
	static private class TableEntry {
		public int length;
		public int value;
		public int prev;
	};

	private TableEntry[] table = new TableEntry[4097];

	private byte[] outputBuf = new byte[4097];
	private int nextCode;
	private int codeSize;
	private boolean firstCode;
	private int outputLength;
	private int lastChar;
	private byte[] input;
	private int inputPos;
	private int bitBuffer;
	private int bitCount;
	private int prevCode;
	private int earlyChange;

	public LZWDecoder() {
		for (int i = 0; i < table.length; i++) {
			table[i] = new TableEntry();
		}
	}

	// Get the next byte from the input data
	private int readByte() {
		if (inputPos < input.length) {
			return input[inputPos++] & 0xFF;
		}
		return -1;
	}

	// Initialize the table to its initial configuration.
	private void resetTable() {
		nextCode = 258;
		codeSize = 9;
		outputLength = 0;
		firstCode = true;
	}

	// Read the next LZW symbol and stick it in the table.
	private boolean decodeNext() throws PDFException {
		int code;
		int i, j;
		int newEntryLength;

		do {
			// read the next symbol from the stream
			code = readCode();

			// Check for EOD or EOF
			if (code == -1 || code == 257) {
				return false;
			}

			// Reset the table
			if (code == 256) {
				resetTable();
			}
		} while (code == 256);

		// If nextCode is 4097, than a clear table code is expected
		if (nextCode >= 4097) {
			throw new PDFException("Bad LZW stream - expected clear-table code");
		}

		// The new entry extends the previous string by one byte, the first byte of the current
		// string.
		newEntryLength = outputLength + 1;
		if (code < 256) {
			outputBuf[0] = (byte) code;
			outputLength = 1;
		} else if (code < nextCode) {
			outputLength = table[code].length;
			i = outputLength - 1;
			j = code;
			while (i > 0) {
				outputBuf[i] = (byte) table[j].value;
				j = table[j].prev;
				--i;
			}
			outputBuf[0] = (byte) j;
		} else if (code == nextCode) {
			outputBuf[outputLength] = (byte) lastChar;
			++outputLength;
		} else {
			throw new PDFException("Bad LZW stream - unexpected code");
		}

		lastChar = outputBuf[0];

		if (firstCode) {
			firstCode = false;
		} else {
			table[nextCode].length = newEntryLength;
			table[nextCode].prev = prevCode;
			table[nextCode].value = lastChar;
			++nextCode;
			// With earlyChange 1 the width grows one code early: adding entry 510 makes nextCode
			// 511, and 511 + 1 = 512 switches to 10-bit codes.
			if (nextCode + earlyChange == 512) {
				codeSize = 10;
			} else if (nextCode + earlyChange == 1024) {
				codeSize = 11;
			} else if (nextCode + earlyChange == 2048) {
				codeSize = 12;
			}
		}

		prevCode = code;
		return true;
	}

	// Read the next LZW symbol.
	private int readCode() {
		int c;

		while (bitCount < codeSize) {
			if ((c = readByte()) == -1) {
				return -1;
			}
			bitBuffer = (bitBuffer << 8) | (c & 0xFF);
			bitCount += 8;
		}
		// This takes the top codeSize of the bitCount buffered bits. Older bits pushed past the
		// top of the int are never needed, because bitCount stays below codeSize + 8.
		c = (bitBuffer >> (bitCount - codeSize)) & ((1 << codeSize) - 1);
		bitCount -= codeSize;

		return c;
	}

	@Override
	public byte[] decode(byte[] data, PdfDictionary params) throws PDFException {
		input = data;

		earlyChange = 1;
		if (params != null && params.get("EarlyChange") != null) {
			earlyChange = PdfNumbers.toInt(params.get("EarlyChange"));
		}

		bitCount = 0;
		inputPos = 0;
		resetTable();

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		while (decodeNext()) {
			out.write(outputBuf, 0, outputLength);
		}

		byte[] ret = out.toByteArray();

		PredictorDecoder pred = new PredictorDecoder();
		if (params != null && params.get("Predictor") != null && PdfNumbers.toInt(params.get("Predictor")) != 1) {
			ret = pred.decode(ret, params);
		}

		return ret;
	}
}
