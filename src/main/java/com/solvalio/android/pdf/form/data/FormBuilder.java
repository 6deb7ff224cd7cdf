/*
 * Builds a form's field tree from the /AcroForm dictionary, matches page annotations to their
 * widgets, and writes the field values out as FDF or XFDF. The constructor walks /Fields depth
 * first through buildField. buildField hands the inherited /FT and /Ff down to each kid and makes
 * a container for nodes whose kids carry /T, or a typed field for the rest. addWidget records each
 * widget both in its field and in an identity map keyed by widget dictionary, which getWidget
 * reads later. The exports go over the top-level fields only and let each field write its own
 * entries.
 */
package com.solvalio.android.pdf.form.data;

import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.widget.WidgetAnnotation;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.parser.PdfWriter;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.ResourceMap;
import com.solvalio.android.util.XmlNode;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.Vector;

/**
 * The AcroForm of a document: builds the field tree from the catalog's /AcroForm, creates the
 * widgets of the terminal fields and exports the values as FDF, XFDF or URL-encoded data.
 */
public class FormBuilder implements AcroForm {
	private final PDFDocument document;
	private final PdfDictionary acroForm;
	private final DocumentContext context;
	private final Destinations destinations;
	private final ResourceMap resources;
	/**
	 * Holds only the top-level fields; the fields below them sit in each container's kids list.
	 */
	private final Vector fields = new Vector();
	/**
	 * Keyed by object identity, not equals, so getWidget finds a widget only when given the very
	 * dictionary instance that was passed to addWidget.
	 */
	private final IdentityHashMap<PdfDictionary, WidgetAnnotation> widgets = new IdentityHashMap<PdfDictionary, WidgetAnnotation>();

	public FormBuilder(PDFDocument document, PdfDictionary acroForm, DocumentContext context, Destinations destinations)
			throws PDFException {
		this.document = document;
		this.acroForm = acroForm;
		this.context = context;
		this.destinations = destinations;
		// The resource map must exist before the field loop below, because every field and widget
		// constructor receives it.
		PdfDictionary dr = getDefaultResources();
		this.resources = new ResourceMap(null, dr);

		// When /Fields is absent the loop is skipped and the form has no fields.
		PdfArray list = (PdfArray) acroForm.get("Fields");
		for (int i = 0; list != null && i < list.size(); i++) {
			// Top-level fields start with no parent, no inherited type and flags 0; a null result
			// (a field without a known type) is dropped.
			AbstractFormField field = buildField(null, (PdfDictionary) list.get(i), null, 0);
			if (field != null)
				fields.add(field);
		}

		// This runs only after the whole tree is built, so it reaches the widgets of every field
		// the map holds.
		PdfObject needAppearances = acroForm.get("NeedAppearances");
		if (needAppearances instanceof PdfBoolean && ((PdfBoolean) needAppearances).booleanValue()) {
			for (WidgetAnnotation widget : widgets.values())
				widget.updateForDocument(document, true);
		}
	}

