/*
 * Builds code-to-CID and code-to-unicode lookups, either from a CMap program read token by token
 * or as an identity map for the predefined Identity CMaps. parse fills the codespace ranges, the
 * CID ranges and the single mappings. decode then cuts a string's bytes into codes by those
 * codespaces, and each code can go through toCid or toUnicode. In toCid an identity map returns
 * the code unchanged; otherwise single cidchar entries win over ranges.
 */
package com.solvalio.android.pdfViewer.fonts;

import com.solvalio.android.pdfViewer.fonts.charstring.PostScriptLexer;
import com.solvalio.android.pdfViewer.fonts.encodings.GlyphList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A CMap: how a font's strings split into codes (codespace ranges), code to CID (encoding CMaps)
 * and code to unicode (/ToUnicode CMaps). The predefined Identity-H/V CMaps are two-byte codes
 * with CID = code.
 */
class CMap {
	/** {low, high, byte count} */
	private final List<int[]> codespaces = new ArrayList<int[]>();
	/** {low, high, first CID} */
	private final List<int[]> cidRanges = new ArrayList<int[]>();
	/**
	 * cidchar entries, code to CID, looked up before cidRanges.
	 */
	private final HashMap<Integer, Integer> cids = new HashMap<Integer, Integer>();
	/**
	 * bfchar and bfrange entries; a value may hold more than one char when the destination is
	 * longer than two bytes.
	 */
	private final HashMap<Integer, String> unicodes = new HashMap<Integer, String>();
	/**
	 * When set, toCid returns the code itself without looking at cids or cidRanges.
	 */
	private boolean identity;
	/**
	 * 0 for horizontal, 1 for vertical, taken from /WMode or from the vertical flag of identity.
	 */
	int writingMode;

	/**
	 * One two-byte range over 0x0000..0xFFFF, so decode takes two bytes per code while at least
	 * two remain and falls back to one byte at an odd end.
	 */
	static CMap identity(boolean vertical) {
		CMap cmap = new CMap();
		cmap.identity = true;
		cmap.codespaces.add(new int[] { 0, 0xFFFF, 2 });
		cmap.writingMode = vertical ? 1 : 0;
		return cmap;
	}

