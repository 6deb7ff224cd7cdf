package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.TextSelection;
import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdf.annotations.widget.HighlightAnnotation;
import com.solvalio.android.pdfProcess.PDFPage;

import java.util.Vector;

/**
 * Drag over text: the text under the drag is highlighted, underlined or struck out (the subtype:
 * "Highlight", "Underline" or "StrikeOut"). Nothing is made where there is no text.
 */
public class MarkupDrawingTool extends AnnotDrawingTool {
	private final String subtype;
	private final Paint fill = new Paint();

	public MarkupDrawingTool(Context context, String subtype) {
		super(context);
		this.subtype = subtype;
		fill.setStyle(Paint.Style.FILL);
		fill.setColor(getColor());
		fill.setAlpha(80);
	}

	private int getColor() {
		if ("Underline".equals(subtype))
			return Color.GREEN;
		if ("StrikeOut".equals(subtype))
			return Color.RED;
		return Color.YELLOW;
	}

	@Override
	protected AnnotationBase createAnnotation(PDFPage page) {
		// Text positions are in the page's display points, at zoom 1.
		float zoom = pageView.getViewer().getCurrentScale();
		RectF r = dragRect();
		TextSelection text = page.selectText(new RectF(r.left / zoom, r.top / zoom, r.right / zoom, r.bottom / zoom));
		if (text == null || text.getQuadrilaterals().isEmpty())
			return null;
		Vector<PointF[]> quads = new Vector<PointF[]>();
		for (PointF[] q : text.getQuadrilaterals()) {
			PointF[] inPage = new PointF[q.length];
			for (int i = 0; i < q.length; i++)
				inPage[i] = page.convPoint(q[i].x, q[i].y);
			quads.add(inPage);
		}
		HighlightAnnotation annot = new HighlightAnnotation(subtype);
		annot.setColor(getColor());
		annot.setQuadrilaterals(quads);
		return annot;
	}

	@Override
	protected void drawPreview(Canvas canvas) {
		canvas.drawRect(dragRect(), fill);
	}
}
