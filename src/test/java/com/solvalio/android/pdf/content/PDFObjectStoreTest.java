/*
 * Builds small PDF files byte by byte in memory and opens them with PDFObjectStore: a classic xref
 * table with an incremental update, an object stream listed only by an xref stream, and
 * RC4-encrypted files for revisions 2 and 3. firstPageContent walks Root, Pages, the first Kids
 * entry and Contents, and each test compares that stream's decoded bytes with the text written.
 * encryptedFile computes O, U and the per-object keys itself with the JDK's MD5 and ARCFOUR, so
 * the store's password checks meet values derived here. All text is written as ISO-8859-1, one
 * byte per char, so string lengths serve as offsets and Length values.
 */
package com.solvalio.android.pdf.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdf.source.InputStreamPDFSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** Opening PDF files: the object store, its xref sources, stream decoding and RC4 security. */
public class PDFObjectStoreTest {
	/**
	 * Objects 1, 2 and 3 of the generated files; the page takes its content from object 4. Their
	 * character lengths double as byte offsets inside the object stream built by xrefStreamFile.
	 */
	private static final String CATALOG = "<</Type/Catalog/Pages 2 0 R>>";
	private static final String PAGES = "<</Type/Pages/Kids[3 0 R]/Count 1>>";
	private static final String PAGE = "<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]/Contents 4 0 R>>";
	/**
	 * The content each test expects back after decoding; it is all ASCII, so its char length
	 * equals its byte length and can stand as a stream's Length.
	 */
	static final String TEXT = "BT /F1 12 Tf 72 700 Td (Hello) Tj ET";
	private static final byte[] PAD = hex("28bf4e5e4e758a4164004e56fffa01082e2e00b6d0683e802f0ca9fe6453697a");
	private static final byte[] ID = hex("0123456789abcdef0123456789abcdef");

