package com.solvalio.android.pdfViewer.fonts.encodings;

import java.util.Hashtable;

/**
 * Glyph name to unicode, after the Adobe Glyph List: the names of the standard, Latin, Mac, Symbol
 * and ZapfDingbats encodings, and the "uniXXXX" and "uXXXX[XX]" forms.
 */
public class GlyphList {
    private static final String NAMES = "A AE Aacute Acircumflex Adieresis Agrave Alpha Aring Atilde B Beta C Ccedilla Chi D Delta E Eacu"
            + "te Ecircumflex Edieresis Egrave Epsilon Eta Eth Euro F G Gamma H I Iacute Icircumflex Idieresis "
            + "Ifraktur Igrave Iota J K Kappa L Lambda Lslash M Mu N Ntilde Nu O OE Oacute Ocircumflex Odieresi"
            + "s Ograve Omega Omicron Oslash Otilde P Phi Pi Psi Q R Rfraktur Rho S Scaron Sigma T Tau Theta Th"
            + "orn U Uacute Ucircumflex Udieresis Ugrave Upsilon Upsilon1 V W X Xi Y Yacute Ydieresis Z Zcaron "
            + "Zeta a a1 a10 a100 a101 a102 a103 a104 a105 a106 a107 a108 a109 a11 a110 a111 a112 a117 a118 a11"
            + "9 a12 a120 a121 a122 a123 a124 a125 a126 a127 a128 a129 a13 a130 a131 a132 a133 a134 a135 a136 a"
            + "137 a138 a139 a14 a140 a141 a142 a143 a144 a145 a146 a147 a148 a149 a15 a150 a151 a152 a153 a154"
            + " a155 a156 a157 a158 a159 a16 a160 a161 a162 a163 a164 a165 a166 a167 a168 a169 a17 a170 a171 a1"
            + "72 a173 a174 a175 a176 a177 a178 a179 a18 a180 a181 a182 a183 a184 a185 a186 a187 a188 a189 a19 "
            + "a190 a191 a192 a193 a194 a195 a196 a197 a198 a199 a2 a20 a200 a201 a202 a203 a204 a21 a22 a23 a2"
            + "4 a25 a26 a27 a28 a29 a3 a30 a31 a32 a33 a34 a35 a36 a37 a38 a39 a4 a40 a41 a42 a43 a44 a45 a46 "
            + "a47 a48 a49 a5 a50 a51 a52 a53 a54 a55 a56 a57 a58 a59 a6 a60 a61 a62 a63 a64 a65 a66 a67 a68 a6"
            + "9 a7 a70 a71 a72 a73 a74 a75 a76 a77 a78 a79 a8 a81 a82 a83 a84 a9 a97 a98 a99 aacute acircumfle"
            + "x acute adieresis ae agrave aleph alpha ampersand angle angleleft angleright approxequal aring a"
            + "rrowboth arrowdblboth arrowdbldown arrowdblleft arrowdblright arrowdblup arrowdown arrowhorizex "
            + "arrowleft arrowright arrowup arrowvertex asciicircum asciitilde asterisk asteriskmath at atilde "
            + "b backslash bar beta braceex braceleft braceleftbt braceleftmid bracelefttp braceright bracerigh"
            + "tbt bracerightmid bracerighttp bracketleft bracketleftbt bracketleftex bracketlefttp bracketrigh"
            + "t bracketrightbt bracketrightex bracketrighttp breve brokenbar bullet c caron carriagereturn cce"
            + "dilla cedilla cent chi circlemultiply circleplus circumflex club colon comma congruent copyright"
            + " copyrightsans copyrightserif currency d dagger daggerdbl degree delta diamond dieresis divide d"
            + "ollar dotaccent dotlessi dotlessj dotmath e eacute ecircumflex edieresis egrave eight element el"
            + "lipsis emdash emptyset endash epsilon equal equivalence eta eth exclam exclamdown existential f "
            + "ff ffi ffl fi five fl florin four fraction g gamma germandbls gradient grave greater greaterequa"
            + "l guillemotleft guillemotright guilsinglleft guilsinglright h heart hungarumlaut hyphen i iacute"
            + " icircumflex idieresis igrave infinity integral integralbt integralex integraltp intersection io"
            + "ta j k kappa l lambda less lessequal logicaland logicalnot logicalor lozenge lslash m macron mid"
            + "dot minus minute mu multiply n nbspace nine notelement notequal notsubset ntilde nu numbersign o"
            + " oacute ocircumflex odieresis oe ogonek ograve omega omega1 omicron one onehalf onequarter onesu"
            + "perior ordfeminine ordmasculine oslash otilde p paragraph parenleft parenleftbt parenleftex pare"
            + "nlefttp parenright parenrightbt parenrightex parenrighttp partialdiff percent period periodcente"
            + "red perpendicular perthousand phi phi1 pi plus plusminus product propersubset propersuperset pro"
            + "portional psi q question questiondown quotedbl quotedblbase quotedblleft quotedblright quoteleft"
            + " quoteright quotesinglbase quotesingle r radical radicalex reflexsubset reflexsuperset registere"
            + "d registersans registerserif rho ring s scaron second section semicolon seven sfthyphen sigma si"
            + "gma1 similar six slash space spade sterling suchthat summation t tau therefore theta theta1 thor"
            + "n three threequarters threesuperior tilde trademark trademarksans trademarkserif two twosuperior"
            + " u uacute ucircumflex udieresis ugrave underscore union universal upsilon v w weierstrass x xi y"
            + " yacute ydieresis yen z zcaron zero zeta";

