/*
 * Builds small files with open, changes them through PDFDocument, saves them by copy, in place or
 * by signing, and reopens the saved file from disk to check that each change stayed. Some checks
 * go to the raw bytes: the old file must survive as the saved file's prefix, encrypted text must
 * not appear in plain, and a changed signed byte must break the signature. tempFile gives every
 * file its own path, deleted when the JVM exits.
 */
package com.solvalio.android.pdf.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.solvalio.android.pdf.SignatureValidity;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.annotations.widget.SquareAnnotation;
import com.solvalio.android.pdf.annotations.widget.WidgetAnnotation;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.form.data.AbstractFormField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.security.Pkcs7SignatureTest;
import com.solvalio.android.pdf.source.InputStreamPDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Saving documents: new ones, copies, in place and signed, each an incremental update that reopens. */
@RunWith(RobolectricTestRunner.class)
public class IncrementalUpdateTest {

	@Test
	public void copyWithAFieldValueAndAnAnnotationReopensWithThem() throws Exception {
		// The page content's /Length 8 counts "0 0 m S" and its newline; the widget is both field
		// 4 and the page's first annotation.
		PDFDocument doc = open("<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R] /DA (/Helv 10 Tf 0 g)"
				+ " /DR << /Font << /Helv << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> >> >> >> >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 200 200] >>",
				"<< /Type /Page /Parent 2 0 R /Annots [4 0 R] /Contents 5 0 R >>",
				"<< /FT /Tx /T (name) /Subtype /Widget /Rect [10 10 110 30] /P 3 0 R >>",
				"<< /Length 8 >>\nstream\n0 0 m S\n\nendstream");
		((AbstractFormField) doc.getAcroForm().getFieldList().get(0)).setValue("Alice");
		SquareAnnotation square = new SquareAnnotation("Square");
		square.setBounds(50, 60, 40, 20);
		doc.getPage(0).addAnnotation(square);
		File file = tempFile();
		doc.saveCopy(file.getPath());

		PDFDocument copy = new PDFDocument(file.getPath(), null);
		assertEquals("Alice", ((AbstractFormField) copy.getAcroForm().getFieldList().get(0)).getValue());
		// The square follows the widget at index 1, and the page content stays the same byte for
		// byte.
		assertTrue(copy.getPage(0).getAnnotations().get(1) instanceof SquareAnnotation);
		assertEquals("0 0 m S\n", new String(pageContent(copy), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void newDocumentWithAppendedPagesSavesAndReopens() throws Exception {
		PDFDocument doc = new PDFDocument();
		// Width then height in page units, as the display sizes read back below show.
		doc.appendNewPage(612, 792);
		doc.appendNewPage(300, 400);
		File file = tempFile();
		doc.saveCopy(file.getPath());

		PDFDocument copy = new PDFDocument(file.getPath(), null);
		assertEquals(2, copy.getPageCount());
		assertEquals(612, copy.getPage(0).getDisplayWidth(), 0);
		assertEquals(400, copy.getPage(1).getDisplayHeight(), 0);
	}

	@Test
	public void savedInPlaceTwiceTheFileKeepsItsBytesAndObjectStreams() throws Exception {
		// The source file is written to disk first, so saveDocument saves into that file.
		byte[] original = PDFObjectStoreTest.xrefStreamFile();
		File file = tempFile();
		Files.write(file.toPath(), original);
		PDFDocument doc = new PDFDocument(file.getPath(), null);
		doc.appendNewPage(100, 100);
		// Two saves in a row, so the second must build on the first.
		doc.saveDocument();
		doc.appendNewPage(200, 250);
		doc.saveDocument();

		byte[] saved = Files.readAllBytes(file.toPath());
		// The saved file begins with every original byte, so both saves only appended.
		assertArrayEquals(original, Arrays.copyOf(saved, original.length));
		PDFDocument reopened = new PDFDocument(file.getPath(), null);
		// Three pages: the original one and the two added.
		assertEquals(3, reopened.getPageCount());
		assertEquals(250, reopened.getPage(2).getDisplayHeight(), 0);
		assertEquals(PDFObjectStoreTest.TEXT, new String(pageContent(reopened), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void encryptedDocumentStaysEncryptedAndShowsTheChange() throws Exception {
		byte[] original = PDFObjectStoreTest.encryptedFile(3, "user", "owner", -4);
		// The password supplier gives only "user".
		PDFDocument doc = new PDFDocument(new InputStreamPDFSource(new ByteArrayInputStream(original)), () -> new String[] { "user" });
		doc.getCatalog().put("Title", new PdfString("Changed title"));
		doc.appendNewPage(100, 200);
		File file = tempFile();
		doc.saveCopy(file.getPath());

		byte[] saved = Files.readAllBytes(file.toPath());
		// The new title must not be found as plain text, so it was written encrypted.
		assertFalse(new String(saved, StandardCharsets.ISO_8859_1).contains("Changed title"));
		// A one-slot array, because the lambda can change only the contents of a final local.
		int[] asked = { 0 };
		PDFDocument copy = new PDFDocument(file.getPath(), () -> {
			asked[0]++;
			return new String[] { "user" };
		});
		// Reopening asks for the password exactly once.
		assertEquals(1, asked[0]);
		assertEquals("Changed title", copy.getCatalog().getString("Title"));
		// Two pages: the original one and the added one.
		assertEquals(2, copy.getPageCount());
		assertEquals(PDFObjectStoreTest.TEXT, new String(pageContent(copy), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void flattenedFieldsAndAnnotationsAreDrawnIntoThePage() throws Exception {
		// An empty form with a 10 × 10 box, shared as the appearance of both the widget and the
		// square.
		String appearance = "<< /Type /XObject /Subtype /Form /BBox [0 0 10 10] /Length 0 >>\nstream\n\nendstream";
		PDFDocument doc = open("<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R] >> >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 200 200] >>",
				"<< /Type /Page /Parent 2 0 R /Annots [4 0 R 5 0 R] >>",
				"<< /FT /Tx /T (name) /Subtype /Widget /Rect [10 10 110 30] /AP << /N 6 0 R >> >>",
				"<< /Subtype /Square /Rect [50 50 70 60] /AP << /N 6 0 R >> >>", appearance);
		// Flattening the fields removes the text field from /Fields and its widget from /Annots,
		// which leaves only the square.
		doc.flattenFields(false, false);
		assertEquals(0, ((PdfArray) ((PdfDictionary) doc.getCatalog().get("AcroForm")).get("Fields")).size());
		assertEquals(1, ((PdfArray) doc.getPage(0).getDictionary().get("Annots")).size());
		// The square goes into the page content too, which leaves /Annots empty.
		doc.getPage(0).flattenAnnotations(true);
		File file = tempFile();
		doc.saveCopy(file.getPath());

		PdfDictionary page = new PDFDocument(file.getPath(), null).getPage(0).getDictionary();
		assertEquals(0, ((PdfArray) page.get("Annots")).size());
		PdfArray contents = (PdfArray) page.get("Contents");
		// Each flattened appearance is scaled from its 10 × 10 box to its rectangle: the widget's
		// 100 × 20 at (10, 10) gives 10 0 0 2 10 10 cm, and the square's 20 × 10 at (50, 50) gives
		// 2 0 0 1 50 50. Each stream begins with Q.
		assertEquals("Q\nq 10 0 0 2 10 10 cm /Fl1 Do Q\n", new String(((PdfStream) contents.get(2)).getStreamData(), StandardCharsets.ISO_8859_1));
		assertEquals("Q\nq 2 0 0 1 50 50 cm /Fl2 Do Q\n", new String(((PdfStream) contents.get(3)).getStreamData(), StandardCharsets.ISO_8859_1));
	}

	/** The widget has an appearance, so its picture, with the mark at its top left, is drawn as the form is built. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void signedCopyValidatesUntilASignedByteChanges() throws Exception {
		PDFDocument doc = open("<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R] >> >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 200 200] >>",
				"<< /Type /Page /Parent 2 0 R /Annots [4 0 R] >>",
				"<< /FT /Sig /T (signature) /Type /Annot /Subtype /Widget /Rect [10 10 110 50] /P 3 0 R /AP << /N 5 0 R >> >>",
				"<< /Type /XObject /Subtype /Form /BBox [0 0 100 40] /Length 0 >>\nstream\n\nendstream");
		File file = tempFile();
		// Signs with the self-signed key store and writes the signed file to a new path.
		doc.signDocument(signatureField(doc), new SigningInformation(Pkcs7SignatureTest.selfSignedKeyStore(), "me", "pw"), file.getPath());

		SignatureValidity validity = signatureField(new PDFDocument(file.getPath(), null)).getSignatureValidity();
		assertTrue(validity.isAllValid());
		// The self-signed certificate gives no trusted chain, and nothing follows the signature
		// yet.
		assertFalse(validity.isTrustedChain());
		assertFalse(validity.isContentAppended());
		assertEquals("Test Signer", signatureField(new PDFDocument(file.getPath(), null)).getSignName());
		// The widget's mark is green for a valid signature.
		assertEquals(Color.GREEN, markPixel(new PDFDocument(file.getPath(), null)));

		byte[] signed = Files.readAllBytes(file.toPath());
		// Bytes added after the signed file leave the signature valid but are reported as appended
		// content.
		Files.write(file.toPath(), "\n% appended\n".getBytes(StandardCharsets.ISO_8859_1), StandardOpenOption.APPEND);
		validity = signatureField(new PDFDocument(file.getPath(), null)).getSignatureValidity();
		assertTrue(validity.isAllValid());
		assertTrue(validity.isContentAppended());

		// "200 200]" ends the MediaBox, which the signature covers; setting its first 2 to 3 makes
		// it [0 0 300 200].
		int box = new String(signed, StandardCharsets.ISO_8859_1).indexOf("200 200]");
		signed[box] = '3';
		Files.write(file.toPath(), signed);
		assertTrue(signatureField(new PDFDocument(file.getPath(), null)).getSignatureValidity().isNotValid());
		// With the signature broken, the mark turns red.
		assertEquals(Color.RED, markPixel(new PDFDocument(file.getPath(), null)));
	}

	/** Where the valid mark's long stroke crosses the invalid mark's. */
	private static int markPixel(PDFDocument doc) {
		// A 20 × 20 bitmap takes only the top-left corner of the widget's picture, where the mark
		// sits.
		Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawPicture(((WidgetAnnotation) ((AbstractFormField) signatureField(doc)).getWidgets().get(0)).getDrawingPicture());
		return bitmap.getPixel(7, 7);
	}

	private static SignatureField signatureField(PDFDocument doc) {
		// Returns the form's first field cast to SignatureField; the cast fails for any other kind
		// of field.
		return (SignatureField) doc.getAcroForm().getFieldList().get(0);
	}

	/** A file of the given objects, numbered from 1, with a classic xref table. */
	private static PDFDocument open(String... objects) throws Exception {
		// Offsets count chars, which equal bytes because the text is written as ISO-8859-1 with no
		// char above 255.
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		// Entry 0 is the head of the free list, which every classic table needs.
		StringBuilder xref = new StringBuilder("0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			// The offset is taken before the object is appended, so it points at "n 0 obj"; %010d
			// pads it to the 10 digits an entry needs, as 0000000009 for the first object.
			xref.append(String.format("%010d 00000 n \n", sb.length()));
			sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		// /Size also counts object 0. startxref comes from indexOf("xref") after the table is
		// appended, which finds the table keyword as long as no object text contains "xref"; the
		// later "startxref" lies after it.
		sb.append("xref\n0 ").append(objects.length + 1).append('\n').append(xref).append("trailer\n<< /Size ").append(objects.length + 1)
				.append(" /Root 1 0 R >>\nstartxref\n").append(sb.indexOf("xref")).append("\n%%EOF\n");
		File file = tempFile();
		Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		return new PDFDocument(file.getPath(), null);
	}

	private static byte[] pageContent(PDFDocument doc) throws Exception {
		// Works only when /Contents is one stream; an array of streams fails the cast.
		return ((PdfStream) doc.getPage(0).getDictionary().get("Contents")).getStreamData();
	}

	private static File tempFile() throws Exception {
		// Each call makes a new file, removed when the JVM exits.
		File file = File.createTempFile("saved", ".pdf");
		file.deleteOnExit();
		return file;
	}
}
