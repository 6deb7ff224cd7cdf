/*
 * Gives the character table of the Symbol font's built-in encoding, which holds Greek letters,
 * maths operators, arrows and bracket pieces. The table is built once from a list of glyph names,
 * and a single shared instance is handed out lazily.
 */
package com.solvalio.android.pdfViewer.fonts.encodings;

/**
 * The SymbolEncoding of the PDF specification, Annex D.
 */
public class SymbolEncoding extends GlyphEncoding {
	/**
	 * Names follow each other in code order from the number before them. For example, question is
	 * 63, congruent is 64 and Alpha is 65, and after the jump Euro is 160 and Upsilon1 is 161. Any
	 * code not reached by a run falls in a gap, such as 127 to 159.
	 */
	private static final String CODES =
			"32 space exclam universal numbersign existential percent ampersand suchthat parenleft " +
			"parenright asteriskmath plus comma minus period slash zero one two three four five six seven " +
			"eight nine colon semicolon less equal greater question congruent Alpha Beta Chi Delta Epsilon " +
			"Phi Gamma Eta Iota theta1 Kappa Lambda Mu Nu Omicron Pi Theta Rho Sigma Tau Upsilon sigma1 " +
			"Omega Xi Psi Zeta bracketleft therefore bracketright perpendicular underscore radicalex alpha " +
			"beta chi delta epsilon phi gamma eta iota phi1 kappa lambda mu nu omicron pi theta rho sigma " +
			"tau upsilon omega1 omega xi psi zeta braceleft bar braceright similar 160 Euro Upsilon1 minute " +
			"lessequal fraction infinity florin club diamond heart spade arrowboth arrowleft arrowup " +
			"arrowright arrowdown degree plusminus second greaterequal multiply proportional partialdiff " +
			"bullet divide notequal equivalence approxequal ellipsis arrowvertex arrowhorizex carriagereturn " +
			"aleph Ifraktur Rfraktur weierstrass circlemultiply circleplus emptyset intersection union " +
			"propersuperset reflexsuperset notsubset propersubset reflexsubset element notelement angle " +
			"gradient registerserif copyrightserif trademarkserif product radical dotmath logicalnot " +
			"logicaland logicalor arrowdblboth arrowdblleft arrowdblup arrowdblright arrowdbldown lozenge " +
			"angleleft registersans copyrightsans trademarksans summation parenlefttp parenleftex " +
			"parenleftbt bracketlefttp bracketleftex bracketleftbt bracelefttp braceleftmid braceleftbt " +
			"braceex 241 angleright integral integraltp integralex integralbt parenrighttp parenrightex " +
			"parenrightbt bracketrighttp bracketrightex bracketrightbt bracerighttp bracerightmid " +
			"bracerightbt ";

	/**
	 * Null until the first getInstance call. The field is read and written only under that
	 * method's lock.
	 */
	private static SymbolEncoding instance;

	/**
	 * Private, so getInstance is the only way to get the table. GlyphList.table turns the name
	 * list into the char array that GlyphEncoding keeps.
	 */
	private SymbolEncoding() {
		super(GlyphList.table(CODES), "SymbolEncoding");
	}

	/**
	 * Lazy creation. Every caller gets the same object, and the name list is parsed only once.
	 */
	public static synchronized SymbolEncoding getInstance() {
		if (instance == null) {
			instance = new SymbolEncoding();
		}
		return instance;
	}
}