	/**
	 * Big-endian: {0x12, 0x34} gives 0x1234, and an empty array gives 0.
	 */
	private static int toInt(byte[] bytes) {
		int value = 0;
		for (byte b : bytes) {
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	/**
	 * Reads big-endian UTF-16 units, so {0x00, 0x41} gives "A"; a lone single byte becomes one
	 * char, while an odd byte after whole pairs adds nothing.
	 */
	private static String utf16(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < bytes.length; i += 2) {
			sb.append((char) (((bytes[i] & 0xFF) << 8) | (bytes[i + 1] & 0xFF)));
		}
		if (bytes.length == 1) {
			sb.append((char) (bytes[0] & 0xFF));
		}
		return sb.toString();
	}

	/** Reads a CMap program (an embedded encoding CMap or a /ToUnicode stream). */
	static CMap parse(byte[] data) throws Exception {
		CMap cmap = new CMap();
		PostScriptLexer lexer = new PostScriptLexer(new ByteArrayInputStream(data));
		// The most recent name token; usecmap checks it, so "/Identity-H usecmap" turns this map
		// into an identity map.
		String lastName = null;
		for (lexer.nextToken(); lexer.getType() != PostScriptLexer.TYPE_EOF; lexer.nextToken()) {
			int type = lexer.getType();
			if (type == PostScriptLexer.TYPE_NAME) {
				lastName = lexer.getName();
				// The value follows the WMode name and is read at once, so it never becomes
				// lastName.
				if (lastName.equals("WMode")) {
					lexer.nextToken();
					cmap.writingMode = lexer.getInt();
				}
				continue;
			}
			// Keywords such as begincidrange and "]" arrive as string-type tokens; numbers and
			// other tokens outside a section are passed over.
			if (type != PostScriptLexer.TYPE_STRING) {
				continue;
			}
			String op = lexer.getStringValue();
			if (op.equals("endcmap")) {
				break;
			} else if (op.equals("usecmap") && lastName != null && lastName.startsWith("Identity")) {
				cmap.identity = true;
				cmap.codespaces.add(new int[] { 0, 0xFFFF, 2 });
			} else if (op.equals("begincodespacerange")) {
				// The byte count of the low bound becomes the code length, so <00> <80> is a
				// one-byte range 0..0x80.
				while (next(lexer)) {
					byte[] low = lexer.getBytes();
					lexer.nextToken();
					cmap.codespaces.add(new int[] { toInt(low), toInt(lexer.getBytes()), low.length });
				}
			} else if (op.equals("begincidrange")) {
				// Entries are low, high and first CID: <0000> <00FF> 100 makes toCid map 0x0005 to
				// 105.
				while (next(lexer)) {
					int low = toInt(lexer.getBytes());
					lexer.nextToken();
					int high = toInt(lexer.getBytes());
					lexer.nextToken();
					cmap.cidRanges.add(new int[] { low, high, lexer.getInt() });
				}
			} else if (op.equals("begincidchar")) {
				while (next(lexer)) {
					int code = toInt(lexer.getBytes());
					lexer.nextToken();
					cmap.cids.put(code, lexer.getInt());
				}
			} else if (op.equals("beginbfchar")) {
				// The destination is a hex string or a glyph name; putUnicode handles both.
				while (next(lexer)) {
					int code = toInt(lexer.getBytes());
					lexer.nextToken();
					cmap.putUnicode(code, lexer);
				}
			} else if (op.equals("beginbfrange")) {
				while (next(lexer)) {
					int low = toInt(lexer.getBytes());
					lexer.nextToken();
					int high = toInt(lexer.getBytes());
					lexer.nextToken();
					// Hex destination: the last byte of a copy rises by one per code, so <0041>
					// <0043> <0061> maps 0x41, 0x42 and 0x43 to "a", "b" and "c"; at most 0x10000
					// codes are filled.
					if (lexer.getType() == PostScriptLexer.TYPE_BYTES) {
						byte[] dst = lexer.getBytes().clone();
						for (int code = low; code <= high && code - low < 0x10000; code++) {
							cmap.unicodes.put(code, utf16(dst));
							dst[dst.length - 1]++;
						}
					} else {
						for (int code = low; code <= high; code++) {
							lexer.nextToken();
							if (lexer.getType() == PostScriptLexer.TYPE_STRING && "]".equals(lexer.getStringValue())) {
								break;
							}
							cmap.putUnicode(code, lexer);
						}
						if (!"]".equals(lexer.getStringValue())) {
							lexer.nextToken();
						}
					}
				}
			}
		}
		return cmap;
	}

	/** Reads the next token; false at the end of a begin...end section. */
	private static boolean next(PostScriptLexer lexer) throws Exception {
		lexer.nextToken();
		return lexer.getType() == PostScriptLexer.TYPE_BYTES;
	}

	/**
	 * A name goes through the glyph list and is kept as a single char; an unknown name or another
	 * token type adds nothing.
	 */
	private void putUnicode(int code, PostScriptLexer lexer) {
		if (lexer.getType() == PostScriptLexer.TYPE_BYTES) {
			unicodes.put(code, utf16(lexer.getBytes()));
		} else if (lexer.getType() == PostScriptLexer.TYPE_NAME) {
			Integer u = GlyphList.getCode(lexer.getName());
			if (u != null) {
				unicodes.put(code, String.valueOf((char) u.intValue()));
			}
		}
	}

	/**
	 * Splits a string's bytes into codes: the shortest prefix that lies in a codespace range, one
	 * byte when none does. Returns the number of codes; their byte counts go into lengths.
	 */
	int decode(char[] bytes, int[] codes, int[] lengths) {
		int count = 0;
		int i = 0;
		while (i < bytes.length) {
			int code = 0;
			int length = 0;
			// Tries 1-, 2-, 3- and 4-byte prefixes in turn and stops at the first that lies in a
			// range of that same byte count. With ranges <00>-<80> and <8140>-<9FFC>, the bytes 81
			// 40 fail at n=1 (0x81 > 0x80) and match at n=2 as 0x8140.
			for (int n = 1; n <= 4 && i + n <= bytes.length && length == 0; n++) {
				code = (code << 8) | (bytes[i + n - 1] & 0xFF);
				for (int[] range : codespaces) {
					if (range[2] == n && code >= range[0] && code <= range[1]) {
						length = n;
						break;
					}
				}
			}
			// No range matched: take the byte count of the first range, capped at the bytes left,
			// or one byte when there are no ranges.
			if (length == 0) {
				length = codespaces.isEmpty() ? 1 : Math.min(codespaces.get(0)[2], bytes.length - i);
				code = 0;
				for (int n = 0; n < length; n++) {
					code = (code << 8) | (bytes[i + n] & 0xFF);
				}
			}
			// The caller's arrays need a slot per code; bytes.length slots are enough while each
			// code is at least one byte.
			codes[count] = code;
			lengths[count++] = length;
			i += length;
		}
		return count;
	}

	/**
	 * Order: identity, then cidchar, then the first range that holds the code; CID 0 when nothing
	 * matches.
	 */
	int toCid(int code) {
		if (identity) {
			return code;
		}
		Integer cid = cids.get(code);
		if (cid != null) {
			return cid;
		}
		for (int[] range : cidRanges) {
			if (code >= range[0] && code <= range[1]) {
				return range[2] + code - range[0];
			}
		}
		return 0;
	}

	/** The unicode text of a code, or null. */
	String toUnicode(int code) {
		return unicodes.get(code);
	}
}
