/*
 * Builds small PDF files from object strings with a classic xref table and opens them through
 * InputStreamPDFSource. The checks cover page sizes, inherited and cropped boxes, point conversion
 * on turned and cropped pages, and GoTo destinations given explicitly, through Dests and through
 * the name tree. They also cover the URI and ResetForm actions of an OpenAction's Next chain,
 * optional content visibility, wildcard path expansion and a new empty document. openActions
 * flattens the catalog's OpenAction and its Next chain into one list, using the document's
 * destinations and optional content.
 */
package com.solvalio.android.pdfProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.solvalio.android.pdf.annotations.support.ActionDictionaries;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.source.InputStreamPDFSource;
import com.solvalio.android.pdfProcess.content.FileListing;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;
import com.solvalio.android.pdfViewer.actions.ResetForm;
import com.solvalio.android.pdfViewer.actions.URLAction;
import com.solvalio.android.pdfViewer.model.OptionalContentGroups;
import com.solvalio.android.pdfViewer.render.MarkedContentState;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opening a document and reading its pages, destinations, actions and layers. */
@RunWith(RobolectricTestRunner.class)
public class PDFDocumentTest {
	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Three pages under a tree that gives them a media box; the second is turned, the third cropped. */
	private static final String[] OBJECTS = {
			"<< /Type /Catalog /Pages 2 0 R /Dests << /chap [5 0 R /FitH 600] >> /Names << /Dests 6 0 R >>"
					+ " /OCProperties << /OCGs [8 0 R 9 0 R] /D << /OFF [9 0 R] >> >>"
					+ " /OpenAction << /S /GoTo /D [5 0 R /XYZ 60 650 2] /Next [<< /S /GoTo /D (intro) >>"
					+ " << /S /GoTo /D /chap >> << /S /URI /URI (example.org) >> << /S /ResetForm >>] >> >>",
			"<< /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 /MediaBox [0 0 200 300] >>",
			"<< /Type /Page /Parent 2 0 R >>",
			"<< /Type /Page /Parent 2 0 R /Rotate 90 >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 600 800] /CropBox [50 100 550 700] >>",
			"<< /Kids [7 0 R] >>",
			"<< /Limits [(intro) (intro)] /Names [(intro) [3 0 R /XYZ 20 250 null]] >>",
			"<< /Type /OCG /Name (On) >>",
			"<< /Type /OCG /Name (Off) >>" };

	/** A document of the given objects, numbered from 1, with a classic xref table; object 1 is the catalog. */
	public static PDFDocument open(String... objects) throws Exception {
		return new PDFDocument(new InputStreamPDFSource(file(objects)), null);
	}

	/** The file of such a document. */
	public static ByteArrayInputStream file(String... objects) {
		// Objects are numbered from 1, and offsets are recorded before each object is written.
		StringBuilder sb = new StringBuilder("%PDF-1.5\n");
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++) {
			offsets[i] = sb.length();
			sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = sb.length();
		sb.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			// Each entry is 20 bytes: a 10-digit offset, generation 00000, n, a space and a
			// newline.
			sb.append(String.format("%010d 00000 n \n", offset));
		}
		sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		// ISO-8859-1 writes one byte per character, so the StringBuilder lengths are byte offsets.
		return new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	private static Vector<Object> openActions(PDFDocument doc) throws Exception {
		Vector<Object> actions = new Vector<Object>();
		// For OBJECTS the list holds the GoTo to object 5, then intro, chap, the URI action and
		// ResetForm, five in all.
		ActionDictionaries.collectActions((PdfDictionary) doc.getCatalog().get("OpenAction"), actions, doc.getDestinations(),
				doc.getDocumentContext().getOptionalContent());
		return actions;
	}

	@Test
	public void pagesInheritBoxesAndTurnedPagesSwapTheirDisplaySize() throws Exception {
		// In OBJECTS, object 2 gives a 200 by 300 media box that objects 3 and 4 inherit, and 4
		// turns by 90. Object 5 has its own boxes, with a crop box from 50,100 to 550,700.
		PDFDocument doc = open(OBJECTS);
		assertEquals(3, doc.getPageCount());
		assertEquals(200, doc.getPage(0).getDisplayWidth(), 0);
		assertEquals(300, doc.getPage(0).getDisplayHeight(), 0);
		// Rotate 90 swaps the display size to 300 by 200.
		assertEquals(300, doc.getPage(1).getDisplayWidth(), 0);
		assertEquals(200, doc.getPage(1).getDisplayHeight(), 0);
		PDFPage cropped = doc.getPage(2);
		// The display size follows the crop box: 550 - 50 by 700 - 100.
		assertEquals(500, cropped.getDisplayWidth(), 0);
		assertEquals(600, cropped.getDisplayHeight(), 0);
		assertEquals(2, cropped.getPageIndex());
		// A tap at the top left of the shown page is the crop box's upper left corner.
		PointF p = cropped.convPoint(0, 0);
		assertEquals(50, p.x, 0.01);
		assertEquals(700, p.y, 0.01);
		// The turned page shows its lower left corner at the top left, with x and y exchanged.
		p = doc.getPage(1).convPoint(10, 20);
		assertEquals(20, p.x, 0.01);
		assertEquals(10, p.y, 0.01);
	}

