/*
 * Decodes ASCII85 text into binary in two ways: as a pull stream through fill, or in one pass over
 * a byte array through decode. Both paths skip whitespace. Each run of five characters in '!'..'u'
 * is folded into a 32-bit group using the base-85 place values in powers, and 'z' expands to four
 * zero bytes. Decoding stops at the '~>' terminator, where a short final group is rounded and
 * trimmed. The two appendTuple overloads write the top len bytes of a group, most significant
 * first, into whichever sink the caller uses.
 */
package com.solvalio.android.pdf.filter;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.PdfCharacters;
import com.solvalio.android.pdf.parser.ByteArrayBuffer;

import java.io.IOException;
import java.io.InputStream;

public class ASCII85DecodeStream extends BufferedDecoderStream {
	/**
	 * Place values 85^4 down to 85^0 for the five digit positions of a group; each digit's value
	 * is its character minus 33.
	 */
	private static final int powers[] = { 52200625, 52200625 / 85, 52200625 / (85 * 85), 85, 1 };

	public ASCII85DecodeStream(InputStream inp) {
		super(inp);
	}

	private void appendTuple(int tuple, int len, ByteArrayBuffer buffer) {
		switch (len) {
		case 1:
			buffer.append((byte) ((tuple >> 24) & 0xFF));
			break;
		case 2:
			buffer.append((byte) ((tuple >> 24) & 0xFF));
			buffer.append((byte) ((tuple >> 16) & 0xFF));
			break;
		case 3:
			buffer.append((byte) ((tuple >> 24) & 0xFF));
			buffer.append((byte) ((tuple >> 16) & 0xFF));
			buffer.append((byte) ((tuple >> 8) & 0xFF));
			break;
		case 4:
			buffer.append((byte) ((tuple >> 24) & 0xFF));
			buffer.append((byte) ((tuple >> 16) & 0xFF));
			buffer.append((byte) ((tuple >> 8) & 0xFF));
			buffer.append((byte) (tuple & 0xFF));
			break;
		default:
			break;
		}
	}

	/**
	 * The caller must leave len free slots from offset; any len outside 1..4 writes nothing.
	 */
	private void appendTuple(int tuple, int len, byte buffer[], int offset) {
		switch (len) {
		case 1:
			buffer[offset] = (byte) ((tuple >> 24) & 0xFF);
			break;
		case 2:
			buffer[offset] = (byte) ((tuple >> 24) & 0xFF);
			buffer[offset + 1] = (byte) ((tuple >> 16) & 0xFF);
			break;
		case 3:
			buffer[offset] = (byte) ((tuple >> 24) & 0xFF);
			buffer[offset + 1] = (byte) ((tuple >> 16) & 0xFF);
			buffer[offset + 2] = (byte) ((tuple >> 8) & 0xFF);
			break;
		case 4:
			buffer[offset] = (byte) ((tuple >> 24) & 0xFF);
			buffer[offset + 1] = (byte) ((tuple >> 16) & 0xFF);
			buffer[offset + 2] = (byte) ((tuple >> 8) & 0xFF);
			buffer[offset + 3] = (byte) (tuple & 0xFF);
			break;
		default:
			break;
		}
	}

	/**
	 * Decodes as many groups as fit into buffer and returns the byte count, or EOF when nothing
	 * was decoded.
	 */
	@Override
	protected int fill(byte[] buffer) throws IOException {
		int ch = readNextChar();
		int tuple = 0;
		int tc = 0;
		int buffptr = 0;

		while (ch != -1) {
			if (ch >= '!' && ch <= 'u') {
				tuple += powers[tc++] * (ch - 33);
				if (tc == 5) {
					appendTuple(tuple, 4, buffer, buffptr);
					buffptr += 4;

					tuple = 0;
					tc = 0;
				}
			} else if (ch == 'z') {
				// 'z' is accepted only between groups; inside a partial group it is an error.
				if (tc != 0) {
					throw new IOException("Invalid ASCII85 stream.");
				}

				buffer[buffptr] = 0;
				buffer[buffptr + 1] = 0;
				buffer[buffptr + 2] = 0;
				buffer[buffptr + 3] = 0;
				buffptr += 4;
			} else if (ch == '~') {
				ch = readNextChar();

				if (ch == '>') {
					// A final group of tc characters carries tc-1 bytes. One unit in the place of
					// the last digit read is added before those bytes are taken; e.g. two
					// characters make tc 1, add powers[1] and emit one byte.
					if (tc > 0) {
						tc--;
						tuple += powers[tc];
						appendTuple(tuple, tc, buffer, buffptr);
						buffptr += tc;
					}
				} else {
					throw new IOException("Invalid ASCII85 stream.");
				}
				return buffptr;
			}

			// Returns while at least five slots are still free, so the next full group or 'z'
			// always fits.
			if (buffptr >= buffer.length - 4) {
				return buffptr;
			}

			ch = readNextChar();
		}

		// Input that ends without '~>' still emits tc-1 bytes from a partial group of two or more
		// characters, without the rounding done at the terminator.
		if (tc > 1) {
			appendTuple(tuple, --tc, buffer, buffptr);
		}

		// no more input
		if (buffptr == 0) {
			buffptr = EOF;
		}

		return buffptr;
	}

	/**
	 * Reads the next non-whitespace character from the source stream.
	 * 
	 * @return The next non-whitespace character from the source stream.
	 * @throws IOException
	 */
	public int readNextChar() throws IOException {
		int ch = source.read();
		// Skip whitespace characters
		while ((ch != -1) && (PdfCharacters.isWhitespace((char) ch)))
			ch = source.read();
		return ch;

	}

	/**
	 * Applies the same character rules as fill, but output grows in a ByteArrayBuffer, so there is
	 * no size limit, and errors surface as PDFException.
	 */
	public byte[] decode(byte str[]) throws PDFException {
		ByteArrayBuffer ba = new ByteArrayBuffer(128);
		Ascii85Scanner tokenizer = new Ascii85Scanner(str);

		int tuple = 0;
		int tc = 0;
		int ch;

		ch = tokenizer.nextChar();
		while (ch != -1) {
			if (ch >= '!' && ch <= 'u') {
				tuple += powers[tc++] * (ch - 33);
				if (tc == 5) {
					appendTuple(tuple, 4, ba);

					tuple = 0;
					tc = 0;
				}
			} else if (ch == 'z') {
				if (tc != 0) {
					throw new PDFException("Invalid ASCII85 stream.");
				}
				ba.append(new byte[4]);
			} else if (ch == '~') {
				ch = tokenizer.nextChar();

				if (ch == '>') {
					if (tc > 0) {
						tc--;
						tuple += powers[tc];
						appendTuple(tuple, tc, ba);
					}
				} else {
					throw new PDFException("Invalid ASCII85 stream.");
				}
				return ba.toByteArray();
			}

			ch = tokenizer.nextChar();
		}

		if (tc > 1) {
			appendTuple(tuple, --tc, ba);
		}

		return ba.toByteArray();
	}

	/**
	 * Walks the array once, returning each non-whitespace byte as 0..255 and -1 after the last.
	 */
	private class Ascii85Scanner {
		private byte[] input;
		private int pos;

		public Ascii85Scanner(byte[] input) {
			this.input = input;
			pos = 0;
		}

		public int nextChar() {
			int ch;

			while (pos < input.length) {
				ch = input[pos++] & 0xFF;
				if (!PdfCharacters.isWhitespace((char) ch))
					return ch;
			}

			return -1;
		}
	}
}
