package com.solvalio.android.pdfViewer.fonts.charstring;

import java.io.IOException;
import java.io.InputStream;

/**
 * Each decrypted byte depends on the key left by all earlier cipher bytes, so bytes must be
 * consumed strictly in order.
 */
public class EexecInputStream extends InputStream {

	/** Magic constant required for employed crypto */
	final static int ENCRYPT_C1 = 22719;

	/** Magic constant required for employed crypto */
	final static int ENCRYPT_C2 = 52845;

	/** Chars are read from this input. */
	private InputStream source;

	/** Number of bytes remaining in the header. */
	int headerRemaining;

	/** A current key used for decryption. */
	char key;

	/** true if we are reading in hex mode, false if binary mode. */
	public boolean hexMode;

	/** true if we have plainText not eexec binary data. */
	boolean plainText = false;

	/** Initialize a decrypting input stream from an existing input stream. If
	 * hasHeader is true a segment header is read first, otherwise the header
	 * count is set to 4. The first four characters are then read to decide
	 * between hex and binary mode and to initialize the decryption key. */
	public EexecInputStream(InputStream source, boolean hasHeader)
			throws IOException {
		this.source = source;
		int[] bytes = new int[4];

		// Assume hex mode. It is changed in the loop below.
		hexMode = true;

		if (!hasHeader) {
			// Without a header the count is 4. Each leading white space char dropped in hex mode
			// lowers it by one.
			headerRemaining = 4;
		} else {
			readHeader();
		}

		// Skip spaces at very beginning of stream.
		int b = source.read();

		while (b == 32) { // space
			b = source.read();
		}

		// If we encounter a line break skip it.
		if (b == 10 || b == 13) {
			// Only one CR or LF is skipped. In a CR LF pair the LF becomes the first collected
			// char, and in hex mode the loop below drops it.
			b = source.read();
		}
		// After masking, end of stream (-1) becomes 255, which is not a hex digit and forces
		// binary mode.
		b = b & 0xFF; // get unsigned byte

		// Now collect 4 bytes or hex chars. Any char that is neither a hex
		// digit nor white space switches to binary mode.
		int count = 0;
		// A single char among the four that is neither a hex digit nor white space selects binary
		// mode for the whole stream.
		while (true) {
			if (!PostScriptLexer.isHexDigit(b) && b != 32 && b != 9 && b != 10
					&& b != 13) {
				hexMode = false;
			}
			bytes[count] = b;
			if (++count >= 4) {
				break;
			}
			b = source.read() & 0xFF;
		}

		// In hex mode, drop leading white space from the collected chars.
		while (hexMode
				&& (bytes[0] == 32 || bytes[0] == 9 || bytes[0] == 10 || bytes[0] == 13)) {
			for (int i = 0; i < 3; i++) {
				bytes[i] = bytes[i + 1];
			}
			headerRemaining--;
			bytes[3] = source.read();
		}

		// The four collected bytes only advance the key and are never returned by read, so the
		// caller's first byte is the fifth.
		key = '\ud971';
		if (!hexMode) {
			// For binary files
			for (int i = 0; i < 4; i++) {
				key = (char) ((((bytes[i]) + key) * ENCRYPT_C2) + ENCRYPT_C1);
			}
			return;
		} else {
			// In hex mode the four chars form two cipher bytes, so the key advances twice rather
			// than four times.
			key = (char) ((((((PostScriptLexer.hexValue(bytes[0]) & 0xf) << 4) | (PostScriptLexer.hexValue(bytes[1]) & 0xf)) + key) * ENCRYPT_C2) + ENCRYPT_C1);
			key = (char) ((((((PostScriptLexer.hexValue(bytes[2]) & 0xf) << 4) | (PostScriptLexer.hexValue(bytes[3]) & 0xf)) + key) * ENCRYPT_C2) + ENCRYPT_C1);
		}
	}

