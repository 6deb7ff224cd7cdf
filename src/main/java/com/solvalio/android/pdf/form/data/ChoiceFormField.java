/*
 * Models a PDF choice field, either a combo box or a list box, whose options pair export values
 * with display texts. readValue loads the Opt, Tl, V and DV entries, falling back to the parent
 * choice field's options when Opt is absent. setValue and setValues are the write path: they map
 * display texts to export values, check fill permission, rewrite V and I, then update the data
 * node and redraw the appearance. The values vector is the state shared by the XFA, XFDF,
 * URL-encoded and content writers, all reading it through getValues.
 */
package com.solvalio.android.pdf.form.data;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissionException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.parser.PdfWriter;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdf.form.ChoiceField;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.ResourceMap;
import com.solvalio.android.util.XmlNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

public abstract class ChoiceFormField extends AbstractFormField implements ChoiceField {
	public static final String TYPE_CHOICE = "Ch";
	public static final String OPTIONS_KEY = "Opt";
	/**
	 * Bit positions within the field flags word, tested with a bitwise AND against getFlags(); for
	 * example, COMBO_FLAG is 1 << 17 = 131072.
	 */
	public static final int COMBO_FLAG = 1 << 17, EDIT_FLAG = 1 << 18,
			SORT_FLAG = 1 << 19, MULTI_SELECT_FLAG = 1 << 21,
			DO_NOT_SPELL_CHECK_FLAG = 1 << 22;

	/**
	 * Parallel by index to exportOptions, so entry i of one vector pairs with entry i of the
	 * other.
	 */
	protected Vector displayOptions;
	protected Vector exportOptions;
	protected int topIndex;
	/**
	 * Selected values, stored as export values where a display text matched; null until read or
	 * set, which getValues hides from callers.
	 */
	protected Vector values;

	protected ChoiceFormField(FormBuilder builder, AbstractFormField parent,
			PdfDictionary dictionary, ResourceMap resources, DocumentContext docCtx, int pageIndex,
			int flags, Destinations destinations) throws PDFException {
		super(builder, parent, dictionary, resources, docCtx, pageIndex, flags, destinations);
	}

	/**
	 * Each value becomes a PdfInteger holding its position in exportOptions; a value that is not
	 * found contributes -1, as Vector.indexOf returns.
	 */
	private PdfArray buildIndexArray(Vector options, PdfDictionary fieldDict) {
		PdfArray retVal = new PdfArray();
		int[] indices = getIndicesOf(options);

		if (indices == null)
			return retVal;

		for (int index = 0; index < indices.length; index++)
			retVal.add(new PdfInteger(indices[index]));

		return retVal;
	}

	public boolean isSorted() {
		return (getFlags() & SORT_FLAG) != 0;
	}

	/**
	 * Out-of-range indices are skipped instead of failing, so export options [a, b] with indices
	 * {1, 5, -1} give [b].
	 */
	public Vector getExportValuesAt(int[] indices) {
		if (exportOptions == null)
			return null;

		Vector retVal = new Vector();
		for (int index = 0; index < indices.length; index++) {
			if (indices[index] < 0 || indices[index] >= exportOptions.size())
				continue;
			retVal.add(exportOptions.get(indices[index]));
		}

		return retVal;
	}

	@Override
	protected void importData(XmlNode parent) throws PDFException {
		// Each value child becomes one selected value; a node with no value children leaves the
		// current selection unchanged.
		Vector valueNodes = parent.getChildren("value");

		if (valueNodes != null) {
			Vector<String> values = new Vector<String>();
			for (int index = 0; index < valueNodes.size(); index++) {
				XmlNode childNode = (XmlNode) valueNodes.get(index);

				if (childNode != null)
					values.add(PdfNumbers.toText(childNode.getText()));
			}

			setValues(values);
		}
	}