	@Test
	public void classicFileWithAnIncrementalUpdateOpensThroughTheTrailer() throws Exception {
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		write(f, "%PDF-1.4\n");
		byte[] flate = deflate(TEXT.getBytes(StandardCharsets.ISO_8859_1));
		// Index 3 stays null because object 4 is written as a stream in the loop; object 5 holds
		// the deflated data's length, which object 4 names as an indirect Length.
		String[] objects = { CATALOG, PAGES, PAGE, null, String.valueOf(flate.length) };
		long[] offsets = new long[6];
		for (int i = 1; i <= 5; i++) {
			offsets[i] = f.size();
			write(f, i + " 0 obj\n");
			if (i == 4) {
				// The stream keyword ends in CR LF here, and the extent of the data comes from
				// object 5 rather than a direct number.
				write(f, "<</Length 5 0 R/Filter/FlateDecode>>\nstream\r\n");
				f.write(flate);
				write(f, "\nendstream");
			} else {
				write(f, objects[i - 1]);
			}
			write(f, "\nendobj\n");
		}
		xrefAndTrailer(f, offsets, "/Root 1 0 R");
		// The update replaces the page's content stream; the later object wins.
		long update = f.size();
		// The update writes object 4 again with a Length of 3 covering q Q; its xref section lists
		// only that one object, in a subsection starting at 4.
		write(f, "4 0 obj\n<</Length 3>>\nstream\nq Q\nendstream\nendobj\n");
		write(f, "xref\n4 1\n" + String.format("%010d 00000 n \n", update) + "trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n" + (f.size() - 1) + "\n%%EOF\n");
		File file = File.createTempFile("classic", ".pdf");
		file.deleteOnExit();
		Files.write(file.toPath(), f.toByteArray());

		PDFObjectStore doc = new PDFObjectStore(new FilePDFSource(file), null);
		assertEquals("q Q", new String(firstPageContent(doc).getStreamData(), StandardCharsets.ISO_8859_1));
		assertEquals(null, doc.getPermissions());

		// Without the update the first content stream is read, through its Flate filter.
		PDFObjectStore original = new PDFObjectStore(new InputStreamPDFSource(new ByteArrayInputStream(Arrays.copyOf(f.toByteArray(), (int) update))), null);
		assertEquals(TEXT, new String(firstPageContent(original).getStreamData(), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void objectStreamsAndAnXrefStreamAloneOpen() throws Exception {
		PDFObjectStore doc = new PDFObjectStore(new InputStreamPDFSource(new ByteArrayInputStream(xrefStreamFile())), null);
		assertEquals(TEXT, new String(firstPageContent(doc).getStreamData(), StandardCharsets.ISO_8859_1));
	}

	/** A one-page file whose catalog and page tree are in an object stream, listed by an xref stream alone. */
	static byte[] xrefStreamFile() throws Exception {
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		write(f, "%PDF-1.5\n");
		// Object number and offset pairs, offsets counted from First: the catalog is 29 characters
		// and the page tree 35, so this reads 1 0 2 29 3 64 plus a space, 14 characters.
		String header = "1 0 2 " + CATALOG.length() + " 3 " + (CATALOG.length() + PAGES.length()) + " ";
		byte[] objStm = deflate((header + CATALOG + PAGES + PAGE).getBytes(StandardCharsets.ISO_8859_1));
		long contentOffset = f.size();
		write(f, "4 0 obj\n<</Length " + TEXT.length() + ">>\nstream\n" + TEXT + "\nendstream\nendobj\n");
		long objStmOffset = f.size();
		write(f, "5 0 obj\n<</Type/ObjStm/N 3/First " + header.length() + "/Length " + objStm.length + "/Filter/FlateDecode>>\nstream\n");
		f.write(objStm);
		write(f, "\nendstream\nendobj\n");
		long xrefOffset = f.size();
		// Entries (W [1 2 1]): 0 free, 1-3 in object stream 5, 4-6 at their offsets.
		byte[] xref = { 0, 0, 0, (byte) 0xff, 2, 0, 5, 0, 2, 0, 5, 1, 2, 0, 5, 2,
				1, (byte) (contentOffset >> 8), (byte) contentOffset, 0, 1, (byte) (objStmOffset >> 8), (byte) objStmOffset, 0,
				1, (byte) (xrefOffset >> 8), (byte) xrefOffset, 0 };
		// xrefOffset was taken before object 6 was written, so it serves as both object 6's own
		// entry and startxref. Each entry is 4 bytes per W [1 2 1]: type, a two-byte big-endian
		// field, a one-byte field, so offsets fit only while the file stays under 65536 bytes.
		// With no classic trailer the stream carries Root and Size itself, and Size 7 covers
		// objects 0 to 6.
		write(f, "6 0 obj\n<</Type/XRef/Size 7/W[1 2 1]/Root 1 0 R/Length " + xref.length + ">>\nstream\n");
		f.write(xref);
		write(f, "\nendstream\nendobj\nstartxref\n" + xrefOffset + "\n%%EOF\n");

		return f.toByteArray();
	}

	@Test
	public void encryptedFileOpensWithTheUserOrTheOwnerPassword() throws Exception {
		for (int revision = 2; revision <= 3; revision++) {
			// This P value is -4 with its 32 and 256 bits also cleared; the user-password checks
			// below expect annotation changes and form filling to be denied.
			byte[] file = encryptedFile(revision, "user", "owner", -4 - 32 - 256);

			PDFObjectStore asUser = open(file, "user");
			assertEquals(TEXT, new String(firstPageContent(asUser).getStreamData(), StandardCharsets.ISO_8859_1));
			// The Title was written RC4-encrypted with object 1's key, so a readable title shows
			// strings are decrypted as well as streams.
			PdfDictionary catalog = (PdfDictionary) asUser.trailer.get("Root");
			assertEquals("Secret title", catalog.getString("Title"));
			PDFPermissions user = asUser.getPermissions();
			assertFalse(user.ownerPasswordEntered());
			assertFalse(user.isModifyAnnotsAllowed());
			assertFalse(user.isFillFormFieldsAllowed());

			PDFObjectStore asOwner = open(file, "owner");
			assertEquals(TEXT, new String(firstPageContent(asOwner).getStreamData(), StandardCharsets.ISO_8859_1));
			assertTrue(asOwner.getPermissions().ownerPasswordEntered());
			assertTrue(asOwner.getPermissions().isModifyAnnotsAllowed());
		}
	}

	@Test
	public void wrongPasswordsAndNonPdfDataFailCleanly() throws Exception {
		byte[] file = encryptedFile(3, "user", "owner", -4);
		String[][] answers = { { "wrong" }, { "" } };
		// asked counts calls to the callback. answers has two entries, so a third call would throw
		// ArrayIndexOutOfBoundsException instead of PDFException; the test needs the store to ask
		// exactly twice and then fail with PDFException.
		int[] asked = { 0 };
		IPassword password = () -> answers[asked[0]++];
		try {
			new PDFObjectStore(new InputStreamPDFSource(new ByteArrayInputStream(file)), password);
			fail("a wrong password opened the file");
		} catch (PDFException e) {
			assertEquals(2, asked[0]);
		}
		try {
			new PDFObjectStore(new InputStreamPDFSource(new ByteArrayInputStream("Hello, world".getBytes())), null);
			fail("text opened as a PDF");
		} catch (PDFException e) {
			// expected
		}
	}

	private static PDFObjectStore open(byte[] file, String password) throws Exception {
		return new PDFObjectStore(new InputStreamPDFSource(new ByteArrayInputStream(file)), () -> new String[] { password });
	}

	/**
	 * Each value is written as an indirect reference and cast straight to its object type, so get
	 * returns the resolved object.
	 */
	private static PdfStream firstPageContent(PDFObjectStore doc) throws PDFException {
		PdfDictionary catalog = (PdfDictionary) doc.trailer.get("Root");
		PdfDictionary pages = (PdfDictionary) catalog.get("Pages");
		PdfDictionary page = (PdfDictionary) ((PdfArray) pages.get("Kids")).get(0);
		return (PdfStream) page.get("Contents");
	}

	/** A one-page file encrypted by the standard security handler, computed here with the JDK's RC4 and MD5. */
	static byte[] encryptedFile(int revision, String userPassword, String ownerPassword, int p) throws Exception {
		// Key length in bytes: 5 for revision 2 and 16 for revision 3, written below as a Length
		// of 40 or 128 bits.
		int n = revision == 2 ? 5 : 16;
		byte[] hash = md5(pad(ownerPassword));
		for (int i = 0; revision == 3 && i < 50; i++)
			hash = md5(hash);
		// O is the padded user password RC4-encrypted with the first n bytes of the owner hash,
		// with 19 further passes for revision 3.
		byte[] o = rc4Rounds(Arrays.copyOf(hash, n), pad(userPassword), revision);

		// File key: MD5 over the padded user password, O, P as four little-endian bytes, and ID.
		// For P -292 those bytes are dc fe ff ff.
		byte[] key = md5(pad(userPassword), o, new byte[] { (byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24) }, ID);
		for (int i = 0; revision == 3 && i < 50; i++)
			key = md5(Arrays.copyOf(key, n));
		key = Arrays.copyOf(key, n);
		// For U, revision 2 encrypts PAD with the file key. Revision 3 encrypts the MD5 of PAD and
		// ID through 20 passes, and copyOf pads the 16-byte result with zeros to 32.
		byte[] u = revision == 2 ? rc4(key, PAD) : Arrays.copyOf(rc4Rounds(key, md5(PAD, ID), 3), 32);

		ByteArrayOutputStream f = new ByteArrayOutputStream();
		write(f, "%PDF-1.4\n");
		long[] offsets = new long[6];
		// Only the title string and object 4's stream are encrypted, each with its own object key;
		// the Encrypt dictionary, object 5, stays plain. V is 1 for revision 2 and 2 for revision
		// 3.
		String[] objects = { "<</Type/Catalog/Pages 2 0 R/Title <" + hexOf(rc4(objectKey(key, 1), "Secret title".getBytes())) + ">>>",
				PAGES, PAGE, null, "<</Filter/Standard/V " + (revision - 1) + "/R " + revision + "/Length " + n * 8
						+ "/O <" + hexOf(o) + ">/U <" + hexOf(u) + ">/P " + p + ">>" };
		for (int i = 1; i <= 5; i++) {
			offsets[i] = f.size();
			write(f, i + " 0 obj\n");
			if (i == 4) {
				write(f, "<</Length " + TEXT.length() + ">>\nstream\n");
				f.write(rc4(objectKey(key, 4), TEXT.getBytes(StandardCharsets.ISO_8859_1)));
				write(f, "\nendstream");
			} else {
				write(f, objects[i - 1]);
			}
			write(f, "\nendobj\n");
		}
		xrefAndTrailer(f, offsets, "/Root 1 0 R/Encrypt 5 0 R/ID[<" + hexOf(ID) + "><" + hexOf(ID) + ">]");
		return f.toByteArray();
	}

	/**
	 * Object key: MD5 of the file key plus five bytes, the object number's low three and then
	 * generation 0's two. Only the low byte is set, which holds for objects below 256. The cut
	 * gives 10 bytes for a 5-byte key and 16 for a 16-byte key.
	 */
	private static byte[] objectKey(byte[] key, int objNum) throws Exception {
		byte[] k = md5(key, new byte[] { (byte) objNum, 0, 0, 0, 0 });
		return Arrays.copyOf(k, Math.min(16, key.length + 5));
	}

	/**
	 * One RC4 pass uses the key itself; revision 3 adds passes 1 to 19, each with every key byte
	 * XORed with the pass number.
	 */
	private static byte[] rc4Rounds(byte[] key, byte[] data, int revision) throws Exception {
		data = rc4(key, data);
		for (int i = 1; revision == 3 && i < 20; i++) {
			byte[] k = key.clone();
			for (int j = 0; j < k.length; j++)
				k[j] ^= i;
			data = rc4(k, data);
		}
		return data;
	}

	public static byte[] rc4(byte[] key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("ARCFOUR");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		return c.doFinal(data);
	}

	public static byte[] md5(byte[]... parts) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		for (byte[] part : parts)
			md.update(part);
		return md.digest();
	}

	/**
	 * The password's bytes come first, then the start of PAD to fill 32 bytes; "user" gives its 4
	 * bytes and 28 PAD bytes. A password over 32 characters makes the copy length negative, so
	 * System.arraycopy throws.
	 */
	private static byte[] pad(String password) {
		byte[] b = Arrays.copyOf(password.getBytes(StandardCharsets.ISO_8859_1), 32);
		System.arraycopy(PAD, 0, b, password.length(), 32 - password.length());
		return b;
	}

	/**
	 * Writes one subsection from object 0: the free entry, then one 20-byte in-use entry per
	 * offset. The trailer text is appended right after the Size value, so it must start with a
	 * key.
	 */
	private static void xrefAndTrailer(ByteArrayOutputStream f, long[] offsets, String trailer) {
		long xref = f.size();
		StringBuilder sb = new StringBuilder("xref\n0 " + offsets.length + "\n0000000000 65535 f \n");
		for (int i = 1; i < offsets.length; i++)
			sb.append(String.format("%010d 00000 n \n", offsets[i]));
		sb.append("trailer\n<</Size " + offsets.length + trailer + ">>\nstartxref\n" + xref + "\n%%EOF\n");
		write(f, sb.toString());
	}

	public static byte[] deflate(byte[] data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(out)) {
			d.write(data);
		}
		return out.toByteArray();
	}

	/**
	 * ISO-8859-1 maps each char to one byte, so string lengths equal the bytes written.
	 */
	private static void write(ByteArrayOutputStream f, String s) {
		f.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	public static String hexOf(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	public static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
