/*
 * Instead of an editor, shows a read-only message dialog for a signature field: a localized
 * validity line, then one localized line for each signer detail that is present. The widget's
 * field is cast to a SignatureFormField, so this component must only wrap widgets of signature
 * fields.
 */
package com.solvalio.notes.views.annotcomps.editable;

import android.app.AlertDialog;

import com.solvalio.android.pdf.SignatureValidity;
import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdf.annotations.widget.WidgetAnnotation;
import com.solvalio.android.pdf.form.data.SignatureFormField;
import com.solvalio.android.util.LocalizedStrings;
import com.solvalio.notes.views.annotcomps.formfields.FormComponent;
import com.solvalio.viewer.views.PDFPageView;

/**
 * A signed signature field: a tap shows who signed, when, where and why, and whether the
 * signature is valid. A signed field cannot be edited.
 */
public class SignatureFieldComponent extends FormComponent {

	public SignatureFieldComponent(AnnotationBase annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	@Override
	protected void showEditor() {
		SignatureFormField field = (SignatureFormField) ((WidgetAnnotation) m_Annot).getField();
		SignatureValidity validity = field.getSignatureValidity();
		// A fully valid signature gives signaturevalid and a plainly invalid one signatureinvalid.
		// A missing validity, or any state that is neither, falls back to signatureunknown.
		String state = validity == null ? "signatureunknown" : validity.isAllValid() ? "signaturevalid" : validity.isNotValid() ? "signatureinvalid" : "signatureunknown";
		StringBuilder sb = new StringBuilder(LocalizedStrings.getString(state));
		line(sb, "signedby", field.getSignName());
		line(sb, "signdate", field.getSignDateTime());
		line(sb, "signlocation", field.getSignLocation());
		line(sb, "signreason", field.getSignReason());
		new AlertDialog.Builder(getContext()).setMessage(sb.toString()).setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Skips null values and values whose text is empty, so an absent detail adds no blank line;
	 * for example, a null reason adds nothing.
	 */
	private static void line(StringBuilder sb, String key, Object value) {
		if (value != null && value.toString().length() > 0)
			sb.append('\n').append(LocalizedStrings.getString(key)).append(": ").append(value);
	}
}