	@Override
	protected void mergeFrom(XmlNode parent, XmlNode valueNode)
			throws PDFException {
		if (parent == null)
			return;

		// A node without children is read as a single value from its own text; otherwise the text
		// of every child is one value.
		Vector valueNodes = parent.getChildren();
		XmlNode formValue = null;

		if (valueNodes == null || valueNodes.size() <= 0) {
			formValue = parent;
			setValue(formValue.getText());
		} else {
			Vector<String> values = new Vector<String>();
			for (int index = 0; index < valueNodes.size(); index++)
				values.add(((XmlNode) valueNodes.get(index)).getText());
			setValues(values);
		}
	}

	@Override
	protected void exportToXfa(XmlNode formData, boolean mimicry) {
		// Writes one element named after the field, whose text joins the values with commas, so
		// [a, b] becomes "a,b".
		XmlNode childNode = new XmlNode(getName());

		Vector values = getValues();
		if (values != null) {
			StringBuffer valueBuffer = new StringBuffer();
			for (int index = 0; index < values.size(); index++) {
				if (index > 0)
					valueBuffer.append(",");
				valueBuffer.append(PdfNumbers.toText(values.get(index)));
			}
			childNode.setText(valueBuffer.toString());
		}

		formData.addChild(childNode);
	}

	@Override
	protected void updateDictionary(PdfDictionary pdfDictionary)
			throws PDFException {
		super.updateDictionary(pdfDictionary);

		if (dict != null)
			dict.put("I", buildIndexArray(getValues(), dict));
	}

	@Override
	protected void writeContent(PdfWriter appearance) throws IOException {
		Vector values = getValues();
		if (values == null || values.size() <= 0)
			return;

		// A single value is written inline as a parenthesised string; two or more are passed to
		// the form's writeValues after the /V key.
		if (values.size() == 1)
			appearance.write("/V (" + values.get(0) + ")\n");
		else {
			appearance.write("/V\n");
			form.writeValues(values, appearance);
		}
	}

	@Override
	protected void readValue(AbstractFormField parent,
			PdfDictionary dictionary) throws PDFException {
		// Each Opt entry is either a two-element array holding the export value then the display
		// text, or a single string that serves as both.
		PdfArray optArr = (PdfArray) dictionary.get(OPTIONS_KEY);
		Vector tempOptions = null;
		Vector tempValues = null;
		if (optArr != null) {
			tempOptions = new Vector();
			tempValues = new Vector();

			for (int i = 0; i < optArr.size(); i++) {
				PdfObject obj = optArr.get(i);
				if (obj instanceof PdfArray) {
					String expVal = ((PdfArray) obj).get(0).getStringValue();
					String dispTxt = ((PdfArray) obj).get(1).getStringValue();
					tempValues.add(expVal);
					tempOptions.add(dispTxt);
				} else {
					String expVal = obj.getStringValue();
					tempOptions.add(expVal);
					tempValues.add(expVal);
				}
			}

			displayOptions = tempOptions;
			exportOptions = tempValues;
		} else if (getParent() != null && getParent() instanceof ChoiceFormField) {
			ChoiceFormField parentChoice = (ChoiceFormField) getParent();
			this.displayOptions = parentChoice.getDisplayOptions();
			this.exportOptions = parentChoice.getExportOptions();
		} else {
			// When there is no Opt and no choice parent, existing vectors are kept and only null
			// ones become empty.
			if (displayOptions == null)
				displayOptions = new Vector();
			if (exportOptions == null)
				exportOptions = new Vector();
		}

		topIndex = PdfNumbers.toInt(dictionary.get("Tl"));

		try {
			// V is an array for several selections or a single object otherwise; without V, DV
			// supplies one default value; without either, values keeps its earlier content.
			PdfObject value = dictionary.get("V");

			if (value != null) {
				Vector tempVals = new Vector();
				if (value instanceof PdfArray) {
					PdfArray valArr = (PdfArray) value;
					for (int i = 0; i < valArr.size(); i++)
						tempVals.add(valArr.get(i).getStringValue());
				} else
					tempVals.add(value.getStringValue());

				values = tempVals;
			} else {
				value = dictionary.get("DV");
				if (value != null) {
					Vector tempVals = new Vector();
					tempVals.add(value.getStringValue());
					values = tempVals;
				}
			}
		} catch (PDFException e) {
		}
	}

