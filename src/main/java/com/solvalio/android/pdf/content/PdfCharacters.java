/*
 * Classifies bytes as PDF whitespace, delimiters or regular characters, and skips whitespace and
 * comments in a raw stream. skipWhitespaceAndComments returns the first significant byte,
 * TOKEN_EOF at the end of the stream, or EOF_FOUND when a comment is the %%EOF marker.
 */
package com.solvalio.android.pdf.content;

import java.io.IOException;
import java.io.InputStream;

public class PdfCharacters
{
	public final static int EOF_FOUND = -2;

	public static final int TOKEN_EOF = -1;

	public final static String EOF_TEXT = "%%EOF"; //$NON-NLS-1$

	/**
	 * Table used to classify characters: 1 marks whitespace, 2 marks delimiters, 0 regular characters.
	 */
	public static int[] CHAR_CLASS = new int[256];
	static {
		CHAR_CLASS[0x00] = 1;
		CHAR_CLASS[0x09] = 1;
		CHAR_CLASS[0x20] = 1;
		CHAR_CLASS[0x0a] = 1;
		CHAR_CLASS[0x0c] = 1;
		CHAR_CLASS[0x0d] = 1;

		CHAR_CLASS['{'] = 2;
		CHAR_CLASS['}'] = 2;
		CHAR_CLASS['<'] = 2;
		CHAR_CLASS['>'] = 2;
		CHAR_CLASS['('] = 2;
		CHAR_CLASS[')'] = 2;
		CHAR_CLASS['['] = 2;
		CHAR_CLASS[']'] = 2;
		CHAR_CLASS['/'] = 2;
		CHAR_CLASS['%'] = 2;
	}

	public static int skipWhitespaceAndComments(InputStream in) throws IOException
	{
		while (true) {
			int ch = in.read();
			if (ch == -1)
				return TOKEN_EOF;

			if (ch == '%') {
				// i counts the characters of "%%EOF" matched so far, starting at 1 for the opening
				// percent. A mismatch sets i to -1, and the rest of the line is then just skipped.
				// For "%%EOF" the next four bytes push i to 5, and EOF_FOUND returns before the
				// line end is read.
				int i = 1;
				while (true) {
					ch = in.read();
					if (i != -1 && EOF_TEXT.charAt(i) == ch) {
						i++;
						if (i == EOF_TEXT.length())
							return EOF_FOUND;
					} else {
						i = -1;
					}

					if (ch == '\r' || ch == '\n' || ch == -1)
						break;
				}

				if (ch == -1)
					return TOKEN_EOF;
			} else if (PdfCharacters.CHAR_CLASS[ch] != 1) {
				// The returned byte has already been consumed from the stream.
				return ch;
			}
		}
	}

	public static boolean isWhitespaceOrDelimiter(byte ch)
	{
		int ich = ch & 0xff;
		return CHAR_CLASS[ich] != 0;
	}

	public static boolean isWhitespace(char ch)
	{
		// Chars above 255 fall outside the table and count as not whitespace.
		return ch < CHAR_CLASS.length && CHAR_CLASS[ch] == 1;
	}

	public static boolean isWhitespace(byte ch)
	{
		return CHAR_CLASS[ch & 0xff] == 1;
	}
}
