/*
 * Represents a combo box choice field. It builds on the choice-field base and reports its type as
 * "ComboBox". It counts itself empty exactly when its current value is empty by
 * PdfNumbers.isEmpty, so isEmpty and isValueEmpty always give the same answer.
 */
package com.solvalio.android.pdf.form.data;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.ComboField;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdfViewer.render.ResourceMap;
import com.solvalio.android.pdfViewer.render.DocumentContext;

public class ComboBoxField extends ChoiceFormField implements ComboField {
	
	public static final String COMBO_BOX_TYPE = "ComboBox";

	public ComboBoxField(FormBuilder builder, AbstractFormField parent, PdfDictionary dict, ResourceMap resources,
			DocumentContext documentCtx, int pageNum, int flags, Destinations destinations) throws PDFException {
		super(builder, parent, dict, resources, documentCtx, pageNum, flags, destinations);
	}

	@Override
	public String getFieldTypeDesc() {
		return COMBO_BOX_TYPE;
	}

	/**
	 * Delegates to isValueEmpty, so any change to the value test also changes what the field-level
	 * emptiness check reports.
	 */
	@Override
	public boolean isEmpty() {
		return isValueEmpty();
	}
	
	@Override
	public boolean isValueEmpty() {
		return PdfNumbers.isEmpty(getValue());
	}
}
