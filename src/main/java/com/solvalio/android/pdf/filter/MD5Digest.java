/*
 * Computes MD5 digests incrementally. Bytes passed to the update and process methods are packed
 * little-endian into the 16-word block X, and each time numBytes reaches a multiple of 64,
 * transform folds the block into the four chaining words h. finish pads the message, appends its
 * bit length, returns the 16 digest bytes and resets to the initial state, so the instance can
 * then start a new message.
 */
package com.solvalio.android.pdf.filter;

public class MD5Digest implements Cloneable {
	private static final int A = 0x67452301;

	private static final int B = 0xefcdab89;

	private static final int C = 0x98badcfe;

	private static final int D = 0x10325476;

	private static final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	// message word index used by each of the 64 steps
	private static final byte[] order = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
			1, 6, 11, 0, 5, 10, 15, 4, 9, 14, 3, 8, 13, 2, 7, 12,
			5, 8, 11, 14, 1, 4, 7, 10, 13, 0, 3, 6, 9, 12, 15, 2,
			0, 7, 14, 5, 12, 3, 10, 1, 8, 15, 6, 13, 4, 11, 2, 9 };

	private static final int[] stepConstants = { 0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501, 0x698098d8, 0x8b44f7af,
			0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821, 0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x2441453,
			0xd8a1e681, 0xe7d3fbc8, 0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a, 0xfffa3942, 0x8771f681,
			0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70, 0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x4881d05, 0xd9d4d039, 0xe6db99e5,
			0x1fa27cf8, 0xc4ac5665, 0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1, 0x6fa87e4f, 0xfe2ce6e0,
			0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391 };

	// rotation amount used by each of the 64 steps
	private static final byte[] rotations = { 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
			5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
			4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
			6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21 };

	/**
	 * X holds the current block's words, h the running chaining values, and temp is scratch that
	 * every transform rewrites before use.
	 */
	private int[] X = new int[16];

	private int[] h = new int[4];

	private int[] temp = new int[h.length];

	private int numBytes = 0;

	private static final byte[] padding;

	static {
		byte[] p = new byte[64];
		p[0] = (byte) (1 << 7);
		padding = p;
	}

	public MD5Digest() {
		reset();
	}

	/**
	 * Returns true for the same reference, including both null; otherwise both must be non-null
	 * with equal length and contents.
	 */
	public static boolean arraysEqual(byte[] a1, byte[] a2) {
		if (a1 == a2)
			return true;
		if (a1 == null || a2 == null || a1.length != a2.length)
			return false;
		for (int i = a1.length; --i >= 0;) {
			if (a1[i] != a2[i])
				return false;
		}
		return true;
	}

	public static String toHex(byte[] block) {
		if (block == null)
			return "null";
		char[] buf = new char[block.length * 2];
		for (int i = block.length; --i >= 0;) {
			byte b = block[i];
			buf[2 * i] = hexDigits[b >>> 4 & 0x0f];
			buf[2 * i + 1] = hexDigits[b & 0x0f];
		}
		return new String(buf, 0, buf.length);
	}

	private void transform() {
		System.arraycopy(h, 0, temp, 0, h.length);
		int mix;
		for (int i = 0; i < 4; i++) {
			int i16 = i << 4;
			for (int j = i16, e = j + 16; j < e; ++j) {
				// it cycles through 0, 3, 2 and 1, so each step updates a different working word
				// while the other three take rotated roles; n1 is the word added after the
				// rotation.
				int it = (-j & 3);
				int n1 = temp[(it + 1) & 3], n2 = temp[(it + 2) & 3], n3 = temp[(it + 3) & 3];
				int s = rotations[j];
				switch (i) {
				case 0:
					mix = (n2 & n1 | n3 & ~n1);
					break;
				case 1:
					mix = (n2 & ~n3 | n1 & n3);
					break;
				case 2:
					mix = (n2 ^ n1 ^ n3);
					break;
				default:
					mix = (n2 ^ (n1 | ~n3));
				}
				mix += X[order[j]] + stepConstants[j] + temp[it];
				temp[it] = ((mix << s) | (mix >>> (32 - s))) + n1;
			}
		}
		for (int i = 0; i < 4; i++) {
			h[i] += temp[i];
		}
	}

	public void reset() {
		resetState();
	}

	public final synchronized void processByte(byte b) {
		// at is the byte's place in the 64-byte block; shifting X[i] right before inserting at the
		// top leaves the first of four bytes in the low bits.
		int at = numBytes++ & 63;
		int i = at >>> 2;
		X[i] = X[i] >>> 8 | ((b & 0xff) << 24);
		if (at == 63)
			transform();
	}

	/**
	 * Feeds the i low-order bytes of v, least significant first; an i of 0 or less feeds nothing.
	 */
	public void updateInt(int v, int i) {
		i++;
		while (--i > 0) {
			update((byte) v);
			v >>>= 8;
		}
	}

	public void update(byte[] b) {
		processBytes(b, 0, b.length);
	}

	public void update(byte[] b, int off, int len) {
		processBytes(b, off, len);
	}

	public String getAlgorithm() {
		return "MD5";
	}

	public void update(byte b) {
		processByte(b);
	}

	public final synchronized void processBytes(byte[] buf, int off, int len) {
		// off is lowered by at so that block position j maps to buf[j + off]; the update clause
		// restores it and moves past the bytes just consumed.
		for (int at, toFill; len > 0; len -= toFill, off += at + toFill, numBytes += toFill) {
			at = numBytes & 63;
			toFill = Math.min(len, 64 - at);
			off -= at;
			if ((at & 3) == 0 && toFill >= 4) {
				toFill &= ~3;
				for (int j = at, e = at + toFill; j < e; j += 4) {
					int pos = j + off;
					X[j >> 2] = (buf[pos] & 0xff) | ((buf[pos + 1] & 0xff) << 8) | ((buf[pos + 2] & 0xff) << 16) | ((buf[pos + 3] & 0xff) << 24);
				}
			} else {
				// A long unaligned run is cut to the bytes that reach the next word boundary, so
				// the next pass can use the word-at-a-time path: at 2 with 40 bytes left takes 2
				// bytes, then 36 aligned.
				if (toFill > 12) {
					toFill = 4 - (at & 3);
				}
				for (int j = at, e = at + toFill; j < e; j++) {
					int i = j >> 2;
					X[i] = X[i] >>> 8 | ((buf[j + off] & 0xff) << 24);
				}
			}
			if (((numBytes + toFill) & 63) == 0)
				transform();
		}
	}

	/**
	 * X and h are copied so the clone hashes on its own; temp gets a fresh array because transform
	 * overwrites it before reading it.
	 */
	public synchronized Object clone() {
		try {
			MD5Digest cl = (MD5Digest) super.clone();
			cl.X = (int[]) X.clone();
			cl.h = (int[]) h.clone();
			cl.temp = new int[temp.length];
			return cl;
		} catch (CloneNotSupportedException x) {
			throw new InternalError();
		}
	}

	public final synchronized void resetState() {
		numBytes = 0;
		h[0] = A;
		h[1] = B;
		h[2] = C;
		h[3] = D;
	}

	public byte[] digest(byte[] finalWords) {
		update(finalWords);
		return finish();
	}

	public final synchronized byte[] finish() {
		int l = numBytes;
		int rem = (l & 63);
		// Padding brings the length to 56 modulo 64, leaving room for the 8-byte length: a rem of
		// 60 pads 60 bytes, reaching 120.
		int pad = (rem >= 56 ? 120 : 56) - rem;

		processBytes(padding, 0, pad);

		// The bit count goes straight into the last two words, low word first; transform runs
		// directly because these 8 bytes bypass numBytes.
		X[14] = l << 3;
		X[15] = l >>> 29;

		transform();

		byte[] digest = new byte[16];
		for (int count = 0, i, shift; count < 16; count++) {
			i = count >> 2;
			shift = (count & 3) << 3;
			digest[count] = (byte) (h[i] >>> shift & 0xff);
		}
		resetState();
		return digest;
	}

	public byte[] digest() {
		return finish();
	}
}
