package com.solvalio.android.pdfViewer.fonts.charstring;

/** A syntax error in a PostScript font program. */
public class FontSyntaxException extends Exception {
    /**
     * Carries no detail; the message is always the same.
     */
    public FontSyntaxException() {
        super("Font syntax error");
    }
}
