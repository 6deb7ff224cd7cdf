package com.solvalio.notes.views.annotcomps.editable;

import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.notes.views.annotcomps.AnnotComponentMovable;
import com.solvalio.viewer.views.PDFPageView;

/**
 * A selected note: it moves like other annotations, and a tap opens its text.
 */
public class NoteComponent extends AnnotComponentMovable {

	public NoteComponent(AnnotationBase annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	@Override
	public void singleTap(MotionEvent e) {
		// This replaces the base class's tap handling, so a single tap opens the note text.
		showNote();
	}
}