    private static final String CODES = "A\u00c6\u00c1\u00c2\u00c4\u00c0\u0391\u00c5\u00c3B\u0392C\u00c7\u03a7D\u2206E\u00c9\u00ca\u00cb"
            + "\u00c8\u0395\u0397\u00d0\u20acFG\u0393HI\u00cd\u00ce\u00cf\u2111\u00cc\u0399JK\u039aL\u039b"
            + "\u0141M\u039cN\u00d1\u039dO\u0152\u00d3\u00d4\u00d6\u00d2\u2126\u039f\u00d8\u00d5P\u03a6\u03a0"
            + "\u03a8QR\u211c\u03a1S\u0160\u03a3T\u03a4\u0398\u00deU\u00da\u00db\u00dc\u00d9\u03a5\u03d2V"
            + "WX\u039eY\u00dd\u0178Z\u017d\u0396a\u2701\u2721\u275e\u2761\u2762\u2763\u2764\u2710\u2765\u2766"
            + "\u2767\u2660\u261b\u2665\u2666\u2663\u2709\u2708\u2707\u261e\u2460\u2461\u2462\u2463\u2464"
            + "\u2465\u2466\u2467\u2468\u2469\u270c\u2776\u2777\u2778\u2779\u277a\u277b\u277c\u277d\u277e"
            + "\u277f\u270d\u2780\u2781\u2782\u2783\u2784\u2785\u2786\u2787\u2788\u2789\u270e\u278a\u278b"
            + "\u278c\u278d\u278e\u278f\u2790\u2791\u2792\u2793\u270f\u2794\u2192\u27a3\u2194\u2195\u2799"
            + "\u279b\u279c\u279d\u279e\u2711\u279f\u27a0\u27a1\u27a2\u27a4\u27a5\u27a6\u27a7\u27a8\u27a9"
            + "\u2712\u27ab\u27ad\u27af\u27b2\u27b3\u27b5\u27b8\u27ba\u27bb\u27bc\u2713\u27bd\u27be\u279a"
            + "\u27aa\u27b6\u27b9\u2798\u27b4\u27b7\u27ac\u2702\u2714\u27ae\u27b1\u2703\u2750\u2752\u2715"
            + "\u2716\u2717\u2718\u2719\u271a\u271b\u271c\u2722\u2704\u2723\u2724\u2725\u2726\u2727\u2605"
            + "\u2729\u272a\u272b\u272c\u260e\u272d\u272e\u272f\u2730\u2731\u2732\u2733\u2734\u2735\u2736"
            + "\u2706\u2737\u2738\u2739\u273a\u273b\u273c\u273d\u273e\u273f\u2740\u271d\u2741\u2742\u2743"
            + "\u2744\u2745\u2746\u2747\u2748\u2749\u274a\u271e\u274b\u25cf\u274d\u25a0\u274f\u2751\u25b2"
            + "\u25bc\u25c6\u2756\u271f\u25d7\u2758\u2759\u275a\u2720\u275b\u275c\u275d\u00e1\u00e2\u00b4"
            + "\u00e4\u00e6\u00e0\u2135\u03b1&\u2220\u2329\u232a\u2248\u00e5\u2194\u21d4\u21d3\u21d0\u21d2"
            + "\u21d1\u2193\uf8e7\u2190\u2192\u2191\uf8e6^~*\u2217@\u00e3b\\|\u03b2\uf8f4{\uf8f3\uf8f2\uf8f1"
            + "}\uf8fe\uf8fd\uf8fc[\uf8f0\uf8ef\uf8ee]\uf8fb\uf8fa\uf8f9\u02d8\u00a6\u2022c\u02c7\u21b5\u00e7"
            + "\u00b8\u00a2\u03c7\u2297\u2295\u02c6\u2663:,\u2245\u00a9\uf8e9\uf6d9\u00a4d\u2020\u2021\u00b0"
            + "\u03b4\u2666\u00a8\u00f7$\u02d9\u0131\uf6be\u22c5e\u00e9\u00ea\u00eb\u00e88\u2208\u2026\u2014"
            + "\u2205\u2013\u03b5=\u2261\u03b7\u00f0!\u00a1\u2203f\ufb00\ufb03\ufb04\ufb015\ufb02\u01924\u2044"
            + "g\u03b3\u00df\u2207`>\u2265\u00ab\u00bb\u2039\u203ah\u2665\u02dd-i\u00ed\u00ee\u00ef\u00ec"
            + "\u221e\u222b\u2321\uf8f5\u2320\u2229\u03b9jk\u03bal\u03bb<\u2264\u2227\u00ac\u2228\u25ca\u0142"
            + "m\u00af\u00b7\u2212\u2032\u00b5\u00d7n\u00a09\u2209\u2260\u2284\u00f1\u03bd#o\u00f3\u00f4\u00f6"
            + "\u0153\u02db\u00f2\u03c9\u03d6\u03bf1\u00bd\u00bc\u00b9\u00aa\u00ba\u00f8\u00f5p\u00b6(\uf8ed"
            + "\uf8ec\uf8eb)\uf8f8\uf8f7\uf8f6\u2202%.\u00b7\u22a5\u2030\u03c6\u03d5\u03c0+\u00b1\u220f\u2282"
            + "\u2283\u221d\u03c8q?\u00bf\"\u201e\u201c\u201d\u2018\u2019\u201a'r\u221a\uf8e5\u2286\u2287"
            + "\u00ae\uf8e8\uf6da\u03c1\u02das\u0161\u2033\u00a7;7\u00ad\u03c3\u03c2\u223c6/ \u2660\u00a3"
            + "\u220b\u2211t\u03c4\u2234\u03b8\u03d1\u00fe3\u00be\u00b3\u02dc\u2122\uf8ea\uf6db2\u00b2u\u00fa"
            + "\u00fb\u00fc\u00f9_\u222a\u2200\u03c5vw\u2118x\u03bey\u00fd\u00ff\u00a5z\u017e0\u03b6";

