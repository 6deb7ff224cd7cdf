/*
 * Turns PDF font dictionaries into PdfFont objects and supplies Android-typeface substitutes for
 * the standard and AcroForm font names. createFont loads each dictionary once through load and
 * caches the result in a WeakHashMap keyed by the dictionary. It returns the cached font through
 * withSize at the requested size. load picks a glyph program: Type3 procedures or an embedded
 * Type1, TrueType or CFF program. If none can be read it falls back to a bare PdfFont, then fills
 * in the metrics, a substitute typeface, the simple or composite encoding with widths, and any
 * ToUnicode CMap.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Typeface;
import android.util.Log;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfViewer.fonts.encodings.GlyphEncoding;
import com.solvalio.android.pdfViewer.fonts.encodings.GlyphList;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.ResourceMap;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Makes the fonts of font dictionaries, one per dictionary (cached), and the substitute fonts of
 * the standard and AcroForm font names.
 */
public class FontFactory {
	/**
	 * Resolves to Helvetica through FORM_FONTS.
	 */
	private static final String DEFAULT_NAME = "Helv";
	private static final float DEFAULT_SIZE = 12;
	/** AcroForm font names and the standard fonts they stand for. */
	private static final String[][] FORM_FONTS = { { "Helv", "Helvetica" }, { "HeBo", "Helvetica-Bold" },
			{ "TiRo", "Times-Roman" }, { "Cour", "Courier" }, { "ZaDb", "ZapfDingbats" }, { "Symb", "Symbol" } };
	/**
	 * Names that getFont accepts as they are.
	 */
	private static final String[] STANDARD_FONTS = { "Helvetica", "Helvetica-Bold", "Helvetica-Oblique",
			"Helvetica-BoldOblique", "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic", "Courier",
			"Courier-Bold", "Courier-Oblique", "Courier-BoldOblique", "Symbol", "ZapfDingbats" };

	/**
	 * Entries go once their dictionary is no longer referenced elsewhere; every access is through
	 * the synchronized createFont.
	 */
	private final Map<PdfDictionary, PdfFont> fonts = new WeakHashMap<PdfDictionary, PdfFont>();

	/** The font of a font dictionary at a size; a substitute when its program cannot be read. */
	public synchronized PdfFont createFont(PdfDictionary fontDict, float size, DocumentContext context,
			ResourceMap resources) throws PDFException {
		PdfFont font = fonts.get(fontDict);
		// If load throws, nothing is cached and a later call loads the dictionary again.
		if (font == null) {
			font = load(fontDict, context, resources);
			fonts.put(fontDict, font);
		}
		return font.withSize(size);
	}

	/** The default substitute font at a size, for a font that is missing; reason is logged. */
	public static PdfFont createFallbackFont(float size, String reason) {
		// Logged at warning level under the tag FontFactory.
		Log.w("FontFactory", reason);
		return getFont(DEFAULT_NAME, size);
	}

	/** Helvetica under the AcroForm name "Helv". */
	public static PdfFont getDefaultFont() {
		return getFont(DEFAULT_NAME, DEFAULT_SIZE);
	}

	/** The substitute for a standard font or AcroForm font name, or null for another name. */
	public static PdfFont getFont(String name, float size) {
		// The two tables share no name, so at most one loop sets baseFont.
		String baseFont = null;
		for (String[] alias : FORM_FONTS) {
			if (alias[0].equals(name)) {
				baseFont = alias[1];
			}
		}
		for (String standard : STANDARD_FONTS) {
			if (standard.equals(name)) {
				baseFont = standard;
			}
		}
		if (baseFont == null) {
			return null;
		}
		// The font keeps the name asked for, e.g. "Helv", with baseFont "Helvetica"; flags 0 lets
		// the name alone pick the typeface.
		PdfFont font = new PdfFont(name, baseFont, size);
		font.typeface = substitute(baseFont, 0);
		// Symbol and ZapfDingbats use their own encodings and every other name uses
		// WinAnsiEncoding; 256 entries become the code-to-unicode table.
		char[] table = GlyphEncoding.findByName(builtInEncodingName(baseFont, "WinAnsiEncoding")).getCharTable();
		System.arraycopy(table, 0, font.unicodes, 0, 256);
		return font;
	}

