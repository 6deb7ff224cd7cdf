/*
 * Decodes samples through FlateDecoder, with and without a predictor, through ASCIIHexDecoder and
 * through PredictorInputStream, both as streams and with the whole-array helpers, and reads and
 * writes BitBuffer fields. The deflate and hex helpers of PDFObjectStoreTest build the input, and
 * results are compared as hex text. trickle wraps a source so that each bulk read yields one byte,
 * which checks that the decoders keep reading across short reads.
 */
package com.solvalio.android.pdf.filter;

import static com.solvalio.android.pdf.content.PDFObjectStoreTest.deflate;
import static com.solvalio.android.pdf.content.PDFObjectStoreTest.hex;
import static com.solvalio.android.pdf.content.PDFObjectStoreTest.hexOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The stream filters that PdfStream.openStream chains: ASCIIHex, Flate and the predictors. */
public class StreamFiltersTest {

	@Test
	public void tiffPredictorRowsComeBackAsTheyWere() throws Exception {
		// { colors, bits per component, columns }, then two rows as encoded and as decoded
		int[][] shapes = { { 1, 1, 16 }, { 3, 8, 2 }, { 4, 4, 2 }, { 1, 16, 2 } };
		// Worked rows: with 1-bit samples each bit is XORed with the running value, so 0080
		// becomes 00ff. With 16-bit samples ffff plus 0001 is 10000, and only 0000 is kept,
		// wrapping modulo 65536.
		String[][] rows = {
				{ "0080" + "8808", "00ff" + "f00f" },
				{ "ff0000000000" + "102030303030", "ff0000ff0000" + "102030405060" },
				{ "f0000000" + "12344444", "f000f000" + "12345678" },
				{ "ffff0001" + "12344444", "ffff0000" + "12345678" } };
		for (int i = 0; i < shapes.length; i++) {
			// Predictor 2 adds each sample to the same component of the pixel to its left, so with
			// 4 colors of 4 bits, 1234 followed by differences 4444 gives 12345678.
			PdfDictionary params = params(2, shapes[i][0], shapes[i][1], shapes[i][2]);
			String shape = shapes[i][0] + " colors, " + shapes[i][1] + " bits";
			byte[] encoded = deflate(hex(rows[i][0]));
			// The same deflated rows go through the stream decoder and the one-shot inflate, and
			// both must agree.
			assertEquals("stream, " + shape, rows[i][1], hexOf(new FlateDecoder(new ByteArrayInputStream(encoded), params).readAllBytes()));
			assertEquals("whole data, " + shape, rows[i][1], hexOf(FlateDecoder.inflate(encoded, params)));
		}
	}

	@Test
	public void sourcesThatHandOutOneByteAtATimeAreReadToTheEnd() throws Exception {
		byte[] text = "Flate data read a byte at a time".getBytes(StandardCharsets.US_ASCII);
		// Null parameters mean no predictor, so the inflated bytes come back unchanged.
		assertArrayEquals(text, new FlateDecoder(trickle(deflate(text)), null).readAllBytes());
		// PNG rows: None, then Up
		byte[] png = hex("00010203" + "02010101");
		// Predictor 12 with 3 columns of one 8-bit sample gives rows of a tag byte plus 3 bytes.
		// Tag 00 leaves 010203 as it is, and tag 02 adds the row above, so 010101 becomes 020304.
		assertEquals("010203020304", hexOf(new PredictorInputStream(trickle(png), params(12, 1, 8, 3)).readAllBytes()));
	}

	@Test
	public void asciiHexStopsAtItsEndMarker() throws Exception {
		assertEquals("4142", hexOf(new ASCIIHexDecoder(new ByteArrayInputStream(bytes("41 42>"))).readAllBytes()));
		// An odd final digit is completed with 0, so 41424> yields 41 42 40; white space between
		// digits is skipped.
		assertEquals("414240", hexOf(new ASCIIHexDecoder(new ByteArrayInputStream(bytes("41424>"))).readAllBytes()));
		assertEquals("4142", hexOf(ASCIIHexDecoder.decode(bytes("4142>"))));
		// Nothing but white space before the marker gives no bytes.
		assertEquals("", hexOf(ASCIIHexDecoder.decode(bytes(" >"))));

		// more than one buffer of digits with no white space between them
		byte[] data = new byte[600];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		// The 600 bytes become 1200 digits in a row; the (byte) cast keeps the low 8 bits of i *
		// 7.
		assertEquals(hexOf(data), hexOf(new ASCIIHexDecoder(new ByteArrayInputStream(bytes(hexOf(data) + ">"))).readAllBytes()));
	}

	@Test
	public void bitFieldsAcrossAByteBoundary() {
		BitBuffer bits = new BitBuffer(hex("123456"));
		// Bits 4 to 15 of 0001 0010 0011 0100 0101 0110 are 0010 0011 0100, that is 0x234.
		assertEquals(0x234, bits.readBits(4, 12));
		byte[] data = hex("123456");
		// Writing 8 bits at offset 4 replaces the low nibble of the first byte and the high nibble
		// of the second, giving 1ab456.
		new BitBuffer(data).writeBits(4, 8, 0xab);
		assertEquals("1ab456", hexOf(data));
	}

	private static PdfDictionary params(int predictor, int colors, int bitsPerComponent, int columns) {
		PdfDictionary params = new PdfDictionary();
		params.put("Predictor", new PdfInteger(predictor));
		params.put("Colors", new PdfInteger(colors));
		params.put("BitsPerComponent", new PdfInteger(bitsPerComponent));
		params.put("Columns", new PdfInteger(columns));
		return params;
	}

	/** A source whose reads hand out at most one byte each. */
	private static InputStream trickle(byte[] data) {
		return new FilterInputStream(new ByteArrayInputStream(data)) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// Capping len at 1 holds each bulk read to one byte; single-byte read() is not
				// overridden and passes straight through.
				return super.read(b, off, Math.min(len, 1));
			}
		};
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}
}
