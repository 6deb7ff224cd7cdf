package com.solvalio.android.pdfViewer.fonts.charstring;

import static org.junit.Assert.assertEquals;

import android.graphics.Path;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/** Reading embedded font programs: eexec decryption, PostScript tokens and Type 2 charstrings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontProgramTest {
	/** Type 2 charstring bytes: a number from -107 to 107 is one byte, the number plus N. */
	private static final int N = 139, RLINETO = 5, ESCAPE = 12, ROLL = 30, ENDCHAR = 14, BLEND = 16;

	@Test
	public void eexecReadsASegmentHeaderAndEndsWithItsHexData() throws Exception {
		byte[] cipher = { (byte) 0xF1, 0x02, (byte) 0xA3, 0x7C, 0x55, 0x66 };
		// a PFB segment header: 0x80, type 2 (binary), the length low byte first
		byte[] segment = new byte[6 + cipher.length];
		// Length bytes 3 to 5 stay zero because the cipher is shorter than 256 bytes.
		segment[0] = (byte) 0x80;
		segment[1] = 2;
		segment[2] = (byte) cipher.length;
		System.arraycopy(cipher, 0, segment, 6, cipher.length);
		EexecInputStream plain = new EexecInputStream(new ByteArrayInputStream(cipher), false);
		// With the header flag set, the six header bytes are skipped and the same plain bytes come
		// out.
		EexecInputStream afterHeader = new EexecInputStream(new ByteArrayInputStream(segment), true);
		assertEquals(plain.read(), afterHeader.read());
		assertEquals(plain.read(), afterHeader.read());

		// four hex digits start the key, the next four are two bytes of data
		EexecInputStream hex = new EexecInputStream(new ByteArrayInputStream("D9D66F63".getBytes(StandardCharsets.ISO_8859_1)), false);
		hex.read();
		hex.read();
		// After the hex data the stream ends with -1.
		assertEquals(-1, hex.read());
	}

	@Test
	public void lexerReadsLongTokensAndSeeksPastBytesAndNames() throws Exception {
		// A 300-character token must come back whole.
		String longToken = "x".repeat(300);
		PostScriptLexer lexer = new PostScriptLexer(
				new ByteArrayInputStream((longToken + " dup <41> /a dup 9").getBytes(StandardCharsets.ISO_8859_1)));
		lexer.nextToken();
		assertEquals(longToken, lexer.getStringValue());
		lexer.nextToken();
		// This skips the hex string <41> and the name /a up to the second "dup", so the next token
		// is 9.
		lexer.seekToken("dup");
		lexer.nextToken();
		assertEquals(9, lexer.getInt());
	}

	/** roll moves elements up the stack, each by the shift: (10 -5 0 20) 4 2 roll gives 0 20 10 -5. */
	@Test
	public void rollShiftsEveryElementUp() throws Exception {
		// The second roll turns 0 10 0 20 into 0 20 10 0, so the lines continue from (10, 15).
		RectF bounds = bounds(new FontParams(), 10 + N, -5 + N, 0 + N, 20 + N, 4 + N, 2 + N, ESCAPE, ROLL, RLINETO,
				0 + N, 10 + N, 0 + N, 20 + N, 3 + N, 1 + N, ESCAPE, ROLL, RLINETO, ENDCHAR);
		// lines to (0, 20), (10, 15), then (10, 35), (20, 35)
		assertEquals(new RectF(0, 0, 20, 35), bounds);
	}

	/** blend with three masters leaves one value per argument: here the first master's. */
	@Test
	public void blendTakesAllDeltasOffTheStack() throws Exception {
		FontParams params = new FontParams();
		// Each value takes one delta per further master. Two values take four deltas, then the
		// count 2.
		params.axisCount = 3;
		// 0x10000 is 1.0 in 16.16 fixed point, so all the weight is on the first master.
		params.blendWeights = new int[] { 0x10000, 0, 0 };
		RectF bounds = bounds(params, 10 + N, 20 + N, 1 + N, 1 + N, 1 + N, 1 + N, 2 + N, BLEND, RLINETO, ENDCHAR);
		assertEquals(new RectF(0, 0, 10, 20), bounds);
	}

	private static RectF bounds(FontParams params, int... program) throws Exception {
		byte[] data = new byte[program.length];
		for (int i = 0; i < program.length; i++) {
			// Operand bytes up to 246 wrap to negative Java bytes, but the low 8 bits are what the
			// interpreter reads.
			data[i] = (byte) program[i];
		}
		Path path = new Path();
		new CharStringInterpreter(data, 0, data.length, 2, 0, params, null).decodeGlyph(path, 2);
		RectF bounds = new RectF();
		// The path starts at the origin, so the bounds always include (0, 0).
		path.computeBounds(bounds, true);
		return bounds;
	}
}
