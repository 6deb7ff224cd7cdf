/*
 * Edits a choice form field through a dialog bound to the widget's field. The widget is redrawn
 * once the dialog closes, so the picked value appears.
 */
package com.solvalio.notes.views.annotcomps.formfields;

import android.content.DialogInterface;

import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdf.annotations.widget.WidgetAnnotation;
import com.solvalio.android.pdf.form.data.ChoiceFormField;
import com.solvalio.notes.dialogs.forms.ChoiceDialog;
import com.solvalio.viewer.views.PDFPageView;

public class ChoiceComponent extends FormComponent {

	public ChoiceComponent(AnnotationBase annot, PDFPageView pageview) {
		super(annot, pageview);
	}

	@Override
	protected void showEditor() {
		// The dialog works on the field object itself, while this component only repaints
		// afterwards. It repaints on every dismissal, whether or not the value changed.
		ChoiceDialog dlg = new ChoiceDialog(getContext(),((ChoiceFormField) ((WidgetAnnotation) m_Annot).getField()));
		// Redraw the widget with the value picked.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				updateWidget();
			}
		});
		dlg.show();
	}
}
