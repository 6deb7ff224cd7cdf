/*
 * Static helpers for the viewer: conversions between dp, mm and pixels, screen and device queries,
 * icon loading by size or density, toasts and error messages posted to the UI thread, document
 * permission checks, and matrices that map page-space rectangles to view space. cubicWeight,
 * interpolatePoint and smoothCurve form a B-spline smoother for point lists. Shared static state
 * is the storage directory, the device flag set at class load and the last-error record showError
 * uses to drop repeats.
 */
package com.solvalio.viewer.cache;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.parser.AnnotationTransform;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.util.LocalizedStrings;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.controller.PdfViewController;

import java.io.File;
import java.io.InputStream;
import java.util.Vector;

public class Utils {
	public static int swatchWidth = 50;
	public static int swatchHeight = 45;
	public static boolean specialDevice;

	/**
	 * Set from external storage when the class loads; setStorageDir replaces it for every
	 * getStorageDir caller.
	 */
	private static File storageDir = Environment.getExternalStorageDirectory();

	public static Integer drawLock = new Integer(1);

	/**
	 * Read and written only inside the runnable posted by showError(Activity, Throwable).
	 */
	private static long lastErrorTime = 0;
	private static Throwable lastError;

	// Load whether we are running on a special device
	static {
		if (!isBlank(Build.DEVICE) && Build.DEVICE.equalsIgnoreCase("GT-N7000") || Build.DEVICE.toLowerCase().equalsIgnoreCase("SGH-I717"))
			specialDevice = true;
		else
			specialDevice = false;
	}

	/**
	 * Uniform cubic B-spline weights for the points at offsets -2..1 of a segment; any other k
	 * gives 0. At t = 0 they are 1/6, 4/6, 1/6, 0 and at t = 1 they are 0, 1/6, 4/6, 1/6, so one
	 * segment ends where the next starts, and they always sum to 1.
	 */
	static float cubicWeight(int k, float t) {
		switch (k) {
		case -2:
			return (((-t + 3) * t - 3) * t + 1) / 6;
		case -1:
			return (((3 * t - 6) * t) * t + 4) / 6;
		case 0:
			return (((-3 * t + 3) * t + 3) * t + 1) / 6;
		case 1:
			return (t * t * t) / 6;
		}

		return 0;
	}

