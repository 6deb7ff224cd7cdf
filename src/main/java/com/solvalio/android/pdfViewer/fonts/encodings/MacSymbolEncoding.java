package com.solvalio.android.pdfViewer.fonts.encodings;

/** The Symbol font's built-in encoding under its Mac name. */
public class MacSymbolEncoding extends GlyphEncoding {
    public MacSymbolEncoding() {
        super(SymbolEncoding.getInstance().getCharTable().clone(), "MacSymbolEncoding");
    }
}