	/**
	 * Builds the field of dict and, recursively, its kids. /FT and /Ff are inherited from the
	 * ancestors. Returns null for a terminal field without a type.
	 */
	private AbstractFormField buildField(AbstractFormField parent, PdfDictionary dict, String type, int flags) throws PDFException {
		// A node's own /FT or /Ff replaces the inherited value; otherwise the value passed down is
		// kept. For example, a parent with /FT /Btn /Ff 32768 and a kid with neither key gives the
		// kid type Btn with the radio bit set.
		PdfObject ft = dict.get("FT");
		if (ft != null)
			type = ft.getStringValue();
		PdfObject ff = dict.get("Ff");
		if (ff != null)
			flags = PdfNumbers.toInt(ff);

		PdfArray kids = (PdfArray) dict.get("Kids");
		// A node counts as a container as soon as one kid has /T. Kids without /T are widgets, and
		// the loop stops at the first named kid.
		boolean container = false;
		for (int i = 0; kids != null && i < kids.size() && !container; i++)
			container = ((PdfDictionary) kids.get(i)).get("T") != null;

		AbstractFormField field;
		if (container) {
			field = new ContainerField(this, parent, dict, resources, context, 0, flags, destinations);
			for (int i = 0; i < kids.size(); i++) {
				// Each kid gets this node's resolved type and flags as its inheritance.
				AbstractFormField kid = buildField(field, (PdfDictionary) kids.get(i), type, flags);
				if (kid != null)
					field.kids.add(kid);
			}
			return field;
		}

		if ("Btn".equals(type)) {
			// The push-button bit is tested first, so a field with both the push-button and the
			// radio bit set becomes a ButtonField. Flags 32768 alone give a radio group, and
			// neither bit gives a check box.
			if ((flags & FormFieldBase.PUSHBUTTON_FLAG) != 0)
				field = new ButtonField(this, parent, dict, resources, context, 0, flags, destinations);
			else if ((flags & FormFieldBase.RADIO_FLAG) != 0)
				field = new RadioButtonGroupControl(this, parent, dict, resources, context, 0, flags, destinations);
			else
				field = new CheckBoxField(this, parent, dict, resources, context, 0, flags, destinations);
		} else if ("Tx".equals(type)) {
			field = new TextFormField(this, parent, dict, resources, context, 0, flags, destinations);
		} else if ("Ch".equals(type)) {
			field = new ComboBoxField(this, parent, dict, resources, context, 0, flags, destinations);
		} else if ("Sig".equals(type)) {
			field = new SignatureFormField(this, parent, dict, resources, context, 0, flags, destinations);
		} else {
			// An unknown or missing type yields no field, so none of its widgets is registered
			// either.
			return null;
		}

		// The widgets: the field dictionary itself when merged with its widget, else the kids.
		int maxLength = PdfNumbers.toInt(field.getInherited("MaxLen"));
		// Here no kid carries /T, so a field with kids treats every kid as a widget, and a field
		// without kids is its own widget.
		if (kids == null) {
			addWidget(field, dict, maxLength);
		} else {
			for (int i = 0; i < kids.size(); i++)
				addWidget(field, (PdfDictionary) kids.get(i), maxLength);
		}
		return field;
	}

	private void addWidget(AbstractFormField field, PdfDictionary widgetDict, int maxLength) throws PDFException {
		// createWidget may return null; that dictionary then gets no widget in the field and no
		// entry in the map.
		WidgetAnnotation widget = WidgetAnnotation.createWidget(field, widgetDict, context, destinations, resources, maxLength,
				field.getHorzTextAlign());
		if (widget != null) {
			field.getWidgets().add(widget);
			widgets.put(widgetDict, widget);
		}
	}

	/**
	 * Returns the widget made for a widget annotation dictionary of a page's /Annots, or null.
	 */
	public WidgetAnnotation getWidget(PdfDictionary annotDict) {
		return widgets.get(annotDict);
	}

	@Override
	public Vector getFieldList() {
		return fields;
	}

	@Override
	public void resetFields() throws PDFException {
		for (int i = 0; i < fields.size(); i++)
			((AbstractFormField) fields.get(i)).reset();
	}

	@Override
	public PdfDictionary getDefaultResources() {
		try {
			return (PdfDictionary) acroForm.get("DR");
		} catch (PDFException e) {
			return null;
		}
	}

	/** The form's default appearance string (/DA), or null. */
	public String getDefaultAppearance() {
		try {
			PdfObject da = acroForm.get("DA");
			return da != null ? da.getStringValue() : null;
		} catch (PDFException e) {
			return null;
		}
	}

	/** The form's quadding (/Q), 0 when absent. */
	public int getHorzTextAlign() {
		try {
			return PdfNumbers.toInt(acroForm.get("Q"));
		} catch (PDFException e) {
			return 0;
		}
	}

