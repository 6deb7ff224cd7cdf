/*
 * Draws a movable ink annotation from its recorded picture, scaled to the viewer's zoom, with
 * selection bounds drawn on top. It also reports its screen rectangle, mapped from the page and
 * grown by BUFFER.
 */
package com.solvalio.notes.views.annotcomps.formfields;

import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.RectF;

import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.notes.views.annotcomps.AnnotComponentMovable;
import com.solvalio.viewer.cache.Utils;
import com.solvalio.viewer.views.PDFPageView;

public class InkComponent extends AnnotComponentMovable {

	public InkComponent(AnnotationBase annot, PDFPageView pageview) {
		super(annot, pageview);
	}

	@Override
	public RectF getScreenLocation() {
		// With no annotation, page view or page there is nothing to map, so an empty rectangle is
		// returned.
		if (m_Annot == null || m_PageView == null || m_PageView.getPage() == null) {
			return new RectF();
		}

		RectF r = new RectF(m_Annot.getRectangle());
		Utils.inflateMappedRect(r, m_PageView.getPage(), getViewer(), BUFFER);

		// Only the page view's left edge is added; the vertical position stays as mapped.
		r.offset(m_PageView.getLeft(), 0);

		return r;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// draw the ink
		int save = canvas.save();

		Picture inkPic = m_Annot.getDrawingPicture();

		if (inkPic != null) {

			float zoom = getViewer().getCurrentScale();
			float qualityZoom = Utils.getZoomCompensation(getViewer());

			// The picture is drawn BUFFER pixels in from the corner, which is the margin handed to
			// inflateMappedRect. It is scaled by zoom times the quality compensation, so a zoom of
			// 2 and a compensation of 1.5 draw at 3x.
			canvas.translate(BUFFER, BUFFER);
			canvas.scale(zoom * qualityZoom, zoom * qualityZoom);
			canvas.drawPicture(inkPic);

		}

		canvas.restoreToCount(save);

		// draw selection bounds
		drawSelection(canvas);
	}

}
