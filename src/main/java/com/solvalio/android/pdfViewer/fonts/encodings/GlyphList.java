/*
 * Maps glyph names to Unicode values for the encodings and fonts of this package. A name table
 * held as one space-separated string is parsed into a Hashtable on the first getCode call. Lookups
 * fall back to reading a hexadecimal value from uniXXXX and uXXXX names. table builds 256-entry
 * code-to-char arrays from a compact list of codes and names, through getCode, for the single-byte
 * encodings.
 */
package com.solvalio.android.pdfViewer.fonts.encodings;

import java.util.Hashtable;

/**
 * Glyph names to Unicode: the Adobe Glyph List entries for every name that the standard
 * encodings, Symbol and ZapfDingbats use, plus names of the form uniXXXX and uXXXX[XX].
 */
public final class GlyphList {
	/** Pairs of glyph name and hexadecimal Unicode value. */
	private static final String NAMES =
			"A 41 AE c6 Aacute c1 Acircumflex c2 Adieresis c4 Agrave c0 Alpha 391 Aring c5 Atilde c3 B 42 " +
			"Beta 392 C 43 Ccedilla c7 Chi 3a7 D 44 Delta 2206 E 45 Eacute c9 Ecircumflex ca Edieresis cb " +
			"Egrave c8 Epsilon 395 Eta 397 Eth d0 Euro 20ac F 46 G 47 Gamma 393 H 48 I 49 Iacute cd " +
			"Icircumflex ce Idieresis cf Ifraktur 2111 Igrave cc Iota 399 J 4a K 4b Kappa 39a L 4c " +
			"Lambda 39b Lslash 141 M 4d Mu 39c N 4e Ntilde d1 Nu 39d O 4f OE 152 Oacute d3 Ocircumflex d4 " +
			"Odieresis d6 Ograve d2 Omega 2126 Omicron 39f Oslash d8 Otilde d5 P 50 Phi 3a6 Pi 3a0 Psi 3a8 " +
			"Q 51 R 52 Rfraktur 211c Rho 3a1 S 53 Scaron 160 Sigma 3a3 T 54 Tau 3a4 Theta 398 Thorn de U 55 " +
			"Uacute da Ucircumflex db Udieresis dc Ugrave d9 Upsilon 3a5 Upsilon1 3d2 V 56 W 57 X 58 Xi 39e " +
			"Y 59 Yacute dd Ydieresis 178 Z 5a Zcaron 17d Zeta 396 a 61 a1 2701 a10 2721 a100 275e a101 2761 " +
			"a102 2762 a103 2763 a104 2764 a105 2710 a106 2765 a107 2766 a108 2767 a109 2660 a11 261b " +
			"a110 2665 a111 2666 a112 2663 a117 2709 a118 2708 a119 2707 a12 261e a120 2460 a121 2461 " +
			"a122 2462 a123 2463 a124 2464 a125 2465 a126 2466 a127 2467 a128 2468 a129 2469 a13 270c " +
			"a130 2776 a131 2777 a132 2778 a133 2779 a134 277a a135 277b a136 277c a137 277d a138 277e " +
			"a139 277f a14 270d a140 2780 a141 2781 a142 2782 a143 2783 a144 2784 a145 2785 a146 2786 " +
			"a147 2787 a148 2788 a149 2789 a15 270e a150 278a a151 278b a152 278c a153 278d a154 278e " +
			"a155 278f a156 2790 a157 2791 a158 2792 a159 2793 a16 270f a160 2794 a161 2192 a162 27a3 " +
			"a163 2194 a164 2195 a165 2799 a166 279b a167 279c a168 279d a169 279e a17 2711 a170 279f " +
			"a171 27a0 a172 27a1 a173 27a2 a174 27a4 a175 27a5 a176 27a6 a177 27a7 a178 27a8 a179 27a9 " +
			"a18 2712 a180 27ab a181 27ad a182 27af a183 27b2 a184 27b3 a185 27b5 a186 27b8 a187 27ba " +
			"a188 27bb a189 27bc a19 2713 a190 27bd a191 27be a192 279a a193 27aa a194 27b6 a195 27b9 " +
			"a196 2798 a197 27b4 a198 27b7 a199 27ac a2 2702 a20 2714 a200 27ae a201 27b1 a202 2703 " +
			"a203 2750 a204 2752 a21 2715 a22 2716 a23 2717 a24 2718 a25 2719 a26 271a a27 271b a28 271c " +
			"a29 2722 a3 2704 a30 2723 a31 2724 a32 2725 a33 2726 a34 2727 a35 2605 a36 2729 a37 272a " +
			"a38 272b a39 272c a4 260e a40 272d a41 272e a42 272f a43 2730 a44 2731 a45 2732 a46 2733 " +
			"a47 2734 a48 2735 a49 2736 a5 2706 a50 2737 a51 2738 a52 2739 a53 273a a54 273b a55 273c " +
			"a56 273d a57 273e a58 273f a59 2740 a6 271d a60 2741 a61 2742 a62 2743 a63 2744 a64 2745 " +
			"a65 2746 a66 2747 a67 2748 a68 2749 a69 274a a7 271e a70 274b a71 25cf a72 274d a73 25a0 " +
			"a74 274f a75 2751 a76 25b2 a77 25bc a78 25c6 a79 2756 a8 271f a81 25d7 a82 2758 a83 2759 " +
			"a84 275a a9 2720 a97 275b a98 275c a99 275d aacute e1 acircumflex e2 acute b4 adieresis e4 " +
			"ae e6 agrave e0 aleph 2135 alpha 3b1 ampersand 26 angle 2220 angleleft 2329 angleright 232a " +
			"approxequal 2248 aring e5 arrowboth 2194 arrowdblboth 21d4 arrowdbldown 21d3 arrowdblleft 21d0 " +
			"arrowdblright 21d2 arrowdblup 21d1 arrowdown 2193 arrowhorizex f8e7 arrowleft 2190 " +
			"arrowright 2192 arrowup 2191 arrowvertex f8e6 asciicircum 5e asciitilde 7e asterisk 2a " +
			"asteriskmath 2217 at 40 atilde e3 b 62 backslash 5c bar 7c beta 3b2 braceex f8f4 braceleft 7b " +
			"braceleftbt f8f3 braceleftmid f8f2 bracelefttp f8f1 braceright 7d bracerightbt f8fe " +
			"bracerightmid f8fd bracerighttp f8fc bracketleft 5b bracketleftbt f8f0 bracketleftex f8ef " +
			"bracketlefttp f8ee bracketright 5d bracketrightbt f8fb bracketrightex f8fa bracketrighttp f8f9 " +
			"breve 2d8 brokenbar a6 bullet 2022 c 63 caron 2c7 carriagereturn 21b5 ccedilla e7 cedilla b8 " +
			"cent a2 chi 3c7 circlemultiply 2297 circleplus 2295 circumflex 2c6 club 2663 colon 3a comma 2c " +
			"congruent 2245 copyright a9 copyrightsans f8e9 copyrightserif f6d9 currency a4 d 64 dagger 2020 " +
			"daggerdbl 2021 degree b0 delta 3b4 diamond 2666 dieresis a8 divide f7 dollar 24 dotaccent 2d9 " +
			"dotlessi 131 dotmath 22c5 e 65 eacute e9 ecircumflex ea edieresis eb egrave e8 eight 38 " +
			"element 2208 ellipsis 2026 emdash 2014 emptyset 2205 endash 2013 epsilon 3b5 equal 3d " +
			"equivalence 2261 eta 3b7 eth f0 exclam 21 exclamdown a1 existential 2203 f 66 fi fb01 five 35 " +
			"fl fb02 florin 192 four 34 fraction 2044 g 67 gamma 3b3 germandbls df gradient 2207 grave 60 " +
			"greater 3e greaterequal 2265 guillemotleft ab guillemotright bb guilsinglleft 2039 " +
			"guilsinglright 203a h 68 heart 2665 hungarumlaut 2dd hyphen 2d i 69 iacute ed icircumflex ee " +
			"idieresis ef igrave ec infinity 221e integral 222b integralbt 2321 integralex f8f5 " +
			"integraltp 2320 intersection 2229 iota 3b9 j 6a k 6b kappa 3ba l 6c lambda 3bb less 3c " +
			"lessequal 2264 logicaland 2227 logicalnot ac logicalor 2228 lozenge 25ca lslash 142 m 6d " +
			"macron af minus 2212 minute 2032 mu b5 multiply d7 n 6e nbspace a0 nine 39 notelement 2209 " +
			"notequal 2260 notsubset 2284 ntilde f1 nu 3bd numbersign 23 o 6f oacute f3 ocircumflex f4 " +
			"odieresis f6 oe 153 ogonek 2db ograve f2 omega 3c9 omega1 3d6 omicron 3bf one 31 onehalf bd " +
			"onequarter bc onesuperior b9 ordfeminine aa ordmasculine ba oslash f8 otilde f5 p 70 " +
			"paragraph b6 parenleft 28 parenleftbt f8ed parenleftex f8ec parenlefttp f8eb parenright 29 " +
			"parenrightbt f8f8 parenrightex f8f7 parenrighttp f8f6 partialdiff 2202 percent 25 period 2e " +
			"periodcentered b7 perpendicular 22a5 perthousand 2030 phi 3c6 phi1 3d5 pi 3c0 plus 2b " +
			"plusminus b1 product 220f propersubset 2282 propersuperset 2283 proportional 221d psi 3c8 q 71 " +
			"question 3f questiondown bf quotedbl 22 quotedblbase 201e quotedblleft 201c quotedblright 201d " +
			"quoteleft 2018 quoteright 2019 quotesinglbase 201a quotesingle 27 r 72 radical 221a " +
			"radicalex f8e5 reflexsubset 2286 reflexsuperset 2287 registered ae registersans f8e8 " +
			"registerserif f6da rho 3c1 ring 2da s 73 scaron 161 second 2033 section a7 semicolon 3b " +
			"seven 37 sfthyphen ad sigma 3c3 sigma1 3c2 similar 223c six 36 slash 2f space 20 spade 2660 " +
			"sterling a3 suchthat 220b summation 2211 t 74 tau 3c4 therefore 2234 theta 3b8 theta1 3d1 " +
			"thorn fe three 33 threequarters be threesuperior b3 tilde 2dc trademark 2122 trademarksans f8ea " +
			"trademarkserif f6db two 32 twosuperior b2 u 75 uacute fa ucircumflex fb udieresis fc ugrave f9 " +
			"underscore 5f union 222a universal 2200 upsilon 3c5 v 76 w 77 weierstrass 2118 x 78 xi 3be y 79 " +
			"yacute fd ydieresis ff yen a5 z 7a zcaron 17e zero 30 zeta 3b6 ";

