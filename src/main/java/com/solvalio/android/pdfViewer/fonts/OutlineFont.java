/*
 * Loads an embedded Type 1 or CFF font program into a list of charstrings indexed by glyph index.
 * It also builds tables that lead from glyph name, unicode, CID and the program's own 256-code
 * encoding to that index. PdfFont's width and drawing calls turn a code into a glyph index through
 * glyphOf, and outline interprets that glyph's charstring once, caching both its Path and its
 * advance. Outlines are in glyph space and are mapped to text space by fontMatrix and then by the
 * font size. The interpreter is also given this object and can fetch outlines by unicode through
 * drawGlyph(char, Path).
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.solvalio.android.pdfViewer.fonts.charstring.CffIndex;
import com.solvalio.android.pdfViewer.fonts.charstring.CffReader;
import com.solvalio.android.pdfViewer.fonts.charstring.CharStringInterpreter;
import com.solvalio.android.pdfViewer.fonts.charstring.EexecInputStream;
import com.solvalio.android.pdfViewer.fonts.charstring.FontParams;
import com.solvalio.android.pdfViewer.fonts.charstring.GlyphProvider;
import com.solvalio.android.pdfViewer.fonts.charstring.PostScriptLexer;
import com.solvalio.android.pdfViewer.fonts.encodings.GlyphEncoding;
import com.solvalio.android.pdfViewer.fonts.encodings.GlyphList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A font drawn from the glyph outlines of an embedded Type 1 (FontFile) or CFF (FontFile3:
 * Type1C, CIDFontType0C) font program, through the charstring interpreter.
 */
class OutlineFont extends PdfFont implements GlyphProvider {
	/** 1 for Type 1 charstrings, 2 for CFF. */
	private final int charstringType;
	/**
	 * Position in the list is the glyph index; a Type 1 entry is decrypted but still starts with
	 * its lenIV bytes, which outline skips.
	 */
	private final List<byte[]> charStrings = new ArrayList<byte[]>();
	/**
	 * Parallel to charStrings for name-keyed fonts; stays empty for a CID-keyed CFF font.
	 */
	private final List<String> names = new ArrayList<String>();
	private CffReader cff;
	private final FontParams params;
	/**
	 * Replaced by /lenIV from the encrypted part when present.
	 */
	private int lenIV = 4;
	/**
	 * Replaced by the program's /FontMatrix or the CFF font matrix.
	 */
	private float[] fontMatrix = { 0.001f, 0, 0, 0.001f, 0, 0 };
	/** The program's own encoding: glyph index by code (-1 where none). */
	private final int[] builtIn = new int[256];
	/**
	 * Duplicate names keep the first glyph index, because addName only puts absent keys.
	 */
	private final HashMap<String, Integer> glyphsByName = new HashMap<String, Integer>();
	private final HashMap<Integer, Integer> glyphsByUnicode = new HashMap<Integer, Integer>();
	/**
	 * Set only for a CID-keyed CFF font, mapping each CID from the charset to its glyph index.
	 */
	private HashMap<Integer, Integer> glyphsByCid;
	/**
	 * Filled by outline; a charstring that fails to interpret is cached as an empty Path with no
	 * advance.
	 */
	private final HashMap<Integer, Path> paths = new HashMap<Integer, Path>();
	private final HashMap<Integer, Integer> advances = new HashMap<Integer, Integer>();

	/** Reads a Type 1 font program (cleartext part, then the eexec-encrypted part). */
	static OutlineFont type1(byte[] data) throws Exception {
		return new OutlineFont(data, 1);
	}

	/** Reads a CFF font program. */
	static OutlineFont cff(byte[] data) throws Exception {
		return new OutlineFont(data, 2);
	}

