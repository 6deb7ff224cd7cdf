/*
 * Base for tests that run the real MainActivity under Robolectric. Before each test it builds the
 * activity, waits until the controller holds a document with page views, and keeps the viewer and
 * controller for the helpers. The helpers open documents, pump the main looper until a condition
 * holds, and dispatch synthetic touches to views. Between events they advance looper time so that
 * the timeouts for taps and long presses pass.
 */
package com.solvalio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.widget.WidgetAnnotation;
import com.solvalio.android.pdf.form.data.AbstractFormField;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.notes.QPDFNotesView;
import com.solvalio.viewer.cache.Utils;
import com.solvalio.viewer.controller.PdfViewController;
import com.solvalio.viewer.views.PDFPageView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Starts the app as it starts itself and waits for evi.pdf; touches go to the views as the
 * framework hands them on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected MainActivity activity;
	protected QPDFNotesView viewer;
	protected PdfViewController controller;

	@Before
	public void startApp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		viewer = activity.viewer;
		controller = viewer.getController();
		waitFor(() -> controller.getDocument() != null && controller.getPageManager().getPageViewCount() > 0);
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void waitFor(BooleanSupplier condition) {
		// Up to 400 rounds, each idling the main looper before checking and then sleeping 25 ms,
		// so about ten seconds of sleep before the test fails.
		for (int i = 0; i < 400; i++) {
			idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	/** Opens a test resource in the viewer and waits until it is shown. */
	protected PDFDocument open(String resource) {
		return open(getClass().getResourceAsStream(resource));
	}

	protected PDFDocument open(InputStream file) {
		PDFDocument old = controller.getDocument();
		viewer.loadDocument(file);
		// Compares with the previous document, so reopening waits for the new one rather than
		// returning at once.
		waitFor(() -> controller.getDocument() != null && controller.getDocument() != old && controller.getPageManager().getPageViewCount() > 0);
		return controller.getDocument();
	}

	protected PDFPageView page(int index) {
		return controller.getPageManager().getPageView(index);
	}

	/**
	 * Down time of the current gesture, shared by its later MOVE and UP events.
	 */
	private long downTime;

	protected void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN)
			downTime = now;
		MotionEvent ev = MotionEvent.obtain(downTime, now, action, x, y, 0);
		v.dispatchTouchEvent(ev);
		ev.recycle();
		// Advances the looper clock by 20 ms, so later events get later times and delayed work due
		// by then runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** A single tap, confirmed once the double tap time has passed. */
	protected void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
		// Waiting past the double tap timeout lets a gesture detector report the single tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
	}

	protected void longPress(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		// Holds past the tap and long press timeouts, so the long press fires before the finger
		// lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 50));
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	protected void drag(View v, float x1, float y1, float x2, float y2) {
		touch(v, MotionEvent.ACTION_DOWN, x1, y1);
		// Four even steps: from (40, 60) to (200, 150) the moves land at (80, 82.5), (120, 105),
		// (160, 127.5) and (200, 150).
		for (int i = 1; i <= 4; i++)
			touch(v, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
		touch(v, MotionEvent.ACTION_UP, x2, y2);
	}

	/** The widget of the named field on the first page. */
	protected WidgetAnnotation widget(String name) throws Exception {
		// Casts the field to AbstractFormField, so a widget whose field is of another kind throws
		// here; returns null when no name matches.
		for (Annotation a : page(0).getPage().getAnnotations())
			if (a instanceof WidgetAnnotation && name.equals(((AbstractFormField) ((WidgetAnnotation) a).getField()).getName()))
				return (WidgetAnnotation) a;
		return null;
	}

	protected void tapWidget(WidgetAnnotation w) {
		RectF r = w.getRectangle();
		float[] p = toView(page(0), r.centerX(), r.centerY());
		tap(page(0), p[0], p[1]);
	}

	/** The first view of the type under root that passes the test, or null. */
	@SuppressWarnings("unchecked")
	protected static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
		// Pre-order, depth first: the root is tested before its children, and the first match in
		// child order wins.
		if (type.isInstance(root) && test.test((T) root))
			return (T) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The page view pixel of a point in page space (PDF units, y up). */
	protected float[] toView(PDFPageView view, float x, float y) {
		float[] p = { x, y };
		// Maps with the controller's current zoom, so a result taken before a zoom change no
		// longer matches the view.
		Utils.pageToView(view.getPage(), controller.getZoom()).mapPoints(p);
		return p;
	}
}
