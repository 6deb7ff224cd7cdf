/*
 * Maps one-byte codes to characters for the Standard Latin text encoding. The table is built once
 * from a compact list of glyph names, and one instance is shared through getInstance.
 */
package com.solvalio.android.pdfViewer.fonts.encodings;

/**
 * The StandardEncoding of the PDF specification, Annex D.
 */
public class StandardEncoding extends GlyphEncoding {
	/**
	 * Glyph names in code order. A number gives the code of the name after it, and each further
	 * name takes the next code: space is 32, exclam is 33, and exclamdown is 161.
	 */
	private static final String CODES =
			"32 space exclam quotedbl numbersign dollar percent ampersand quoteright parenleft parenright " +
			"asterisk plus comma hyphen period slash zero one two three four five six seven eight nine colon " +
			"semicolon less equal greater question at A B C D E F G H I J K L M N O P Q R S T U V W X Y Z " +
			"bracketleft backslash bracketright asciicircum underscore quoteleft a b c d e f g h i j k l m n " +
			"o p q r s t u v w x y z braceleft bar braceright asciitilde 161 exclamdown cent sterling " +
			"fraction yen florin section currency quotesingle quotedblleft guillemotleft guilsinglleft " +
			"guilsinglright fi fl 177 endash dagger daggerdbl periodcentered 182 paragraph bullet " +
			"quotesinglbase quotedblbase quotedblright guillemotright ellipsis perthousand 191 questiondown " +
			"193 grave acute circumflex tilde macron breve dotaccent dieresis 202 ring cedilla 205 " +
			"hungarumlaut ogonek caron emdash 225 AE 227 ordfeminine 232 Lslash Oslash OE ordmasculine 241 " +
			"ae 245 dotlessi 248 lslash oslash oe germandbls ";

	private static StandardEncoding instance;

	private StandardEncoding() {
		super(GlyphList.table(CODES), "StandardEncoding");
	}

	/**
	 * Builds the instance on the first call only. The lock stops two threads from each building a
	 * table.
	 */
	public static synchronized StandardEncoding getInstance() {
		if (instance == null) {
			instance = new StandardEncoding();
		}
		return instance;
	}
}
