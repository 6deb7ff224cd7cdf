/*
 * Drives Notes mode through the running app and checks the page model it changes. Each drawing
 * test picks a tool on the toolbar, gestures on a page view in view pixels, and compares the new
 * annotation with the same points mapped into page space by toPage, within half a unit. The form
 * tests tap a widget, fill the latest AlertDialog, press its positive button and let the main
 * looper idle before reading the field's value. The toolbar is looked up again on every use rather
 * than kept.
 */
package com.solvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.widget.EditText;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.widget.MovableAnnotation;
import com.solvalio.android.pdf.annotations.widget.NoteAnnotation;
import com.solvalio.android.pdf.annotations.widget.SquareAnnotation;
import com.solvalio.android.pdf.annotations.widget.WidgetAnnotation;
import com.solvalio.android.pdf.form.data.AbstractFormField;
import com.solvalio.android.pdfProcess.PDFDocumentTest;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.notes.views.NotesToolbar;
import com.solvalio.viewer.views.PDFPageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Notes mode, from the running app: the drawing tools make their annotations where the user
 * draws, a selected annotation moves, and form fields take their values.
 */
public class NotesTest extends AppTestBase {

	/**
	 * Cast to NotesToolbar to reach the tool buttons; if the handler holds another toolbar type
	 * the cast throws.
	 */
	private NotesToolbar toolbar() {
		return (NotesToolbar) controller.getToolbarHandler().getToolbar();
	}

	/**
	 * Returns the first annotation in page order whose class is type or a subclass of it, or null
	 * when there is none; the unchecked cast is sound because isInstance was checked first. A
	 * later annotation of the same kind is never returned.
	 */
	@SuppressWarnings("unchecked")
	private <T extends Annotation> T annotation(PDFPage page, Class<T> type) throws Exception {
		for (Annotation a : page.getAnnotations())
			if (type.isInstance(a))
				return (T) a;
		return null;
	}

	private PointF toPage(PDFPageView view, float x, float y) {
		// Undoes the zoom before handing the point to the page's own conversion, so at zoom 2 the
		// view point (40, 60) reaches convPoint as (20, 30).
		return view.getPage().convPoint(x / controller.getZoom(), y / controller.getZoom());
	}

	private void assertRect(PointF a, PointF b, RectF r) {
		// Corners may come in either order: with a.x 200 and b.x 40 the expected left is 40 and
		// the right 200, and top and bottom work the same way, so whichever way convPoint turns y
		// does not matter.
		assertEquals(Math.min(a.x, b.x), r.left, 0.5);
		assertEquals(Math.max(a.x, b.x), r.right, 0.5);
		assertEquals(Math.min(a.y, b.y), r.top, 0.5);
		assertEquals(Math.max(a.y, b.y), r.bottom, 0.5);
	}

	@Test
	public void theSquareToolAddsTheDraggedRectangle() throws Exception {
		// One click selects the square tool, and the assert after it checks that the button shows
		// that state.
		toolbar().getIbToolSquare().performClick();
		assertTrue(toolbar().getIbToolSquare().isSelected());
		// The drag in view pixels from (40, 60) to (200, 150) spans the rectangle's opposite
		// corners.
		drag(page(0), 40, 60, 200, 150);
		SquareAnnotation square = annotation(page(0).getPage(), SquareAnnotation.class);
		assertNotNull(square);
		assertRect(toPage(page(0), 40, 60), toPage(page(0), 200, 150), square.getRectangle());
		// The tool is done and the button released.
		assertFalse(toolbar().getIbToolSquare().isSelected());
	}

	@Test
	public void inkStrokesMakeOneInkAnnotation() throws Exception {
		toolbar().getIbToolInk().performClick();
		drag(page(0), 30, 30, 120, 90);
		drag(page(0), 50, 150, 150, 160);
		// Tapping the selected tool again turns it off, which ends the ink.
		toolbar().getIbToolInk().performClick();
		assertFalse(toolbar().getIbToolInk().isSelected());
		MovableAnnotation ink = annotation(page(0).getPage(), MovableAnnotation.class);
		assertNotNull(ink);
		// Two separate drags while the tool stays on give two gestures in one ink annotation, not
		// two annotations.
		assertEquals(2, ink.getGestures().getGestureCount());
		// The first stored vertex must be the first drag's starting point, (30, 30) in view
		// pixels.
		PointF start = toPage(page(0), 30, 30), first = ink.getGestures().getGesture(0).getVertex(0);
		assertEquals(start.x, first.x, 0.5);
		assertEquals(start.y, first.y, 0.5);
		// The last vertex of the second gesture, at index vertex count minus one, must be the
		// second drag's end, (150, 160).
		PointF end = toPage(page(0), 150, 160), last = ink.getGestures().getGesture(1).getVertex(ink.getGestures().getGesture(1).getVertexCount() - 1);
		assertEquals(end.x, last.x, 0.5);
		assertEquals(end.y, last.y, 0.5);
	}