    private static Hashtable<String, Integer> codes;

    private static synchronized Hashtable<String, Integer> getCodes() {
        if (codes == null) {
            codes = new Hashtable<String, Integer>();
            String[] names = NAMES.split(" ");
            for (int i = 0; i < names.length; i++) {
                codes.put(names[i], Integer.valueOf(CODES.charAt(i)));
            }
        }
        return codes;
    }

    /** The unicode value of a glyph name, or null if the name is unknown. */
    public static Integer getCode(String glyphName) {
        Integer code = getCodes().get(glyphName);
        if (code == null && glyphName.length() >= 5) {
            int dot = glyphName.indexOf('.');
            String base = dot > 0 ? glyphName.substring(0, dot) : glyphName;
            try {
                if (base.startsWith("uni") && base.length() >= 7) {
                    code = Integer.valueOf(Integer.parseInt(base.substring(3, 7), 16));
                } else if (base.startsWith("u") && base.length() >= 5 && base.length() <= 7) {
                    int value = Integer.parseInt(base.substring(1), 16);
                    code = value <= 0xFFFF ? Integer.valueOf(value) : null;
                } else if (dot > 0) {
                    code = getCodes().get(base);
                }
            } catch (NumberFormatException e) {
                code = null;
            }
        }
        return code;
    }
}
