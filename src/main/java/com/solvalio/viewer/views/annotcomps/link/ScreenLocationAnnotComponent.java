package com.solvalio.viewer.views.annotcomps.link;

import android.graphics.RectF;

import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.viewer.cache.Utils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public class ScreenLocationAnnotComponent extends AnnotComponent {

	public ScreenLocationAnnotComponent(AnnotationBase annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	@Override
	public RectF getScreenLocation() {
        RectF scRect;
        // Here we need to find the relative location of the annotation on the screen
        // We use the position of the page to offset the annot draw into location
        if (m_Annot != null && m_PageView != null && m_PageView.getPage() != null) {
            // Copying the rectangle keeps the inflate and offset below from changing the
            // annotation's own rectangle.
            scRect = new RectF(m_Annot.getRectangle());
            Utils.inflateMappedRect(scRect, m_PageView.getPage(), getViewer(), BUFFER);
            // Only a horizontal shift by the page view's left edge is applied; vertical position
            // stays as mapped.
            scRect.offset(m_PageView.getLeft(), 0);
        } else {
            // With no annotation, page view or page, an empty rectangle is returned instead of
            // null.
            scRect = new RectF();
        }
		
		return scRect;
	}
}
