/*
 * Glyph encoding named MacExpertEncoding whose character table is empty, so it maps no codes.
 */
package com.solvalio.android.pdfViewer.fonts.encodings;

public class MacExpertEncoding extends GlyphEncoding {
    static final char[] EMPTY_CHARS = new char[] {};

    public MacExpertEncoding() {
        super(EMPTY_CHARS, "MacExpertEncoding");
    }
}
