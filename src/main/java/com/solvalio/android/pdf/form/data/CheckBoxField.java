/*
 * Check box field whose state is a name held in a Java field and in /V of its dictionary.
 * readValue loads the state while the object is constructed. setValue writes both copies, then the
 * XFA data node, then redraws the widgets. FDF output writes the state as a name, and no value or
 * Off counts as empty.
 */
package com.solvalio.android.pdf.form.data;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.parser.PdfWriter;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.ResourceMap;

import java.io.IOException;

/**
 * A check box field. Its value is a name: the on state of its widgets, or Off.
 */
public class CheckBoxField extends FormFieldBase {
	public static final String CHECK_BOX_TYPE = "CheckBox";
	public static final String OFF = "Off";

	/**
	 * Has no initialiser because readValue sets it inside the super constructor; an initialiser
	 * would run afterwards and wipe the loaded state.
	 */
	private String value;

	protected CheckBoxField(FormBuilder builder, AbstractFormField parent, PdfDictionary dict, ResourceMap res,
			DocumentContext ctx, int pageIndex, int flags, Destinations dests) throws PDFException {
		super(builder, parent, dict, res, ctx, pageIndex, flags, dests);
	}

	@Override
	protected void readValue(AbstractFormField parent, PdfDictionary fieldDict) throws PDFException {
		PdfObject v = getInherited("V");
		value = v != null ? v.getStringValue() : null;
	}

	@Override
	public String getValue() {
		return value;
	}

	/**
	 * Sets the state: the on value of the widgets to tick the box, Off or null to clear it.
	 */
	@Override
	public void setValue(String newValue) throws PDFException {
		// Clearing stores /V /Off rather than removing the entry, so null and Off end in the same
		// state.
		if (newValue == null)
			newValue = OFF;
		if (newValue.equals(value))
			return;
		checkCanFill();

		value = newValue;
		dict.put("V", new PdfName(newValue));

		writeDataNode(valueNode);
		onValueChanged();
	}

	@Override
	protected void reset() throws PDFException {
		// With no /DV, getDefaultValue gives null, which setValue turns into Off.
		setValue(getDefaultValue());
	}

	@Override
	protected void writeContent(PdfWriter out) throws PDFException, IOException {
		if (value != null) {
			out.write("/V ");
			PdfName.writeName(out, value);
			out.write("\n");
		}
	}

	@Override
	protected boolean isValueEmpty() {
		return value == null || OFF.equals(value);
	}

	@Override
	public String getFieldTypeDesc() {
		return CHECK_BOX_TYPE;
	}

	@Override
	public boolean isEmpty() {
		return isValueEmpty();
	}
}
