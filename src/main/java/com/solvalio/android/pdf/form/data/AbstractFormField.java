package com.solvalio.android.pdf.form.data;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissionException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.annotations.widget.WidgetAnnotation;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.parser.PdfWriter;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.fonts.FontFactory;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.ResourceMap;
import com.solvalio.android.util.XmlNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * Base of every field of an AcroForm. It holds the field dictionary, its place in the field tree
 * and its widgets. The hooks below read and write the value in the field dictionary, in FDF
 * (writeContent), in XFDF (importData, exportToXfdf), as URL-encoded data (appendText) and in XFA
 * data nodes (mergeFrom, exportToXfa, writeDataNode, applyNodeDefault). Their defaults treat the
 * value as one text string; fields with other values override them.
 */
public abstract class AbstractFormField implements FormField {
	/** Ff bits, counted from 1 as in ISO 32000: 1 ReadOnly, 2 Required, 3 NoExport. */
	public static final int READ_ONLY_FLAG = 1, REQUIRED_FLAG = 1 << 1, NO_EXPORT_FLAG = 1 << 2;

	/** The field dictionary. */
	protected PdfDictionary dict;
	/** The XFA template node of the field, or the node it was imported from. */
	protected XmlNode node;
	/** The XFA data node that holds the field's value. */
	protected XmlNode valueNode;
	/** The child fields (AbstractFormField). */
	protected Vector kids = new Vector();
	/** The form that owns the field. */
	protected FormBuilder form;

	/**
	 * Null for a top-level field. getInherited and getFullFieldName walk up through this link.
	 */
	private final AbstractFormField parent;
	private final ResourceMap resources;
	private final DocumentContext context;
	private final Vector widgets = new Vector();
	/**
	 * Built on the first call to getDefaultAppearance and kept, so later /DA changes are not seen.
	 */
	private DefaultAppearance defaultAppearance;

	protected AbstractFormField(FormBuilder builder, AbstractFormField parent, PdfDictionary dict, ResourceMap res,
			DocumentContext ctx, int pageIndex, int flags, Destinations dests) throws PDFException {
		this.form = builder;
		this.parent = parent;
		this.dict = dict;
		this.resources = res;
		this.context = ctx;
		// This runs before the subclass constructor body and its field initialisers. Kids and
		// widgets are still empty here, because FormBuilder adds them after construction.
		readValue(parent, dict);
	}

	/***********************************************************************************************
	 * Value hooks
	 **********************************************************************************************/

	/**
	 * Reads the value from the field dictionary. Called by the constructor, so subclasses keep the
	 * state it loads in fields without initialisers.
	 */
	protected abstract void readValue(AbstractFormField parent, PdfDictionary fieldDict) throws PDFException;

	/** Imports the value from an XFDF field node. */
	protected void importData(XmlNode fieldNode) throws PDFException {
		// Without a value child, the field keeps its current value.
		XmlNode value = fieldNode.getChild("value");
		if (value != null)
			setValue(value.getText());
	}

	/** Takes the value from an XFA data node. */
	protected void mergeFrom(XmlNode dataNode, XmlNode valueNode) throws PDFException {
		if (dataNode != null)
			setValue(dataNode.getText());
	}

	/** Adds the value to XFA data as a node named after the field. */
	protected void exportToXfa(XmlNode parentNode, boolean mimicry) {
		XmlNode child = new XmlNode(getElementName());
		child.setText(getValue());
		parentNode.addChild(child);
	}

	/** Writes the value entries of the field's FDF dictionary. */
	protected void writeContent(PdfWriter out) throws PDFException, IOException {
		String value = getValue();
		if (value != null) {
			out.write("/V ");
			out.write(new PdfString(value).encode(true));
			out.write("\n");
		}
	}

