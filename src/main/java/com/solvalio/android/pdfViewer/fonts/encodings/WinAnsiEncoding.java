/*
 * Gives the character table of the Windows Latin text encoding. This encoding fills the codes from
 * 128 to 255, as well as the ASCII range, with accented letters and typographic marks. The table
 * is built once from a list of glyph names and shared as a single instance.
 */
package com.solvalio.android.pdfViewer.fonts.encodings;

/**
 * The WinAnsiEncoding of the PDF specification, Annex D.
 */
public class WinAnsiEncoding extends GlyphEncoding {
	/**
	 * A number restarts the count at that code, and the names after it take the following codes.
	 * Euro is 128, quotesinglbase is 130, florin is 131, and so on up to OE at 140, then Zcaron at
	 * 142. After 158, zcaron, Ydieresis and nbspace take 158, 159 and 160, and the last run ends
	 * with ydieresis at 255.
	 */
	private static final String CODES =
			"32 space exclam quotedbl numbersign dollar percent ampersand quotesingle parenleft parenright " +
			"asterisk plus comma hyphen period slash zero one two three four five six seven eight nine colon " +
			"semicolon less equal greater question at A B C D E F G H I J K L M N O P Q R S T U V W X Y Z " +
			"bracketleft backslash bracketright asciicircum underscore grave a b c d e f g h i j k l m n o p " +
			"q r s t u v w x y z braceleft bar braceright asciitilde 128 Euro 130 quotesinglbase " +
			"florin quotedblbase ellipsis dagger daggerdbl circumflex perthousand Scaron guilsinglleft OE " +
			"142 Zcaron 145 quoteleft quoteright quotedblleft quotedblright bullet endash " +
			"emdash tilde trademark scaron guilsinglright oe 158 zcaron Ydieresis nbspace exclamdown cent " +
			"sterling currency yen brokenbar section dieresis copyright ordfeminine guillemotleft logicalnot " +
			"sfthyphen registered macron degree plusminus twosuperior threesuperior acute mu paragraph " +
			"periodcentered cedilla onesuperior ordmasculine guillemotright onequarter onehalf threequarters " +
			"questiondown Agrave Aacute Acircumflex Atilde Adieresis Aring AE Ccedilla Egrave Eacute " +
			"Ecircumflex Edieresis Igrave Iacute Icircumflex Idieresis Eth Ntilde Ograve Oacute Ocircumflex " +
			"Otilde Odieresis multiply Oslash Ugrave Uacute Ucircumflex Udieresis Yacute Thorn germandbls " +
			"agrave aacute acircumflex atilde adieresis aring ae ccedilla egrave eacute ecircumflex " +
			"edieresis igrave iacute icircumflex idieresis eth ntilde ograve oacute ocircumflex otilde " +
			"odieresis divide oslash ugrave uacute ucircumflex udieresis yacute thorn ydieresis ";

	private static WinAnsiEncoding instance;

	private WinAnsiEncoding() {
		super(GlyphList.table(CODES), "WinAnsiEncoding");
	}

	/**
	 * Synchronized lazy creation, so no caller ever sees a second table built.
	 */
	public static synchronized WinAnsiEncoding getInstance() {
		if (instance == null) {
			instance = new WinAnsiEncoding();
		}
		return instance;
	}
}
