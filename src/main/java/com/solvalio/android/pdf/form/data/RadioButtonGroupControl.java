/*
 * Holds the value of a radio button group form field and moves it between the PDF field
 * dictionary, XML data nodes and URL-encoded submissions. readValue loads V, DV and the Opt
 * entries from the dictionary. setValueFromOption stores a chosen option as its index in string
 * form. getExportValue and writeDataNode map that index back to the option text, and fall back to
 * the raw value when it is not a valid index. setValue is the common write path: it checks fill
 * permission, mirrors the value into V and the data node, then calls onValueChanged.
 */
package com.solvalio.android.pdf.form.data;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissionException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.parser.PdfWriter;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdf.form.RadioButtonGroupField;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.ResourceMap;
import com.solvalio.android.util.XmlNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

public class RadioButtonGroupControl extends FormFieldBase implements RadioButtonGroupField {
	public final static String TYPE_RADIO_GROUP = "RadioButtonGroup"; //$NON-NLS-1$
	public final static String OPT_KEY = "Opt"; //$NON-NLS-1$

	/**
	 * options stays null unless the dictionary has an Opt array. value may hold an Opt index or a
	 * plain value.
	 */
	private Vector options;
	private String defaultValueText;
	private String value;

	public RadioButtonGroupControl(FormBuilder builder, AbstractFormField parent, PdfDictionary dict,
			ResourceMap resources, DocumentContext context, int pageIndex, int flags, Destinations dests)
			throws PDFException {
		super(builder, parent, dict, resources, context, pageIndex, flags, dests);
	}
	
	/**
	 * When options are defined, sets the value to the index of the option
	 * matching the passed value, or to null if none matches. Otherwise sets the
	 * passed value itself.
	 */
	private void setValueFromOption(String newVal) throws PDFException {
		if (options != null) {
			for (int i = 0; i < options.size(); ++i) {
				// The first match wins, so with duplicate options the lowest index is stored. For
				// options [A, B] and newVal B, the value becomes "1".
				if (PdfNumbers.keyEquals(newVal, options.get(i))) {
					setValue(Integer.toString(i));
					return;
				}
			}

			// A choice that matches no option clears the value instead of storing text that is not
			// an option.
			setValue(null);
		} else {
			setValue(newVal);
		}
	}

	@Override
	protected void importData(XmlNode fieldNode) throws PDFException {
		// An absent value child leaves the current value unchanged.
		XmlNode val = fieldNode.getChild("value");						 //$NON-NLS-1$

		if (val != null)
			setValue(PdfNumbers.toText(val.getText()));
	}

	@Override
	protected void mergeFrom(XmlNode field, XmlNode fieldValue) throws PDFException {
		// Only field is used. Its text goes through setValueFromOption, so a merged choice is
		// stored as an option index.
		if (field != null)
			setValueFromOption(field.getText());
	}

	@Override
	protected void exportToXfa(XmlNode fieldNode, boolean mimicry) {
		XmlNode val = new XmlNode(getElementName());
		// Writes the raw value, which may be an option index, whereas writeContent writes the
		// mapped export value.
		val.setText(getValue());
		fieldNode.addChild(val);
	}

	@Override
	protected void writeContent(PdfWriter output) throws IOException {
		// Nothing is written for a null value, so /V is left out. With value "1" and Opt [A, B], B
		// is written as the name.
		if (getValue() != null) {
			output.write("/V "); //$NON-NLS-1$
			PdfName.writeName(output, getExportValue());
			output.write("\n"); //$NON-NLS-1$
		}
	}
	
	@Override
	protected void readValue(AbstractFormField parent, PdfDictionary fieldDict) throws PDFException {
		// Each entry is read only when present, so a missing V keeps the current value.
		PdfObject v = fieldDict.get("V"); //$NON-NLS-1$

		if (v != null)
			value = v.getStringValue();

		v = fieldDict.get("DV"); //$NON-NLS-1$

		if (v != null)
			defaultValueText = v.getStringValue();

		// A group without Opt leaves options null, and its values are then used as they stand.
		PdfArray p = (PdfArray) fieldDict.get(OPT_KEY);

		if (p != null) {
			options = new Vector();

			int i = 0;
			for (i = 0; i < p.size(); ++i) {
				PdfString option = (PdfString) p.get(i);
				options.add(option.getString());
			}
		}
	}