	private static String builtInEncodingName(String baseFont, String other) {
		return baseFont.startsWith("Symbol") ? "SymbolEncoding"
				: baseFont.startsWith("ZapfDingbats") ? "ZapfDingbatsEncoding" : other;
	}

	/** The Android family and style that stand in for a font name and descriptor flags. */
	private static Typeface substitute(String baseFont, int flags) {
		// Drops a subset prefix ending in '+'; without one, indexOf gives -1 and substring(0)
		// keeps the whole name.
		String n = baseFont.substring(baseFont.indexOf('+') + 1).toLowerCase();
		// Descriptor flag 1 (FixedPitch) forces monospace and flag 2 (Serif) forces serif;
		// otherwise the name decides. "Times-Bold" gives serif and "Arial,Italic" gives
		// sans-serif, and since && binds tighter, "serif" counts only when "sans" is absent.
		Typeface family = n.contains("courier") || n.contains("mono") || (flags & 1) != 0 ? Typeface.MONOSPACE
				: n.contains("times") || n.contains("serif") && !n.contains("sans") || n.contains("roman")
						|| (flags & 2) != 0 ? Typeface.SERIF : Typeface.SANS_SERIF;
		// 0x40000 is ForceBold and 0x40 is Italic, so "Helvetica-BoldOblique" gives a bold italic
		// typeface.
		boolean bold = n.contains("bold") || n.contains("black") || n.contains("heavy") || (flags & 0x40000) != 0;
		boolean italic = n.contains("italic") || n.contains("oblique") || (flags & 0x40) != 0;
		return Typeface.create(family, (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0));
	}

	private static String nameOf(PdfObject o) {
		return o instanceof PdfName ? ((PdfName) o).getName() : null;
	}

	private static PdfDictionary dictOf(PdfObject o) {
		return o instanceof PdfDictionary ? (PdfDictionary) o : null;
	}

	private PdfFont load(PdfDictionary dict, DocumentContext context, ResourceMap resources) throws PDFException {
		String subtype = nameOf(dict.get("Subtype"));
		String baseFont = nameOf(dict.get("BaseFont"));
		PdfDictionary cidFont = null;
		// A Type0 font takes its descriptor and widths from the first descendant CIDFont; without
		// a usable descendant it goes the simple-font path.
		if ("Type0".equals(subtype)) {
			PdfObject descendants = dict.get("DescendantFonts");
			cidFont = descendants instanceof PdfArray && ((PdfArray) descendants).size() > 0
					? dictOf(((PdfArray) descendants).get(0)) : null;
		}
		PdfDictionary descriptor = dictOf((cidFont != null ? cidFont : dict).get("FontDescriptor"));
		PdfFont font = null;
		// Any Throwable while reading the program is logged, and the font falls back to a bare
		// PdfFont instead of failing the load.
		try {
			if ("Type3".equals(subtype)) {
				// Type3 glyphs come from CharProcs with the font's own matrix; the font's own
				// Resources, when present, are combined with the caller's in a new ResourceMap.
				float[] matrix = PdfNumbers.toFloatArray((PdfArray) dict.get("FontMatrix"));
				PdfDictionary own = dictOf(dict.get("Resources"));
				font = new Type3Font((PdfDictionary) dict.get("CharProcs"), matrix,
						own != null ? new ResourceMap(resources, own) : resources, context);
			} else if (descriptor != null) {
				font = loadProgram(descriptor);
			}
		} catch (Throwable t) {
			Log.w("FontFactory", "Font program of " + baseFont + " unreadable: " + t);
		}
		if (font == null) {
			font = new PdfFont();
		}
		// A missing BaseFont becomes "Helvetica", and substitute then works from that name.
		font.baseFont = baseFont != null ? baseFont : "Helvetica";
		PdfObject name = dict.get("Name");
		font.name = name instanceof PdfName ? ((PdfName) name).getName() : font.baseFont;
		int flags = 0;
		// Ascent and descent are kept only when ascent is positive and descent is not; Ascent 0
		// gives 800 and -200. Without a descriptor the PdfFont defaults stay.
		if (descriptor != null) {
			flags = PdfNumbers.toIntOrDefault(descriptor.get("Flags"), 0);
			font.ascent = PdfNumbers.toIntOrDefault(descriptor.get("Ascent"), 800);
			font.descent = PdfNumbers.toIntOrDefault(descriptor.get("Descent"), -200);
			if (font.ascent <= 0 || font.descent > 0) {
				font.ascent = 800;
				font.descent = -200;
			}
		}
		font.typeface = substitute(font.baseFont, flags);
		if (cidFont != null) {
			loadComposite(font, dict, cidFont);
		} else {
			// Flag 4 is Symbolic, which loadSimple uses to choose the fallback encoding.
			loadSimple(font, dict, (flags & 4) != 0);
		}
		// A ToUnicode stream that cannot be parsed is logged and skipped, and the font stays
		// usable without it.
		PdfObject toUnicode = dict.get("ToUnicode");
		if (toUnicode instanceof PdfStream) {
			try {
				font.toUnicode = CMap.parse(((PdfStream) toUnicode).getStreamData());
			} catch (Exception e) {
				Log.w("FontFactory", "ToUnicode of " + baseFont + " unreadable: " + e);
			}
		}
		return font;
	}

