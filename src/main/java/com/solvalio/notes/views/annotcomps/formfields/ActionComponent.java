/*
 * Runs a widget's attached PDF actions when it is tapped, instead of opening an editor. A tap
 * fetches the annotation's actions for its page and passes each one to the viewer, in list order.
 */
package com.solvalio.notes.views.annotcomps.formfields;

import android.view.MotionEvent;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.viewer.cache.Utils;
import com.solvalio.viewer.views.PDFPageView;

import java.util.List;

public class ActionComponent extends FormComponent {

	public ActionComponent(AnnotationBase annot, PDFPageView pageview) {
		super(annot, pageview);
	}

	@Override
	protected void showEditor() {
		// no editor for this field
	}

	@Override
	public void singleTap(MotionEvent e) {
		try {
			List<Action> lstActions = m_Annot.getActions(m_PageView.getPage());
			// A null list means there are no actions, so nothing happens.
			if (lstActions != null) {
				for (int i = 0; i < lstActions.size(); i++) {
					getViewer().handleAction(lstActions.get(i));
				}
			}
		} catch (PDFException e1) {
			// A PDFException raised while the actions are fetched or handled is shown to the user.
			Utils.showError(m_PageView.getViewer().getActivity(), e1);
		}
	}
}
