package com.solvalio.android.pdfViewer.fonts.encodings;

/** The Adobe standard encoding of Type 1 fonts, code to unicode. */
public class StandardEncoding extends GlyphEncoding {
    private static StandardEncoding instance;

    private StandardEncoding() {
        super(("\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000"
            + "\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000"
            + "\u0000\u0000 !\"#$%&\u2019()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_\u2018a"
            + "bcdefghijklmnopqrstuvwxyz{|}~\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000"
            + "\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000"
            + "\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u00a1\u00a2\u00a3\u2044\u00a5\u0192\u00a7"
            + "\u00a4'\u201c\u00ab\u2039\u203a\ufb01\ufb02\u0000\u2013\u2020\u2021\u00b7\u0000\u00b6\u2022"
            + "\u201a\u201e\u201d\u00bb\u2026\u2030\u0000\u00bf\u0000`\u00b4\u02c6\u02dc\u00af\u02d8\u02d9"
            + "\u00a8\u0000\u02da\u00b8\u0000\u02dd\u02db\u02c7\u2014\u0000\u0000\u0000\u0000\u0000\u0000"
            + "\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u00c6\u0000\u00aa\u0000\u0000"
            + "\u0000\u0000\u0141\u00d8\u0152\u00ba\u0000\u0000\u0000\u0000\u0000\u00e6\u0000\u0000\u0000"
            + "\u0131\u0000\u0000\u0142\u00f8\u0153\u00df\u0000\u0000\u0000\u0000").toCharArray(), "StandardEncoding");
    }

    public static synchronized StandardEncoding getInstance() {
        if (instance == null) {
            instance = new StandardEncoding();
        }
        return instance;
    }
}
