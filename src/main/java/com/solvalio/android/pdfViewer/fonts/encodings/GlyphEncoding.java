/*
 * Maps character codes to Unicode characters through a char table indexed by code, and back again.
 * Named encodings go into a static registry on the first findByName call; the Vector constructor
 * builds a custom table from glyph names through GlyphList. Decoding indexes the table directly,
 * while encode and codeOf use a reverse map built from the table on first use, so the table at
 * that moment decides later reverse lookups.
 */
package com.solvalio.android.pdfViewer.fonts.encodings;

import java.util.Hashtable;
import java.util.Vector;

public class GlyphEncoding implements Cloneable {
    private String name;
    private char[] charTable;
    private Hashtable reverseMap;

    protected GlyphEncoding(char[] chars, String enc) {
        charTable = chars;
        name = enc;
    }

    private static int instanceCount = 0;

    /**
     * Returns the encoding registered under exactly this name, or null for an unknown name; the
     * registry is filled on the first call.
     */
    static public GlyphEncoding findByName(String encoding) {
        if (encodingsByName == null) {
            registerAll();
        }
        return (GlyphEncoding) encodingsByName.get(encoding);
    }

    static private Hashtable encodingsByName;

    /**
     * Needs the table that registerAll creates; an encoding with a name already present replaces
     * the earlier one.
     */
    static public void register(GlyphEncoding encoding) {
        encodingsByName.put(encoding.name, encoding);
    }

    static private void registerAll() {
        encodingsByName = new Hashtable();
        register(StandardEncoding.getInstance());
        register(WinAnsiEncoding.getInstance());
        register(MacRomanEncoding.getInstance());
        register(new PdfDocEncoding());
        register(SymbolEncoding.getInstance());
        register(ZapfDingbatsEncoding.getInstance());
        register(new MacExpertEncoding());
        register(new IsoLatin1Encoding());
        register(new MacSymbolEncoding());
        register(new UnicodeEncoding());
    }

    public GlyphEncoding(Vector glyphNames) {
        name = "custom" + (instanceCount++);
        charTable = new char[glyphNames.size()];
        // A glyph name that GlyphList can't map leaves its slot at char 0, while a null entry gets
        // U+FFFD.
        for (int i = charTable.length; --i >= 0;) {
            if (glyphNames.elementAt(i) != null) {
                Integer code = GlyphList.getCode((String) glyphNames.elementAt(i));
                if (code != null) {
                    charTable[i] = (char) code.intValue();
                }
            } else {
                charTable[i] = '\ufffd';
            }
        }
    }

    public char charAt(int i) {
        return charTable[i];
    }

    public int codeOf(char c) {
        Integer code = (Integer) getReverseMap().get(new Integer(c));
        return code == null ? -1 : code.intValue();
    }

    public void setChar(int i, char charVal, String gname) {
        // Only codes 0 to 255 are written; other codes are ignored, and so is the glyph name.
        if (i <= 0xFF && i >= 0x00) {
            charTable[i] = charVal;
        }
    }

    public void setName(String newName) {
        name = newName;
    }

    public byte[] encode(String str, boolean failOnInvalidChars) {
        byte[] out = new byte[str.length()];
        Hashtable reverse = getReverseMap();
        for (int i = 0; i < out.length; i++) {
            // Each character becomes one byte, keeping only the low 8 bits of its code.
            Integer code = (Integer) reverse.get(new Integer(str.charAt(i)));
            if (code != null) {
                out[i] = (byte) code.intValue();
            } else {
                // With failOnInvalidChars the whole result is null; otherwise an unmapped
                // character becomes a space byte.
                if (failOnInvalidChars)
                    return null;
                out[i] = ' ';
            }
        }
        return out;
    }

    public char[] getCharTable() {
        return charTable;
    }

    public char[] decodeBytes(byte[] data) {
        char[] o = new char[data.length];
        for (int i = 0; i < data.length; i++) {
            // Masking turns a negative byte back into 0 to 255, e.g. (byte)0xE9 = -23 reads index
            // 233, so the table needs an entry for every such index.
            o[i] = charTable[data[i] & 0xff];
        }
        return o;
    }

    public char[] mapCodes(char[] codes) {
        char[] o = new char[codes.length];
        for (int i = 0; i < codes.length; i++) {
            // Codes past the table's end give U+FFFD instead of throwing.
            if (codes[i] >= 0 && codes[i] < charTable.length) {
                o[i] = charTable[codes[i]];
            } else {
                o[i] = '\ufffd';
            }
        }
        return o;
    }

    public char[] mapMaskedCodes(char[] codes) {
        char[] o = new char[codes.length];
        for (int i = 0; i < codes.length; i++) {
            // Only the low 8 bits index the table, e.g. code 0x0141 reads entry 0x41.
            o[i] = charTable[codes[i] & 0xff];
        }
        return o;
    }

    @Override
    public Object clone() {
        try {
            // The char table is copied, so setChar on the clone leaves this table unchanged.
            GlyphEncoding enc = (GlyphEncoding) super.clone();
            if (charTable != null) {
                enc.charTable = new char[charTable.length];
                System.arraycopy(charTable, 0, enc.charTable, 0, charTable.length);
            }
            return enc;
        } catch (CloneNotSupportedException ex) {
            throw new InternalError();
        }
    }

    protected Hashtable getReverseMap() {
        if (reverseMap == null) {
            reverseMap = new Hashtable();
            for (int i = 0; i < charTable.length; i++) {
                // When a character sits at several codes, the lowest code is kept, since later
                // ones are skipped.
                if (reverseMap.get(new Integer(charTable[i])) == null) {
                    reverseMap.put(new Integer(charTable[i]), new Integer(i));
                }
            }
        }
        return reverseMap;
    }

    public String getName() {
        return name;
    }
}