	private OutlineFont(byte[] data, int type) throws Exception {
		charstringType = type;
		if (type == 2) {
			cff = new CffReader(data);
			cff.readFont();
			params = cff.params;
			fontMatrix = cff.fontMatrix;
			CffIndex index = cff.charStrings;
			for (int gid = 0; gid < index.getCount(); gid++) {
				// Each charstring is copied out in full, so later lookups work on plain byte
				// arrays for both font kinds.
				charStrings.add(readAll(index.getCharString(gid, 0)));
			}
			// Glyph names mean a name-keyed CFF font; without them the font is CID-keyed and the
			// builtIn encoding is not filled.
			if (cff.glyphNames != null) {
				for (int gid = 0; gid < cff.glyphNames.length; gid++) {
					addName(cff.glyphNames[gid], gid);
				}
				if (cff.encoding != null) {
					for (int code = 0; code < 256; code++) {
						// Codes that map to glyph 0 or to nothing become -1, so a non-negative
						// builtIn entry always names a real glyph.
						builtIn[code] = cff.encoding[code] > 0 ? cff.encoding[code] : -1;
					}
				} else {
					useStandardEncoding();
				}
			} else {
				glyphsByCid = new HashMap<Integer, Integer>();
				for (int gid = 0; gid < cff.cids.length; gid++) {
					glyphsByCid.put(cff.cids[gid], gid);
				}
			}
		} else {
			params = new FontParams();
			readType1(stripPfbHeaders(data));
			// The single lenIV read from the program becomes the params' lenIVs array.
			params.lenIVs = new int[] { lenIV };
		}
	}