	/**
	 * Makes a new, unsigned signature field whose widget covers rect (page space) on the page, and
	 * adds both to the form and the page. Returns the widget.
	 */
	public WidgetAnnotation addSignatureField(PDFPage page, RectF rect) throws PDFException {
		// The name starts from the top-level count plus one, e.g. "Signature3" with two fields.
		// Each clash with a top-level name appends "_" and sets i to -1, so the scan restarts at 0
		// until no top-level name matches.
		String name = "Signature" + (fields.size() + 1);
		for (int i = 0; i < fields.size(); i++) {
			if (name.equals(((AbstractFormField) fields.get(i)).getName())) {
				name = name + "_";
				i = -1;
			}
		}
		SignatureFormField field = SignatureFormField.createSignatureField(this, null, name, rect, 1, page.getPageRotation());
		// A signature field gets 0 as its maximum length.
		addWidget(field, field.getDictionary(), 0);
		fields.add(field);
		WidgetAnnotation widget = (WidgetAnnotation) field.getWidgets().get(0);
		page.addAnnotation(widget);
		// The field is the widget's dictionary: /Fields takes the reference /Annots was given.
		PdfArray annots = (PdfArray) page.getDictionary().get("Annots");
		((PdfArray) acroForm.get("Fields")).add(annots.getDirect(annots.size() - 1));
		return widget;
	}

	@Override
	public PDFDocument getDocument() {
		return document;
	}

	/**
	 * Writes values as a PDF array of strings: [(a) (b) ].
	 */
	public void writeValues(Vector values, PdfWriter out) throws IOException {
		// Every item is followed by a space, so an empty vector gives "[]\n" and two values give
		// "[(a) (b) ]\n".
		out.write("[");
		for (int i = 0; i < values.size(); i++) {
			out.write(new PdfString(PdfNumbers.toText(values.get(i))).encode(true));
			out.write(" ");
		}
		out.write("]\n");
	}

	@Override
	public void exportAsFDF(OutputStream out, String pdfFileName, boolean includeNoValue) throws IOException, PDFException {
		PdfWriter w = new PdfWriter(out);
		// The output is one object, 1 0, holding the /FDF dictionary; the trailer's /Root points
		// back to it.
		w.write("%FDF-1.2\n1 0 obj\n<< /FDF << ");
		if (pdfFileName != null) {
			w.write("/F ");
			w.write(new PdfString(pdfFileName).encode(true));
			w.write(" ");
		}
		w.write("/Fields [\n");
		for (int i = 0; i < fields.size(); i++) {
			AbstractFormField field = (AbstractFormField) fields.get(i);
			if (field.isIncluded(includeNoValue)) {
				w.write("<<\n");
				// The field writes its own entries between the << and >> written around it.
				field.writeTo(w);
				w.write(">>\n");
			}
		}
		w.write("] >> >>\nendobj\ntrailer\n<< /Root 1 0 R >>\n%%EOF\n");
		// The writer is flushed but not closed, so the caller still owns and closes the stream.
		w.flush();
	}

	@Override
	public void exportAsXFDF(OutputStream out, String pdfFileName, boolean includeNoValue) throws IOException, PDFException {
		XmlNode root = new XmlNode("xfdf");
		root.put("xmlns", "http://ns.adobe.com/xfdf/");
		if (pdfFileName != null) {
			XmlNode f = new XmlNode("f");
			f.put("href", pdfFileName);
			root.addChild(f);
		}
		XmlNode list = new XmlNode("fields");
		root.addChild(list);
		for (int i = 0; i < fields.size(); i++) {
			AbstractFormField field = (AbstractFormField) fields.get(i);
			// Only fields that isIncluded accepts for this includeNoValue setting become nodes
			// under <fields>.
			if (field.isIncluded(includeNoValue))
				field.exportNode(list);
		}

		// UTF-8 here matches the encoding declared in the XML header; the stream is flushed but
		// left open.
		Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		root.write(w);
		w.flush();
	}
}
