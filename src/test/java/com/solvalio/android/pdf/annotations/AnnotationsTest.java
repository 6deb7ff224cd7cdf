/*
 * Opens a fresh two-page document from OBJECTS for each test. It then checks how page annotations
 * load into their classes, paint into bitmaps under native graphics, give their actions and
 * attached files, and are added, removed and moved while the page and annotation dictionaries stay
 * in step. OBJECTS entry i becomes object i + 1, which the references inside the strings rely on.
 * draw sizes a bitmap to an annotation's rectangle, so pixel coordinates there are relative to
 * that rectangle, with y running down from its top.
 */
package com.solvalio.android.pdf.annotations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.DocumentChangeListener;
import com.solvalio.android.pdf.DocumentEvent;
import com.solvalio.android.pdf.annotations.widget.ActionAnnotation;
import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdf.annotations.widget.CircleAnnotation;
import com.solvalio.android.pdf.annotations.widget.FileAttachmentAnnotation;
import com.solvalio.android.pdf.annotations.widget.FreeTextAnnotation;
import com.solvalio.android.pdf.annotations.widget.HighlightAnnotation;
import com.solvalio.android.pdf.annotations.widget.LineAnnotation;
import com.solvalio.android.pdf.annotations.widget.MovableAnnotation;
import com.solvalio.android.pdf.annotations.widget.NoteAnnotation;
import com.solvalio.android.pdf.annotations.widget.PolygonAnnotation;
import com.solvalio.android.pdf.annotations.widget.PolygonCloudAnnotation;
import com.solvalio.android.pdf.annotations.widget.RenderedAnnotation;
import com.solvalio.android.pdf.annotations.widget.SquareAnnotation;
import com.solvalio.android.pdf.annotations.widget.StampAnnotation;
import com.solvalio.android.pdf.annotations.widget.VertexList;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFDocumentTest;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Loading, drawing, adding and removing a page's annotations. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotationsTest {

	/**
	 * The attached file's content; its length also gives the stream's /Length, 14 bytes.
	 */
	private static final String ATTACHED = "attached bytes";

	/** Page 1 has one annotation of each kind; page 2 is the link's target. */
	private static final String[] OBJECTS = {
			"<< /Type /Catalog /Pages 2 0 R >>",
			"<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 400 400] >>",
			"<< /Type /Page /Parent 2 0 R /Annots [5 0 R 6 0 R 7 0 R 8 0 R 9 0 R 10 0 R 11 0 R 12 0 R 14 0 R 16 0 R] >>",
			"<< /Type /Page /Parent 2 0 R >>",
			"<< /Type /Annot /Subtype /Square /Rect [10 20 110 70] /C [1 0 0] /IC [0 0 1] >>",
			"<< /Type /Annot /Subtype /Circle /Rect [120 20 220 70] /C [0 1 0] /CA 0.5 >>",
			"<< /Type /Annot /Subtype /Ink /Rect [10 100 60 150] /C [0 0 1] /BS << /W 3 >> /InkList [[15 105 55 145]] >>",
			"<< /Type /Annot /Subtype /Text /Rect [70 100 90 120] /C [1 1 0] /Contents (a note) >>",
			"<< /Type /Annot /Subtype /FreeText /Rect [100 100 200 130] /DA (/Helv 10 Tf 0 g) /Contents (typed) >>",
			"<< /Type /Annot /Subtype /Highlight /Rect [10 200 110 215] /C [1 1 0] /QuadPoints [10 215 110 215 10 200 110 200] >>",
			"<< /Type /Annot /Subtype /Link /Rect [300 300 350 320] /Dest [4 0 R /XYZ 0 400 0] >>",
			"<< /Type /Annot /Subtype /FileAttachment /Rect [300 20 320 40] /Name /PushPin /F 4 /FS << /Type /Filespec /F (a.txt) /EF << /F 13 0 R >> >> >>",
			"<< /Length " + ATTACHED.length() + " >>\nstream\n" + ATTACHED + "\nendstream",
			"<< /Type /Annot /Subtype /Watermark /Rect [300 100 340 140] /AP << /N 15 0 R >> >>",
			"<< /Type /XObject /Subtype /Form /BBox [0 0 20 20] /Length 23 >>\nstream\n0 0 1 rg 0 0 20 10 re f\nendstream",
			"<< /Type /Annot /Subtype /Polygon /Rect [200 200 300 300] /C [1 0 0] /BE << /S /C /I 2 >>"
					+ " /Vertices [220 220 280 220 280 280 220 280] >>" };

	private static PDFDocument open() throws Exception {
		// Each call parses the objects anew, so changes made in one test never reach another.
		return PDFDocumentTest.open(OBJECTS);
	}

	private static Bitmap draw(AnnotationBase annot) {
		RectF r = annot.getRectangle();
		// Width and height are truncated to whole pixels: the square's [10 20 110 70] gives 100 ×
		// 50.
		Bitmap bitmap = Bitmap.createBitmap((int) r.width(), (int) r.height(), Bitmap.Config.ARGB_8888);
		annot.paint(new Canvas(bitmap), false);
		return bitmap;
	}

	@Test
	public void eachKindLoadsAsItsClassWithItsRectangleAndColour() throws Exception {
		// The list keeps the page's /Annots order, so index i is the i-th entry of that array.
		Vector<Annotation> annots = open().getPage(0).getAnnotations();
		// Ink loads as MovableAnnotation, Text as NoteAnnotation, Link as ActionAnnotation, and
		// the Watermark, which has only an appearance, as RenderedAnnotation; getClass must match
		// exactly, not a subclass.
		Class<?>[] kinds = { SquareAnnotation.class, CircleAnnotation.class, MovableAnnotation.class, NoteAnnotation.class,
				FreeTextAnnotation.class, HighlightAnnotation.class, ActionAnnotation.class, FileAttachmentAnnotation.class,
				RenderedAnnotation.class, PolygonAnnotation.class };
		for (int i = 0; i < kinds.length; i++) {
			assertEquals(kinds[i], annots.get(i).getClass());
		}
		assertEquals(new RectF(10, 20, 110, 70), annots.get(0).getRectangle());
		assertEquals(Color.RED, ((AnnotationBase) annots.get(0)).getColor());
		assertEquals(Color.BLUE, ((SquareAnnotation) annots.get(0)).getInternalColor());
		// /CA 0.5 becomes alpha 128 on the green border colour, from 0.5 × 255 = 127.5.
		assertEquals(Color.argb(128, 0, 255, 0), ((AnnotationBase) annots.get(1)).getColor());
		assertEquals(new RectF(10, 100, 60, 150), annots.get(2).getRectangle());
		assertEquals("a note", ((AnnotationBase) annots.get(3)).getContents());
		// A FreeText read from a file, with its /DA and /Contents, reports itself restored.
		assertTrue(((FreeTextAnnotation) annots.get(4)).isRestored());
		assertEquals(Color.YELLOW, ((AnnotationBase) annots.get(5)).getColor());
	}

	@Test
	public void kindsThatDrawThemselvesPaintTheirShape() throws Exception {
		Vector<Annotation> annots = open().getPage(0).getAnnotations();
		Bitmap square = draw((AnnotationBase) annots.get(0));
		// Pixel (50, 25), the middle of the 100 × 50 bitmap, holds the /IC interior blue, and
		// column 0 holds the /C red border.
		assertEquals(Color.BLUE, square.getPixel(50, 25));
		assertEquals(Color.RED, square.getPixel(0, 25));
		Bitmap ink = draw((AnnotationBase) annots.get(2));
		// the stroke runs from the lower left (15,105) to the upper right (55,145) in page space
		assertEquals(Color.BLUE, ink.getPixel(25, 25));
		assertEquals(0, Color.alpha(ink.getPixel(40, 40)));
		// a highlight multiplies its colour onto the page under it
		Bitmap highlight = Bitmap.createBitmap(100, 15, Bitmap.Config.ARGB_8888);
		// A mid-grey page, 0x88 in each channel, lies under the highlight.
		highlight.eraseColor(Color.GRAY);
		annots.get(5).paint(new Canvas(highlight), false);
		// Multiplying 0x88 grey by yellow (255, 255, 0) keeps 0x88 in red and green and gives 0
		// blue.
		assertEquals(Color.rgb(0x88, 0x88, 0), highlight.getPixel(50, 7));
	}

	@Test
	public void anAppearanceStreamIsFittedToTheRectangle() throws Exception {
		// The watermark's rectangle is 40 × 40, twice its form's 20 × 20 box. The fill covers form
		// y 0 to 10, which, doubled and counted from the top, is rows 20 to 40, so (20, 30) is
		// blue and (20, 10) is empty.
		Bitmap watermark = draw((AnnotationBase) open().getPage(0).getAnnotations().get(8));
		// the form's 20x20 box fills the 40x40 rectangle; its blue lower half is drawn at the bottom
		assertEquals(Color.BLUE, watermark.getPixel(20, 30));
		assertEquals(0, Color.alpha(watermark.getPixel(20, 10)));
	}

	@Test
	public void aCloudyPolygonDrawsArcsOutsideItsEdges() throws Exception {
		// /BE /S /C with /I 2 gives a cloudy border, and the rectangle 200..300 gives a 100 × 100
		// bitmap.
		Bitmap cloud = draw((AnnotationBase) open().getPage(0).getAnnotations().get(9));
		int outside = 0, inside = 0;
		// the polygon's bottom edge is at page y 220, 80 pixels down in the 100x100 picture
		for (int x = 25; x < 75; x++) {
			// The scan covers columns 25 to 74 and rows 70 to 89: rows 81 to 89 lie below the
			// bottom edge, outside the polygon, and rows 70 to 80 are inside or on it.
			for (int y = 70; y < 90; y++) {
				if (Color.alpha(cloud.getPixel(x, y)) != 0) {
					if (y > 80) {
						outside++;
					} else {
						inside++;
					}
				}
			}
		}
		// More than 20 drawn pixels outside, and more outside than inside, show that the arcs
		// bulge out past the edge.
		assertTrue(outside > 20);
		assertTrue(outside > inside);
	}

	@Test
	public void aLinkGoesToItsDestinationPage() throws Exception {
		PDFDocument doc = open();
		PDFPage page = doc.getPage(0);
		// Index 6 is the Link; its /Dest names object 4, the second page, so its one action goes
		// to page index 1.
		List<Action> actions = ((AnnotationBase) page.getAnnotations().get(6)).getActions(page);
		assertEquals(1, actions.size());
		assertEquals(1, ((GotoPageAction) actions.get(0)).getPage().getPageIndex());
		// (320, 310) lies in the link's [300 300 350 320], so the hit test returns that same
		// object; (390, 390) hits no annotation and gives null.
		assertSame(page.getAnnotations().get(6), page.intersectsAnnot(320, 310));
		assertNull(page.intersectsAnnot(390, 390));
	}

	@Test
	public void anAttachmentGivesBackItsFile() throws Exception {
		FileAttachmentAnnotation attachment = (FileAttachmentAnnotation) open().getPage(0).getAnnotations().get(7);
		// The name comes from the file specification's /F.
		assertEquals("a.txt", attachment.getFileName());
		// /F 4 sets the print flag, so the attachment is printable.
		assertTrue(attachment.isPrintable());
		Bitmap pin = BitmapFactory.decodeStream(getClass().getResourceAsStream("/assets/images/render/pingreen24.png"));
		// The centre pixel must match the bundled green pin image for the /Name /PushPin icon.
		assertEquals(pin.getPixel(12, 12), draw(attachment).getPixel(12, 12));
		// The size is the embedded stream's length, 14 bytes.
		assertEquals(ATTACHED.length(), attachment.getFileSize());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		attachment.writeContents(out);
		// ISO-8859-1 maps each byte to one char, so the text compares byte for byte.
		assertEquals(ATTACHED, out.toString("ISO-8859-1"));

		PDFDocument doc = open();
		FileAttachmentAnnotation added = new FileAttachmentAnnotation(new byte[] { 1, 2, 3 }, "b.bin", "three bytes");
		// setBounds takes x, y, width and height, as the square test below shows.
		added.setBounds(10, 300, 24, 24);
		doc.getPage(1).addAnnotation(added);
		PdfDictionary fs = (PdfDictionary) added.getDictionary().get("FS");
		PdfStream embedded = (PdfStream) ((PdfDictionary) fs.get("EF")).get("F");
		// After adding, the bytes sit in the stream under /FS /EF /F.
		assertArrayEquals(new byte[] { 1, 2, 3 }, embedded.getStreamData());
		InputStream in = added.getInputStream();
		// read returns the 3 bytes there are, though 8 were asked for.
		assertEquals(3, in.read(new byte[8]));
	}

	@Test
	public void anAddedSquareIsWrittenIntoThePageAndRemovedAgain() throws Exception {
		PDFDocument doc = open();
		final List<DocumentEvent> events = new ArrayList<DocumentEvent>();
		// The listener records every document event in order, so index 0 and index 1 are the add
		// and the delete.
		doc.addDocumentListener(new DocumentChangeListener() {
			@Override
			public void documentChanged(DocumentEvent event) {
				events.add(event);
			}
		});
		PDFPage page = doc.getPage(1);
		SquareAnnotation square = new SquareAnnotation("Square");
		// x 50, y 60, width 100 and height 40, written as /Rect [50 60 150 100].
		square.setBounds(50, 60, 100, 40);
		square.setColor(Color.GREEN);
		page.addAnnotation(square);

		// Page 2 has no /Annots in OBJECTS, so after the add it holds an array of one.
		PdfArray annots = (PdfArray) page.getDictionary().get("Annots");
		assertEquals(1, annots.size());
		PdfDictionary dict = (PdfDictionary) annots.get(0);
		// The page holds the annotation's own dictionary object, not an equal copy.
		assertSame(square.getDictionary(), dict);
		assertEquals("Square", dict.get("Subtype").toString());
		PdfArray rect = (PdfArray) dict.get("Rect");
		assertEquals(60, rect.get(1).toFloat(), 0);
		assertEquals(150, rect.get(2).toFloat(), 0);
		PdfStream normal = (PdfStream) ((PdfDictionary) dict.get("AP")).get("N");
		// The normal appearance draws with the re rectangle operator.
		assertTrue(new String(normal.getStreamData(), StandardCharsets.ISO_8859_1).contains(" re"));
		assertEquals(DocumentEvent.ANNOTATION_ADDED, events.get(0).getEventType());
		assertSame(square, events.get(0).getObject());
		assertTrue(page.getAnnotations().contains(square));

		page.removeAnnotation(square);
		// Removal empties the same array object fetched before.
		assertEquals(0, annots.size());
		assertFalse(page.getAnnotations().contains(square));
		assertEquals(DocumentEvent.ANNOTATION_DELETED, events.get(1).getEventType());
	}

	@Test
	public void eachNewKindIsWrittenWithItsAppearance() throws Exception {
		PDFPage page = open().getPage(1);
		LineAnnotation line = new LineAnnotation("Line");
		line.setLine(new PointF(10, 10), new PointF(100, 50));
		line.setLineEndings("None", "ClosedArrow");
		MovableAnnotation ink = new MovableAnnotation("Ink");
		Vector<PointF> stroke = new Vector<PointF>();
		stroke.add(new PointF(10, 10));
		stroke.add(new PointF(50, 80));
		// One stroke from (10, 10) to (50, 80).
		ink.getGestures().addGestureVertices(new VertexList(stroke));
		ink.revalidateRectangle();
		HighlightAnnotation strikeOut = new HighlightAnnotation("StrikeOut");
		Vector<PointF[]> quads = new Vector<PointF[]>();
		// The four corners are in the same order as the loaded highlight's /QuadPoints: upper
		// left, upper right, lower left, lower right.
		quads.add(new PointF[] { new PointF(10, 220), new PointF(90, 220), new PointF(10, 200), new PointF(90, 200) });
		strikeOut.setQuadrilaterals(quads);
		FreeTextAnnotation text = new FreeTextAnnotation("FreeText");
		text.setContents("typed text");
		text.setBounds(100, 100, 120, 30);
		StampAnnotation stamp = new StampAnnotation("Stamp");
		stamp.setBounds(200, 300, 100, 40);
		Vector<PointF> vertices = new Vector<PointF>();
		vertices.add(new PointF(200, 200));
		vertices.add(new PointF(300, 200));
		vertices.add(new PointF(250, 280));
		// The cloudy polygon still writes the subtype Polygon, as the list below expects.
		AnnotationBase[] added = { line, ink, strikeOut, text, stamp, new PolygonCloudAnnotation("Polygon", vertices) };
		for (AnnotationBase a : added) {
			page.addAnnotation(a);
		}
		PdfArray annots = (PdfArray) page.getDictionary().get("Annots");
		String[] subtypes = { "Line", "Ink", "StrikeOut", "FreeText", "Stamp", "Polygon" };
		// /Annots keeps the order of adding, so entry i matches subtypes[i], and each entry needs
		// a normal appearance stream.
		for (int i = 0; i < subtypes.length; i++) {
			PdfDictionary dict = (PdfDictionary) annots.get(i);
			assertEquals(subtypes[i], dict.get("Subtype").toString());
			assertTrue(subtypes[i], ((PdfDictionary) dict.get("AP")).get("N") instanceof PdfStream);
		}
	}

	@Test
	public void aCopiedContentWriterDrawsOnAndAResetWritesTheWholeDefaultPaint() throws Exception {
		PageContentWriter writer = new PageContentWriter(new Matrix(), open().getPage(1));
		PDFPaint dashed = new PDFPaint();
		dashed.setStrokeColor(Color.argb(128, 255, 0, 0));
		dashed.setDashPattern(new float[] { 3, 1 }, 0);
		// A stroke with alpha, colour and dash set, drawn before the copy is made.
		writer.strokeLine(dashed, 0, 0, 10, 10);
		((PageContentWriter) writer.copy()).fillRect(new PDFPaint(), 0, 0, 5, 5);
		writer.resetGraphicsState();
		String content = new String(writer.getContentBytes(), StandardCharsets.ISO_8859_1);
		// Only the end of the original's bytes is checked. After the reset, the content closes the
		// open state with Q and writes the whole default paint (black fill rg, black stroke RG and
		// width 1) inside its own q … Q.
		assertTrue(content, content.endsWith("Q q\n0.0 0.0 0.0 rg\n0.0 0.0 0.0 RG\n1.00 w\nQ\n"));
	}

	@Test
	public void movingAnInkAnnotationMovesItsPointsInTheDictionary() throws Exception {
		PDFPage page = open().getPage(0);
		MovableAnnotation ink = (MovableAnnotation) page.getAnnotations().get(2);
		// Shifts 100 right and 50 down in page units, so [10 100 60 150] becomes [110 50 160 100].
		ink.shiftRectangle(100, -50);
		assertEquals(new RectF(110, 50, 160, 100), ink.getRectangle());
		PdfArray stroke = (PdfArray) ((PdfArray) ink.getDictionary().get("InkList")).get(0);
		// The first InkList point (15, 105) moves the same way to (115, 55), and /Rect's lower y
		// moves to 50.
		assertEquals(115, stroke.get(0).toFloat(), 0);
		assertEquals(55, stroke.get(1).toFloat(), 0);
		assertEquals(50, ((PdfArray) ink.getDictionary().get("Rect")).get(1).toFloat(), 0);
	}
}
