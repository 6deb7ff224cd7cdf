package com.solvalio.android.pdfViewer.fonts.encodings;

/**
 * The single-byte encoding of the default form font (WinAnsi): turns unicode text into a string
 * of chars 0-255 for a PDF string literal.
 */
public class FontEncoding {
    /**
     * Created on first use and shared afterwards.
     */
    private static FontEncoding instance;

    private final GlyphEncoding encoding = GlyphEncoding.findByName("WinAnsiEncoding");

    public static synchronized FontEncoding getInstance() {
        if (instance == null) {
            instance = new FontEncoding();
        }
        return instance;
    }

    /** The encoded text, or null if failOnInvalid is set and a char has no code. */
    public String encode(String text, boolean failOnInvalid) {
        byte[] bytes = encoding.encode(text, failOnInvalid);
        if (bytes == null) {
            return null;
        }
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Each byte becomes the char of the same value. For example, "€" encodes to 0x80 and
            // comes back as U+0080.
            chars[i] = (char) (bytes[i] & 0xFF);
        }
        return new String(chars);
    }
}