	@Override
	protected void appendText(StringBuffer output, boolean allowNoVals) throws UnsupportedEncodingException {
		// A group with no value, included when no-value fields are submitted, is written empty.
		output.append(URLEncoder.encode(getFullFieldName(), "UTF-8") + "=" + URLEncoder.encode(getValue() == null ? "" : getValue(), "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
	@Override
	protected void exportToXfdf(XmlNode fieldVal) {
		XmlNode val = new XmlNode("value"); //$NON-NLS-1$
		val.setText(getValue());
		fieldVal.addChild(val);
	}

	@Override
	protected void writeDataNode(XmlNode fieldNode) {
		if (fieldNode != null) {
			// Data nodes get the option text. An index that fails to parse or is out of range
			// falls back to the raw value.
			if (options != null && value != null) {
				try {
					fieldNode.setText((String) options.get(Integer.parseInt(value)));
				} catch (Throwable t) {
					fieldNode.setText(value);
				}
			} else {
				fieldNode.setText(value);
			}
		}
	}

	@Override
	public String getDefaultValue() {
		return defaultValueText;
	}

	@Override
	public String getFieldTypeDesc() {
		return TYPE_RADIO_GROUP;
	}
	
	@Override
	public String getValue() {
		return value;
	}
	
	@Override
	public boolean isEmpty() {
		return isValueEmpty();
	}
	
	@Override
	protected boolean isValueEmpty() {
		return PdfNumbers.isEmpty(value);
	}
	
	@Override
	protected void applyNodeDefault() throws PDFException {
		XmlNode nodVal;
		
		// Only take the value from the data node when no value is set yet
		if (node != null && PdfNumbers.isEmpty(this.getValue())) {
			// Takes the text of the first child of the Value element. A Value with no children
			// leaves the value unchanged.
			nodVal = node.getChild("Value"); //$NON-NLS-1$
			if (nodVal != null && nodVal.getChildCount() > 0)
				setValue(((XmlNode) nodVal.getChildren().get(0)).getText());
		}
	}

	@Override
	public void reset() throws PDFException {
		// The default goes through setValue, so it faces the same permission check and also
		// updates V and the data node.
		super.reset();

		setValue(getDefaultValue());
	}

	@Override
	public void setDefaultValue(String defaultValue) {
		defaultValueText = defaultValue;

		// With no dictionary, only the field's own copy of the default changes.
		if (this.dict != null) {
			if (defaultValue != null)
				this.dict.put("DV", new PdfString(defaultValue)); //$NON-NLS-1$
			else
				this.dict.remove("DV"); //$NON-NLS-1$
		}
	}

	@Override
	public void setValue(String newValue) throws PDFException {
		// When keyEquals finds the value unchanged, the method returns early, skipping the
		// permission check, the dictionary write and onValueChanged.
		if (!PdfNumbers.keyEquals(newValue, this.value)) {
			
			// Filling requires permission unless the owner password was entered
			PDFPermissions permissions = getForm().getDocument().getPermissions();
			if (permissions != null && !permissions.ownerPasswordEntered() && !permissions.isFillFormFieldsAllowed())
			{
				throw new PDFPermissionException("No permission to fill form fields"); //$NON-NLS-1$
			}

			this.value = newValue;

			if (this.dict != null) {
				// V is stored as a name holding the raw value, so an option choice is written as
				// its index.
				if (this.value != null)
					this.dict.put("V", new PdfName(newValue)); //$NON-NLS-1$
				else
					this.dict.remove("V"); //$NON-NLS-1$
			}

			// Both calls come after the field and dictionary update, so onValueChanged runs with
			// every copy of the value current.
			writeDataNode(valueNode);
			onValueChanged();
		}
	}
	
	/**
	 * Maps an index value to its option text. For example, "0" with Opt [Yes, No] gives Yes, while
	 * "7" or a non-numeric value comes back unchanged.
	 */
	public String getExportValue() {
		String val;
		
		if (options != null && value != null) {
			try {
				val = (String) options.get(Integer.parseInt(value));
			} catch (Throwable t) {
				val =  value;
			}
		} else {
			val =  value;
		}
		return val;
	}
}