	/**
	 * Filled once, on the first getCode call, and only read afterwards.
	 */
	private static Hashtable<String, Integer> codes;

	private GlyphList() {
	}

	/**
	 * The Unicode value of a glyph name, or null when the name is unknown. A suffix after a period
	 * (as in "a.sc") is ignored.
	 */
	public static synchronized Integer getCode(String glyphName) {
		// getCode is a static synchronized method, so concurrent first calls build the table once
		// under the class lock.
		if (codes == null) {
			codes = new Hashtable<String, Integer>();
			String[] tokens = NAMES.split(" ");
			// The loop needs a full pair; split drops the trailing empty token after the final
			// space.
			for (int i = 0; i + 1 < tokens.length; i += 2) {
				codes.put(tokens[i], Integer.valueOf(tokens[i + 1], 16));
			}
		}
		// The table is built even when the name is null, and null then yields null.
		if (glyphName == null) {
			return null;
		}
		int dot = glyphName.indexOf('.');
		// Only a dot past the first character splits the name: "a.sc" looks up "a" (0x61), while
		// ".notdef" is looked up whole.
		String name = dot > 0 ? glyphName.substring(0, dot) : glyphName;
		Integer code = codes.get(name);
		if (code == null) {
			String hex = null;
			// "uni" needs exactly four hex digits: "uni20AC" gives 0x20AC. "uniABC" has six
			// characters and falls to the "u" branch, where "niABC" fails the digit check.
			if (name.startsWith("uni") && name.length() == 7) {
				hex = name.substring(3);
			} else if (name.startsWith("u") && name.length() >= 5 && name.length() <= 7) {
				hex = name.substring(1);
			}
			// Checking the digits first avoids a NumberFormatException for names like "uvwxy"; the
			// name then stays unknown and null is returned.
			if (hex != null && hex.matches("[0-9A-Fa-f]+")) {
				code = Integer.valueOf(hex, 16);
			}
		}
		return code;
	}

	/**
	 * A 256-entry encoding table from a list of decimal codes and glyph names: each name fills the
	 * code after the previous one, a number sets the next code. Codes not listed stay 0.
	 */
	static char[] table(String spec) {
		// Codes that no token reaches stay char 0.
		char[] table = new char[256];
		int code = 0;
		// Tokens must be separated by single spaces; an empty token would fail at charAt(0).
		for (String token : spec.trim().split(" ")) {
			// A number moves the cursor, so "32 space exclam" fills code 32 with 0x20 and code 33
			// with 0x21.
			if (Character.isDigit(token.charAt(0))) {
				code = Integer.parseInt(token);
			} else {
				// Each name must resolve through getCode, and names must not run the cursor past
				// 255.
				table[code++] = (char) getCode(token).intValue();
			}
		}
		return table;
	}
}
