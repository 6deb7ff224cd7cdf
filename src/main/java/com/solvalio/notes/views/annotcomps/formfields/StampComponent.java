/*
 * Shows a stamp annotation as a movable component, with no behaviour beyond its parent's.
 */
package com.solvalio.notes.views.annotcomps.formfields;

import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.notes.views.annotcomps.AnnotComponentMovable;
import com.solvalio.viewer.views.PDFPageView;

public class StampComponent extends AnnotComponentMovable {

	public StampComponent(AnnotationBase annot, PDFPageView pageview) {
		super(annot, pageview);
	}

}
