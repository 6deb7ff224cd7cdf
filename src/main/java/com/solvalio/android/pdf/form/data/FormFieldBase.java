package com.solvalio.android.pdf.form.data;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.ResourceMap;

/**
 * Base of the button fields (/FT /Btn): push buttons, radio button groups and check boxes.
 */
public abstract class FormFieldBase extends AbstractFormField {
	/**
	 * The /FT name without its slash, as getFieldSubtype returns it.
	 */
	public static final String BUTTON_TYPE = "Btn";
	/** Ff bits of a button field: 16 Radio, 17 Pushbutton (counted from 1). */
	public static final int RADIO_FLAG = 1 << 15, PUSHBUTTON_FLAG = 1 << 16;

	protected FormFieldBase(FormBuilder builder, AbstractFormField parent, PdfDictionary dict, ResourceMap res,
			DocumentContext ctx, int pageIndex, int flags, Destinations dests) throws PDFException {
		super(builder, parent, dict, res, ctx, pageIndex, flags, dests);
	}

	/** Whether the field is a push button. */
	public boolean isPushActive() {
		// Only the Pushbutton bit decides, so a field with both the Radio and Pushbutton bits set
		// counts as a push button here.
		return (getFlags() & PUSHBUTTON_FLAG) != 0;
	}

	/** Whether the button acts on its own when pressed, rather than holding a value. */
	protected boolean isInteractive() {
		// Always false at this level; a button type that acts on press has to override this.
		return false;
	}

	@Override
	public String getFieldSubtype() {
		return BUTTON_TYPE;
	}
}