	/** Appends the value as URL-encoded name=value. */
	protected void appendText(StringBuffer out, boolean includeNoValue) throws UnsupportedEncodingException {
		String value = getValue();
		// A null value is sent as "name=". includeNoValue is not checked here. URLEncoder uses
		// UTF-8 and turns spaces into '+', so field "a b" with value "x&y" gives "a+b=x%26y".
		out.append(URLEncoder.encode(getFullFieldName(), "UTF-8") + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8"));
	}

	/** Exports the value into an XFDF field node. */
	protected void exportToXfdf(XmlNode fieldNode) {
		String value = getValue();
		if (value != null) {
			XmlNode v = new XmlNode("value");
			v.setText(value);
			fieldNode.addChild(v);
		}
	}

	/** Stores the value in the XFA data node. */
	protected void writeDataNode(XmlNode dataNode) {
		if (dataNode != null)
			dataNode.setText(getValue());
	}

	/** Takes the value from the XFA template default when the field has none. */
	protected void applyNodeDefault() throws PDFException {
		// This runs only when the field is empty, so a value already present or just imported wins
		// over the template default. Only the first child of Value is used.
		if (node != null && isValueEmpty()) {
			XmlNode value = node.getChild("Value");
			if (value != null && value.getChildCount() > 0)
				setValue(((XmlNode) value.getChildren().get(0)).getText());
		}
	}

	protected boolean isValueEmpty() {
		return PdfNumbers.isEmpty(getValue());
	}

	/**
	 * Whether the field goes into submitted data: not NoExport, and with a value unless fields
	 * without one are included too.
	 */
	protected boolean isIncluded(boolean includeNoValue) {
		// Ff 4 (NoExport) is left out even with a value. Ff 0 with no value goes in only when
		// includeNoValue is true.
		return (getFlags() & NO_EXPORT_FLAG) == 0 && (includeNoValue || !isValueEmpty());
	}

	/** Whether this field, or a field below it, is Required and has no value. */
	public boolean hasEmptyRequiredField() {
		for (int i = 0; i < kids.size(); i++) {
			if (((AbstractFormField) kids.get(i)).hasEmptyRequiredField())
				return true;
		}
		// Only terminal fields count. A container is reported only through a kid.
		return kids.isEmpty() && (getFlags() & REQUIRED_FLAG) != 0 && isValueEmpty();
	}

	/** The field type (/FT, inherited): Btn, Tx, Ch or Sig. */
	public String getFieldSubtype() {
		try {
			PdfObject ft = getInherited("FT");
			return ft != null ? ft.getStringValue() : null;
		} catch (PDFException e) {
			return null;
		}
	}

	public abstract String getFieldTypeDesc();

	public abstract boolean isEmpty();

	/***********************************************************************************************
	 * Value
	 **********************************************************************************************/

	/** The value (/V, inherited) as text, or null. */
	public String getValue() {
		try {
			PdfObject v = getInherited("V");
			return v != null ? v.getStringValue() : null;
		} catch (PDFException e) {
			return null;
		}
	}

	/** Sets the value as a text string; null removes it. */
	public void setValue(String value) throws PDFException {
		// An unchanged value returns before the permission check. It never throws and never marks
		// the document modified.
		if (PdfNumbers.keyEquals(value, getValue()))
			return;
		checkCanFill();

		// /V is written into this field's own dictionary, shadowing any parent value. Removing it
		// lets an inherited parent /V show through getValue again.
		if (value != null)
			dict.put("V", new PdfString(value));
		else
			dict.remove("V");

		// The dictionary and the XFA data both hold the new value before the widgets are redrawn.
		writeDataNode(valueNode);
		onValueChanged();
	}

	public String getDefaultValue() {
		try {
			PdfObject dv = getInherited("DV");
			return dv != null ? dv.getStringValue() : null;
		} catch (PDFException e) {
			return null;
		}
	}

	public void setDefaultValue(String defaultValue) {
		// Only this field's own /DV changes. After removal, an ancestor's /DV is still returned by
		// getDefaultValue.
		if (defaultValue != null)
			dict.put("DV", new PdfString(defaultValue));
		else
			dict.remove("DV");
	}

	/**
	 * Sets the field back to its default value; a container resets its kids.
	 */
	protected void reset() throws PDFException {
		// The base class only recurses. A terminal field that does not override reset is left
		// unchanged.
		for (int i = 0; i < kids.size(); i++)
			((AbstractFormField) kids.get(i)).reset();
	}

	/**
	 * Throws when the document forbids filling in forms and the owner password was not given.
	 */
	protected void checkCanFill() throws PDFPermissionException {
		PDFPermissions permissions = getForm().getDocument().getPermissions();
		// A missing permissions object means no restriction. An entered owner password overrides
		// the fill-forms permission.
		if (permissions != null && !permissions.ownerPasswordEntered() && !permissions.isFillFormFieldsAllowed())
			throw new PDFPermissionException("No permission to fill form fields");
	}

	/**
	 * Redraws the widgets and marks the document modified.
	 */
	protected void onValueChanged() throws PDFException {
		refreshAppearance();
		PDFDocument doc = getForm().getDocument();
		if (doc != null)
			doc.setIsDocumentModified(true);
	}

	public void refreshAppearance() throws PDFException {
		for (int i = 0; i < widgets.size(); i++)
			((WidgetAnnotation) widgets.get(i)).refreshAppearance();
	}

	/**
	 * Writes the entries that describe the field back into d.
	 */
	protected void updateDictionary(PdfDictionary d) throws PDFException {
		d.put("T", new PdfString(getName()));
		// /FT and /Ff are written even when inherited, making them explicit in d. Ff is 0 when no
		// ancestor sets it.
		if (getFieldSubtype() != null)
			d.put("FT", new PdfName(getFieldSubtype()));
		d.put("Ff", new PdfInteger(getFlags()));
	}

	/***********************************************************************************************
	 * Import and export
	 **********************************************************************************************/

	/** Imports the field from an XFDF field node. */
	protected void importNode(XmlNode fieldNode) throws PDFException {
		node = fieldNode;
		// node is set first because applyNodeDefault reads it. importData runs before the default
		// so an imported value wins.
		importData(fieldNode);
		applyNodeDefault();
	}

	/** Adds an XFDF field node for this field to parentNode. */
	protected void exportNode(XmlNode parentNode) {
		XmlNode fieldNode = new XmlNode("field");
		fieldNode.put("name", getName());
		parentNode.addChild(fieldNode);
		exportToXfdf(fieldNode);
	}

	/** Writes the inside of the field's FDF dictionary. */
	protected void writeTo(PdfWriter out) throws PDFException, IOException {
		out.write("/T ");
		out.write(new PdfString(getName()).encode(true));
		out.write("\n");
		writeContent(out);
	}

	/** The partial name made safe as an XML element name. */
	protected String getElementName() {
		String name = getName();
		// Example: "1st name" becomes "_1st_name", and a null or empty name becomes "field".
		if (name == null || name.length() == 0)
			return "field";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			sb.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' ? c : '_');
		}
		if (!Character.isLetter(sb.charAt(0)) && sb.charAt(0) != '_')
			sb.insert(0, '_');
		return sb.toString();
	}

