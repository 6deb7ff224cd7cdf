package com.solvalio.notes.views.annotcomps.editable;

import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.notes.views.annotcomps.AnnotComponentMovable;
import com.solvalio.viewer.views.PDFPageView;

/**
 * A selected free text: it moves and resizes, and a double tap edits the text it shows. The
 * controller opens the editor at once for a free text just drawn.
 */
public class FreeTextComponent extends AnnotComponentMovable {

	public FreeTextComponent(AnnotationBase annot, PDFPageView pageView) {
		// Nothing is overridden here; only the component's type sets free texts apart.
		super(annot, pageView);
	}
}
