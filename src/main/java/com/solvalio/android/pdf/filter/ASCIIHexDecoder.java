/*
 * Turns hexadecimal text into bytes, pairing digits high nibble first, skipping every non-hex
 * character and stopping at '>'. fill does this incrementally into the caller's buffer for the
 * streaming base class, while decode works over a whole array. Both emit a lone digit just before
 * '>' as a high nibble with a zero low nibble, so "4A 5>" gives 0x4A then 0x50.
 */
package com.solvalio.android.pdf.filter;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.parser.ByteArrayBuffer;
import com.solvalio.android.pdf.parser.PdfNumbers;

import java.io.IOException;
import java.io.InputStream;

public class ASCIIHexDecoder extends BufferedDecoderStream {

	public ASCIIHexDecoder(InputStream ins) {
		super(ins);
	}

	@Override
	protected int fill(byte[] outbuf) throws IOException {
		int b = source.read();
		while (b != -1 && !PdfNumbers.isHexDigit(b)) {
			b = source.read();
		}

		int cnt = 0;
		// hi is true while waiting for a byte's first digit; temp holds that digit already shifted
		// into the upper nibble.
		boolean hi = true;
		int temp = 0;
		while (b != -1 && cnt < outbuf.length) {
			if (b == '>') {
				if (!hi) {
					outbuf[cnt] = (byte) temp;
					cnt++;
				}
				break;
			}
			if (!PdfNumbers.isHexDigit(b)) {
				b = source.read();
				continue;
			}
			if (hi) {
				temp = PdfNumbers.hexValue(b) << 4;
				hi = false;
			} else {
				outbuf[cnt] = (byte) (temp + PdfNumbers.hexValue(b));
				cnt++;
				hi = true;
				temp = 0;
			}

			// a full buffer stops before the next character, which the next fill reads
			if (cnt < outbuf.length)
				b = source.read();

		}
		// This is the number of bytes written, which is 0 when the source runs out before any hex
		// digit.
		return cnt;
	}

	public static byte[] decode(byte[] data) throws PDFException {
		ByteArrayBuffer buf = new ByteArrayBuffer();
		int i = 0;
		while (i < data.length && !PdfNumbers.isHexDigit(data[i] & 0xFF)) {
			i++;
		}

		boolean hi = true;
		int temp = 0;
		for (; i < data.length; i++) {
			int b = data[i] & 0xFF;
			if (b == '>') {
				if (!hi)
					buf.append((byte) temp);
				break;
			}
			if (!PdfNumbers.isHexDigit(b)) {
				continue;
			}
			if (hi) {
				temp = PdfNumbers.hexValue(b) << 4;
				hi = false;
			} else {
				buf.append((byte) (temp + PdfNumbers.hexValue(b)));
				hi = true;
				temp = 0;
			}
		}
		return buf.toByteArray();
	}
}
