package com.solvalio.android.pdf.security;

import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.filter.MD5Digest;
import com.solvalio.android.pdf.filter.RC4Cipher;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The encryption of a document: the crypt filter for its strings and streams, and the permissions
 * that the password given grants. Opened from the /Encrypt dictionary with the standard security
 * handler, RC4 revisions 2 and 3.
 */
public class PdfEncryption
{
	private static final byte[] PAD = {
		0x28, (byte) 0xbf, 0x4e, 0x5e, 0x4e, 0x75, (byte) 0x8a, 0x41, 0x64, 0x00, 0x4e, 0x56, (byte) 0xff, (byte) 0xfa, 0x01, 0x08,
		0x2e, 0x2e, 0x00, (byte) 0xb6, (byte) 0xd0, 0x68, 0x3e, (byte) 0x80, 0x2f, 0x0c, (byte) 0xa9, (byte) 0xfe, 0x64, 0x53, 0x69, 0x7a };

	private final CryptFilter cryptFilter;
	private final PDFPermissions permissions;

	public PdfEncryption(CryptFilter cryptFilter, PDFPermissions permissions)
	{
		this.cryptFilter = cryptFilter;
		this.permissions = permissions;
	}

	public CryptFilter getCryptFilter()
	{
		return cryptFilter;
	}

	public PDFPermissions getPermissions()
	{
		return permissions;
	}

	/**
	 * Opens an encrypted document: the empty password first, then those that passwords gives,
	 * each tried as the user and then as the owner password. An empty answer gives up.
	 */
	public static PdfEncryption open(PdfDictionary encrypt, byte[] fileId, IPassword passwords) throws PDFException
	{
		PdfObject filter = encrypt.get("Filter");
		int v = intValue(encrypt.get("V"), 0);
		int r = intValue(encrypt.get("R"), 0);
		// Only the standard handler with V 1 or 2 and R 2 or 3 is accepted.
		if (filter == null || !filter.isName("Standard") || (v != 1 && v != 2) || (r != 2 && r != 3))
			throw new PDFException("Unsupported encryption.");
		// R 2 keys are always 40 bits, 5 bytes. For R 3, /Length is in bits with 40 as default:
		// 128 gives 16 bytes.
		int keyBytes = r == 2 ? 5 : intValue(encrypt.get("Length"), 40) / 8;
		StandardHandler handler = new StandardHandler(bytes(encrypt.get("O")), bytes(encrypt.get("U")),
				intValue(encrypt.get("P"), 0), fileId, r, keyBytes);

		// The empty password is tried first, so documents with no user password open without
		// asking.
		String[] tries = { "" };
		boolean asked = false;
		while (true) {
			for (String pw : tries) {
				// Once passwords have been asked for, a null or empty answer means the user gave
				// up.
				if (asked && (pw == null || pw.length() == 0))
					throw new PDFException("Wrong password.");
				byte[] password = pw.getBytes(StandardCharsets.ISO_8859_1);
				// Text beyond U+00FF cannot survive ISO-8859-1 and becomes '?'.
				byte[] key = handler.userKey(password);
				boolean owner = false;
				if (key == null) {
					// When the password is not the user password, it is tried as the owner
					// password. That recovers the user password from /O and tests it.
					key = handler.userKey(handler.userPasswordFromOwner(password));
					// A password that works as the user password never grants owner rights here,
					// even if it is also the owner password.
					owner = key != null;
				}
				if (key != null)
					return new PdfEncryption(new Rc4CryptFilter(keyBytes * 8, key), new PDFPermissions(handler.permissions, owner));
			}
			// Without a password source, only the empty password is ever tried.
			if (passwords == null)
				throw new PDFException("Wrong password.");
			tries = passwords.getPasswords();
			asked = true;
			if (tries == null || tries.length == 0)
				throw new PDFException("Wrong password.");
		}
	}

	private static int intValue(PdfObject o, int dflt)
	{
		return o == null ? dflt : o.intValue();
	}