	public static float mmToPx(int mm, Context context) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, mm, context.getResources().getDisplayMetrics());
	}

	/**
	 * Inside, returns the distance to the nearest edge, also positive: rect (0,0,10,10) and point
	 * (3,5) give 3. Outside, the point is clamped onto the rect and the straight-line distance
	 * taken: (13,14) clamps to (10,10) and gives 5.
	 */
	public static float distanceToRect(RectF r, PointF p) {
		if (r.contains(p.x, p.y)) {
			return Math.min(Math.min(Math.min(p.y - r.top, p.x - r.left), r.bottom - p.y), r.right - p.x);
		}

		float x = p.x < r.left ? r.left : (p.x > r.right ? r.right : p.x);
		float y = p.y < r.top ? r.top : (p.y > r.bottom ? r.bottom : p.y);

		float dx = p.x - x, dy = p.y - y;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * E.g. density 2 gives a base of 60 / 20 = 3; above scale 1 it is divided by the scale, so
	 * scale 2 gives 1.5, and at scale 1 or less it stays 3.
	 */
	public static float getZoomCompensation(QPDFViewerView viewer) {
		// Factor that shrinks as the view is zoomed in.
		float translateCompensation = Utils.dpToPx(30, viewer.getActivity()) / 20.0f;

		if (viewer.getCurrentScale() > 1.0f)
			translateCompensation *= (1.0f / viewer.getCurrentScale());
		else if( viewer.getCurrentScale() > 1.0f )
			translateCompensation *= viewer.getCurrentScale() / 1.0f;

		return translateCompensation;
	}

	/**
	 * Closest entry to two thirds of dp in pixels; a tie keeps the earlier entry and an empty
	 * array throws. E.g. 48 dp at density 1.5 is 72 px, target 48, and {30, 40, 60} differ by 18,
	 * 8, -12, choosing 40.
	 */
	public static int nearestSize(Context context, int dp, int[] sizes) {
		// Use two thirds of the size in pixels.
		int newIconSize = (int) (Utils.dpToPx(dp, context) * 0.66666667f);

		// find closest size.
		float smallestDiff = newIconSize - sizes[0];
		int size = sizes[0];

		for (int i = 1; i < sizes.length; i++) {
			float diff = newIconSize - sizes[i];

			if (Math.abs(diff) < Math.abs(smallestDiff)) {
				smallestDiff = diff;
				size = sizes[i];
			}
		}

		return size;
	}

	/**
	 * Returns i itself when no view under asView has that id.
	 */
	public static int nextFreeId(View asView, int i) {
		int attempt = i;

		while (asView.findViewById(attempt) != null)
			attempt++;

		return attempt;
	}

	public static int getSmallerScreenSide(Window window) {
		return Math.min(window.getWindowManager().getDefaultDisplay().getWidth(), window.getWindowManager().getDefaultDisplay().getHeight());
	}

	/**
	 * Tries /images/<iconPath><iconSize>.png on the classpath, then the 60 variant; null when
	 * neither exists.
	 */
	public static Bitmap loadImage(String iconPath, int iconSize, Context context, Class resourceClass) {
		InputStream imageStream = resourceClass.getResourceAsStream("/images/" + iconPath + iconSize + ".png");

		if (imageStream == null)
			imageStream = resourceClass.getResourceAsStream("/images/" + iconPath + "60" + ".png");

		if (imageStream == null)
			return null;

		Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
		return bitmap;
	}

	/**
	 * The chosen variant is marked with the density it suits and scaled to the screen's dpi: at
	 * 320 dpi the 60 variant counts as 240 dpi, so 60 px becomes 80 px; 213 dpi takes the 40
	 * variant, scaled by 213/160.
	 */
	public static Bitmap loadDensityImage(String iconPath, Context context, Class resourceClass) {
		int dpi = context.getResources().getDisplayMetrics().densityDpi;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inTargetDensity = dpi;

		String path;

		if (dpi == DisplayMetrics.DENSITY_LOW) {
			// small
			path = "/images/" + iconPath + "30" + ".png";
			opts.inDensity = DisplayMetrics.DENSITY_LOW;
		} else if (dpi >= DisplayMetrics.DENSITY_HIGH) {
			path = "/images/" + iconPath + "60" + ".png";
			opts.inDensity = DisplayMetrics.DENSITY_HIGH;
		} else {
			path = "/images/" + iconPath + "40" + ".png";
			opts.inDensity = DisplayMetrics.DENSITY_MEDIUM;
		}

		Bitmap bitmap = BitmapFactory.decodeStream(resourceClass.getResourceAsStream(path), null, opts);
		return bitmap;
	}

	public static Point getScreenSize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();

		Point screenSize = new Point(d.getWidth(), d.getHeight());
		return screenSize;
	}

	/**
	 * Reads points index-2 to index+1, so index must be at least 2 and index+1 within the list.
	 */
	static PointF interpolatePoint(int index, float u, Vector<PointF> points) {
		PointF afterPos = new PointF();

		for (int i = -2; i <= 1; i++) {
			afterPos.x += cubicWeight(i, u) * points.get(index + i).x;
			afterPos.y += cubicWeight(i, u) * points.get(index + i).y;
		}

		return afterPos;
	}

	public static PointF unscalePoint(PointF point, PdfViewController viewer) {
		float zoom = viewer.getZoom();
		return new PointF(point.x / zoom, point.y / zoom);
	}

	/**
	 * Casts truncate toward zero: (1.7, -1.7, 9.9, 4.2) becomes (1, -1, 9, 4).
	 */
	public static Rect toRect(RectF rect) {
		return new Rect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
	}

	public static String toStringOrNull(Object object) {
		return object != null ? object.toString() : null;
	}

	/**
	 * Keeps the first and last points and samples segments 2 to size-2 at twelve steps each; needs
	 * at least four points, as segment 2 reads point 3. Five points give 1 + 1 + 24 + 1 = 27.
	 */
	public static Vector<PointF> smoothCurve(Vector<PointF> points) {
		Vector<PointF> afterCurve = new Vector<PointF>();
		afterCurve.add(points.get(0));
		afterCurve.add(interpolatePoint(2, 0, points));

		for (int i = 2; i < points.size() - 1; i++)
			for (int j = 1; j <= 12; j++)
				afterCurve.add(interpolatePoint(i, j / 12f, points));

		afterCurve.add(points.get(points.size() - 1));

		return afterCurve;
	}

	public static void showAnnotationLocked(final Activity activity) {
		showToast(activity, LocalizedStrings.getString("noannotationmodification"));
	}

	public static void showLongToast(final Activity activity, final String text) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Logs every error but toasts it only when its toString differs from the last one or over a
	 * second has passed since the last call; the time updates on every call, so identical errors
	 * under a second apart show once. The toast uses toString when the message is blank.
	 */
	public static void showError(final Activity context, final Throwable t) {
		context.runOnUiThread(new Runnable() {
			public void run() {
				Log.e("error", Log.getStackTraceString(t));

				long when = System.currentTimeMillis();

				if (lastError == null || !lastError.toString().equals(t.toString()) || when - 1000 > lastErrorTime) {
					if (!isBlank(t.getMessage())) {
						Toast error = Toast.makeText(context, t.getMessage(), Toast.LENGTH_SHORT);
						error.setGravity(Gravity.CENTER, 0, 0);
						error.show();
					} else {
						Toast error = Toast.makeText(context, t.toString(), Toast.LENGTH_SHORT);
						error.setGravity(Gravity.CENTER, 0, 0);
						error.show();
					}
				}

				lastError = t;
				lastErrorTime = when;
			}
		});
	}

	public static void showError(final Activity context, final String message) {
		context.runOnUiThread(new Runnable() {
			public void run() {
				Toast error = Toast.makeText(context, message, Toast.LENGTH_SHORT);
				error.setGravity(Gravity.CENTER, 0, 0);
				error.show();
			}
		});
	}

	/**
	 * Scales about the origin, not the centre: (10, 20, 30, 40) by 2 becomes (20, 40, 60, 80).
	 */
	public static void scaleRect(RectF rect, float scale) {
		rect.set(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale);
	}

	/**
	 * Maps the rectangle from pdf space to screen space
	 */
	public static void mapPageRect(RectF rect, PDFPage page, QPDFViewerView viewer) {
		AnnotationTransform annotationTransform = PdfNumbers.pageMatrix(page.getPageRotation(), page.getCropBox().width(), page.getCropBox().height());

		// Prepended, so points are shifted by the display origin before the page matrix; mapRect
		// then keeps the axis-aligned bounds, and scaling comes last.
		annotationTransform.matrix.preTranslate(-page.getDisplayX(), -page.getDisplayY());
		annotationTransform.matrix.mapRect(rect);
		scaleRect(rect, viewer.getCurrentScale());
	}

	/**
	 * The transform mapPageRect applies: from page space to pixels of the page's view.
	 */
	public static Matrix pageToView(PDFPage page, float zoom) {
		Matrix m = PdfNumbers.pageMatrix(page.getPageRotation(), page.getCropBox().width(), page.getCropBox().height()).matrix;
		m.preTranslate(-page.getDisplayX(), -page.getDisplayY());
		m.postScale(zoom, zoom);
		return m;
	}

	/**
	 * Prepended steps run in reverse on each point: undo the rect's own rotation in its box, move
	 * to rect.left/top, shift by the display origin, apply page rotation, then viewer scale. The
	 * rect is reset to (0, 0) so it enters that chain in its local box.
	 */
	public static void inflateMappedRect(RectF rect, PDFPage page, QPDFViewerView viewer, int padding) {
		Matrix m = new Matrix();
		m.preScale(viewer.getCurrentScale(), viewer.getCurrentScale()); // apply scale
		m.preConcat(PdfNumbers.pageMatrix(page.getPageRotation(), page.getCropBox().width(), page.getCropBox().height()).matrix); // apply page rotation
		m.preTranslate(-page.getDisplayX(), -page.getDisplayY());
		m.preTranslate(rect.left, rect.top);
		m.preConcat(PdfNumbers.pageMatrix(-page.getPageRotation(), rect.width(), rect.height()).matrix); // undo rotation of the rect
		rect.set(0, 0, rect.width(), rect.height());
		m.mapRect(rect);

		float translateCompensation = Utils.getZoomCompensation(viewer);
		// Keeps the mapped top-left, stretches width and height by the zoom compensation and pads
		// each side: (10, 20, 50, 40) with 1.5 and padding 2 gives (8, 18, 72, 52).
		rect.set(rect.left - padding, rect.top - padding, rect.left + (rect.width() * translateCompensation) + padding, rect.top + (rect.height() * translateCompensation) + padding);
	}

	public static void setStorageDir(File storageDir) {
		Utils.storageDir = storageDir;
	}
	
	public static boolean isLargeLayout(Resources resources) {
		// isLayoutSizeAtLeast exists from API 11 only, so older versions skip it; they, and any
		// exception, give false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Configuration config = resources.getConfiguration();
			
			try {
				return config.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_XLARGE);
			} catch (Exception e) {
			}
		}
		
		return false; // default assumption
	}

	/**
	 * False only when permissions exist, no owner password was entered and annotation changes are
	 * barred; a null document or null permissions counts as allowed.
	 */
	public static boolean canModifyAnnotations(PDFDocument doc) {
		if (doc != null) {
			PDFPermissions permissions = doc.getPermissions();
			
			if (permissions != null && !permissions.ownerPasswordEntered() && !permissions.isModifyAnnotsAllowed())
				return false;
		}
		
		return true;
	}
	
	/**
	 * Rounds to the nearest pixel: 30 dp at density 1.5 gives 45.
	 */
	public static int dpToPx(int dp, Context context) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}
	
	public static PointF scalePoint(PointF point, PdfViewController viewer) {
		float zoom = viewer.getZoom();
		return new PointF(point.x * zoom, point.y * zoom);
	}

	public static void showFieldLocked(final Activity activity) {
		showToast(activity, LocalizedStrings.getString("nofieldmodification"));
	}
	
	public static void showToast(final Activity activity, final String text) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static boolean isSpecialDevice(){
		return specialDevice;
		
	}

	public static boolean canFillForms(PDFDocument doc) {
		if (doc != null) {
			PDFPermissions permissions = doc.getPermissions();
			
			if (permissions != null && !permissions.ownerPasswordEntered() && !permissions.isFillFormFieldsAllowed())
				return false;
		}
		
		return true;	
	}

	/**
	 * Checks if the object is null or empty when used as a string
	 * @param object Object to check
	 * @return Returns true if object is null or empty
	 */
	public static boolean isBlank(Object object) {
		if (object == null)
			return true;
		
		// trim drops surrounding whitespace, so a string of spaces is blank.
		return object.toString().trim().length() == 0;
	}

	public static File getStorageDir() {
		return storageDir;
	}

	/**
	 * Determines whether or not we should treat a device as a tablet: a large layout,
	 * or a longer screen side of at least 700 dp.
	 * Return true if we should use a tablet view for the device or false if we should use a compact view
	 * @return The boolean described above
	 */
	public static boolean isTablet(Activity context){
		boolean success = isLargeLayout(context.getResources());
		if(!success){
			DisplayMetrics metrics = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Truncated to whole dp: 1280 px at density 2 is 640 dp, not a tablet; at density 1.5
			// it is 853, a tablet.
			int dp = (int) ( Math.max(metrics.heightPixels, metrics.widthPixels) / context.getResources().getDisplayMetrics().density);
			success = dp >= 700;
		}
		return success;
	}
}
