package com.solvalio.android.pdfViewer.fonts.charstring;

/** A font program whose structure cannot be read. */
public class BadFontException extends Exception {
    /**
     * Carries a message naming the part that could not be read.
     */
    public BadFontException(String message) {
        super(message);
    }
}