	@Override
	protected void appendText(StringBuffer buf, boolean includeNoValue) throws UnsupportedEncodingException {
		// Builds URL-encoded name=value pairs joined by &, one pair per selected value, so field f
		// with values [a b, c] appends "f=a+b&f=c".
		Vector values = getValues();
		if (values == null || values.size() <= 0)
			return;

		for (int index = 0; index < values.size(); index++) {
			if (index > 0)
				buf.append("&");
			buf.append(URLEncoder.encode(getFullFieldName(), "UTF-8") + "=" + URLEncoder.encode(values.get(index).toString(), "UTF-8"));
		}
	}

	/**
	 * Get the top index (Tl) of the option list.
	 */
	public int getTopIndex() {
		return topIndex;
	}
	
	@Override
	public String getFieldSubtype() {
		return TYPE_CHOICE;
	}

	/**
	 * Set the top index and store it in the field dictionary.
	 */
	public void setTopIndex(int index) {
		topIndex = index;

		if (dict != null)
			dict.put("Tl", new PdfInteger(index));
	}

	/**
	 * Find the index of the given set of values in the exportOptions.
	 */
	public int[] getIndicesOf(Vector values) {
		// Each slot gets the export index of the matching value or -1; when exportOptions is null,
		// the array keeps Java's default zeros at the length of values.
		int[] indices = new int[values.size()];

		if (exportOptions == null || values == null || values.size() <= 0)
			return indices;

		for (int index = 0; index < values.size(); index++)
			indices[index] = exportOptions.indexOf(values.get(index));

		return indices;
	}

	/**
	 * Returns the display text at the given index, or null.
	 */
	public String getDisplayOption(int i) {
		if (displayOptions != null && i < displayOptions.size())
			return (String) displayOptions.get(i);
		return null;
	}

	@Override
	protected void exportToXfdf(XmlNode parent) {
		Vector values = getValues();

		if (values == null)
			return;

		// Emits one value element per selected value.
		for (int index = 0; index < values.size(); index++) {
			XmlNode valueNode = new XmlNode("value");
			valueNode.setText(PdfNumbers.toText(values.get(index)));
			parent.addChild(valueNode);
		}
	}

	@Override
	protected void writeDataNode(XmlNode valueNode) {
		if (valueNode == null)
			return;

		// Multi-select fields replace the node's text and children with one value child per
		// selection; single-select fields store only the first value as text, or null when nothing
		// is selected.
		if (isMultiSelect()) {
			valueNode.setText(null);

			Vector children = valueNode.getChildren();
			if (children != null)
				for (int index = 0; index < children.size(); index++)
					valueNode.removeChild((XmlNode) children.get(index));

			if (values != null)
				for (int i = 0; i < values.size(); i++) {
					XmlNode newValue = new XmlNode("value");
					newValue.setText(values.get(i).toString());
					valueNode.addChild(newValue);
				}
		} else {
			if (values != null && values.size() > 0)
				this.valueNode.setText(values.get(0).toString());
			else
				this.valueNode.setText(null);
		}
	}

	@Override
	public String getDefaultValue() {
		try {
			// A PDFException while reading DV is reported and yields null.
			PdfObject value = dict.get("DV");
			return value != null ? value.getStringValue() : null;
		} catch (PDFException e) {
			DebugFlags.report(e);
		}

		return null;
	}

	/**
	 * Returns a Vector of Strings with the display texts for this field.
	 * 
	 * @return Vector object of String.
	 */
	@Override
	public Vector getDisplayOptions() {
		return displayOptions;
	}

