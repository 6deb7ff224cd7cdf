/*
 * Reads a CFF font program held fully in memory, moving a single cursor with seek and the read
 * methods. readFont walks the header's INDEX structures in file order, decodes the first Top DICT
 * and then jumps by the offsets it holds to the charstrings, the charset and the Private DICT
 * data. CID-keyed fonts (those whose Top DICT has operator 12 30) fill cids, per-font-DICT
 * parameters and FDSelect. Other fonts fill glyph names and the built-in encoding. The CffIndex
 * objects it builds read through this same reader, so every read shares and moves position.
 */
package com.solvalio.android.pdfViewer.fonts.charstring;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Random-access reader over the bytes of a CFF font program (FontFile3 /Type1C or
 * /CIDFontType0C), and the reader of its header, Top and Private DICTs, charset, encoding and
 * FDSelect. After {@link #readFont()} the public fields describe the font.
 */
public class CffReader {
	/** The standard strings, SIDs 0 to 390. */
	private static final String[] STANDARD_STRINGS = (".notdef space exclam quotedbl numbersign dollar percent ampersand quoteright parenleft "
			+ "parenright asterisk plus comma hyphen period slash zero one two three four five six seven "
			+ "eight nine colon semicolon less equal greater question at A B C D E F G H I J K L M N O P Q "
			+ "R S T U V W X Y Z bracketleft backslash bracketright asciicircum underscore quoteleft a b c "
			+ "d e f g h i j k l m n o p q r s t u v w x y z braceleft bar braceright asciitilde exclamdown "
			+ "cent sterling fraction yen florin section currency quotesingle quotedblleft guillemotleft "
			+ "guilsinglleft guilsinglright fi fl endash dagger daggerdbl periodcentered paragraph bullet "
			+ "quotesinglbase quotedblbase quotedblright guillemotright ellipsis perthousand questiondown "
			+ "grave acute circumflex tilde macron breve dotaccent dieresis ring cedilla hungarumlaut "
			+ "ogonek caron emdash AE ordfeminine Lslash Oslash OE ordmasculine ae dotlessi lslash oslash "
			+ "oe germandbls onesuperior logicalnot mu trademark Eth onehalf plusminus Thorn onequarter "
			+ "divide brokenbar degree thorn threequarters twosuperior registered minus eth multiply "
			+ "threesuperior copyright Aacute Acircumflex Adieresis Agrave Aring Atilde Ccedilla Eacute "
			+ "Ecircumflex Edieresis Egrave Iacute Icircumflex Idieresis Igrave Ntilde Oacute Ocircumflex "
			+ "Odieresis Ograve Otilde Scaron Uacute Ucircumflex Udieresis Ugrave Yacute Ydieresis Zcaron "
			+ "aacute acircumflex adieresis agrave aring atilde ccedilla eacute ecircumflex edieresis "
			+ "egrave iacute icircumflex idieresis igrave ntilde oacute ocircumflex odieresis ograve otilde "
			+ "scaron uacute ucircumflex udieresis ugrave yacute ydieresis zcaron exclamsmall "
			+ "Hungarumlautsmall dollaroldstyle dollarsuperior ampersandsmall Acutesmall parenleftsuperior "
			+ "parenrightsuperior twodotenleader onedotenleader zerooldstyle oneoldstyle twooldstyle "
			+ "threeoldstyle fouroldstyle fiveoldstyle sixoldstyle sevenoldstyle eightoldstyle nineoldstyle "
			+ "commasuperior threequartersemdash periodsuperior questionsmall asuperior bsuperior "
			+ "centsuperior dsuperior esuperior isuperior lsuperior msuperior nsuperior osuperior rsuperior "
			+ "ssuperior tsuperior ff ffi ffl parenleftinferior parenrightinferior Circumflexsmall "
			+ "hyphensuperior Gravesmall Asmall Bsmall Csmall Dsmall Esmall Fsmall Gsmall Hsmall Ismall "
			+ "Jsmall Ksmall Lsmall Msmall Nsmall Osmall Psmall Qsmall Rsmall Ssmall Tsmall Usmall Vsmall "
			+ "Wsmall Xsmall Ysmall Zsmall colonmonetary onefitted rupiah Tildesmall exclamdownsmall "
			+ "centoldstyle Lslashsmall Scaronsmall Zcaronsmall Dieresissmall Brevesmall Caronsmall "
			+ "Dotaccentsmall Macronsmall figuredash hypheninferior Ogoneksmall Ringsmall Cedillasmall "
			+ "questiondownsmall oneeighth threeeighths fiveeighths seveneighths onethird twothirds "
			+ "zerosuperior foursuperior fivesuperior sixsuperior sevensuperior eightsuperior ninesuperior "
			+ "zeroinferior oneinferior twoinferior threeinferior fourinferior fiveinferior sixinferior "
			+ "seveninferior eightinferior nineinferior centinferior dollarinferior periodinferior "
			+ "commainferior Agravesmall Aacutesmall Acircumflexsmall Atildesmall Adieresissmall Aringsmall "
			+ "AEsmall Ccedillasmall Egravesmall Eacutesmall Ecircumflexsmall Edieresissmall Igravesmall "
			+ "Iacutesmall Icircumflexsmall Idieresissmall Ethsmall Ntildesmall Ogravesmall Oacutesmall "
			+ "Ocircumflexsmall Otildesmall Odieresissmall OEsmall Oslashsmall Ugravesmall Uacutesmall "
			+ "Ucircumflexsmall Udieresissmall Yacutesmall Thornsmall Ydieresissmall 001.000 001.001 "
			+ "001.002 001.003 Black Bold Book Light Medium Regular Roman Semibold").split(" ");

	private final byte[] data;
	/**
	 * The shared cursor; CffIndex construction and every read here move it.
	 */
	private int position;

	/** The glyph programs, by glyph index. */
	public CffIndex charStrings;
	/** The values the charstrings use; a glyph's entry is {@link #getFontDictIndex(int)}. */
	public FontParams params;
	/** Glyph names by glyph index; null for a CID-keyed font. */
	public String[] glyphNames;
	/** CIDs by glyph index; null unless the font is CID-keyed. */
	public int[] cids;
	/** The built-in encoding, code to glyph index (0 where none); null for a CID-keyed font. */
	public int[] encoding;
	/**
	 * Stays at 1/1000 scale unless the Top DICT gives a six-number matrix.
	 */
	public float[] fontMatrix = { 0.001f, 0, 0, 0.001f, 0, 0 };
	/**
	 * Font DICT number by glyph index; null for a font that is not CID-keyed.
	 */
	private int[] fdSelect;

	public CffReader(byte[] data) {
		this.data = data;
	}

	public void seek(int pos) {
		position = pos;
	}

	/** The next byte, unsigned. */
	public int readByte() throws IOException {
		if (position >= data.length) {
			throw new EOFException();
		}
		return data[position++] & 0xFF;
	}

	public void readFully(byte[] dst) throws IOException {
		if (position + dst.length > data.length) {
			throw new EOFException();
		}
		System.arraycopy(data, position, dst, 0, dst.length);
		position += dst.length;
	}

	private int readCard16() throws IOException {
		// Big-endian: bytes 0x01 0x2C give 300.
		return (readByte() << 8) | readByte();
	}

	/** The bytes of an INDEX entry. */
	private static byte[] entry(CffIndex index, int i) throws IOException {
		// The index's bias is subtracted so that i names the raw entry.
		InputStream in = index.getCharString(i - index.getBias(), 0);
		byte[] b = new byte[in.available()];
		for (int n = 0; n < b.length; n++) {
			b[n] = (byte) in.read();
		}
		return b;
	}

	/** Reads a DICT: operator (12 x as 1200 + x) to operands. */
	private static Map<Integer, double[]> readDict(byte[] dict) {
		Map<Integer, double[]> result = new HashMap<Integer, double[]>();
		// At most 48 operands are kept per operator; further ones are dropped.
		double[] operands = new double[48];
		int count = 0;
		int i = 0;
		while (i < dict.length) {
			int b0 = dict[i++] & 0xFF;
			double value;
			// Bytes 0 to 21 are operators. An operator takes the operands gathered since the
			// previous one, so 12 7 after six numbers stores them under 1207.
			if (b0 <= 21) {
				int op = b0;
				// A 12 at the very end of the DICT is stored as plain operator 12.
				if (b0 == 12 && i < dict.length) {
					op = 1200 + (dict[i++] & 0xFF);
				}
				double[] ops = new double[count];
				System.arraycopy(operands, 0, ops, 0, count);
				result.put(op, ops);
				count = 0;
				continue;
			} else if (b0 == 28) {
				// Signed 16-bit: 28 0xFF 0x38 gives -200.
				value = (short) (((dict[i] & 0xFF) << 8) | (dict[i + 1] & 0xFF));
				i += 2;
			} else if (b0 == 29) {
				// Signed 32-bit, big-endian.
				value = ((dict[i] & 0xFF) << 24) | ((dict[i + 1] & 0xFF) << 16) | ((dict[i + 2] & 0xFF) << 8)
						| (dict[i + 3] & 0xFF);
				i += 4;
			} else if (b0 == 30) {
				// Packed decimal, two nibbles per byte until nibble F. The bytes 0xE2 0xA2 0x5F
				// read as "-2.25". Nibble D adds nothing.
				StringBuilder real = new StringBuilder();
				boolean end = false;
				while (!end && i < dict.length) {
					int b = dict[i++] & 0xFF;
					for (int nibble : new int[] { b >> 4, b & 0xF }) {
						if (nibble <= 9) {
							real.append((char) ('0' + nibble));
						} else if (nibble == 0xA) {
							real.append('.');
						} else if (nibble == 0xB) {
							real.append('E');
						} else if (nibble == 0xC) {
							real.append("E-");
						} else if (nibble == 0xE) {
							real.append('-');
						} else if (nibble == 0xF) {
							end = true;
							break;
						}
					}
				}
				try {
					value = Double.parseDouble(real.toString());
				} catch (NumberFormatException e) {
					// An unparseable real counts as 0 rather than failing the DICT.
					value = 0;
				}
			} else if (b0 >= 32 && b0 <= 246) {
				// One-byte numbers: 139 gives 0, 32 gives -107 and 246 gives 107.
				value = b0 - 139;
			} else if (b0 >= 247 && b0 <= 250) {
				// 247 0 gives 108 and 250 255 gives 3*256 + 255 + 108 = 1131.
				value = ((b0 - 247) << 8) + (dict[i++] & 0xFF) + 108;
			} else if (b0 >= 251 && b0 <= 254) {
				// The negative mirror: 251 0 gives -108 and 254 255 gives -1131.
				value = -((b0 - 251) << 8) - (dict[i++] & 0xFF) - 108;
			} else {
				// Bytes 22 to 27, 31 and 255 are skipped and add no operand.
				continue;
			}
			if (count < operands.length) {
				operands[count++] = value;
			}
		}
		return result;
	}

	private static int intOf(Map<Integer, double[]> dict, int op, int index, int def) {
		double[] v = dict.get(op);
		// The operand is truncated to int; a missing operator or a short operand list gives def.
		return v != null && v.length > index ? (int) v[index] : def;
	}

	/** Reads the header and the first font of the program. */
	public void readFont() throws IOException {
		// The third header byte is the header size, which is where the Name INDEX starts.
		seek(2);
		int headerSize = readByte();
		// Built only to move position past it. Each INDEX starts where the previous one left the
		// cursor, so the order Name, Top DICT, String, Global Subr must stay.
		new CffIndex(headerSize, this, 1); // Name INDEX
		CffIndex topDicts = new CffIndex(position, this, 1);
		CffIndex strings = new CffIndex(position, this, 1);
		params = new FontParams();
		params.globalSubrs = new CffIndex(position, this, 2);
		if (topDicts.getCount() == 0) {
			throw new IOException("CFF font without a Top DICT");
		}
		Map<Integer, double[]> top = readDict(entry(topDicts, 0));
		// Only a full six-operand matrix replaces the default.
		double[] matrix = top.get(1207);
		if (matrix != null && matrix.length == 6) {
			for (int i = 0; i < 6; i++) {
				fontMatrix[i] = (float) matrix[i];
			}
		}
		// Operator 17 gives the charstrings offset and the glyph count.
		charStrings = new CffIndex(intOf(top, 17, 0, 0), this, 1);
		int glyphCount = charStrings.getCount();
		int[] sids = readCharset(intOf(top, 15, 0, 0), glyphCount);
		if (top.containsKey(1230)) {
			// In a CID-keyed font the charset values are CIDs, not string IDs.
			cids = sids;
			CffIndex fontDicts = new CffIndex(intOf(top, 1236, 0, 0), this, 1);
			int fdCount = fontDicts.getCount();
			// These arrays replace FontParams' one-entry defaults, one slot per font DICT. startXs
			// and lenIVs stay zero.
			params.nominalWidths = new int[fdCount];
			params.defaultWidths = new int[fdCount];
			params.startXs = new int[fdCount];
			params.lenIVs = new int[fdCount];
			params.localSubrs = new CffIndex[fdCount];
			for (int fd = 0; fd < fdCount; fd++) {
				// Each font DICT points to its own Private DICT, filling slot fd.
				readPrivate(readDict(entry(fontDicts, fd)), fd);
			}
			fdSelect = readFdSelect(intOf(top, 1237, 0, 0), glyphCount);
		} else {
			glyphNames = new String[glyphCount];
			for (int gid = 0; gid < glyphCount; gid++) {
				int sid = sids[gid];
				// SIDs below 391 are standard strings; higher ones index the String INDEX. SID 395
				// reads entry 4, and an out-of-range SID gives "".
				glyphNames[gid] = sid < STANDARD_STRINGS.length ? STANDARD_STRINGS[sid]
						: sid - STANDARD_STRINGS.length < strings.getCount()
								? new String(entry(strings, sid - STANDARD_STRINGS.length), "ISO-8859-1") : "";
			}
			// The Top DICT itself holds the Private operator, filling the single default slot 0.
			readPrivate(top, 0);
			encoding = readEncoding(intOf(top, 16, 0, 0), sids);
		}
	}

	private void readPrivate(Map<Integer, double[]> dict, int fd) throws IOException {
		// Operator 18 holds the Private DICT's size, then its offset.
		int size = intOf(dict, 18, 0, 0);
		int offset = intOf(dict, 18, 1, 0);
		byte[] bytes = new byte[size];
		seek(offset);
		readFully(bytes);
		Map<Integer, double[]> priv = readDict(bytes);
		params.defaultWidths[fd] = intOf(priv, 20, 0, 0);
		params.nominalWidths[fd] = intOf(priv, 21, 0, 0);
		if (priv.containsKey(19)) {
			// The local subroutine offset is relative to the Private DICT's start, hence the sum.
			params.localSubrs[fd] = new CffIndex(offset + intOf(priv, 19, 0, 0), this, 2);
		}
	}

	/** SIDs (or CIDs) by glyph index. */
	private int[] readCharset(int offset, int glyphCount) throws IOException {
		int[] sids = new int[glyphCount];
		// Offsets 0 to 2 select a predefined charset, taken here as glyph index equals SID.
		if (offset <= 2) {
			// the predefined ISOAdobe charset (the expert ones are read the same way)
			for (int gid = 0; gid < glyphCount; gid++) {
				sids[gid] = gid;
			}
			return sids;
		}
		seek(offset);
		int format = readByte();
		// Glyph 0 is not stored in the table and keeps SID 0.
		int gid = 1;
		while (gid < glyphCount) {
			if (format == 0) {
				sids[gid++] = readCard16();
			} else {
				// A range gives a first SID and a count of further ones, one byte in format 1 and
				// two otherwise. First 5 with 2 left assigns 5, 6, 7 to the next three glyphs,
				// stopping at glyphCount.
				int first = readCard16();
				int left = format == 1 ? readByte() : readCard16();
				for (int i = 0; i <= left && gid < glyphCount; i++) {
					sids[gid++] = first + i;
				}
			}
		}
		return sids;
	}

	private int[] readFdSelect(int offset, int glyphCount) throws IOException {
		int[] fds = new int[glyphCount];
		seek(offset);
		int format = readByte();
		// Format 0 stores one font DICT byte per glyph.
		if (format == 0) {
			for (int gid = 0; gid < glyphCount; gid++) {
				fds[gid] = readByte();
			}
		} else if (format == 3) {
			// Format 3 is a range count, a first glyph, then per range a font DICT byte and the
			// next range's first glyph; the last one closes the final range. First 0 with ranges
			// (0, 10) and (1, 25) puts glyphs 0 to 9 in DICT 0 and 10 to 24 in DICT 1.
			int ranges = readCard16();
			int first = readCard16();
			for (int r = 0; r < ranges; r++) {
				int fd = readByte();
				int next = readCard16();
				for (int gid = first; gid < next && gid < glyphCount; gid++) {
					fds[gid] = fd;
				}
				first = next;
			}
		}
		// Any other format leaves every glyph on DICT 0.
		return fds;
	}

	/** Code to glyph index; the standard encoding (offset 0) is looked up by name by the font. */
	private int[] readEncoding(int offset, int[] sids) throws IOException {
		// Offsets 0 and 1 mean a predefined encoding, and null tells the caller to use it.
		if (offset <= 1) {
			return null;
		}
		int[] codes = new int[256];
		seek(offset);
		int format = readByte();
		// The low seven bits give the format and the top bit flags supplements.
		if ((format & 0x7F) == 0) {
			int n = readByte();
			// Codes are listed in glyph order from glyph 1, so the nth code byte maps to glyph n.
			for (int gid = 1; gid <= n; gid++) {
				codes[readByte()] = gid;
			}
		} else {
			int ranges = readByte();
			int gid = 1;
			// Glyph numbers continue across ranges: ranges (65, 2) and (97, 0) give 65, 66, 67
			// glyphs 1, 2, 3 and 97 glyph 4.
			for (int r = 0; r < ranges; r++) {
				int first = readByte();
				int left = readByte();
				for (int code = first; code <= first + left && code < 256; code++) {
					codes[code] = gid++;
				}
			}
		}
		if ((format & 0x80) != 0) {
			int supplements = readByte();
			for (int s = 0; s < supplements; s++) {
				int code = readByte();
				int sid = readCard16();
				// A supplement maps a code to a SID, so every glyph with that SID is checked and
				// the last match wins.
				for (int gid = 0; gid < sids.length; gid++) {
					if (sids[gid] == sid) {
						codes[code] = gid;
					}
				}
			}
		}
		return codes;
	}

	/** The font DICT (Private DICT) index that a glyph uses. */
	public int getFontDictIndex(int gid) {
		// Glyphs outside FDSelect, and fonts that are not CID-keyed, use font DICT 0.
		return fdSelect != null && gid >= 0 && gid < fdSelect.length ? fdSelect[gid] : 0;
	}
}
