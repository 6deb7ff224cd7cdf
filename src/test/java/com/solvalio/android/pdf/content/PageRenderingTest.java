/*
 * Writes tiny one-page PDFs as ISO-8859-1 text to a temporary file, opens them with PDFDocument
 * and draws the first page's recorded picture onto a bitmap of the page's display size, then
 * checks colours at chosen pixels. PDF y points up while bitmap rows go down, so in a 100-unit box
 * a point at y shows in row 100 - y; a fill over y 10..40 is therefore checked at row 75. draw
 * runs CanvasContentRenderer directly on a canvas flipped the same way, and one test queries
 * MarkedContentState on a parsed dictionary. Robolectric's native graphics mode gives real pixel
 * output.
 */
package com.solvalio.android.pdf.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.parser.PeekableInputStream;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.MarkedContentState;
import com.solvalio.android.pdfViewer.render.ResourceMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.Deflater;

/**
 * Pages recorded by PDFPage.getIPicture and drawn at 1 pixel per point: the colours at known
 * places.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageRenderingTest {
	/**
	 * render creates page.pdf here, so it can run only once per test: TemporaryFolder.newFile
	 * fails when the name already exists. The folder is removed after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A 4 x 4 JP2 file: the left half red, the right half blue. */
	private static final String JP2 = "AAAADGpQICANCocKAAAAFGZ0eXBqcDIgAAAAAGpwMiAAAAAtanAyaAAAABZpaGRyAAAABAAAAAQAAwcHAQAAAAAPY29scgEAAAAAABAAAAC6anAyY/9P/1EALwAAAAAABAAAAAQAAAAAAAAAAAAAAAQAAAAEAAAAAAAAAAAAAwcBAQcBAQcBAf9SAAwAAQABAQAEBAAB/1wABEBA/10ABQFASP9dAAUCQEj/ZAAiAAFDcmVhdGVkIGJ5OiBKSjIwMDAgdmVyc2lvbiA1LjH/kAAKAAAAAAA3AAH/XQAFAUBI/10ABQJASP+Tz7QgEVBJimUgAAXPwBQc8tvHfs/AFBP/SOQh/9k=";

	@Test
	public void pathsInRgbCmykAndGray() throws Exception {
		String content = "1 0 0 rg 10 10 30 30 re f 1 0 0 0 k 60 10 30 30 re f 0.5 g 10 60 30 30 re f "
				+ "0 1 0 RG 4 w 60 75 m 90 75 l S";
		Bitmap page = render(page("/MediaBox [0 0 100 100]", content, ""));
		// Red fills x and y 10..40, hence pixel (25, 75). CMYK 1 0 0 0 paints cyan at x 60..90.
		// Gray 0.5 fills y 60..90, row 25, and its red channel must be 127 within 1. The green
		// stroke runs along y 75, which is row 25.
		assertColor(Color.RED, page, 25, 75);
		assertColor(Color.CYAN, page, 75, 75);
		assertColor(Color.WHITE, page, 50, 50);
		assertColor(Color.GREEN, page, 75, 25);
		assertEquals(127, Color.red(page.getPixel(25, 25)), 1);
	}

	@Test
	public void rotatedPage() throws Exception {
		// on a 200 x 100 page turned 90 degrees clockwise, (x, y) shows at (y, x)
		Bitmap page = render(page("/MediaBox [0 0 200 100] /Rotate 90", "1 0 0 rg 150 10 40 30 re f", ""));
		// The turned page is 100 wide and 200 tall. The rectangle's y 10..40 becomes columns
		// 10..40, and its x 150..190 becomes rows 150..190.
		assertEquals(100, page.getWidth());
		assertColor(Color.RED, page, 25, 170);
		assertColor(Color.WHITE, page, 75, 30);
	}

	@Test
	public void images() throws Exception {
		// a 2 x 1 RGB image (red, green) whose soft mask hides the green pixel
		String rgb = stream("/Subtype /Image /Width 2 /Height 1 /ColorSpace /DeviceRGB /BitsPerComponent 8 /SMask 6 0 R /Filter /FlateDecode",
				deflate(new byte[] { (byte) 255, 0, 0, 0, (byte) 255, 0 }));
		String smask = stream("/Width 2 /Height 1 /ColorSpace /DeviceGray /BitsPerComponent 8", new byte[] { (byte) 255, 0 });
		// a 2 x 1 stencil: its 0 bit paints the fill colour
		String stencil = stream("/Subtype /Image /Width 2 /Height 1 /ImageMask true", new byte[] { 0x40 });
		// A solid blue JPEG at quality 100, so the decoded pixels are checked against blue within
		// the usual tolerance.
		Bitmap jpegBitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		jpegBitmap.eraseColor(Color.BLUE);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		jpegBitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		String dct = stream("/Subtype /Image /Width 8 /Height 8 /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode", jpeg.toByteArray());
		String jpx = stream("/Subtype /Image /Width 4 /Height 4 /Filter /JPXDecode", Base64.getDecoder().decode(JP2));

		// The four page objects come first, so the extra objects are numbered from 5: Rgb 5, its
		// SMask 6, Stencil 7, Dct 8, Jpx 9. Each cm maps the unit image square. Rgb goes to x
		// 0..40, rows 0..20, with each image pixel 20 wide. Stencil goes to rows 30..50 in blue.
		// Dct goes to x 60..80, rows 20..40. Jpx goes to x 50..90, rows 60..100.
		String content = "q 40 0 0 20 0 80 cm /Rgb Do Q 0 0 1 rg q 40 0 0 20 0 50 cm /Stencil Do Q "
				+ "q 20 0 0 20 60 60 cm /Dct Do Q q 40 0 0 40 50 0 cm /Jpx Do Q";
		String xobjects = "/XObject << /Rgb 5 0 R /Stencil 7 0 R /Dct 8 0 R /Jpx 9 0 R >>";
		Bitmap page = render(page("/MediaBox [0 0 100 100]", content, xobjects), rgb, smask, stencil, dct, jpx);
		assertColor(Color.RED, page, 10, 10);
		assertColor(Color.WHITE, page, 30, 10);
		assertColor(Color.BLUE, page, 10, 40);
		assertColor(Color.WHITE, page, 30, 40);
		assertColor(Color.BLUE, page, 70, 30);
		assertColor(Color.RED, page, 60, 80);
		assertColor(Color.BLUE, page, 80, 80);
	}

	@Test
	public void labImages() throws Exception {
		// 2 x 1 images, red then white: Lab samples, and indexes into a Lab lookup table
		String lab = "[/Lab << /WhitePoint [0.9505 1 1.089] /Range [-128 127 -128 127] >>]";
		String samples = stream("/Subtype /Image /Width 2 /Height 1 /ColorSpace " + lab + " /BitsPerComponent 8",
				new byte[] { (byte) 135, (byte) 208, (byte) 195, (byte) 255, (byte) 128, (byte) 128 });
		// Indexed with hival 1 gives two lookup entries. The lookup string repeats the sample
		// image's six bytes in hex, so both halves are checked for the same colours at columns 25
		// and 75.
		String indexed = stream("/Subtype /Image /Width 2 /Height 1 /ColorSpace [/Indexed " + lab + " 1 <87D0C3FF8080>] /BitsPerComponent 8",
				new byte[] { 0, 1 });
		String content = "q 100 0 0 50 0 50 cm /Lab Do Q q 100 0 0 50 0 0 cm /Idx Do Q";
		Bitmap page = render(page("/MediaBox [0 0 100 100]", content, "/XObject << /Lab 5 0 R /Idx 6 0 R >>"), samples, indexed);
		assertColor(Color.RED, page, 25, 25);
		assertColor(Color.WHITE, page, 75, 25);
		assertColor(Color.RED, page, 25, 75);
		assertColor(Color.WHITE, page, 75, 75);
	}

	@Test
	public void contentOfHiddenLayerIsNotDrawn() throws Exception {
		// the red square follows marked content nested in the hidden layer's
		String content = "/OC /Off BDC /P << /MCID 0 >> BDC 0 1 0 rg 0 50 50 50 re f EMC 1 0 0 rg 0 0 50 50 re f EMC "
				+ "/OC /On BDC 0 0 1 rg 50 50 50 50 re f EMC";
		// Object 5 is the Off group, hidden by the OFF list in D, and object 6 is the On group.
		// Everything between the first BDC and its matching EMC is hidden, the nested /P section
		// included. So green at rows 0..50 and red at rows 50..100 in the left column both stay
		// white, while blue in the On group shows.
		String[] objects = page("/MediaBox [0 0 100 100]", content, "/Properties << /Off 5 0 R /On 6 0 R >>");
		objects[0] = "<< /Type /Catalog /Pages 2 0 R /OCProperties << /OCGs [5 0 R 6 0 R] /D << /OFF [5 0 R] >> >> >>";
		Bitmap page = render(objects, "<< /Type /OCG /Name (Off) >>", "<< /Type /OCG /Name (On) >>");
		assertColor(Color.WHITE, page, 25, 75);
		assertColor(Color.WHITE, page, 25, 25);
		assertColor(Color.BLUE, page, 75, 25);
	}

	/** Content in a group that the layer resolver does not know stays visible. */
	@Test
	public void contentOfAnUnknownLayerIsVisible() throws Exception {
		for (String oc : new String[] { "<< /Type /OCG /Name (A) >>", "<< /Type /OCMD /OCGs << /Type /OCG /Name (A) >> >>" }) {
			// The resolver returns null for every group. A plain OCG and an OCMD whose OCGs is a
			// direct dictionary must both leave the content visible.
			assertTrue(new MarkedContentState(parse(oc), group -> null).isVisible());
		}
	}

	/** The first control point of a "v" curve is the current point. */
	@Test
	public void vCurveStartsTowardsItsSecondControlPoint() throws Exception {
		// The curve runs from (0,0), with controls (0,0) and (100,0), to (100,100), and is filled
		// back along the diagonal. At x 40 the curve is near y 8, so (40, 20), row 80, is inside.
		// At x 70 it is near y 26, so y 12, row 88, is outside.
		Bitmap bitmap = draw(100, 100, "<< >>", "1 0 0 rg 0 0 m 100 0 100 100 v f");
		assertColor(Color.RED, bitmap, 40, 80);
		assertColor(Color.WHITE, bitmap, 70, 88);
	}

	/** W clips after the path is painted: the whole stroke shows, the later fill is clipped. */
	@Test
	public void pathIsPaintedBeforeItClips() throws Exception {
		// The 10-wide stroke of the 20..80 square reaches x 15, outside the clip, so x 17 must be
		// blue. The red fill is cut to the square, which leaves x 90 white. Both the file path and
		// the direct renderer are checked.
		String content = "0 0 1 RG 10 w 20 20 60 60 re W S 1 0 0 rg 0 0 100 100 re f";
		for (Bitmap bitmap : new Bitmap[] { render(page("/MediaBox [0 0 100 100]", content, "")), draw(100, 100, "<< >>", content) }) {
			assertColor(Color.BLUE, bitmap, 17, 50);
			assertColor(Color.RED, bitmap, 50, 50);
			assertColor(Color.WHITE, bitmap, 90, 50);
		}
	}

	@Test
	public void shadingAndTilingPattern() throws Exception {
		String shading = "<< /ShadingType 2 /ColorSpace /DeviceRGB /Coords [0 0 100 0] /Function << /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 0 1] /N 1 >> >>";
		String pattern = stream("/PatternType 1 /PaintType 1 /TilingType 1 /BBox [0 0 10 10] /XStep 10 /YStep 10 /Resources << >>",
				"0 1 0 rg 0 0 5 5 re f".getBytes(StandardCharsets.ISO_8859_1));
		// The shading is clipped to the top half, rows 0..50, and runs from red at x 0 to blue at
		// x 100. The coloured tiling pattern fills the bottom half with 10-unit tiles whose
		// lower-left 5 x 5 is green. At row 97, which is y 3, x 2 and x 12 fall in green squares
		// and x 7 falls between them.
		String content = "q 0 50 100 50 re W n /Sh sh Q /Pattern cs /P scn 0 0 100 50 re f";
		Bitmap page = render(page("/MediaBox [0 0 100 100]", content, "/Shading << /Sh 5 0 R >> /Pattern << /P 6 0 R >>"), shading,
				pattern);
		assertColor(Color.RED, page, 1, 25);
		assertColor(Color.BLUE, page, 99, 25);
		assertColor(Color.GREEN, page, 2, 97);
		assertColor(Color.WHITE, page, 7, 97);
		assertColor(Color.GREEN, page, 12, 97);
	}

	@Test
	public void postScriptAtanGivesDegreesFrom0To360() throws Exception {
		// atan of -1 over 1 is 315 degrees, so the red component is 315 / 360
		String shading = "<< /ShadingType 2 /ColorSpace /DeviceRGB /Coords [0 0 100 0] /Function 6 0 R >>";
		String function = stream("/FunctionType 4 /Domain [0 1] /Range [0 1 0 1 0 1]",
				"{ pop -1 1 atan 360 div 0 0 }".getBytes(StandardCharsets.ISO_8859_1));
		Bitmap page = render(page("/MediaBox [0 0 100 100]", "/Sh sh", "/Shading << /Sh 5 0 R >>"), shading, function);
		// The function pops its input, so every pixel gets the same value; 315 / 360 of 255 is
		// about 223.
		assertEquals(223, Color.red(page.getPixel(50, 50)), 1);
	}

	@Test
	public void jbig2Image() throws Exception {
		// JBIG2 segments: page information 8 x 4, then an MMR generic region (rows 1 and 2 black
		// from column 2 to 5, bit 1 = black) ending with the end-of-block code
		String segments = "00000000 30 00 01 00000013 00000008 00000004 00000000 00000000 00 0000"
				+ "00000001 26 00 01 00000018 00000008 00000004 00000000 00000000 00 01 977E30 010010";
		// Drops the spaces and reads two hex digits per byte.
		byte[] data = new byte[segments.replace(" ", "").length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(segments.replace(" ", "").substring(2 * i, 2 * i + 2), 16);
		}
		String image = stream("/Subtype /Image /Width 8 /Height 4 /ColorSpace /DeviceGray /BitsPerComponent 1 /Filter /JBIG2Decode", data);
		// each pixel 10 x 10, the image's top row at y 90..100
		Bitmap page = render(page("/MediaBox [0 0 100 100]", "q 80 0 0 40 0 60 cm /Im Do Q", "/XObject << /Im 5 0 R >>"), image);
		// Image row r, column c covers bitmap rows 10r..10r+10 and columns 10c..10c+10. So (25,
		// 15) is row 1 column 2 and (55, 25) is row 2 column 5, both in the black block, while
		// (15, 15), (25, 5) and (65, 35) fall just outside it.
		assertColor(Color.BLACK, page, 25, 15);
		assertColor(Color.BLACK, page, 55, 25);
		assertColor(Color.WHITE, page, 15, 15);
		assertColor(Color.WHITE, page, 25, 5);
		assertColor(Color.WHITE, page, 65, 35);
	}

	private static void assertColor(int expected, Bitmap page, int x, int y) {
		int actual = page.getPixel(x, y);
		String message = "pixel (" + x + "," + y + ") is " + Integer.toHexString(actual);
		// Each channel may differ by 8; alpha is not compared.
		assertEquals(message, Color.red(expected), Color.red(actual), 8);
		assertEquals(message, Color.green(expected), Color.green(actual), 8);
		assertEquals(message, Color.blue(expected), Color.blue(actual), 8);
	}

	private static PdfDictionary parse(String dictionary) throws Exception {
		return (PdfDictionary) ContentParser.parseStandaloneObject(new PeekableInputStream(dictionary.getBytes(StandardCharsets.ISO_8859_1)), null);
	}

	/**
	 * Draws content as widget appearances, tiling patterns and Type 3 glyphs are drawn (by
	 * CanvasContentRenderer), on a white bitmap at 1 pixel per unit, y up.
	 */
	public static Bitmap draw(int width, int height, String resources, String content) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(bitmap);
		// translate and then scale(1, -1) put the origin at the bottom-left with y up, as in PDF
		// user space.
		canvas.translate(0, height);
		canvas.scale(1, -1);
		new CanvasContentRenderer(new ResourceMap(null, parse(resources)), new DocumentContext(), canvas)
				.process(new PeekableInputStream(content.getBytes(StandardCharsets.ISO_8859_1)));
		return bitmap;
	}

	/** Objects 1 to 4: catalog, page tree, page, content. */
	private static String[] page(String box, String content, String resources) {
		// resources is the inside of the page's Resources dictionary, and the content stream has
		// no filter.
		return new String[] { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R " + box + " /Contents 4 0 R /Resources << " + resources + " >> >>",
				stream("", content.getBytes(StandardCharsets.ISO_8859_1)) };
	}

	private static String stream(String dict, byte[] data) {
		// Bytes pass through ISO-8859-1, which maps each byte to one char and back, so binary
		// image data survives when render encodes the file again; Length is the byte count.
		return "<< " + dict + " /Length " + data.length + " >>\nstream\n" + new String(data, StandardCharsets.ISO_8859_1) + "\nendstream";
	}

	private static byte[] deflate(byte[] data) {
		Deflater d = new Deflater();
		d.setInput(data);
		d.finish();
		// One deflate call into a buffer 64 bytes larger than the input, which holds the short
		// inputs compressed here.
		byte[] out = new byte[data.length + 64];
		int n = d.deflate(out);
		byte[] result = new byte[n];
		System.arraycopy(out, 0, result, 0, n);
		return result;
	}

	/** Writes the objects (numbered from 1) as a PDF file, opens it and draws its first page. */
	private Bitmap render(String[] pageObjects, String... more) throws Exception {
		StringBuilder pdf = new StringBuilder("%PDF-1.7\n");
		String[] objects = new String[pageObjects.length + more.length];
		System.arraycopy(pageObjects, 0, objects, 0, pageObjects.length);
		System.arraycopy(more, 0, objects, pageObjects.length, more.length);
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++) {
			offsets[i] = pdf.length();
			// Object i + 1 is written at offsets[i], so the first of the extra objects becomes
			// object 5 when the page supplies four.
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = pdf.length();
		// Size and the subsection count both include the free entry 0.
		pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			pdf.append(String.format("%010d 00000 n \n", offset));
		}
		pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		File file = folder.newFile("page.pdf");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
		}

		PDFPage page = new PDFDocument(file.getPath(), null).getPage(0);
		// The display width and height set the bitmap's size, so a rotated page gets swapped
		// dimensions. The picture is drawn with no transform, one pixel per point.
		Bitmap bitmap = Bitmap.createBitmap((int) page.getDisplayWidth(), (int) page.getDisplayHeight(), Bitmap.Config.ARGB_8888);
		page.getIPicture().draw(new Canvas(bitmap));
		return bitmap;
	}
}
