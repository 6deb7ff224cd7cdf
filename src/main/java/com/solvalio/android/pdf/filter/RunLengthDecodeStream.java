/*
 * Expands run-length data. A length byte 0..127 copies that many plus one literal bytes, 129..255
 * repeats the next byte 257 minus that many times, and 128 ends the data. decodeRunLength does
 * this over a whole array. fill decodes one run per call and, when capture is on, records every
 * encoded byte it reads for getCapturedBytes.
 */
package com.solvalio.android.pdf.filter;

import com.solvalio.android.pdf.parser.ByteArrayBuffer;

import java.io.IOException;
import java.io.InputStream;

public class RunLengthDecodeStream extends BufferedDecoderStream {
	private boolean captureOutput = false;
	private ByteArrayBuffer captured;

	public RunLengthDecodeStream(InputStream inp, boolean captureOutput) {
		super(inp);

		this.captureOutput = captureOutput;

		if (captureOutput) {
			captured = new ByteArrayBuffer();
		}
	}

	public static byte[] decodeRunLength(byte str[]) {
		ByteArrayBuffer ba = new ByteArrayBuffer();
		int i = 0;
		int b;

		while (i < str.length) {
			b = str[i] & 0xFF;
			if (b <= 127) {
				// A literal run reaching past the array is shortened to the bytes left; e.g. a
				// length of 5 with only 3 bytes after it copies those 3.
				if (i + 1 + b + 1 >= str.length) {
					b = str.length - (i + 1) - 1;
				}
				ba.append(str, i + 1, b + 1);

				i += b + 2;
			} else if (b == 128) {
				break;
			} else {
				// E.g. a length byte of 254 repeats the next byte three times.
				for (int j = 0; j < 257 - b; j++) {
					ba.append(str[i + 1]);
				}

				i += 2;
			}
		}

		return ba.toByteArray();
	}

	@Override
	protected int fill(byte[] buffer) throws IOException {
		int len = 0;
		int b = source.read();

		if (b != -1) {
			if (captureOutput) {
				captured.append((byte) b);
			}

			if (b <= 127) {
				for (int i = 0; i < b + 1; i++) {
					int c = source.read();
					if (c == -1) {
						break;
					}

					if (captureOutput) {
						captured.append((byte) c);
					}

					buffer[len++] = (byte) c;
				}
			} else if (b != 128) {
				byte c = (byte) source.read();
				if (captureOutput) {
					captured.append(c);
				}

				for (int j = 0; j < 257 - b; j++) {
					buffer[len++] = c;
				}
			}
		}

		return len;
	}

	public byte[] getCapturedBytes() {
		return ((captured != null) ? captured.toByteArray() : null);
	}
}
