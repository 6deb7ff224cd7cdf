package com.solvalio.android.pdf.parser;

import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfViewer.fonts.encodings.GlyphEncoding;

/**
 * Builds the string operand of a text operator, "(text)".
 */
public class PdfStringEncoder {

	/**
	 * Mode 0 keeps the characters as they are, for the caller to encode (WinAnsi). Mode 1 is for
	 * the Symbol and ZapfDingbats fonts: characters above 0xFF are replaced by their code in the
	 * Symbol or else the ZapfDingbats encoding (unknown ones are dropped), and codes outside
	 * printable ASCII are written as octal escapes, so the operand is plain ASCII.
	 */
	public static String encodeString(String text, int mode) {
		if (mode != 1) {
			// Every mode other than 1 is handled like mode 0.
			return PdfString.escape(text, true, false);
		}
		StringBuilder codes = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int code = c;
			// Codes up to 0xFF pass through unchanged. Symbol is tried before ZapfDingbats, so a
			// character in both gets its Symbol code.
			if (c > 0xFF) {
				code = GlyphEncoding.findByName("SymbolEncoding").codeOf(c);
				if (code < 0) {
					code = GlyphEncoding.findByName("ZapfDingbatsEncoding").codeOf(c);
				}
			}
			// A negative code means neither encoding knows the character, and it is left out.
			if (code >= 0) {
				codes.append((char) code);
			}
		}
		return PdfString.escape(codes.toString(), true, true);
	}
}
