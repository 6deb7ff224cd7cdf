package com.solvalio.android.pdfViewer.render;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.colorspace.ColorSpaceFactory;
import com.solvalio.android.pdfViewer.fonts.FontFactory;
import com.solvalio.android.pdfViewer.function.FunctionFactory;
import com.solvalio.android.pdfViewer.images.ImageFactory;
import com.solvalio.android.pdfViewer.model.OptionalContentGroups;
import com.solvalio.android.pdfViewer.pattern.PatternCache;

/**
 * What the content of a document shares while it is drawn: the document and its optional content
 * groups. A context of no document (appearance streams, patterns) shows every layer.
 */
public class DocumentContext {
	/**
	 * Null only for a context made with the no-argument constructor.
	 */
	private final PDFDocument document;
	private final OptionalContentGroups optionalContent;

	// the caches and factories of the content's colour spaces, functions, patterns, fonts, images and forms
	private final ColorSpaceFactory colorSpaceFactory = new ColorSpaceFactory();
	/**
	 * Each context holds its own factories, so their caches are never shared between contexts.
	 */
	private final FunctionFactory functionFactory = new FunctionFactory();
	private final PatternCache patternFactory = new PatternCache();
	private final FontFactory fontFactory = new FontFactory();
	private final ImageFactory imageFactory = new ImageFactory();
	private final FormFactory formFactory = new FormFactory();

	/**
	 * The empty OptionalContentGroups resolves every group to a visible layer, so nothing is
	 * hidden.
	 */
	public DocumentContext() {
		document = null;
		optionalContent = new OptionalContentGroups();
	}

	/**
	 * The context of a document, with the optional content groups of its catalog's /OCProperties.
	 */
	public DocumentContext(PDFDocument document, PdfDictionary catalog) throws PDFException {
		this.document = document;
		PdfObject ocProperties = catalog.get("OCProperties");
		// A missing /OCProperties, or one that is not a dictionary, gives no groups, and all
		// content shows.
		optionalContent = ocProperties instanceof PdfDictionary ? new OptionalContentGroups((PdfDictionary) ocProperties)
				: new OptionalContentGroups();
	}

	/**
	 * The document, or null for a context of no document.
	 */
	public PDFDocument getDocument() {
		return document;
	}

	public OptionalContentGroups getOptionalContent() {
		return optionalContent;
	}

	public ColorSpaceFactory getColorSpaceFactory() {
		return colorSpaceFactory;
	}

	public FunctionFactory getFunctionFactory() {
		return functionFactory;
	}

	public PatternCache getPatternFactory() {
		return patternFactory;
	}

	public FontFactory getFontFactory() {
		return fontFactory;
	}

	public ImageFactory getImageFactory() {
		return imageFactory;
	}

	public FormFactory getFormFactory() {
		return formFactory;
	}
}
