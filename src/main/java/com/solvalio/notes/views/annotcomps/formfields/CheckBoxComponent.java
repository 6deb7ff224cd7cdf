/*
 * Toggles a check box widget between its on value and "Off" when its editor is requested. It keeps
 * the widget's appearance state and its field's value in step, then redraws the widget.
 */
package com.solvalio.notes.views.annotcomps.formfields;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdf.annotations.widget.CheckBoxWidget;
import com.solvalio.android.pdf.form.data.AbstractFormField;
import com.solvalio.viewer.cache.Utils;
import com.solvalio.viewer.views.PDFPageView;

public class CheckBoxComponent extends FormComponent {

	public CheckBoxComponent(AnnotationBase annot, PDFPageView pageview) {
		super(annot, pageview);
	}

	@Override
	protected void showEditor() {
		try {
			// The on value comes from the widget itself. Any appearance state other than it, "Off"
			// included, counts as unchecked and switches to the on value; the on state switches to
			// "Off".
			String onValue = ((CheckBoxWidget) m_Annot).getOnValue();

			// toggle the control
			if (!((CheckBoxWidget) m_Annot).getAppearanceState().equals(onValue)) {
				((CheckBoxWidget) m_Annot).setAppearanceState(onValue);
				((AbstractFormField) ((CheckBoxWidget) m_Annot).getField()).setValue(onValue);
			} else {
				((CheckBoxWidget) m_Annot).setAppearanceState("Off"); //$NON-NLS-1$
				((AbstractFormField) ((CheckBoxWidget) m_Annot).getField()).setValue("Off"); //$NON-NLS-1$
			}

			// The redraw comes after both the appearance and the value are set, so it shows the
			// new state.
			updateWidget();
		} catch (PDFException pdfExc) {
			Utils.showError(this.getViewer().getActivity(), pdfExc);
		}
	}

}
