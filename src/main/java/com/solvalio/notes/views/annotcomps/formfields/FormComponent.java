/*
 * Base for form field components. A single tap and a note request both open the subclass's editor.
 * After a value changes, updateWidget asks the viewer to repaint this component's dirty area.
 */
package com.solvalio.notes.views.annotcomps.formfields;

import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public abstract class FormComponent extends AnnotComponent {

	public FormComponent(AnnotationBase annot, PDFPageView pageview) {
		super(annot, pageview);
	}

	/**
	 * Each subclass supplies its own editor, which may do nothing.
	 */
	protected abstract void showEditor();
	
	@Override
	public void showNote() {
		showEditor();
	}
	
	@Override
	public void singleTap(MotionEvent e) {
		showEditor();
	}
	
	public void updateWidget() {
		getViewer().redrawScrollView(getDirtyRect());
	}
	
	@Override
	public boolean isTapOnSelect() {
		return true;
	}
}