	/** An embedded font program, or null when there is none. */
	private static PdfFont loadProgram(PdfDictionary descriptor) throws Exception {
		// FontFile, FontFile2 and FontFile3 are tried in that order, and the first stream present
		// wins.
		PdfObject file = descriptor.get("FontFile");
		if (file instanceof PdfStream) {
			return OutlineFont.type1(((PdfStream) file).getStreamData());
		}
		file = descriptor.get("FontFile2");
		if (file instanceof PdfStream) {
			return new TrueTypeFont(((PdfStream) file).getStreamData());
		}
		file = descriptor.get("FontFile3");
		// With Subtype OpenType, the data from the offset findTable gives for "CFF " to the end is
		// read as CFF; an OpenType file without that table is read as TrueType.
		if (file instanceof PdfStream) {
			byte[] data = ((PdfStream) file).getStreamData();
			if ("OpenType".equals(nameOf(((PdfStream) file).get("Subtype")))) {
				int cff = TrueTypeFont.findTable(data, "CFF ");
				if (cff < 0) {
					return new TrueTypeFont(data);
				}
				byte[] program = new byte[data.length - cff];
				System.arraycopy(data, cff, program, 0, program.length);
				data = program;
			}
			return OutlineFont.cff(data);
		}
		return null;
	}

	private static void loadSimple(PdfFont font, PdfDictionary dict, boolean symbolic) throws PDFException {
		PdfObject encoding = dict.get("Encoding");
		PdfDictionary encodingDict = dictOf(encoding);
		// /Encoding is a name or a dictionary whose BaseEncoding names the table; Differences come
		// only from the dictionary form.
		String base = encodingDict != null ? nameOf(encodingDict.get("BaseEncoding")) : nameOf(encoding);
		GlyphEncoding table = base != null ? GlyphEncoding.findByName(base) : null;
		// The built-in encoding is assumed only when no named table was found and the font is
		// symbolic or has no /Encoding at all.
		font.builtInEncoding = table == null && (symbolic || encoding == null);
		// A table shorter than 256 entries is also replaced, since setEncoding copies 256. The
		// fallback is WinAnsi for a non-symbolic TrueType program and StandardEncoding otherwise,
		// except for Symbol and ZapfDingbats.
		if (table == null || table.getCharTable().length < 256) {
			table = GlyphEncoding.findByName(builtInEncodingName(font.baseFont,
					font instanceof TrueTypeFont && !symbolic ? "WinAnsiEncoding" : "StandardEncoding"));
		}
		setEncoding(font, table, encodingDict != null ? encodingDict.get("Differences") : null);
		// For an OutlineFont, the program's own encoding is applied after the Differences.
		if (font instanceof OutlineFont && font.builtInEncoding) {
			((OutlineFont) font).applyBuiltInEncoding();
		}
		// Widths are indexed from FirstChar, and MissingWidth from the descriptor goes to
		// defaultWidth; without /Widths these fields keep their PdfFont values.
		PdfObject widths = dict.get("Widths");
		if (widths instanceof PdfArray) {
			font.widths = PdfNumbers.toFloatArray((PdfArray) widths);
			font.firstChar = PdfNumbers.toIntOrDefault(dict.get("FirstChar"), 0);
			PdfDictionary descriptor = dictOf(dict.get("FontDescriptor"));
			font.defaultWidth = descriptor != null ? PdfNumbers.toFloat(descriptor.get("MissingWidth")) : 0;
		}
	}