	/**
	 * Finds the display text associated with the specified export value from
	 * this field's option list.
	 */
	@Override
	public String getDisplayValue(String expValue) {
		// Looks up by the index of the export value; exports [1, 2] with displays [One, Two] map
		// "2" to index 1 and "Two", and an unknown value gives null.
		if (exportOptions == null)
			return null;

		int exportIndex = exportOptions.indexOf(expValue);

		if (displayOptions != null && exportIndex >= 0 && exportIndex < displayOptions.size())
			return (String) displayOptions.get(exportIndex);

		return null;
	}

	/**
	 * Returns a Vector of Strings with the export values for this field.
	 * 
	 * @return Vector object of String.
	 */
	@Override
	public Vector getExportOptions() {
		return exportOptions;
	}

	/**
	 * Finds the export associated to the specified display text from this
	 * field's option list.
	 */
	@Override
	public String getExportValue(String dispVal) {
		if (displayOptions == null)
			return null;

		// The reverse lookup: displays [One, Two] with exports [1, 2] map "One" to "1".
		int displayIndex = displayOptions.indexOf(dispVal);

		if (exportOptions != null && displayIndex >= 0 && displayIndex < exportOptions.size())
			return (String) exportOptions.get(displayIndex);

		return null;
	}

	@Override
	public String getValue() {
		Vector values = getValues();

		if (values != null && values.size() > 0)
			return (String) values.get(0);
		else
			return null;
	}

	/**
	 * Get the values associated with this choice field in case of multi
	 * selection.
	 */
	@Override
	public Vector getValues() {
		// Never returns null, so callers can iterate without checking; the empty vector is fresh
		// and is not stored.
		return values == null ? new Vector() : values;
	}

	protected int getExportIndex(String value) {
		// Returns -1 both for null input and for a value that is not among the export options.
		return exportOptions != null && value != null ? exportOptions.indexOf(value) : -1;
	}

	@Override
	public boolean isCombo() {
		return (getFlags() & COMBO_FLAG) != 0;
	}

	@Override
	public boolean isEditable() {
		return (getFlags() & EDIT_FLAG) != 0;
	}

	/**
	 * is the multi-select flag set?
	 * 
	 * @return true if multi-select flag is set.
	 */
	@Override
	public boolean isMultiSelect() {
		return (getFlags() & MULTI_SELECT_FLAG) != 0;
	}

	/**
	 * Is spell checking enabled?
	 * 
	 * @return true if the do not spellcheck flag is not set.
	 */
	@Override
	public boolean isSpellCheck() {
		return (getFlags() & DO_NOT_SPELL_CHECK_FLAG) == 0;
	}

	@Override
	protected void applyNodeDefault() throws PDFException {
		if (node == null)
			return;

		// Fills a value only when the field has none, taking it from the first child of the node's
		// Value element.
		if (PdfNumbers.isEmpty(getValue())) {
			XmlNode valueNode = node.getChild("Value");

			if (valueNode != null && valueNode.getChildCount() > 0)
				setValue(((XmlNode) valueNode.getChildren().get(0)).getText());
		}
	}

	@Override
	public void reset() throws PDFException {
		super.reset();

		// Restores the value from DV; when DV is absent, setValue(null) clears the selection.
		setValue(getDefaultValue());
	}

	/**
	 * Set the field's default value. Passing null removes the default value.
	 */
	@Override
	public void setDefaultValue(String defaultValue) {
		if (defaultValue != null)
			dict.put("DV", new PdfString(defaultValue));
		else
			dict.remove("DV");
	}