	/** Decrypt a range of bytes inplace. bytes and the same start and final
	 * indexes are passed. */
	public static void decryptRange(byte[] bytes, int start, int end) {
		// start and end are inclusive and the key restarts on every call, so each call must cover
		// one whole encrypted segment. Nothing happens when start > end.
		int decrypted;
		int c;
		char r = '\u10ea';

		for (int i = start; i <= end; i++) {
			c = bytes[i]&0xFF; // get unsigned byte
			// The plain byte must be computed before r changes. The key then advances with the
			// cipher byte, not the plain byte.
			decrypted = ((c ^ (r >> 8)) & 0x00FF);
			r = (char) (((c + r) * ENCRYPT_C2) + ENCRYPT_C1);
			bytes[i] = (byte) decrypted;
		}
	}

	/** Returns the number of bytes that can be read (or skipped over) from this
	 * input stream without blocking by the next caller of a method for this
	 * input stream. The next caller might be the same thread or another thread.
	 * 
	 * The method simply dispatches to the wrapped input stream without
	 * decrypting. */
	@Override
	public int available() throws IOException {
		// In hex mode two or more source chars make one output byte, so this count can be larger
		// than what read returns.
		return source.available();
	}

	/** Read the header at the beginning of the stream. Skips leading white
	 * space, reads the first byte and one more byte. If the first byte is not
	 * 0x80 the data is marked as plain text, otherwise the header length is
	 * read from the next four bytes. */
	void readHeader() throws IOException {
		int marker = 0;

		// The first byte is read unsigned, so the 0x80 marker compares equal.
		marker = source.read();

		while (marker == 32 || marker == 9 || marker == 10
				|| marker == 13) { // space
			marker = source.read() & 0xFF;
		}

		// The byte after the marker is discarded. When the marker is 0x80, the next four bytes are
		// a little-endian length, e.g. 0x10 0x27 0x00 0x00 gives 10000.
		source.read();

		// Without the 0x80 marker no length is read and headerRemaining keeps its earlier value.
		if (marker != 0x80) {
			plainText = true;
			return;
		}

		// Read the length bytes, low byte first.
		headerRemaining = source.read() + (source.read() << 8)
				+ (source.read() << 16) + (source.read() << 24);
	}

	/** Reads the next byte of data from the input stream and decrypts it. The
	 * value byte is returned as an int in the range 0 to 255, or -1 at the end
	 * of the stream. */
	@Override
	public int read() throws IOException {
		int cipherByte;

		if (hexMode) {
			// read two hex digits, skipping any other characters
			int numCharactersRead = 0;
			int value = 0;
			int b;

			// Non-hex chars between digits are skipped. A lone digit before end of stream is
			// dropped and -1 returned.
			do {
				b = source.read();
				if (PostScriptLexer.isHexDigit(b)) {
					value = (value << 4)
							+ PostScriptLexer.hexValue(b);
					numCharactersRead++;
				}
			} while (numCharactersRead < 2 && b != -1);
			if (b == -1) {
				return -1;
			}

			cipherByte = value & 0xFF;
		} else {

			int b = source.read();
			if (b == -1) {
				return -1;
			}
			cipherByte = b & 0xFF; // get unsigned byte
		}

		// Here we decrypt the character.
		int decrypted = ((cipherByte ^ (key >> 8)) & 0x00FF);
		// As in decryptRange, the key advances with the cipher byte.
		key = (char) (((cipherByte + key) * ENCRYPT_C2) + ENCRYPT_C1);
		return decrypted;
	}

	/** Repositions this stream to the position at the time the mark method
	 * was last called on this input stream. */
	@Override
	public void reset() throws IOException {
		// Only the source is reset. The key is not restored, so decryption continues from the
		// current key.
		source.reset();

	}

	/** Skips over and discards n bytes of data from this input stream by
	 * reading and decrypting each byte, so that the key stays in step.
	 * Returns n. */

	@Override
	public long skip(long n) throws IOException {
		long numSkipped = 0;

		while (numSkipped < n) {
			// Past the end of the stream each remaining iteration just gets -1, and the loop still
			// runs n times.
			read();
			numSkipped++;
		}
		return n;
	}
}