	/**
	 * The buffer size comes from available(), and the stream is then read one byte at a time.
	 */
	private static byte[] readAll(InputStream in) throws Exception {
		byte[] bytes = new byte[in.available()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) in.read();
		}
		return bytes;
	}

	/**
	 * names.add appends, so callers must pass gids in order from 0 for names.get(gid) to return
	 * this glyph's name.
	 */
	private void addName(String glyphName, int gid) {
		names.add(glyphName);
		if (!glyphsByName.containsKey(glyphName)) {
			glyphsByName.put(glyphName, gid);
		}
		Integer unicode = GlyphList.getCode(glyphName);
		if (unicode != null && !glyphsByUnicode.containsKey(unicode)) {
			glyphsByUnicode.put(unicode, gid);
		}
	}

	/**
	 * Must run after addName has filled glyphsByUnicode: code 65 gives 'A' from the table, and
	 * then whatever glyph carries that unicode.
	 */
	private void useStandardEncoding() {
		char[] table = GlyphEncoding.findByName("StandardEncoding").getCharTable();
		for (int code = 0; code < 256; code++) {
			Integer gid = glyphsByUnicode.get((int) table[code]);
			builtIn[code] = table[code] != 0 && gid != null ? gid : -1;
		}
	}

	/** A PFB file's segments joined without their 6-byte headers. */
	private static byte[] stripPfbHeaders(byte[] data) {
		// Data that does not start with a PFB segment marker is returned unchanged.
		if (data.length < 6 || (data[0] & 0xFF) != 0x80) {
			return data;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pos = 0;
		// Each segment header is 0x80, a type byte and a 4-byte little-endian length; the loop
		// stops at type 3 or at any byte that is not a marker.
		while (pos + 6 <= data.length && (data[pos] & 0xFF) == 0x80 && data[pos + 1] != 3) {
			int length = (data[pos + 2] & 0xFF) | ((data[pos + 3] & 0xFF) << 8) | ((data[pos + 4] & 0xFF) << 16)
					| ((data[pos + 5] & 0xFF) << 24);
			// A truncated last segment is cut to the bytes that remain.
			length = Math.min(length, data.length - pos - 6);
			out.write(data, pos + 6, length);
			pos += 6 + length;
		}
		return out.toByteArray();
	}

	private static int indexOf(byte[] data, String text) {
		byte[] pattern = text.getBytes();
		for (int i = 0; i + pattern.length <= data.length; i++) {
			int k = 0;
			while (k < pattern.length && data[i + k] == pattern[k]) {
				k++;
			}
			if (k == pattern.length) {
				return i;
			}
		}
		return -1;
	}

	private void readType1(byte[] data) throws Exception {
		// The first "eexec" divides the cleartext part from the encrypted part.
		int eexec = indexOf(data, "eexec");
		if (eexec < 0) {
			throw new Exception("Type 1 font without eexec");
		}
		String[] encodingNames = new String[256];
		PostScriptLexer clear = new PostScriptLexer(new ByteArrayInputStream(data, 0, eexec));
		boolean standard = true;
		for (clear.nextToken(); clear.getType() != PostScriptLexer.TYPE_EOF; clear.nextToken()) {
			if (clear.getType() != PostScriptLexer.TYPE_NAME) {
				continue;
			}
			if (clear.getName().equals("FontMatrix")) {
				// Skips the one token before the numbers, then reads six numbers into the matrix.
				clear.nextToken();
				float[] matrix = new float[6];
				for (int i = 0; i < 6; i++) {
					clear.nextToken();
					matrix[i] = clear.getNumber();
				}
				fontMatrix = matrix;
			} else if (clear.getName().equals("Encoding")) {
				clear.nextToken();
				// Any value other than StandardEncoding starts a scan of "dup code /name put"
				// entries that ends at "def".
				standard = "StandardEncoding".equals(clear.getStringValue());
				while (!standard && clear.getType() != PostScriptLexer.TYPE_EOF
						&& !(clear.getType() == PostScriptLexer.TYPE_STRING && "def".equals(clear.getStringValue()))) {
					if (clear.getType() == PostScriptLexer.TYPE_STRING && "dup".equals(clear.getStringValue())) {
						clear.nextToken();
						int code = clear.getInt();
						clear.nextToken();
						// Codes outside 0..255, or entries without a name, are ignored.
						if (clear.getType() == PostScriptLexer.TYPE_NAME && code >= 0 && code < 256) {
							encodingNames[code] = clear.getName();
						}
					}
					clear.nextToken();
				}
			}
		}
		// Decryption starts right after the five bytes of "eexec".
		PostScriptLexer lexer = new PostScriptLexer(new EexecInputStream(
				new ByteArrayInputStream(data, eexec + 5, data.length - eexec - 5), false));
		for (lexer.nextToken(); lexer.getType() != PostScriptLexer.TYPE_EOF; lexer.nextToken()) {
			if (lexer.getType() != PostScriptLexer.TYPE_NAME) {
				continue;
			}
			if (lexer.getName().equals("lenIV")) {
				lexer.nextToken();
				lenIV = lexer.getInt();
			} else if (lexer.getName().equals("Subrs")) {
				lexer.nextToken();
				// The Type 1 Subrs become the one local subroutine index.
				params.localSubrs = new CffIndex[] { new CffIndex(lexer) };
			} else if (lexer.getName().equals("CharStrings")) {
				readCharStrings(lexer);
				// Nothing after the CharStrings dictionary is read.
				break;
			}
		}
		// This must follow readCharStrings, since both branches look glyphs up in the maps it
		// fills.
		if (standard) {
			useStandardEncoding();
		} else {
			for (int code = 0; code < 256; code++) {
				Integer gid = encodingNames[code] != null ? glyphsByName.get(encodingNames[code]) : null;
				builtIn[code] = gid != null ? gid : -1;
			}
		}
	}

	/** Reads "/name length RD binary ND" entries up to "end". */
	private void readCharStrings(PostScriptLexer lexer) throws Exception {
		lexer.nextToken();
		// The token after CharStrings is taken as the glyph count and caps the loop.
		int count = lexer.getInt();
		while (charStrings.size() < count) {
			lexer.nextToken();
			if (lexer.getType() == PostScriptLexer.TYPE_EOF
					|| (lexer.getType() == PostScriptLexer.TYPE_STRING && "end".equals(lexer.getStringValue()))) {
				break;
			}
			if (lexer.getType() != PostScriptLexer.TYPE_NAME) {
				continue;
			}
			String glyphName = lexer.getName();
			lexer.nextToken();
			int length = lexer.getInt();
			lexer.nextToken(); // RD
			// The separator byte after RD and the binary bytes are read straight from the source,
			// so the lexer never tokenizes charstring data.
			lexer.getSource().read();
			byte[] bytes = new byte[length];
			for (int i = 0; i < length; i++) {
				bytes[i] = (byte) lexer.getSource().read();
			}
			// Decrypts in place; the leading lenIV bytes stay in the array.
			EexecInputStream.decryptRange(bytes, 0, length - 1);
			// The gid is the list size before the add, which keeps names and charStrings aligned.
			addName(glyphName, charStrings.size());
			charStrings.add(bytes);
		}
	}

	/** Takes the unicode of the codes that the program's own encoding names. */
	void applyBuiltInEncoding() {
		for (int code = 0; code < 256; code++) {
			// Only codes without a /Differences name are filled; the size check makes this a no-op
			// for CID-keyed fonts, whose names list is empty.
			if (glyphNames[code] == null && builtIn[code] >= 0 && builtIn[code] < names.size()) {
				Integer unicode = GlyphList.getCode(names.get(builtIn[code]));
				if (unicode != null) {
					unicodes[code] = (char) unicode.intValue();
				}
			}
		}
	}

	/** The glyph index of a code, or -1. */
	private int glyphOf(int code, int cid) {
		// Composite fonts use the CID, either through glyphsByCid or directly as the glyph index.
		// Simple fonts try the /Differences name, then the program's encoding, then the code's
		// unicode. Codes of 256 and up without a CMap find no glyph.
		Integer gid = null;
		if (cmap != null) {
			gid = glyphsByCid != null ? glyphsByCid.get(cid) : Integer.valueOf(cid);
		} else if (code < 256) {
			if (glyphNames[code] != null) {
				gid = glyphsByName.get(glyphNames[code]);
			}
			if (gid == null && builtInEncoding && builtIn[code] >= 0) {
				gid = builtIn[code];
			}
			if (gid == null && unicodes[code] != 0) {
				gid = glyphsByUnicode.get((int) unicodes[code]);
			}
		}
		if (gid == null || gid < 0 || gid >= charStrings.size()) {
			return -1;
		}
		// .notdef draws nothing: glyph 0 of a CFF font, the glyph of that name in a Type 1 font
		boolean notdef = charstringType == 2 ? gid == 0 : ".notdef".equals(names.get(gid));
		return notdef ? -1 : gid;
	}

	/** The outline of a glyph in glyph space, and its advance in advances. */
	private Path outline(int gid) {
		Path path = paths.get(gid);
		if (path == null) {
			path = new Path();
			byte[] bytes = charStrings.get(gid);
			// Type 1 skips its lenIV leading bytes: with lenIV 4, a 20-byte charstring is
			// interpreted from byte 4 for 16 bytes.
			int skip = charstringType == 1 ? lenIV : 0;
			// Type 1 fonts use font dictionary 0.
			int fd = cff != null ? cff.getFontDictIndex(gid) : 0;
			try {
				int advance = new CharStringInterpreter(bytes, skip, bytes.length - skip, charstringType, fd, params, this)
						.decodeGlyph(path, charstringType);
				advances.put(gid, advance);
			} catch (Exception e) {
				path = new Path();
			}
			paths.put(gid, path);
		}
		return path;
	}

	@Override
	public void drawGlyph(char glyph, Path path) throws Exception {
		// Looks up only by unicode and adds nothing when no glyph has it; the outline is appended
		// in glyph space.
		Integer gid = glyphsByUnicode.get((int) glyph);
		if (gid != null) {
			path.addPath(outline(gid));
		}
	}

	@Override
	protected float programWidth(int code, int cid) {
		int gid = glyphOf(code, cid);
		if (gid < 0) {
			return defaultWidth;
		}
		// Called to fill the advances cache.
		outline(gid);
		Integer advance = advances.get(gid);
		// Converts to 1000-per-em units: with a 1/2048 matrix, an advance of 1024 gives 1024 ×
		// (1/2048) × 1000 = 500.
		return advance != null ? advance * fontMatrix[0] * 1000 : defaultWidth;
	}

	@Override
	protected void drawGlyph(Canvas canvas, int code, int cid, float x, float y, Paint paint) {
		int gid = glyphOf(code, cid);
		if (gid < 0) {
			return;
		}
		Matrix matrix = new Matrix();
		// Android's Matrix is row-major, so the PDF matrix [a b c d e f] is laid out as rows (a c
		// e), (b d f), (0 0 1), which gives x' = a·x + c·y + e. It is then scaled by the font size
		// and moved to the glyph origin, with y kept up as in text space.
		matrix.setValues(new float[] { fontMatrix[0], fontMatrix[2], fontMatrix[4], fontMatrix[1], fontMatrix[3],
				fontMatrix[5], 0, 0, 1 });
		matrix.postScale(fontSize, fontSize);
		matrix.postTranslate(x, y);
		Path path = new Path();
		outline(gid).transform(matrix, path);
		canvas.drawPath(path, paint);
	}
}
