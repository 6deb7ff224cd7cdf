package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdfProcess.PDFDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The interactive form of a document: its field tree, built from the catalog's /AcroForm.
 */
public interface AcroForm {
	/**
	 * Returns the top-level fields, in /Fields order.
	 */
	Vector getFieldList();

	/**
	 * Sets every field back to its default value.
	 */
	void resetFields() throws PDFException;

	/**
	 * Returns the form's default resources (/DR), or null.
	 */
	PdfDictionary getDefaultResources();

	/**
	 * The document the form was built for. Fields use it to check fill permissions and to mark the
	 * document modified after a value change.
	 */
	PDFDocument getDocument();

	/**
	 * Writes the field values as an FDF file; pdfFileName, when not null, is written as /F.
	 */
	void exportAsFDF(OutputStream out, String pdfFileName, boolean includeNoValue) throws IOException, PDFException;

	/**
	 * Writes the field values as an XFDF file; pdfFileName, when not null, is written as the f href.
	 */
	void exportAsXFDF(OutputStream out, String pdfFileName, boolean includeNoValue) throws IOException, PDFException;
}
