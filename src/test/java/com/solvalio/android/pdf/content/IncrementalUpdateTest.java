package com.solvalio.android.pdf.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.source.InputStreamPDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Saving documents: new ones, copies and in place, each an incremental update that reopens. */
@RunWith(RobolectricTestRunner.class)
public class IncrementalUpdateTest {

	@Test
	public void newDocumentWithAppendedPagesSavesAndReopens() throws Exception {
		PDFDocument doc = new PDFDocument();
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
		byte[] original = PDFDocument2Test.xrefStreamFile();
		File file = tempFile();
		Files.write(file.toPath(), original);
		PDFDocument doc = new PDFDocument(file.getPath(), null);
		doc.appendNewPage(100, 100);
		doc.saveDocument();
		doc.appendNewPage(200, 250);
		doc.saveDocument();

		byte[] saved = Files.readAllBytes(file.toPath());
		assertArrayEquals(original, Arrays.copyOf(saved, original.length));
		PDFDocument reopened = new PDFDocument(file.getPath(), null);
		assertEquals(3, reopened.getPageCount());
		assertEquals(250, reopened.getPage(2).getDisplayHeight(), 0);
		assertEquals(PDFDocument2Test.TEXT, new String(pageContent(reopened), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void encryptedDocumentStaysEncryptedAndShowsTheChange() throws Exception {
		byte[] original = PDFDocument2Test.encryptedFile(3, "user", "owner", -4);
		PDFDocument doc = new PDFDocument(new InputStreamPDFSource(new ByteArrayInputStream(original)), () -> new String[] { "user" });
		doc.getCatalog().put("Title", new PdfString("Changed title"));
		doc.appendNewPage(100, 200);
		File file = tempFile();
		doc.saveCopy(file.getPath());

		byte[] saved = Files.readAllBytes(file.toPath());
		assertFalse(new String(saved, StandardCharsets.ISO_8859_1).contains("Changed title"));
		int[] asked = { 0 };
		PDFDocument copy = new PDFDocument(file.getPath(), () -> {
			asked[0]++;
			return new String[] { "user" };
		});
		assertEquals(1, asked[0]);
		assertEquals("Changed title", copy.getCatalog().getString("Title"));
		assertEquals(2, copy.getPageCount());
		assertEquals(PDFDocument2Test.TEXT, new String(pageContent(copy), StandardCharsets.ISO_8859_1));
	}

	private static byte[] pageContent(PDFDocument doc) throws Exception {
		return ((PdfStream) doc.getPage(0).getDictionary().get("Contents")).getStreamData();
	}

	private static File tempFile() throws Exception {
		File file = File.createTempFile("saved", ".pdf");
		file.deleteOnExit();
		return file;
	}
}
