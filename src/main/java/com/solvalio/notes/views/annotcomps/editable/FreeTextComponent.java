package com.solvalio.notes.views.annotcomps.editable;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.notes.views.annotcomps.AnnotComponentMovable;
import com.solvalio.viewer.views.PDFPageView;

/**
 * A selected free text: it moves and resizes, and a double tap (or its creation) edits the text
 * it shows.
 */
public class FreeTextComponent extends AnnotComponentMovable {

	public FreeTextComponent(AnnotationBase annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	/**
	 * The text is part of the appearance, which is made again.
	 */
	@Override
	protected void contentsChanged() throws PDFException {
		m_Annot.refreshAppearance();
		invalidate();
		m_PageView.invalidate();
	}
}