	private static byte[] bytes(PdfObject o) throws PDFException
	{
		if (!(o instanceof PdfString))
			throw new PDFException("Invalid encryption dictionary.");
		return ((PdfString) o).getBytes();
	}

	/**
	 * The standard security handler's key computations (ISO 32000-1, 7.6.3.3 and 7.6.3.4).
	 */
	private static class StandardHandler
	{
		final byte[] o, u, fileId;
		final int permissions, revision, keyBytes;

		StandardHandler(byte[] o, byte[] u, int permissions, byte[] fileId, int revision, int keyBytes)
		{
			this.o = o;
			this.u = u;
			this.permissions = permissions;
			this.fileId = fileId;
			this.revision = revision;
			this.keyBytes = keyBytes;
		}

		private static byte[] pad(byte[] password)
		{
			// copyOf truncates to 32 bytes or zero-fills, and the pad's start fills the rest.
			// "abc" gives 3 bytes followed by the first 29 pad bytes.
			byte[] b = Arrays.copyOf(password, 32);
			int n = Math.min(password.length, 32);
			System.arraycopy(PAD, 0, b, n, 32 - n);
			return b;
		}

		private static byte[] md5(byte[] data, int len)
		{
			MD5Digest md5 = new MD5Digest();
			md5.update(data, 0, len);
			return md5.digest();
		}

		private static byte[] rc4(byte[] key, byte[] data)
		{
			byte[] out = new byte[data.length];
			new RC4Cipher(key, 0, key.length).crypt(data, out);
			return out;
		}

		/**
		 * RC4 with the key, and for revision 3 nineteen more times with the key's bytes XORed
		 * with 1 to 19 (or 19 down to 1 when undoing).
		 */
		private byte[] rc4Rounds(byte[] key, byte[] data, boolean undo)
		{
			if (revision == 2)
				return rc4(key, data);
			byte[] k = new byte[key.length];
			for (int n = 0; n < 20; n++) {
				// Undoing runs the same keys in reverse, 19 down to 0. Round 0 uses the key
				// unchanged.
				int i = undo ? 19 - n : n;
				for (int j = 0; j < k.length; j++)
					k[j] = (byte) (key[j] ^ i);
				data = rc4(k, data);
			}
			return data;
		}

		/**
		 * The file key if password is the user password, else null.
		 */
		byte[] userKey(byte[] password)
		{
			MD5Digest md5 = new MD5Digest();
			md5.update(pad(password));
			md5.update(o);
			md5.updateInt(permissions, 4);
			md5.update(fileId);
			byte[] hash = md5.digest();
			// R 3 hashes the digest 50 more times, each time over only its first keyBytes bytes.
			if (revision >= 3)
				for (int i = 0; i < 50; i++)
					hash = md5(hash, keyBytes);
			byte[] key = Arrays.copyOf(hash, keyBytes);

			byte[] check;
			// R 2 compares all 32 bytes of /U. R 3 compares only the first 16, since the rest of
			// /U is not derived from the key.
			int compare = 32;
			if (revision == 2) {
				check = rc4(key, PAD);
			} else {
				MD5Digest d = new MD5Digest();
				d.update(PAD);
				d.update(fileId);
				check = rc4Rounds(key, d.digest(), false);
				compare = 16;
			}
			// A /U shorter than the comparison means no match, not an exception.
			if (u.length < compare)
				return null;
			return Arrays.equals(Arrays.copyOf(check, compare), Arrays.copyOf(u, compare)) ? key : null;
		}

		/**
		 * The user password that /O holds encrypted with the owner password.
		 */
		byte[] userPasswordFromOwner(byte[] ownerPassword)
		{
			byte[] hash = md5(pad(ownerPassword), 32);
			if (revision >= 3)
				for (int i = 0; i < 50; i++)
					hash = md5(hash, 16);
			return rc4Rounds(Arrays.copyOf(hash, keyBytes), o, true);
		}
	}
}
