package com.solvalio.android.pdfViewer.fonts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.TextSelection;
import com.solvalio.android.pdf.content.PageRenderingTest;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Text in substitute and embedded fonts, drawn by PDFPage.getIPicture at 1 pixel per point, and
 * found by PDFPage.findTextOccurrences.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextTest {
	/**
	 * Each test writes its PDF to a new file in this folder, which is deleted after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A standard font with no font program, so a substitute font draws it.
	 */
	private static final String HELVETICA = "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>";

	/** Helvetica in vertical writing, its codes unicode, each glyph 1000 wide and high. */
	private static final String VERTICAL = "<< /Type /Font /Subtype /Type0 /BaseFont /Helvetica /Encoding /UniJIS-UCS2-V "
			+ "/DescendantFonts [<< /Type /Font /Subtype /CIDFontType0 /BaseFont /Helvetica /CIDSystemInfo << /Registry (Adobe) "
			+ "/Ordering (Japan1) /Supplement 2 >> >>] >>";

	/**
	 * The bfchar entries map codes 2 and 7 to H and o, and the range maps 5 and 6 to e and l, so
	 * the codes 2 5 6 6 7 read "Hello".
	 */
	private static final String TO_UNICODE = "/CIDInit /ProcSet findresource begin 12 dict begin begincmap "
			+ "1 begincodespacerange <0000> <FFFF> endcodespacerange 2 beginbfchar <0002> <0048> <0007> <006F> endbfchar "
			+ "1 beginbfrange <0005> <0006> [<0065> <006C>] endbfrange endcmap end end";

	/**
	 * Helvetica (not embedded), then the subsets of a TrueType, a CFF and a Type 1 font, which have
	 * no "X": a substitute font would draw the X's.
	 */
	@Test
	public void eachFontLeavesInkOnItsLineOnly() throws Exception {
		// Td moves are relative, so the baselines are at page y 125, 90, 55 and 20, which is 155
		// minus each, or 30 to 135 pixels from the top.
		String content = "BT /F1 20 Tf 10 125 Td (Hello World) Tj 0 -35 Td /F2 20 Tf (Hello WorldXXX) Tj "
				+ "0 -35 Td /F3 20 Tf (Hello WorldXXX) Tj 0 -35 Td /F4 20 Tf (Hello WorldXXX) Tj ET";
		// The extra objects are numbered from 5 in the order given, so each font dict must sit
		// just before the file stream its descriptor names.
		PDFPage page = open(content, "/F1 5 0 R /F2 6 0 R /F3 8 0 R /F4 10 0 R",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
				"<< /Type /Font /Subtype /TrueType /BaseFont /DejaVuSans /Encoding /WinAnsiEncoding "
						+ "/FontDescriptor << /FontName /DejaVuSans /Flags 32 /FontFile2 7 0 R >> >>",
				stream("", resource("tt.ttf")),
				"<< /Type /Font /Subtype /Type1 /BaseFont /NimbusSans /FontDescriptor << /FontName /NimbusSans "
						+ "/Flags 32 /FontFile3 9 0 R >> >>",
				stream("/Subtype /Type1C", resource("font.cff")),
				"<< /Type /Font /Subtype /Type1 /BaseFont /NimbusSans /FontDescriptor << /FontName /NimbusSans "
						+ "/Flags 32 /FontFile 11 0 R >> >>",
				stream("", resource("font.t1")));
		Bitmap bitmap = render(page);
		// baselines at 30, 65, 100 and 135 pixels from the top
		for (int baseline : new int[] { 30, 65, 100, 135 }) {
			// The band reaches 16 pixels above and 6 below the baseline, covering capitals and
			// descenders at 20 points.
			assertTrue("line at " + baseline, ink(bitmap, 10, baseline - 16, 125, baseline + 6) > 150);
		}
		// These bands cover the space above, between and below the lines, and everything right of
		// x 125, where the X's would fall if a substitute font drew them.
		for (int[] gap : new int[][] { { 0, 0, 250, 12 }, { 0, 37, 250, 47 }, { 0, 72, 250, 82 }, { 0, 107, 250, 117 },
				{ 0, 142, 250, 155 }, { 125, 0, 250, 155 } }) {
			assertEquals(0, ink(bitmap, gap[0], gap[1], gap[2], gap[3]));
		}
	}

	@Test
	public void findsAWordWithItsPageAndQuadrilateral() throws Exception {
		PDFPage page = open("BT /F1 20 Tf 10 50 Td (Hello) Tj ( World) Tj ET", "/F1 5 0 R",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
		// The match ignores case, and getText returns the word as the page spells it.
		List<? extends TextPosition> found = page.findTextOccurrences("world");
		assertEquals(1, found.size());
		assertEquals("World", found.get(0).getText());
		assertEquals(0, found.get(0).getPageIndex());
		// in page space: the word starts after "Hello " and stands on the baseline y = 50
		float left = 250, right = 0, bottom = 120, top = 0;
		for (PointF point : found.get(0).getQuadrilateral()) {
			left = Math.min(left, point.x);
			right = Math.max(right, point.x);
			bottom = Math.min(bottom, point.y);
			top = Math.max(top, point.y);
		}
		// With Helvetica widths, "Hello " is about 51 points wide, so the word spans x from about
		// 61 to 113.
		assertTrue(left > 60 && left < 80 && right > 110 && right < 140);
		// The quadrilateral reaches a little below the baseline for descent and about 20 above for
		// the font size.
		assertTrue(bottom > 42 && bottom < 50 && top > 62 && top < 75);
		// A word that is not on the page gives an empty list.
		assertTrue(page.findTextOccurrences("absent").isEmpty());
	}

	/** Text drawn again over itself (to look bold) is found once, and the word after it too. */
	@Test
	public void findsTheWordAfterARepeatedRun() throws Exception {
		// The second "Hello" is only 0.5 to the right of the first, so the two runs overlap almost
		// exactly.
		PDFPage page = open("BT /F1 20 Tf 10 50 Td (Hello) Tj ET BT /F1 20 Tf 10.5 50 Td (Hello) Tj ET "
				+ "BT /F1 20 Tf 70 50 Td (World) Tj ET", "/F1 5 0 R", HELVETICA);
		assertEquals(1, page.findTextOccurrences("hello").size());
		assertEquals(1, page.findTextOccurrences("world").size());
	}

	@Test
	public void selectedTextHasASelectionShape() throws Exception {
		PDFPage page = open("BT /F1 20 Tf 10 50 Td (Hello) Tj 0 -30 Td (World) Tj ET", "/F1 5 0 R", HELVETICA);
		// The rectangle covers the whole 250 x 155 page, so both lines are selected and joined by
		// a newline.
		TextSelection selection = page.selectText(new RectF(0, 0, 250, 155));
		assertEquals("Hello\nWorld", selection.getText());
		assertNotNull(selection.getSelectionShape());
	}

	/**
	 * Text in marked content that is hidden (shown only while the group "Shown", which is on, is
	 * off) is neither drawn nor found, but the text after it keeps its place.
	 */
	@Test
	public void textAfterHiddenTextKeepsItsPlace() throws Exception {
		String content = "BT /F1 20 Tf 10 50 Td /OC << /Type /OCMD /OCGs << /Type /OCG /Name (Shown) >> /P /AllOff >> BDC "
				+ "(AB) Tj [(AB)] TJ EMC (AB) Tj ET";
		PDFPage page = open(content, "/F1 5 0 R", HELVETICA);
		// The same content drawn through PageRenderingTest.draw at the same size must match the
		// page.
		Bitmap appearance = PageRenderingTest.draw(250, 155, "<< /Font << /F1 " + HELVETICA + " >> >>", content);
		for (Bitmap bitmap : new Bitmap[] { render(page), appearance }) {
			// each "AB" is 25.5 wide: the visible one starts at x 61
			assertEquals(0, ink(bitmap, 0, 0, 60, 155));
			// The baseline is at y 50, which is pixel row 105, so this band holds the visible
			// letters.
			assertTrue(ink(bitmap, 62, 85, 100, 110) > 50);
		}
		List<? extends TextPosition> found = page.findTextOccurrences("ab");
		assertEquals(1, found.size());
		// The hidden Tj and TJ still advance the text position: 10 plus 2 x 25.5 gives 61.
		assertEquals(61, found.get(0).getQuadrilateral()[0].x, 2);
	}

	/** In vertical writing each show operator goes on below the last, on the page and in appearances. */
	@Test
	public void verticalTextRunsDownItsColumn() throws Exception {
		String content = "BT /F1 20 Tf 100 140 Td <0048> Tj [<0048>] TJ <0048> Tj ET";
		Bitmap appearance = PageRenderingTest.draw(250, 155, "<< /Font << /F1 " + VERTICAL + " >> >>", content);
		for (Bitmap bitmap : new Bitmap[] { render(open(content, "/F1 5 0 R", VERTICAL)), appearance }) {
			// three H's 20 wide, centred on x 100, in the em boxes from y 140 down to 80
			assertEquals(0, ink(bitmap, 112, 0, 250, 155));
			// The em boxes run from page y 140 down to 80, which is pixel rows 15 to 75, one box
			// 20 high per show.
			for (int top : new int[] { 15, 35, 55 }) {
				assertTrue("H below " + top, ink(bitmap, 88, top, 112, top + 20) > 20);
			}
		}
	}

	/** A Type 0 font whose codes are glyph indexes of the embedded TrueType font. */
	@Test
	public void toUnicodeGivesTheTextOfACompositeFont() throws Exception {
		PDFPage page = open("BT /F1 20 Tf 10 50 Td <00020005000600060007> Tj ET", "/F1 5 0 R",
				"<< /Type /Font /Subtype /Type0 /BaseFont /DejaVuSans /Encoding /Identity-H /DescendantFonts [6 0 R] "
						+ "/ToUnicode 8 0 R >>",
				"<< /Type /Font /Subtype /CIDFontType2 /BaseFont /DejaVuSans /CIDSystemInfo << /Registry (Adobe) "
						+ "/Ordering (Identity) /Supplement 0 >> /FontDescriptor << /FontName /DejaVuSans /Flags 4 "
						+ "/FontFile2 7 0 R >> /DW 600 >>",
				stream("", resource("tt.ttf")), stream("", TO_UNICODE.getBytes(StandardCharsets.ISO_8859_1)));
		List<? extends TextPosition> found = page.findTextOccurrences("hello");
		assertEquals(1, found.size());
		assertEquals("Hello", found.get(0).getText());
		// The glyphs stand on pixel row 105, so this band finds the ink of "Hello".
		assertTrue(ink(render(page), 10, 85, 80, 110) > 100);
	}

	/** Type 3 glyphs drawn by their procedures: a box reaching below the baseline (d1, in the fill colour), and one of a d0 glyph. */
	@Test
	public void type3GlyphsDrawTheirProcedures() throws Exception {
		// The fill colour red is set before the text, and the d1 glyph takes it. Each width of
		// 1000 times 0.001 times 20 advances 20 points, so "B" starts at x 30.
		PDFPage page = open("BT 1 0 0 rg /F1 20 Tf 10 50 Td (AB) Tj ET", "/F1 5 0 R",
				"<< /Type /Font /Subtype /Type3 /FontBBox [0 -500 1000 1000] /FontMatrix [0.001 0 0 0.001 0 0] "
						+ "/CharProcs << /low 6 0 R /free 7 0 R >> /Encoding << /Differences [65 /low /free] >> "
						+ "/FirstChar 65 /LastChar 66 /Widths [1000 1000] >>",
				stream("", "1000 0 0 -500 750 750 d1 0 -500 750 1250 re f".getBytes(StandardCharsets.ISO_8859_1)),
				stream("", "1000 0 d0 0 0 750 750 re f".getBytes(StandardCharsets.ISO_8859_1)));
		Bitmap bitmap = render(page);
		// the page is 155 high: the baseline is 105 pixels down, each glyph 15 wide, the first 25 high
		assertEquals(15 * 25, ink(bitmap, 0, 0, 28, 155));
		// The second box spans x 30 to 45 and rows 90 to 105.
		assertEquals(15 * 15, ink(bitmap, 28, 0, 250, 155));
		assertEquals(Color.RED, bitmap.getPixel(17, 97));
	}

	/**
	 * Counts dark pixels in the rectangle. Left and top are included, right and bottom are not,
	 * and the rectangle is clipped to the bitmap.
	 */
	private static int ink(Bitmap bitmap, int left, int top, int right, int bottom) {
		int count = 0;
		for (int y = top; y < bottom && y < bitmap.getHeight(); y++) {
			for (int x = left; x < right && x < bitmap.getWidth(); x++) {
				// "& 0xFF" takes the blue channel, so black and red ink count and white does not.
				// A new bitmap starts as transparent zero, so the zero checks need the picture to
				// paint a light background.
				if ((bitmap.getPixel(x, y) & 0xFF) < 160) {
					count++;
				}
			}
		}
		return count;
	}

	private static Bitmap render(PDFPage page) throws Exception {
		// The bitmap is the page's display size, one pixel per point.
		Bitmap bitmap = Bitmap.createBitmap((int) page.getDisplayWidth(), (int) page.getDisplayHeight(), Bitmap.Config.ARGB_8888);
		page.getIPicture().draw(new Canvas(bitmap));
		return bitmap;
	}

	private static byte[] resource(String name) throws Exception {
		// The fonts are classpath resources under /textfonts. A missing one gives a null stream
		// and fails the test here.
		try (InputStream in = TextTest.class.getResourceAsStream("/textfonts/" + name)) {
			return in.readAllBytes();
		}
	}

	private static String stream(String dict, byte[] data) {
		// ISO-8859-1 maps each byte to one char and back, so binary font data survives the string,
		// and /Length equals its byte count.
		return "<< " + dict + " /Length " + data.length + " >>\nstream\n" + new String(data, StandardCharsets.ISO_8859_1)
				+ "\nendstream";
	}

	/** A 250 x 155 page with the content and fonts; the other objects are numbered from 5. */
	private PDFPage open(String content, String fonts, String... more) throws Exception {
		// Objects 1 to 4 are the catalog, the page tree, the page and its content stream.
		String[] objects = new String[4 + more.length];
		objects[0] = "<< /Type /Catalog /Pages 2 0 R >>";
		objects[1] = "<< /Type /Pages /Kids [3 0 R] /Count 1 >>";
		objects[2] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 250 155] /Contents 4 0 R /Resources << /Font << "
				+ fonts + " >> >> >>";
		objects[3] = stream("", content.getBytes(StandardCharsets.ISO_8859_1));
		System.arraycopy(more, 0, objects, 4, more.length);
		StringBuilder pdf = new StringBuilder("%PDF-1.7\n");
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++) {
			// String positions equal byte offsets because every char is written as one ISO-8859-1
			// byte.
			offsets[i] = pdf.length();
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = pdf.length();
		// Entry 0 is the free-list head, so the section holds one more entry than there are
		// objects.
		pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			// Each xref entry must be exactly 20 bytes: a 10-digit offset, a 5-digit generation,
			// "n" and a space with newline.
			pdf.append(String.format("%010d 00000 n \n", offset));
		}
		pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
				.append("\n%%EOF\n");
		File file = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
		}
		return new PDFDocument(file.getPath(), null).getPage(0);
	}
}
