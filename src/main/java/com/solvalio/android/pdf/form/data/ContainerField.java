/*
 * Models a non-terminal form field that has no value of its own and passes work on to the child
 * fields in kids. Import matches incoming field nodes to children by name. XFA and XFDF export,
 * PDF writing and text output each walk kids in list order and hand off to each child. The value
 * hooks (mergeFrom, readValue, writeDataNode, applyNodeDefault) do nothing, and the container
 * never reports itself empty.
 */
package com.solvalio.android.pdf.form.data;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.parser.PdfWriter;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdfViewer.render.ResourceMap;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.util.XmlNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class ContainerField extends AbstractFormField {
	public static final String CONTAINER_TYPE = "Container";

	protected ContainerField(FormBuilder builder, AbstractFormField parent, PdfDictionary dict, ResourceMap resources,
			DocumentContext documentCtx, int pageNum, int flags, Destinations destinations) throws PDFException {
		super(builder, parent, dict, resources, documentCtx, pageNum, flags, destinations);
	}

	/********************************************************************** Import/export functions
	 *********************************************************************************************************************/
	@Override
	protected void importData(XmlNode ancestorValue) throws PDFException {
		// Only direct "field" children of the given node are considered. Each is routed to the
		// child field with the same name, and nodes with no name or no matching child are skipped
		// silently.
		Vector field_list = ancestorValue.getChildren("field");
		if (field_list != null && field_list.size() > 0) {
			XmlNode field_node;
			String name = null;
			AbstractFormField field;
			for (int i = 0; i < field_list.size(); i++) {
				field_node = (XmlNode) field_list.get(i);
				if (field_node != null) {
					name = PdfNumbers.toText(field_node.get("name"));
					if (name != null) {
						field = getChild(name);
						if (field != null) {
							field.importNode(field_node);
						}
					}
				}
			}
		}
	}

	@Override
	protected void mergeFrom(XmlNode sourceValue, XmlNode destinationValue) throws PDFException {
	}

	@Override
	protected void exportToXfa(XmlNode ancestorValue, boolean mimicry) {
		// In mimicry mode a new element named after this container is appended, and the children
		// export inside it to reproduce the nesting. Otherwise the children are added flat to the
		// ancestor node.
		if (mimicry) {
			XmlNode tmpNode = new XmlNode(getElementName());
			ancestorValue.addChild(tmpNode);
			ancestorValue = tmpNode;
		}

		AbstractFormField fieldval = null;
		if (kids != null) {
			for (int i = 0; i < kids.size(); i++) {
				fieldval = (AbstractFormField) kids.get(i);
				fieldval.exportToXfa(ancestorValue, mimicry);
			}
		}
	}

	@Override
	protected void writeContent(PdfWriter pdfWriter) throws PDFException, IOException {
		if (kids != null) {
			// Children are written inline as dictionaries between << and >> inside a Kids array,
			// and each one fills its own body through writeTo. When kids is null, no Kids entry is
			// written at all.
			pdfWriter.write("/Kids [\n");
			AbstractFormField f = null;
			for (int i = 0; i < kids.size(); i++) {
				f = (AbstractFormField) kids.get(i);
				pdfWriter.write("<<\n");
				f.writeTo(pdfWriter);
				pdfWriter.write(">>\n");
			}
			pdfWriter.write("]\n");
		}
	}

	@Override
	protected void readValue(AbstractFormField parent, PdfDictionary fieldDict) {
	}

	@Override
	protected void appendText(StringBuffer targetBuffer, boolean includeAllFields)
			throws UnsupportedEncodingException {

		if (kids != null && kids.size() > 0) {
			AbstractFormField f = null;
			// Places an ampersand between included children only, never before the first one. For
			// example, children A, B (excluded) and C produce A's text, then '&', then C's text.
			boolean firstAppended = false;
			for (int i = 0; i < kids.size(); i++) {
				f = (AbstractFormField) kids.get(i);

				if (f.isIncluded(includeAllFields)) {
					if (firstAppended) {
						targetBuffer.append('&');
					}

					f.appendText(targetBuffer, includeAllFields);
					firstAppended = true;
				}
			}
		}
	}

	/***********************************************************************************************************
	 * Start Getters/Setters
	 *********************************************************************************************************/
	@Override
	public String getFieldSubtype() {
		return null;
	}

	@Override
	protected void exportToXfdf(XmlNode fieldValue) {
		if (kids != null) {
			for (int i = 0; i < kids.size(); i++) {
				((AbstractFormField) kids.get(i)).exportNode(fieldValue);
			}
		}

	}

	@Override
	protected void writeDataNode(XmlNode fieldNode) {
	}

	@Override
	public String getFieldTypeDesc() {
		return CONTAINER_TYPE;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	protected void applyNodeDefault() throws PDFException {
	}

	@Override
	protected boolean isValueEmpty() {
		return false;
	}
	
	/***********************************************************************************************************
	 * End Getters/Setters
	 *********************************************************************************************************/
}
