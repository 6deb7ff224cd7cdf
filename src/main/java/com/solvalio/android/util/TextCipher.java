package com.solvalio.android.util;

import com.solvalio.android.pdf.parser.PdfNumbers;

/**
 * Utility class to decode/encode text based on a provided key
 */
public class TextCipher {

	/**
	 * Each entry pairs two characters sharing one index, 36 in all; hf records which of the pair
	 * matched and picks the same one in the output.
	 */
	private static String[] symbolTable = new String[] { "0@", "1#", "2$", "3%", "4^", "5&", "6*", "7 = ",
			"8-", "9+", "Aa", "Bb", "Cc", "Dd", "Ee", "Ff", "Gg", "Hh", "Ii", "Jj", "Kk", "Ll", "Mm", "Nn", "Oo",
			"Pp", "Qq", "Rr", "Ss", "Tt", "Uu", "Vv", "Ww", "Xx", "Yy", "Zz" };
	/**
	 * Shared static state for the recursion, so concurrent calls interfere with each other.
	 */
	private static int xs, ys, hf;
	private static String prefix, suffix, joined;

	/**
	 * Utility method to decode some text based on a provided key
	 * 
	 * @param key
	 *            the key to be used for decoding
	 * @param text
	 *            the text to be decoded
	 * @return the decoded text
	 */
	public static String decode(String key, String text) {
		return PdfNumbers.isEmpty((Object) text) ? null : run(key, text, 1);
	}

	private static String run(String key, String text, int mode) {

		// if null text will not be decoded
		if (PdfNumbers.isEmpty((Object) text))
			return null;

		// length to iterate upto
		int maxChr = key.length() - 1;

		// recursive values
		xs = ys = 0;
		prefix = suffix = joined = "";

		// start at 0
		return step(key, text, maxChr, mode);
	}

	private static int wrp(int i)

	{
		// A single subtraction suffices because the sum of two indexes below 36 stays under 72.
		if (i > 35) {
			return i - 36;
		} else {
			return i;
		}
	}

	private static String chs(char c)

	{
		return PdfNumbers.toText(new Character(c));
	}

	private static String step(String key, String text, int maxChr, int mode) {

		// Characters outside the table are copied through unchanged; the key position still
		// advances for them.
		if (isKeySymbol(chs(text.charAt(xs)))) {
			int ops = 0;

			// if key encoder
			if (isKeySymbol(chs(key.charAt(ys)))) {
				// encode
				if (mode == 0) {
					ops = findSymbolIndex(chs(key.charAt(ys)));
				}
				// decode
				if (mode == 1) {
					// Decoding shifts by 36 minus the key index, which undoes the encoding shift
					// modulo 36.
					ops = 36 - findSymbolIndex(chs(key.charAt(ys)));
				}
			}

			// pos. of main text
			int tx = findSymbolIndex(chs(text.charAt(xs)));

			// symbol table will wrap if number is greater than amount of symbols
			prefix += symbolTable[wrp(tx + ops)].charAt(hf);
		} else {
			prefix += text.charAt(xs);
		}

		// append remaining text
		suffix = text.substring(xs + 1, text.length());
		joined = prefix + suffix;

		// recur
		String result;
		if (xs == text.length() - 1) {
			result = joined;
		} else {
			xs++;

			// The key repeats cyclically over the text.
			if (ys == maxChr) {
				ys = 0;
			} else {
				ys++;
			}

			// Recurses once per character, so stack depth grows with text length.
			result = step(key, text, maxChr, mode);
		}

		return result;
	}

	private static boolean isKeySymbol(String s)

	{
		boolean res = false;

		for (int f = 0; f < 36; f++) {
			if (PdfNumbers.keyEquals(symbolTable[f].substring(0, 1), s) || PdfNumbers.keyEquals(symbolTable[f].substring(1, 2), s)) {
				res = true;
			}
		}

		return res;
	}

	private static int findSymbolIndex(String ss)

	{
		int ff = -1;

		for (int i = 0; i < 36; i++) {
			if (PdfNumbers.keyEquals(symbolTable[i].substring(0, 1), ss) || PdfNumbers.keyEquals(symbolTable[i].substring(1, 2), ss)) {
				if (PdfNumbers.keyEquals(symbolTable[i].substring(0, 1), ss)) {
					hf = 0;
				}
				if (PdfNumbers.keyEquals(symbolTable[i].substring(1, 2), ss)) {
					hf = 1;
				}
				ff = i;
				break;
			}
		}
		return ff;
	}

	/**
	 * Utility method to encode some text based on a provided key
	 * 
	 * @param key
	 *            the key to be used for encoding
	 * @param text
	 *            the text to be encoded
	 * @return the encoded text
	 */
	public static String encode(String key, String text) {
		return run(key, text, 0);
	}
}
