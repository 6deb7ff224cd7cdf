package com.solvalio.android.pdf.annotations.widget;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.support.ValueHolder;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdf.parser.RectangleParser;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.PageObject;
import com.solvalio.android.pdfViewer.render.ResourceMap;
import com.solvalio.android.util.GraphicsUtil;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Reads annotation appearance streams and colours.
 */
public final class AppearanceBuilder {
	/**
	 * Only static helpers; never instantiated.
	 */
	private AppearanceBuilder() {
	}

	/**
	 * Builds the normal (/N) appearance: a PageObject when /N is one stream, or a Hashtable of
	 * PageObjects keyed by appearance state when /N is a dictionary of states. Null when there is
	 * no /N.
	 */
	public static ValueHolder build(PdfDictionary ap, DocumentContext ctx, ResourceMap res, RectF rect) throws PDFException {
		PdfObject normal = ap.get("N");
		if (normal instanceof PdfStream) {
			// A single /N stream is one appearance with no states.
			return new ValueHolder(createForm((PdfStream) normal, ctx, res, rect));
		}
		if (normal instanceof PdfDictionary) {
			PdfDictionary states = (PdfDictionary) normal;
			Hashtable<String, PageObject> table = new Hashtable<String, PageObject>();
			for (Enumeration keys = states.keys(); keys.hasMoreElements();) {
				String state = (String) keys.nextElement();
				PdfObject stream = states.get(state);
				// Entries that are not streams are skipped, so the table can be empty and is still
				// returned.
				if (stream instanceof PdfStream) {
					table.put(state, createForm((PdfStream) stream, ctx, res, rect));
				}
			}
			return new ValueHolder(table);
		}
		return null;
	}

	/**
	 * A form XObject whose bounding box, after its /Matrix, is fitted onto the annotation
	 * rectangle (ISO 32000 12.5.5). Drawn with PageObject.drawFitted(canvas, rect).
	 */
	private static PageObject createForm(PdfStream form, DocumentContext ctx, ResourceMap res, RectF rect) throws PDFException {
		Matrix matrix = new Matrix();
		PdfArray m = (PdfArray) form.get("Matrix");
		// A /Matrix of any length other than 6 is ignored and the identity is kept.
		if (m != null && m.size() == 6) {
			float[] v = GraphicsUtil.readFloats(m);
			matrix.setValues(GraphicsUtil.buildMatrix(v[0], v[1], v[2], v[3], v[4], v[5]));
		}
		PdfArray bbox = (PdfArray) form.get("BBox");
		// Without /BBox the box is the annotation's size placed at the origin.
		RectF box = bbox != null ? RectangleParser.toRectF(bbox) : new RectF(0, 0, rect.width(), rect.height());
		// The box becomes the axis-aligned bounds of the BBox after the form matrix.
		matrix.mapRect(box);

		PdfDictionary formResources = (PdfDictionary) form.get("Resources");
		// The form's own /Resources are layered over the inherited ones; without them the
		// inherited map is shared.
		ResourceMap resources = formResources != null ? new ResourceMap(res, formResources) : res;
		return new PageObject(form, ctx, resources, box, box, box, null, matrix, true, false);
	}

	/**
	 * Converts a colour array (0 components: transparent, 1 gray, 3 RGB, 4 CMYK) to an opaque
	 * ARGB colour.
	 */
	public static int toColor(PdfArray color) throws AppearanceException {
		if (color == null) {
			throw new AppearanceException("No colour");
		}
		try {
			float[] c = new float[color.size()];
			for (int i = 0; i < c.length; i++) {
				c[i] = PdfNumbers.toFloat(color.get(i));
			}
			switch (c.length) {
			case 0:
				return Color.TRANSPARENT;
			case 1:
				return Color.rgb(channel(c[0]), channel(c[0]), channel(c[0]));
			case 3:
				return Color.rgb(channel(c[0]), channel(c[1]), channel(c[2]));
			case 4:
				// Simple CMYK to RGB: each channel is (1 - ink) * (1 - K), e.g. [0 0 0 0.5] gives
				// gray 128.
				return Color.rgb(channel((1 - c[0]) * (1 - c[3])), channel((1 - c[1]) * (1 - c[3])),
						channel((1 - c[2]) * (1 - c[3])));
			default:
				throw new AppearanceException("Bad colour size " + c.length);
			}
		} catch (AppearanceException e) {
			// Passed on unchanged so it is not wrapped a second time by the PDFException branch
			// below.
			throw e;
		} catch (PDFException e) {
			throw new AppearanceException(e.getMessage());
		}
	}

	private static int channel(float v) {
		// Clamps to 0..1 before scaling: 0.5 gives 128, 1.2 gives 255, -0.1 gives 0.
		return Math.round(Math.max(0, Math.min(1, v)) * 255);
	}

	/**
	 * A border effect dictionary, e.g. style "C" (cloudy) with intensity 2.
	 */
	public static PdfDictionary createBorderEffect(String style, int intensity) {
		PdfDictionary be = new PdfDictionary();
		be.put("S", new PdfName(style));
		be.put("I", new PdfInteger(intensity));
		return be;
	}
}