	/***********************************************************************************************
	 * Tree and dictionary
	 **********************************************************************************************/

	/**
	 * Returns the entry of this field's dictionary, or of the nearest ancestor field that has it.
	 */
	protected PdfObject getInherited(String key) throws PDFException {
		// Only field dictionaries are searched. Form-level /DA and /Q are handled by their
		// callers.
		for (AbstractFormField f = this; f != null; f = f.parent) {
			PdfObject o = f.dict.get(key);
			if (o != null)
				return o;
		}
		return null;
	}

	/** The field flags (/Ff, inherited). */
	public int getFlags() {
		try {
			return PdfNumbers.toInt(getInherited("Ff"));
		} catch (PDFException e) {
			return 0;
		}
	}

	/** The partial field name (/T). */
	public String getName() {
		try {
			// /T is not inherited; only this field's own dictionary is read.
			return dict.getString("T");
		} catch (PDFException e) {
			return null;
		}
	}

	/** The fully qualified name: the partial names from the root, joined by dots. */
	public String getFullFieldName() {
		String name = getName();
		// Example: parent full name "a" with kid "b" gives "a.b". A kid without /T takes its
		// parent's full name.
		if (parent == null || parent.getFullFieldName() == null)
			return name;
		return name == null ? parent.getFullFieldName() : parent.getFullFieldName() + "." + name;
	}

	public AbstractFormField getParent() {
		return parent;
	}

	/** The kid whose partial name is partialName, or null. */
	public AbstractFormField getChild(String partialName) {
		for (int i = 0; i < kids.size(); i++) {
			AbstractFormField f = (AbstractFormField) kids.get(i);
			// partialName must not be null. With duplicate names, the first kid wins.
			if (partialName.equals(f.getName()))
				return f;
		}
		return null;
	}

	@Override
	public Vector getWidgets() {
		// This is the live vector, and FormBuilder adds widgets to it directly.
		return widgets;
	}

	/** The child fields. */
	public Vector getKids() {
		return kids;
	}

	public PdfDictionary getDictionary() {
		return dict;
	}

	@Override
	public PdfDictionary getSignature() {
		try {
			// Only this field's own /V is read, unlike getValue, which inherits.
			PdfObject v = dict.get("V");
			return v instanceof PdfDictionary ? (PdfDictionary) v : null;
		} catch (PDFException e) {
			return null;
		}
	}

	/** The form that owns this field. */
	public AcroForm getForm() {
		return form;
	}

	/**
	 * The default appearance (/DA of the field, an ancestor or the form) with its font resolved in
	 * the form's resources.
	 */
	public DefaultAppearance getDefaultAppearance() {
		if (defaultAppearance == null) {
			try {
				PdfObject da = getInherited("DA");
				// The field's or an ancestor's /DA is used first, then the form's /DA, else null.
				String inherited = da != null ? da.getStringValue() : form != null ? form.getDefaultAppearance() : null;
				defaultAppearance = new DefaultAppearance(dict, resources, context, inherited);
			} catch (PDFException e) {
				defaultAppearance = new DefaultAppearance();
				defaultAppearance.setFontName(FontFactory.getDefaultFont().getName());
				defaultAppearance.setFont(FontFactory.getDefaultFont());
			}
		}
		return defaultAppearance;
	}

	/** The quadding (/Q: 0 left, 1 centred, 2 right) of the field, an ancestor or the form. */
	public int getHorzTextAlign() {
		try {
			PdfObject q = getInherited("Q");
			// The order is field, then ancestor, then form, then 0 (left).
			return q != null ? PdfNumbers.toInt(q) : form != null ? form.getHorzTextAlign() : 0;
		} catch (PDFException e) {
			return 0;
		}
	}

	/** The /Q of d, or -1 when d has none. */
	public static int parseHorzTextAlign(PdfDictionary d) throws PDFException {
		PdfObject q = d.get("Q");
		// -1 tells a missing /Q apart from 0, which means left.
		return q != null ? PdfNumbers.toInt(q) : -1;
	}
}
