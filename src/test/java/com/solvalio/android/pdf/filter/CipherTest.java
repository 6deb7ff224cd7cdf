/*
 * Checks RC4Cipher against a fixed key-stream vector and a known cipher text, and checks that a
 * fresh instance under the same key turns the cipher text back. It also checks MD5Digest against
 * the JDK's MD5 over random data fed in two updates.
 */
package com.solvalio.android.pdf.filter;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Random;

import org.junit.Test;

/** The RC4 and MD5 code that the standard security handler rests on. */
public class CipherTest {

	@Test
	public void rc4MatchesPublishedVectorAndDecryptsItsOwnOutput() {
		// RFC 6229 test vector: key 0x0102030405, first 16 bytes of key stream.
		byte[] key = {1, 2, 3, 4, 5};
		byte[] zeros = new byte[16];
		byte[] stream = new byte[16];
		// Encrypting zeros yields the key stream itself, since each output byte is the input XORed
		// with the stream.
		new RC4Cipher(key, 0, key.length).crypt(zeros, stream);
		byte[] expected = hex("b2396305f03dc027ccc3524a0a1118a8");
		assertArrayEquals(expected, stream);

		byte[] plain = "Attack at dawn".getBytes(StandardCharsets.US_ASCII);
		byte[] secret = new byte[plain.length];
		byte[] back = new byte[plain.length];
		new RC4Cipher("Secret".getBytes(StandardCharsets.US_ASCII), 0, 6).crypt(plain, secret);
		assertArrayEquals(hex("4543cb48deea40ac797757fb1333"), secret);
		// A new cipher under the same key restarts the key stream, and XORing the same stream in
		// again restores the text.
		new RC4Cipher("Secret".getBytes(StandardCharsets.US_ASCII), 0, 6).crypt(secret, back);
		assertArrayEquals(plain, back);
	}

	@Test
	public void md5MatchesTheJdkOverPaddingBoundaries() throws Exception {
		Random random = new Random(7);
		// Lengths 55 and 56 straddle the last length whose padding still fits in one 64-byte
		// block, and 119 and 120 do the same for two blocks; 0 leaves both updates empty.
		for (int length : new int[] {0, 3, 55, 56, 63, 64, 65, 119, 120, 1000}) {
			byte[] data = new byte[length];
			random.nextBytes(data);
			MD5Digest digest = new MD5Digest();
			// Splitting at length / 2 (500 for 1000) makes the second update start inside a partly
			// filled block.
			digest.update(data, 0, length / 2);
			digest.update(data, length / 2, length - length / 2);
			assertArrayEquals("length " + length, MessageDigest.getInstance("MD5").digest(data), digest.digest());
		}
	}

	private static byte[] hex(String s) {
		// Two hex digits make a byte, and parseInt up to 255 narrows to a negative byte above 127.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
