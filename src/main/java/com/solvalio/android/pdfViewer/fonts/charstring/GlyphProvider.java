package com.solvalio.android.pdfViewer.fonts.charstring;

import android.graphics.Path;

/** Gives the outlines of other glyphs of the same font (the parts of an accented glyph). */
public interface GlyphProvider {
    /** Adds the outline of the glyph for the given StandardEncoding unicode char to path. */
    void drawGlyph(char glyph, Path path) throws Exception;
}
