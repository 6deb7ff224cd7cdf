/*
 * Splits a PDF content byte stream into tokens, one per readObject call. readObject skips
 * whitespace and %-comments, then picks a parser from the first byte: digits, '-' and '.' give an
 * Integer or Double, braces give one-character strings, and anything else is gathered into a word.
 * The first byte is consumed by read, while the sub-parsers use peek and advance, so the byte that
 * ends a token stays in the stream for the next call.
 */
package com.solvalio.android.pdf.parser;

import com.solvalio.android.pdf.PDFException;

import java.io.IOException;
import java.io.InputStream;

public class PdfTokenParser {
	public static final int EOF = -1;
	
	/**
	 * Returned by readObject once the stream ends before a token starts.
	 */
	public class EndOfInput {
	}
	
	// 1 marks whitespace, 2 marks delimiters, 0 marks regular characters
	private static int[] CHAR_TYPES = new int[256];
	
	static {
		CHAR_TYPES[0] = 1; //NULL
		CHAR_TYPES[9] = 1; //Horizontal Tab
		CHAR_TYPES[10] = 1; //Line Feed
		CHAR_TYPES[12] = 1; //Form Feed
		CHAR_TYPES[13] = 1; //Carriage Return
		CHAR_TYPES[32] = 1; //Space
		
		CHAR_TYPES['%'] = 2;
		CHAR_TYPES['('] = 2;
		CHAR_TYPES[')'] = 2;
		CHAR_TYPES['/'] = 2;
		CHAR_TYPES['<'] = 2;
		CHAR_TYPES['>'] = 2;
		CHAR_TYPES['['] = 2;
		CHAR_TYPES[']'] = 2;
		CHAR_TYPES['{'] = 2;
		CHAR_TYPES['}'] = 2;
	}

	private int skipWhitespace(InputStream is) throws IOException {
		boolean inComment = false;
		int c;

		while (true) {
			c = is.read();
			if (c == EOF) {
				return EOF;
			} else if (inComment) {
				// a comment runs to the end of the line
				if (c == 13 || c == 10)
					inComment = false;
				continue;
			} else {
				if (c == '%') { //start of comment
					inComment = true;
					continue;
				}
			}
			// Reached only outside comments; a byte typed 1 in the table is skipped, and anything
			// else ends the scan and is returned already consumed.
			if (CHAR_TYPES[c] != 1) {
				break;
			}
		}
		
		return c;
	}
	
	private Double parseFraction(PeekableInputStream bis, int wholePart, boolean negative) throws IOException {
		double fractionPart = wholePart;
		double base = .1;
		
		while (true) {
			int c = bis.peek();
			if (!PdfNumbers.isDigit(c)) {
				break;
			}
			bis.advance();
			
			// Each digit is worth a tenth of the one before: for "25" after the point, 0.2 and
			// then 0.05 are added.
			fractionPart += (c - '0') * base;
			base *= .1;
		}
		
		if (negative)
			fractionPart = -fractionPart;
		
		return new Double(fractionPart);
	}

	private Number parseNumber(int c, PeekableInputStream bis) throws IOException {
		boolean negative = false;
		int integerPart = 0;
		
		if (c == '-') {
			negative = true;
		} else if (c == '.') {
			return parseFraction(bis, 0, false);
		} else {
			integerPart = c - '0';
		}

		while (true) {
			c = bis.peek();
			if (!PdfNumbers.isDigit(c)) {
				break;
			}
			bis.advance();
			integerPart = integerPart * 10 + (c - '0');
		}
		
		// Example: "-.5" reads '-', finds no digits, sees '.', and yields the Double -0.5, while
		// "-12" yields the Integer -12.
		if (c == '.') {
			bis.advance();
			return parseFraction(bis, integerPart, negative);
		}
		
		if (negative)
			integerPart = -integerPart;
		
		return new Integer(integerPart);
	}
	
	private Object parseKeyword(int c, PeekableInputStream bis) throws IOException {
		StringBuffer sb = new StringBuffer();
		
		sb.append((char)c);
		
		while (true) {
			c = bis.peek();
			if (c == EOF) {
				break;
			}
			
			// Any whitespace or delimiter ends the word, but the first byte is kept even when it
			// is a delimiter, so "/Type" comes back as "/Type".
			if (CHAR_TYPES[c] != 0) {
				break;
			}
			
			bis.advance();
			sb.append((char)c);
		}
		
		String word = sb.toString();
		if (word.startsWith("true"))
			return Boolean.TRUE;
		if (word.startsWith("false"))
			return Boolean.FALSE;
		
		return word;
	}
		
	public Object readObject(PeekableInputStream bis) throws PDFException {
		try {
			int c = skipWhitespace(bis);
			if (c == EOF)
				return new EndOfInput();
			
			if ((c >= '0' && c <= '9') || c == '-' || c == '.')
				return parseNumber(c, bis);

			if (c == '{' || c == '}')
				return String.valueOf((char) c);

			return parseKeyword(c, bis);
		} catch (IOException e) {
			throw new PDFException("Error reading file.");
		}
	}
}
