package com.solvalio.android.pdfViewer.fonts.encodings;

/**
 * The Symbol font's encoding as Mac OS maps it: Adobe's Symbol table, with the Apple logo
 * (U+F8FF) at 0xF0.
 */
public class MacSymbolEncoding extends GlyphEncoding {
	public MacSymbolEncoding() {
		super(buildTable(), "MacSymbolEncoding");
	}

	private static char[] buildTable() {
		// Cloned, so setting 0xF0 changes only this table, whatever getCharTable returns.
		char[] table = SymbolEncoding.getInstance().getCharTable().clone();
		table[0xF0] = '\uf8ff';
		return table;
	}
}