	@Test
	public void goToDestinationsResolveExplicitlyAndByName() throws Exception {
		PDFDocument doc = open(OBJECTS);
		Vector<Object> actions = openActions(doc);

		GotoPageAction explicit = (GotoPageAction) actions.get(0);
		assertEquals(2, explicit.getPage().getPageIndex());
		// The XYZ destination gives zoom mode 4 with x 60 and scale 2, and y counts down from the
		// crop box top, 700 - 650 = 50.
		assertEquals(4, explicit.getZoomMode());
		assertEquals(60, explicit.getX());
		assertEquals(700 - 650, explicit.getY());
		assertEquals(2, explicit.getScale(), 0);

		GotoPageAction inNameTree = (GotoPageAction) actions.get(1);
		// intro comes from name tree object 6 through its kid 7 and points at object 3, the first
		// page, so its y is measured from that page's top at 300.
		assertEquals(0, inNameTree.getPage().getPageIndex());
		assertEquals(20, inNameTree.getX());
		assertEquals(300 - 250, inNameTree.getY());

		GotoPageAction inDests = (GotoPageAction) actions.get(2);
		assertEquals(2, inDests.getPage().getPageIndex());
		// chap in Dests is FitH 600, which gives zoom mode 2 and y = 700 - 600 = 100.
		assertEquals(2, inDests.getZoomMode());
		assertEquals(700 - 600, inDests.getY());
	}

	@Test
	public void uriAndResetFormActionsParseToTheirClasses() throws Exception {
		Vector<Object> actions = openActions(open(OBJECTS));
		// After the three GoTo actions the Next chain adds two more.
		assertEquals(5, actions.size());
		assertEquals("example.org", ((URLAction) actions.get(3)).getURL());
		assertTrue(actions.get(4) instanceof ResetForm);
	}

	@Test
	public void aFitVActionIsWrittenBackWithItsLeftEdgeAndItsPageIsPrunedFromNext() throws Exception {
		String[] objects = OBJECTS.clone();
		objects[0] = "<< /Type /Catalog /Pages 2 0 R /OpenAction << /S /GoTo /D [5 0 R /FitV 80]"
				+ " /Next [<< /S /GoTo /D [5 0 R /Fit] >> << /S /URI /URI (example.org) >>] >> >>";
		PDFDocument doc = open(objects);
		GotoPageAction fitV = (GotoPageAction) openActions(doc).get(0);
		// The written destination keeps FitV, with its left edge 80 as the third element.
		PdfArray written = (PdfArray) ActionDictionaries.buildActionDict(fitV, null).get("D");
		assertEquals("FitV", ((PdfName) written.get(1)).getName());
		assertEquals(80, written.get(2).intValue());

		PdfArray next = (PdfArray) ((PdfDictionary) doc.getCatalog().get("OpenAction")).get("Next");
		// Pruning against object 5's dictionary drops the Next entry that goes to that page,
		// leaving only the URI action.
		ActionDictionaries.resolveNextChain(next, doc.getPage(2).getDictionary());
		assertEquals(1, next.size());
		assertEquals("URI", ((PdfName) ((PdfDictionary) next.get(0)).get("S")).getName());
	}

	@Test
	public void groupsTheDefaultConfigurationTurnsOffAreInvisible() throws Exception {
		// Object 8 is named On and object 9 Off, and the default configuration /D lists 9 under
		// /OFF.
		PDFDocument doc = open(OBJECTS);
		OptionalContentGroups groups = doc.getDocumentContext().getOptionalContent();
		PdfArray ocgs = (PdfArray) ((PdfDictionary) doc.getCatalog().get("OCProperties")).get("OCGs");
		PdfDictionary on = (PdfDictionary) ocgs.get(0);
		PdfDictionary off = (PdfDictionary) ocgs.get(1);
		assertTrue(new MarkedContentState(on, groups).isVisible());
		assertFalse(new MarkedContentState(off, groups).isVisible());

		// A membership dictionary names its groups under /OCGs and its policy under /P.
		PdfDictionary ocmd = new PdfDictionary();
		ocmd.put("Type", new PdfName("OCMD"));
		PdfArray members = new PdfArray();
		members.add(off);
		ocmd.put("OCGs", members);
		// Without /P, a membership of only the off group is invisible, as under the standard's
		// default AnyOn policy.
		assertFalse(new MarkedContentState(ocmd, groups).isVisible());
		ocmd.put("P", new PdfName("AllOff"));
		// AllOff holds when every member is off, and group 9 is.
		assertTrue(new MarkedContentState(ocmd, groups).isVisible());
	}

	@Test
	public void aWildcardTakesBracketsInTheNameLiterally() throws Exception {
		File dir = folder.newFolder();
		new File(dir, "b[1].pdf").createNewFile();
		new File(dir, "b1.pdf").createNewFile();
		Vector<String> paths = new Vector<String>();
		// Read literally, [ and ] match themselves and ? matches the 1, so only b[1].pdf fits;
		// b1.pdf has no brackets.
		paths.add(dir.getPath() + File.separator + "b[?].pdf");
		Vector<?> found = FileListing.expandPaths(paths);
		assertEquals(1, found.size());
		// Compared with the canonical path, the form that expandPaths returns here.
		assertEquals(new File(dir, "b[1].pdf").getCanonicalPath(), found.get(0));
	}

	@Test
	public void aNewDocumentTakesPagesAndCannotBeSavedInPlace() throws Exception {
		// Built in memory with no file behind it, then given one 612 by 792 page.
		PDFDocument doc = new PDFDocument();
		doc.appendNewPage(612, 792);
		assertEquals(1, doc.getPageCount());
		assertEquals(792, doc.getPage(0).getDisplayHeight(), 0);
		// canSave is false for the source of a document built this way.
		assertFalse(doc.getPDFSource().canSave());
	}
}
