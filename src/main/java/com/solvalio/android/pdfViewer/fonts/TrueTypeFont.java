/*
 * Wraps an embedded TrueType program in an Android Font for drawing, and parses its cmap table
 * itself to find glyph indexes. The constructor copies the bytes into a direct buffer for
 * Font.Builder, then reads the (3,1), (3,0) and (1,0) subtables into maps keyed by platform and
 * encoding. glyphOf picks a glyph index from the CID, or for simple fonts from the code's unicode
 * and the raw code. drawGlyph then draws that single glyph, and widths still come from PdfFont.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.fonts.Font;

import com.solvalio.android.pdfViewer.fonts.encodings.GlyphEncoding;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * A font drawn from an embedded TrueType program (FontFile2) through Android's font API, by
 * glyph index: the codes map to glyphs through the program's cmap subtables, or for CIDFontType2
 * through the CIDToGIDMap.
 */
class TrueTypeFont extends PdfFont {
	private final Font font;
	/** cmap subtables by platform * 256 + encoding: (3,1), (3,0), (1,0). */
	private final HashMap<Integer, HashMap<Integer, Integer>> cmaps = new HashMap<Integer, HashMap<Integer, Integer>>();
	/** For CIDFontType2, the CIDToGIDMap stream's glyph indexes; null for the identity. */
	int[] cidToGid;
	private final byte[] data;

	TrueTypeFont(byte[] data) throws Exception {
		this.data = data;
		ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
		buffer.put(data);
		buffer.rewind();
		font = new Font.Builder(buffer).build();
		// Without a cmap table every lookup gives 0, so simple-font codes draw nothing.
		int cmapTable = findTable(data, "cmap");
		if (cmapTable >= 0) {
			readCmap(cmapTable);
		}
	}

	/** The offset of an OpenType table, or -1. */
	static int findTable(byte[] data, String tag) throws Exception {
		// The table count is at offset 4 and the 16-byte table records start at 12; the offset
		// field sits 8 bytes into a record, after the tag and checksum.
		int tables = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
		for (int t = 0; t < tables; t++) {
			int record = 12 + 16 * t;
			if (new String(data, record, 4, "ISO-8859-1").equals(tag)) {
				return ((data[record + 8] & 0xFF) << 24) | ((data[record + 9] & 0xFF) << 16)
						| ((data[record + 10] & 0xFF) << 8) | (data[record + 11] & 0xFF);
			}
		}
		return -1;
	}

	private int u16(int pos) {
		return ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
	}

	private long u32(int pos) {
		return ((long) u16(pos) << 16) | u16(pos + 2);
	}

	private void readCmap(int cmap) {
		int count = u16(cmap + 2);
		for (int i = 0; i < count; i++) {
			int platform = u16(cmap + 4 + 8 * i);
			int encoding = u16(cmap + 6 + 8 * i);
			int key = platform * 256 + encoding;
			// Other subtables are ignored, and only the first subtable of each key is kept.
			if (key != 0x301 && key != 0x300 && key != 0x100 || cmaps.containsKey(key)) {
				continue;
			}
			HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
			// Subtable offsets count from the start of the cmap table.
			int sub = cmap + (int) u32(cmap + 8 + 8 * i);
			int format = u16(sub);
			if (format == 0) {
				for (int c = 0; c < 256; c++) {
					map.put(c, data[sub + 6 + c] & 0xFF);
				}
			} else if (format == 4) {
				// The arrays follow segCountX2: end codes from 14, a 2-byte pad, then start codes,
				// deltas and range offsets.
				int segments = u16(sub + 6) / 2;
				int ends = sub + 14, starts = ends + 2 * segments + 2, deltas = starts + 2 * segments,
						ranges = deltas + 2 * segments;
				for (int s = 0; s < segments; s++) {
					int end = u16(ends + 2 * s), start = u16(starts + 2 * s), delta = u16(deltas + 2 * s),
							rangeOffset = u16(ranges + 2 * s);
					for (int c = start; c <= end && c != 0xFFFF; c++) {
						int gid;
						if (rangeOffset == 0) {
							gid = (c + delta) & 0xFFFF;
						} else {
							// A range offset counts from its own position: with offset 8 and c =
							// start + 1, the glyph is read at ranges + 2s + 8 + 2.
							int at = ranges + 2 * s + rangeOffset + 2 * (c - start);
							gid = at + 1 < data.length ? u16(at) : 0;
							// Delta arithmetic wraps at 16 bits, and a glyph of 0 stays 0.
							gid = gid != 0 ? (gid + delta) & 0xFFFF : 0;
						}
						map.put(c, gid);
					}
				}
			} else if (format == 6) {
				int first = u16(sub + 6);
				int n = u16(sub + 8);
				for (int c = 0; c < n; c++) {
					map.put(first + c, u16(sub + 10 + 2 * c));
				}
			}
			cmaps.put(key, map);
		}
	}

	private int lookup(int key, int c) {
		HashMap<Integer, Integer> map = cmaps.get(key);
		Integer gid = map != null ? map.get(c) : null;
		return gid != null ? gid : 0;
	}

	/** The glyph index of a code, 0 when none. */
	private int glyphOf(int code, int cid) {
		if (cmap != null) {
			// CIDs beyond the CIDToGIDMap give glyph 0.
			return cidToGid == null ? cid : cid < cidToGid.length ? cidToGid[cid] : 0;
		}
		int gid = 0;
		// The unicode lookup through (3,1) and MacRoman comes first unless the program's own
		// encoding is used. Then the raw code is tried in (3,0) with the 0xF000, 0xF100 and 0xF200
		// offsets: code 0x41 tries 0x41, 0xF041, 0xF141 and 0xF241.
		if (code < 256 && unicodes[code] != 0 && !builtInEncoding) {
			gid = lookup(0x301, unicodes[code]);
			if (gid == 0 && cmaps.containsKey(0x100)) {
				int macCode = GlyphEncoding.findByName("MacRomanEncoding").codeOf(unicodes[code]);
				gid = macCode > 0 ? lookup(0x100, macCode) : 0;
			}
		}
		for (int c : new int[] { code, 0xF000 + code, 0xF100 + code, 0xF200 + code }) {
			if (gid == 0) {
				gid = lookup(0x300, c);
			}
		}
		if (gid == 0) {
			gid = lookup(0x100, code);
		}
		// As a last resort (3,1) is tried by unicode even when builtInEncoding is set.
		if (gid == 0 && code < 256 && unicodes[code] != 0) {
			gid = lookup(0x301, unicodes[code]);
		}
		return gid;
	}

	@Override
	protected void drawGlyph(Canvas canvas, int code, int cid, float x, float y, Paint paint) {
		int gid = glyphOf(code, cid);
		// Glyph 0 stands for no mapping and is not drawn.
		if (gid == 0) {
			return;
		}
		paint.setTextSize(fontSize);
		canvas.save();
		canvas.translate(x, y);
		// The flip turns the y-up text space into the canvas's y-down glyph drawing.
		canvas.scale(1, -1);
		canvas.drawGlyphs(new int[] { gid }, 0, new float[] { 0, 0 }, 0, 1, font, paint);
		canvas.restore();
	}
}
