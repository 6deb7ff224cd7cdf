package com.solvalio.android.pdf.parser;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.IndirectReference;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;

import java.io.File;
import java.io.IOException;

/**
 * Static conversions shared by the parser, the renderers and the forms: numbers and text out of
 * PDF objects, Java values and strings, null-safe comparisons, character classes and the page and
 * appearance rotation matrices.
 */
public final class PdfNumbers {

	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private PdfNumbers() {
	}

	/**
	 * Follows indirect references to the object they name.
	 */
	private static Object resolve(Object any) throws PDFException {
		// Follows a chain of references to the last object. A reference to a reference gives the
		// final value, not the inner reference.
		while (any instanceof IndirectReference) {
			any = ((IndirectReference) any).getObject();
		}
		return any;
	}

	/**
	 * The value of a PdfNumber, a java.lang.Number or a numeric text (PdfString, PdfName, String);
	 * 0 for null and for anything that is not a number.
	 */
	public static double toDouble(Object any) throws PDFException {
		Object value = resolve(any);
		if (value == null) {
			return 0;
		}
		if (value instanceof PdfNumber) {
			return ((PdfNumber) value).doubleValue();
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		// Text is parsed from its toString(). "12.5" gives 12.5, and "abc" gives 0 instead of an
		// error.
		if (value instanceof String || value instanceof PdfObject) {
			try {
				return Double.parseDouble(value.toString().trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	public static float toFloat(Object any) throws PDFException {
		return (float) toDouble(any);
	}

	public static int toInt(Object any) throws PDFException {
		Object value = resolve(any);
		if (value instanceof PdfNumber) {
			return ((PdfNumber) value).intValue();
		}
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return (int) toDouble(value);
	}

	/**
	 * The default is used only when the resolved value is null. Text that is not a number still
	 * gives 0, not dflt.
	 */
	public static int toIntOrDefault(Object any, int dflt) throws PDFException {
		Object value = resolve(any);
		return value == null ? dflt : toInt(value);
	}

	/**
	 * Only boolean objects count. The text "true" still gives dflt.
	 */
	public static boolean toBooleanOrDefault(Object any, boolean dflt) throws PDFException {
		Object value = resolve(any);
		if (value instanceof PdfBoolean) {
			return ((PdfBoolean) value).booleanValue();
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		return dflt;
	}

	/**
	 * A null array gives null, not an empty array. Entries that are not numbers become 0.
	 */
	public static float[] toFloatArray(PdfArray array) throws PDFException {
		if (array == null) {
			return null;
		}
		float[] values = new float[array.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = toFloat(array.get(i));
		}
		return values;
	}

	/**
	 * Parses a decimal number; 0 when the text is not one.
	 */
	public static double parseDouble(String s) {
		// Null input throws NullPointerException inside the try, so it gives 0 like bad text.
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * The text of a value, or null for null: PdfString gives its decoded text, PdfName its name,
	 * byte[] its bytes as ISO-8859-1 characters, anything else its toString().
	 */
	public static String toText(Object o) {
		if (o == null) {
			return null;
		}
		if (o instanceof byte[]) {
			byte[] bytes = (byte[]) o;
			char[] chars = new char[bytes.length];
			for (int i = 0; i < bytes.length; i++) {
				// The mask keeps bytes above 0x7F positive. Byte 0xE9 becomes U+00E9 rather than
				// U+FFE9.
				chars[i] = (char) (bytes[i] & 0xFF);
			}
			return new String(chars);
		}
		return o.toString();
	}

	/**
	 * Trims the text and turns line breaks into spaces, so that it draws on one line.
	 */
	public static String normalize(String s) {
		if (s == null) {
			return null;
		}
		// "\r\n" is replaced before the single characters, so a CRLF becomes one space rather than
		// two.
		return s.trim().replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ');
	}

	/**
	 * A file size for display: "512 B", "12 KB", "1.3 MB", "2.0 GB".
	 */
	public static String formatSize(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		if (bytes < 1024 * 1024) {
			// Math.round rounds halves up: 1536 bytes is 1.5 KB and prints as "2 KB".
			return Math.round(bytes / 1024.0) + " KB";
		}
		if (bytes < 1024L * 1024 * 1024) {
			// String.format uses the default locale, so the decimal separator may be a comma.
			// 1,572,864 bytes prints "1.5 MB".
			return String.format("%.1f MB", bytes / (1024.0 * 1024));
		}
		return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
	}

	/**
	 * True for null, an empty String, an empty PdfString and an empty byte array.
	 */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof String) {
			return ((String) o).length() == 0;
		}
		// Emptiness is judged on the raw bytes, not the decoded text.
		if (o instanceof PdfString) {
			byte[] bytes = ((PdfString) o).getBytes();
			return bytes == null || bytes.length == 0;
		}
		if (o instanceof byte[]) {
			return ((byte[]) o).length == 0;
		}
		// Any other type counts as not empty, even an empty PdfArray.
		return false;
	}

	/**
	 * Null-safe equality: two nulls are equal.
	 */
	public static boolean keyEquals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * True when both name the same file (canonical paths); false when either is null.
	 */
	public static boolean pathsEqual(String a, String b) {
		if (a == null || b == null) {
			return false;
		}
		try {
			// Canonical paths resolve "." and ".." and symbolic links. If that fails, the two
			// strings are compared as given.
			return new File(a).getCanonicalPath().equals(new File(b).getCanonicalPath());
		} catch (IOException e) {
			return a.equals(b);
		}
	}

	public static boolean isDigit(int c) {
		return c >= '0' && c <= '9';
	}

	public static boolean isHexDigit(int c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}

	/**
	 * A character that is not a hex digit gives 0, the same as '0'. Test isHexDigit first when the
	 * two must be told apart.
	 */
	public static int hexValue(int c) {
		if (c >= '0' && c <= '9') {
			return c - '0';
		}
		if (c >= 'a' && c <= 'f') {
			return c - 'a' + 10;
		}
		if (c >= 'A' && c <= 'F') {
			return c - 'A' + 10;
		}
		return 0;
	}

	/**
	 * Rotation in degrees brought to 0, 90, 180 or 270.
	 */
	private static int quadrant(int rotation) {
		// The second modulo makes negative angles positive: -90 gives 270. Angles between steps
		// round down: 100 gives 90.
		int r = ((rotation % 360) + 360) % 360;
		return (r / 90) * 90;
	}

	/**
	 * Page space (y up, origin at the crop box's lower left) to the displayed page (y down, origin
	 * at its top left) for a page of the given crop box size shown turned clockwise by rotation.
	 * size is the displayed width and height.
	 */
	public static AnnotationTransform pageMatrix(int rotation, float cropW, float cropH) {
		AnnotationTransform t = new AnnotationTransform();
		t.matrix = new Matrix();
		switch (quadrant(rotation)) {
		case 90:
			// Matrix values are row-major: x' = v0·x + v1·y + v2 and y' = v3·x + v4·y + v5. Here
			// x' = y and y' = x, so the page's lower left lands at the top left.
			t.matrix.setValues(new float[] { 0, 1, 0, 1, 0, 0, 0, 0, 1 });
			t.size = new PointF(cropH, cropW);
			break;
		case 180:
			t.matrix.setValues(new float[] { -1, 0, cropW, 0, 1, 0, 0, 0, 1 });
			t.size = new PointF(cropW, cropH);
			break;
		case 270:
			// x' = cropH - y and y' = cropW - x, so the page's lower left (0,0) lands at (cropH,
			// cropW), bottom right.
			t.matrix.setValues(new float[] { 0, -1, cropH, -1, 0, cropW, 0, 0, 1 });
			t.size = new PointF(cropH, cropW);
			break;
		default:
			// This flips y only: page point (0,0) maps to (0, cropH), the bottom left of the
			// display.
			t.matrix.setValues(new float[] { 1, 0, 0, 0, -1, cropH, 0, 0, 1 });
			t.size = new PointF(cropW, cropH);
			break;
		}
		return t;
	}

	/**
	 * The form matrix of an appearance drawn for a widget turned by rotation (counter-clockwise,
	 * as /MK /R): it maps the appearance box onto the annotation rectangle. size is the rectangle's
	 * width and height turned back by the rotation, so a coordinate may be negative.
	 */
	public static AnnotationTransform getAnnotationTransform(int rotation, RectF rect) {
		float w = rect.width();
		float h = rect.height();
		AnnotationTransform t = new AnnotationTransform();
		t.matrix = new Matrix();
		switch (quadrant(rotation)) {
		case 90:
			t.matrix.setValues(new float[] { 0, -1, w, 1, 0, 0, 0, 0, 1 });
			t.size = new PointF(h, -w);
			break;
		case 180:
			// x' = w - x and y' = h - y, so the box corner (w,h) maps to (0,0).
			t.matrix.setValues(new float[] { -1, 0, w, 0, -1, h, 0, 0, 1 });
			t.size = new PointF(-w, -h);
			break;
		case 270:
			t.matrix.setValues(new float[] { 0, 1, 0, -1, 0, h, 0, 0, 1 });
			t.size = new PointF(-h, w);
			break;
		default:
			// Without rotation the matrix stays the identity that new Matrix() gives.
			t.size = new PointF(w, h);
			break;
		}
		return t;
	}
}