	@Test
	public void aNoteTapAddsANote() throws Exception {
		toolbar().getIbToolNote().performClick();
		tap(page(0), 80, 80);
		NoteAnnotation note = annotation(page(0).getPage(), NoteAnnotation.class);
		assertNotNull(note);
		PointF p = toPage(page(0), 80, 80);
		// The tap point becomes the note rectangle's left edge and its bottom, not its centre.
		assertEquals(p.x, note.getRectangle().left, 0.5);
		assertEquals(p.y, note.getRectangle().bottom, 0.5);
		// Its text is asked for at once.
		AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(editor).getView()).setText("Remember");
		editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the dialog's posted work run, so the contents are set before they are read.
		idle();
		assertEquals("Remember", note.getContents());
	}

	@Test
	public void draggingASelectedAnnotationMovesIt() throws Exception {
		// The first page is narrower than the second, so it is centred: its view's left edge is not 0.
		open(PDFDocumentTest.file("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 400 400] >>", "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 600 400] >>"));
		toolbar().getIbToolSquare().performClick();
		drag(page(0), 40, 60, 200, 150);
		SquareAnnotation square = annotation(page(0).getPage(), SquareAnnotation.class);
		// A copy, so the values from before the move stay fixed however the move changes the
		// annotation's rectangle.
		RectF before = new RectF(square.getRectangle());
		// Touches go through the window, at the page's place in it.
		View window = activity.getWindow().getDecorView();
		int[] at = new int[2];
		page(0).getLocationInWindow(at);
		// View point (50, 100) lies inside the square drawn from (40, 60) to (200, 150), so this
		// tap selects it.
		tap(window, at[0] + 50, at[1] + 100);
		assertEquals(square, viewer.getSelectedAnnotation().get(0));
		// Moves 30 pixels right and 40 down, which the asserts below divide by the zoom: at zoom 2
		// the left edge moves 15 page units.
		drag(window, at[0] + 50, at[1] + 100, at[0] + 80, at[1] + 140);
		float zoom = controller.getZoom();
		assertEquals(before.left + 30 / zoom, square.getRectangle().left, 0.5);
		// Down on the screen is down in page space, where y goes up.
		assertEquals(before.top - 40 / zoom, square.getRectangle().top, 0.5);
		// An equal width shows that the drag moved the square rather than resizing it.
		assertEquals(before.width(), square.getRectangle().width(), 0.5);
	}

	@Test
	public void aNoteMovesByADrag() throws Exception {
		toolbar().getIbToolNote().performClick();
		tap(page(0), 80, 80);
		NoteAnnotation note = annotation(page(0).getPage(), NoteAnnotation.class);
		RectF before = new RectF(note.getRectangle());
		// The note's icon is smaller than the reach of its corners.
		tap(page(0), 84, 84);
		// The tap 4 pixels inside the creation point selects the note. The drag then goes 30
		// pixels right and 30 up, so the note's top rises by 30 divided by the zoom in page space.
		drag(page(0), 84, 84, 114, 54);
		float zoom = controller.getZoom();
		assertEquals(before.left + 30 / zoom, note.getRectangle().left, 0.5);
		assertEquals(before.top + 30 / zoom, note.getRectangle().top, 0.5);
		assertEquals(before.width(), note.getRectangle().width(), 0.5);
	}

	@Test
	public void tappingACheckBoxTogglesIt() throws Exception {
		open("/form.pdf");
		WidgetAnnotation agree = widget("agree");
		tapWidget(agree);
		// A checked checkbox holds "Yes", and the second tap returns it to "Off".
		assertEquals("Yes", ((AbstractFormField) agree.getField()).getValue());
		tapWidget(agree);
		assertEquals("Off", ((AbstractFormField) agree.getField()).getValue());
	}

	@Test
	public void aTextFieldTakesTheTypedText() throws Exception {
		open("/form.pdf");
		WidgetAnnotation date = widget("date");
		tapWidget(date);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("typed text");
		// The positive button commits the typed text to the field, and idle lets that run before
		// the value is read.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("typed text", ((AbstractFormField) date.getField()).getValue());
	}
}