	private static void setEncoding(PdfFont font, GlyphEncoding table, PdfObject differences) throws PDFException {
		System.arraycopy(table.getCharTable(), 0, font.unicodes, 0, 256);
		if (differences instanceof PdfArray) {
			PdfArray array = (PdfArray) differences;
			// A number sets the next code, and each name fills that code and moves on by one, so
			// [32 /space /exclam 65 /A] sets codes 32, 33 and 65.
			int code = 0;
			for (int i = 0; i < array.size(); i++) {
				PdfObject o = array.get(i);
				if (o instanceof PdfName) {
					// Codes outside 0..255 are skipped but still advance; a name missing from the
					// glyph list keeps its glyph name with unicode 0.
					if (code >= 0 && code < 256) {
						String glyph = ((PdfName) o).getName();
						Integer unicode = GlyphList.getCode(glyph);
						font.glyphNames[code] = glyph;
						font.unicodes[code] = unicode != null ? (char) unicode.intValue() : 0;
					}
					code++;
				} else {
					code = PdfNumbers.toInt(o);
				}
			}
		}
	}

	private static void loadComposite(PdfFont font, PdfDictionary dict, PdfDictionary cidFont) throws PDFException {
		PdfObject encoding = dict.get("Encoding");
		// An embedded CMap that fails to parse becomes a PDFException, so the whole load fails and
		// createFont caches nothing.
		if (encoding instanceof PdfStream) {
			try {
				font.cmap = CMap.parse(((PdfStream) encoding).getStreamData());
			} catch (Exception e) {
				throw new PDFException("Unreadable CMap: " + e);
			}
		} else {
			// Every predefined name is treated as a two-byte identity map, vertical when it ends
			// in "-V"; a missing name counts as Identity-H.
			String name = nameOf(encoding);
			name = name != null ? name : "Identity-H";
			font.cmap = CMap.identity(name.endsWith("-V"));
			font.unicodeCodes = name.contains("UCS2") || name.contains("UTF16");
		}
		font.cidWidths = new HashMap<Integer, Float>();
		// Width for CIDs absent from W; DW defaults to 1000.
		font.defaultWidth = PdfNumbers.toIntOrDefault(cidFont.get("DW"), 1000);
		PdfObject w = cidFont.get("W");
		if (w instanceof PdfArray) {
			PdfArray array = (PdfArray) w;
			// W mixes two forms, so [1 [500 600] 10 12 250] sets CID 1 to 500, CID 2 to 600 and
			// CIDs 10 to 12 to 250. A trailing "first last" pair with no width ends the scan.
			for (int i = 0; i + 1 < array.size();) {
				int first = PdfNumbers.toInt(array.get(i));
				PdfObject next = array.get(i + 1);
				if (next instanceof PdfArray) {
					float[] values = PdfNumbers.toFloatArray((PdfArray) next);
					for (int k = 0; k < values.length; k++) {
						font.cidWidths.put(first + k, values[k]);
					}
					i += 2;
				} else if (i + 2 < array.size()) {
					int last = PdfNumbers.toInt(next);
					float value = PdfNumbers.toFloat(array.get(i + 2));
					// At most 0x10000 CIDs are filled per range.
					for (int cid = first; cid <= last && cid - first < 0x10000; cid++) {
						font.cidWidths.put(cid, value);
					}
					i += 3;
				} else {
					break;
				}
			}
		}
		PdfObject cidToGid = cidFont.get("CIDToGIDMap");
		// Used only for a TrueType program: two big-endian bytes per CID, the pair at 2*cid
		// holding its glyph id; an odd trailing byte is ignored.
		if (font instanceof TrueTypeFont && cidToGid instanceof PdfStream) {
			byte[] map = ((PdfStream) cidToGid).getStreamData();
			int[] gids = new int[map.length / 2];
			for (int i = 0; i < gids.length; i++) {
				gids[i] = ((map[2 * i] & 0xFF) << 8) | (map[2 * i + 1] & 0xFF);
			}
			((TrueTypeFont) font).cidToGid = gids;
		}
	}
}