	@Override
	public void setOptions(Vector exportedOptions, Vector displayOptions) {
		// A missing vector is replaced by the other, so exports and displays line up; when both
		// are missing, each becomes an empty vector.
		if (exportedOptions == null && displayOptions == null) {
			exportedOptions = new Vector();
			displayOptions = new Vector();
		} else if (displayOptions == null)
			displayOptions = exportedOptions;
		else if (exportedOptions == null)
			exportedOptions = displayOptions;

		this.displayOptions = displayOptions;
		this.exportOptions = exportedOptions;

		if (dict != null) {
			PdfArray optionArray = new PdfArray();

			if (exportedOptions != null) {
				// Only pairs present in both lists are written, so exports [a, b, c] with displays
				// [A, B] give Opt [[a A] [b B]], while the vectors held in memory keep all their
				// entries.
				int limit = Math.min(exportedOptions.size(),
						displayOptions.size());
				for (int optIndex = 0; optIndex < limit; optIndex++) {
					PdfArray valArr = new PdfArray();
					valArr.add(new PdfString(PdfNumbers
							.toText(exportedOptions.get(optIndex))));
					valArr.add(new PdfString(PdfNumbers
							.toText(displayOptions.get(optIndex))));
					optionArray.add(valArr);
				}

			}

			dict.put(OPTIONS_KEY, optionArray);
		}
	}

	/**
	 * Set the field's single value. Passing null clears the value.
	 */
	@Override
	public void setValue(String value) throws PDFException {
		// Setting the same single value again returns at once without the permission check;
		// otherwise null becomes an empty selection, which setValues treats as clearing the field.
		if (values != null && values.size() == 1
				&& values.get(0).equals(value))
			return;

		PDFPermissions permissions = getForm().getDocument().getPermissions();
		// The check passes when there are no permissions, when the owner password was entered, or
		// when form filling is allowed.
		if (permissions != null && !permissions.ownerPasswordEntered() && !permissions.isFillFormFieldsAllowed())
			throw new PDFPermissionException("No permission to fill form fields");

		Vector<String> values = new Vector<String>();
		if (value != null)
			values.add(value);

		setValues(values);
	}

	/**
	 * Sets the value(s) on this form field. A value that matches a display
	 * text is stored as the associated export value, any other value is
	 * stored as given.
	 *
	 * @param values
	 *          A vector of Strings. If the field is not marked with
	 *          MULTI_SELECT_FLAG only the first value is written to the
	 *          field dictionary.
	 * @throws PDFPermissionException
	 *           if permission is not given to fill this form.
	 */
	@Override
	public void setValues(Vector<String> values) throws PDFException {
		// Returns early when every value matches the current ones, so the permission check and
		// dictionary update are skipped too.
		if (this.values != null && this.values.size() > 0 && this.values.equals(values))
			return;
		
		PDFPermissions permissions = getForm().getDocument().getPermissions();
		if (permissions != null && !permissions.ownerPasswordEntered() && !permissions.isFillFormFieldsAllowed())
			throw new PDFPermissionException("No permission to fill form fields");

		Vector newValues = new Vector();

		// A value matching a display text is replaced with its export value, so displays [One]
		// with exports [1] turn "One" into "1", while an unmatched "x" stays "x".
		for (String value : values) {
			String newValue = getExportValue(value);
			if (!PdfNumbers.isEmpty(newValue))
				newValues.add(newValue);
			else
				newValues.add(value);
		}

		this.values = newValues;

		if (dict != null) {
			if (values == null || values.size() == 0) {
				dict.remove("V");
				dict.remove("I");
			} else if (isMultiSelect()) {
				PdfArray valueArray = new PdfArray();
				for (int index = 0; index < newValues.size(); index++)
					valueArray.add(new PdfString(PdfNumbers.toText(newValues.get(index))));
				
				dict.put("V", valueArray);
				dict.put("I", buildIndexArray(newValues, dict));
			} else {
				dict.put("V", new PdfString(PdfNumbers.toText(newValues.get(0))));
				dict.remove("I");
			}
		}
		
		// update widget store value
		writeDataNode(valueNode);

		// Redraws the appearance once the dictionary and data node hold the new values, so the
		// widget shows the current selection.
		refreshAppearance();
	}
}
