/*
 * Builds MacRomanEncoding's table from a list of codes and names through GlyphList.table. A single
 * instance is made lazily and shared.
 */
package com.solvalio.android.pdfViewer.fonts.encodings;

/**
 * The MacRomanEncoding of the PDF specification, Annex D.
 */
public class MacRomanEncoding extends GlyphEncoding {
	/**
	 * Each number moves the code and each name takes the next code, so "128 Adieresis Aring" puts
	 * Adieresis at 128 and Aring at 129. Codes skipped by a jump, such as 175 and 176, stay 0.
	 */
	private static final String CODES =
			"32 space exclam quotedbl numbersign dollar percent ampersand quotesingle parenleft parenright " +
			"asterisk plus comma hyphen period slash zero one two three four five six seven eight nine colon " +
			"semicolon less equal greater question at A B C D E F G H I J K L M N O P Q R S T U V W X Y Z " +
			"bracketleft backslash bracketright asciicircum underscore grave a b c d e f g h i j k l m n o p " +
			"q r s t u v w x y z braceleft bar braceright asciitilde 128 Adieresis Aring Ccedilla Eacute " +
			"Ntilde Odieresis Udieresis aacute agrave acircumflex adieresis atilde aring ccedilla eacute " +
			"egrave ecircumflex edieresis iacute igrave icircumflex idieresis ntilde oacute ograve " +
			"ocircumflex odieresis otilde uacute ugrave ucircumflex udieresis dagger degree cent sterling " +
			"section bullet paragraph germandbls registered copyright trademark acute dieresis 174 AE Oslash " +
			"177 plusminus 180 yen mu 187 ordfeminine ordmasculine 190 ae oslash questiondown exclamdown " +
			"logicalnot 196 florin 199 guillemotleft guillemotright ellipsis nbspace Agrave Atilde Otilde OE " +
			"oe endash emdash quotedblleft quotedblright quoteleft quoteright divide 216 ydieresis Ydieresis " +
			"fraction currency guilsinglleft guilsinglright fi fl daggerdbl periodcentered quotesinglbase " +
			"quotedblbase perthousand Acircumflex Ecircumflex Aacute Edieresis Egrave Iacute Icircumflex " +
			"Idieresis Igrave Oacute Ocircumflex 241 Ograve Uacute Ucircumflex Ugrave dotlessi circumflex " +
			"tilde macron breve dotaccent ring cedilla hungarumlaut ogonek caron ";

	private static MacRomanEncoding instance;

	/**
	 * Private, so that getInstance is the only way to obtain the table.
	 */
	private MacRomanEncoding() {
		super(GlyphList.table(CODES), "MacRomanEncoding");
	}

	/**
	 * Synchronized so that concurrent first calls build a single instance.
	 */
	public static synchronized MacRomanEncoding getInstance() {
		if (instance == null) {
			instance = new MacRomanEncoding();
		}
		return instance;
	}
}
