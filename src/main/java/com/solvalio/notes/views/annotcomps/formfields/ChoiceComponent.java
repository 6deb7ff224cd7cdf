package com.solvalio.notes.views.annotcomps.formfields;

import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdf.annotations.widget.WidgetBase2;
import com.solvalio.android.pdf.form.data.ChoiceFormField;
import com.solvalio.notes.dialogs.forms.ChoiceDialog;
import com.solvalio.viewer.views.PDFPageView;

public class ChoiceComponent extends FormComponent {

	public ChoiceComponent(AnnotationBase annot, PDFPageView pageview) {
		super(annot, pageview);
	}

	@Override
	protected void showEditor() {
		// The widget's field must be a ChoiceFormField, or this cast throws.
		ChoiceDialog dlg = new ChoiceDialog(getContext(),((ChoiceFormField) ((WidgetBase2) m_Annot).getField()));
		dlg.show();
	}
}
