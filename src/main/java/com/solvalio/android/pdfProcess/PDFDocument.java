package com.solvalio.android.pdfProcess;

import android.graphics.RectF;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.DocumentChangeListener;
import com.solvalio.android.pdf.DocumentEvent;
import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdf.annotations.widget.SignatureWidget;
import com.solvalio.android.pdf.content.PDFObjectStore;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.form.data.FormBuilder;
import com.solvalio.android.pdf.form.data.AbstractFormField;
import com.solvalio.android.pdf.form.data.SignatureFormField;
import com.solvalio.android.pdf.objects.IndirectReference;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdf.parser.RectangleParser;
import com.solvalio.android.pdf.security.SignatureChecker;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdf.source.InputStreamPDFSource;
import com.solvalio.android.pdf.source.PDFSource;
import com.solvalio.android.pdfProcess.signing.Pkcs7Signer;
import com.solvalio.android.pdfViewer.render.DocumentContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * A PDF document with its pages: the PDFObjectStore with the page tree flattened
 * into a list of pages, the document's destinations and optional content, and the listeners told
 * of its changes.
 */
public class PDFDocument extends PDFObjectStore {
	/**
	 * The leaves of the page tree in tree order; a page's index is its place here.
	 */
	private final Vector<PDFPage> pages = new Vector<PDFPage>();
	private final Vector<DocumentChangeListener> listeners = new Vector<DocumentChangeListener>();
	private PdfDictionary catalog;
	private PdfDictionary pagesRoot;
	private DocumentContext documentContext;
	private Destinations destinations;
	private AcroForm acroForm;
	private boolean modified;

	/** The bytes kept for a signature in /Contents. */
	private static final int SIGNATURE_SPACE = 8192;

	/**
	 * A new document with no pages, whose source is empty and cannot be saved to.
	 */
	public PDFDocument() throws PDFException {
		// Its source is in memory, so canSave is false and saveDocument refuses it; saveCopy still
		// writes it.
		super(emptySource());
		PdfDictionary pagesNode = new PdfDictionary();
		pagesNode.put("Type", new PdfName("Pages"));
		pagesNode.put("Kids", new PdfArray());
		pagesNode.put("Count", new PdfInteger(0));
		PdfDictionary root = new PdfDictionary();
		root.put("Type", new PdfName("Catalog"));
		root.put("Pages", addObject(pagesNode));
		// The trailer has to hold /Root before loadPages reads it.
		trailer = new PdfDictionary();
		trailer.put("Root", addObject(root));
		loadPages();
	}

	private static PDFSource emptySource() {
		try {
			return new InputStreamPDFSource(new ByteArrayInputStream(new byte[0]));
		} catch (IOException e) {
			// Reading a byte array does not fail.
			throw new IllegalStateException(e);
		}
	}

	public PDFDocument(String path, IPassword password) throws IOException, PDFException {
		this(new FilePDFSource(new File(path)), password);
	}

	public PDFDocument(PDFSource source, IPassword password) throws IOException, PDFException {
		super(source, password);
		loadPages();
		verifySignatures();
	}

	public PdfDictionary getCatalog() {
		return catalog;
	}

	private void loadPages() throws PDFException {
		// The catalog and the page tree root are held, so that changes made to them stay.
		catalog = (PdfDictionary) trailer.get("Root");
		pagesRoot = (PdfDictionary) catalog.get("Pages");
		documentContext = new DocumentContext(this, catalog);
		destinations = new Destinations(this);
		// The root starts with nothing inherited and rotation 0.
		addPages(pagesRoot, catalog.getDirect("Pages"), null, null, null, 0);
	}

	/**
	 * Adds the pages under a node of the page tree, which inherit the node's Resources, MediaBox,
	 * CropBox and Rotate unless they have their own.
	 */
	private void addPages(PdfDictionary node, PdfObject reference, PdfDictionary resources, RectF mediaBox, RectF cropBox, int rotation)
			throws PDFException {
		PdfObject o = node.get("Resources");
		if (o instanceof PdfDictionary) {
			resources = (PdfDictionary) o;
		}
		o = node.get("MediaBox");
		if (o instanceof PdfArray) {
			mediaBox = RectangleParser.toRectF((PdfArray) o);
		}
		o = node.get("CropBox");
		if (o instanceof PdfArray) {
			cropBox = RectangleParser.toRectF((PdfArray) o);
		}
		o = node.get("Rotate");
		if (o != null) {
			// A node's own /Rotate replaces the inherited one; each kid gets the values as they
			// stand after this node.
			rotation = PdfNumbers.toInt(o);
		}
		PdfObject kids = node.get("Kids");
		if (kids instanceof PdfArray) {
			PdfArray arr = (PdfArray) kids;
			for (int i = 0; i < arr.size(); i++) {
				addPages((PdfDictionary) arr.get(i), arr.getDirect(i), resources, mediaBox, cropBox, rotation);
			}
		} else {
			// A missing media box is taken as US Letter.
			RectF media = mediaBox != null ? mediaBox : new RectF(0, 0, 612, 792);
			// The crop box is copied, since intersect shrinks it in place and the inherited box
			// must stay. A crop box that misses the media box becomes the whole media box; one
			// that overlaps is cut to it: crop 0 0 700 900 on media 0 0 612 792 becomes 0 0 612
			// 792.
			RectF crop = cropBox != null ? new RectF(cropBox) : new RectF(media);
			if (!crop.intersect(media)) {
				crop = new RectF(media);
			}
			// Any node without a /Kids array counts as a page, whatever its /Type.
			pages.add(new PDFPage(this, pages.size(), node, reference, resources, crop, rotation));
		}
	}

	public int getPageCount() {
		return pages.size();
	}

	/**
	 * The page at the 0-based index.
	 */
	public PDFPage getPage(int index) {
		return pages.get(index);
	}

	/**
	 * Adds a page of the given size, with no content, at the end of the document.
	 */
	public void appendNewPage(float width, float height) throws PDFException {
		PdfDictionary page = new PdfDictionary();
		page.put("Type", new PdfName("Page"));
		// The new page goes straight under the root, however deep the tree is.
		page.put("Parent", catalog.getDirect("Pages"));
		PdfArray box = new PdfArray();
		box.add(new PdfInteger(0));
		box.add(new PdfInteger(0));
		box.add(new PdfNumber(width));
		box.add(new PdfNumber(height));
		page.put("MediaBox", box);
		page.put("Resources", new PdfDictionary());
		IndirectReference reference = addObject(page);
		((PdfArray) pagesRoot.get("Kids")).add(reference);
		// /Count of the root grows with its kids so that it stays the number of pages.
		pagesRoot.put("Count", new PdfInteger(PdfNumbers.toInt(pagesRoot.get("Count")) + 1));
		// Crop box and media box are the same new rectangle; rotation 0.
		pages.add(new PDFPage(this, pages.size(), page, reference, (PdfDictionary) page.get("Resources"), new RectF(0, 0, width, height), 0));
		setIsDocumentModified(true);
	}

	/**
	 * The file the document was opened from, or null when it came from no file.
	 */
	public File getFile() {
		return getPDFSource() instanceof FilePDFSource ? new File(getPDFSource().getPath()) : null;
	}

	/**
	 * A change also keeps every loaded object in memory from now on, so that no change is dropped
	 * before the document is saved.
	 */
	public void setIsDocumentModified(boolean modified) {
		this.modified = modified;
		if (modified) {
			// Clearing the flag does not let go of the objects already held.
			holdLoadedObjects();
		}
	}

	/**
	 * Signs field into a copy at path. The field gets a signature dictionary with room for the
	 * signature in /Contents and a /ByteRange around it; the document is written as an
	 * incremental update after the bytes of its file; the byte ranges, which are all of the copy
	 * but /Contents, are signed with Pkcs7Signer and the signature is written into /Contents.
	 */
	public void signDocument(SignatureField field, SigningInformation info, String path)
			throws IOException, PDFException, GeneralSecurityException {
		// Set first, so every object loaded from here on stays held until writeUpdate writes it.
		setIsDocumentModified(true);
		PdfDictionary signature = new PdfDictionary();
		signature.put("Type", new PdfName("Sig"));
		signature.put("Filter", new PdfName("Adobe.PPKLite"));
		signature.put("SubFilter", new PdfName("adbe.pkcs7.detached"));
		PdfArray ranges = new PdfArray();
		// Four placeholders that print wide, so the real ranges, padded with spaces, fit in the
		// same bytes.
		for (int i = 0; i < 4; i++) {
			// Wide enough for any offset, to be overwritten in place.
			ranges.add(new PdfNumber(9999999999.0));
		}
		signature.put("ByteRange", ranges);
		// 8192 zero bytes, written in hex as 16384 digits between < and >; the signature's hex has
		// to fit there.
		signature.put("Contents", new PdfString(new byte[SIGNATURE_SPACE], PdfString.HEX));
		IndirectReference reference = addObject(signature);
		((SignatureFormField) field).getDictionary().put("V", reference);
		field.setSignDateTime(new Date());
		X500Name subject = X500Name.getInstance(((X509Certificate) info.getSignerCertificate()).getSubjectX500Principal().getEncoded());
		RDN[] names = subject.getRDNs(BCStyle.CN);
		// The signer's name is the first CN of the certificate's subject, else the whole subject.
		field.setSignName(names.length > 0 ? IETFUtils.valueToString(names[0].getFirst().getValue()) : subject.toString());
		((PdfDictionary) catalog.get("AcroForm")).put("SigFlags", new PdfInteger(3));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Hashtable<IndirectReference, Long> written = new Hashtable<IndirectReference, Long>();
		// written receives the offset of each object written, counted from the start of the file.
		writeUpdate(out, written);
		byte[] update = out.toByteArray();
		long fileLength = getContent().length();
		// Taking off the file length gives the signature's place in update; the searches below
		// start there so that they find its own keys.
		int at = (int) (written.get(reference) - fileLength);
		// "/Contents <" has 11 characters, so +10 is the '<'; contentsStart to contentsEnd covers
		// the hex string with both brackets.
		int contentsStart = indexOf(update, "/Contents <", at) + 10;
		int contentsEnd = indexOf(update, ">", contentsStart) + 1;
		// "/ByteRange [" has 12 characters, so +11 is the '['; the new text replaces everything up
		// to the ']'.
		int rangeStart = indexOf(update, "/ByteRange [", at) + 11;
		int rangeEnd = indexOf(update, "]", rangeStart);
		// The ranges are offset and length: everything before '<', then everything after '>'. With
		// a 1000-byte file, '<' at 200, '>' ending at 16586 and a 17000-byte update: [0 1200 17586
		// 414.
		StringBuilder range = new StringBuilder("[0 " + (fileLength + contentsStart) + " " + (fileLength + contentsEnd) + " "
				+ (update.length - contentsEnd));
		// Spaces pad it to the width of the placeholders, so no later byte moves and the offsets
		// stay right.
		while (range.length() < rangeEnd - rangeStart) {
			range.append(' ');
		}
		System.arraycopy(range.toString().getBytes(StandardCharsets.ISO_8859_1), 0, update, rangeStart, range.length());

		Pkcs7Signer signer = new Pkcs7Signer(info, null, "SHA256", false);
		// The hash takes the bytes in file order: the whole file, then the update without the hex
		// string.
		getContent().writeContents(signer);
		signer.write(update, 0, contentsStart);
		signer.write(update, contentsEnd, update.length - contentsEnd);
		byte[] hex = new PdfString(signer.createPkcs7Signature(), PdfString.HEX).encode(false);
		// The room is what lies between the brackets; the zero digits after the signature stay as
		// they are.
		if (hex.length > contentsEnd - contentsStart - 2) {
			throw new PDFException("The signature is larger than the room kept for it.");
		}
		System.arraycopy(hex, 0, update, contentsStart + 1, hex.length);
		// The signed copy goes to path; the document's own file is not written.
		FileOutputStream file = new FileOutputStream(path);
		try {
			getContent().writeContents(file);
			file.write(update);
		} finally {
			file.close();
		}
	}

	/**
	 * The first place of text at or after from; throws when the text does not occur.
	 */
	private static int indexOf(byte[] bytes, String text, int from) throws PDFException {
		byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = from; i + t.length <= bytes.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(bytes, i, i + t.length), t)) {
				return i;
			}
		}
		throw new PDFException("Signature dictionary not written.");
	}

	/**
	 * Runs the checker of each signed field of the form over the bytes of the file, so that the
	 * field knows whether its signature is valid, then redraws the field's widgets with the result.
	 */
	private void verifySignatures() {
		Vector<SignatureChecker> checkers = new Vector<SignatureChecker>();
		Vector widgets = new Vector();
		try {
			AcroForm form = getAcroForm();
			if (form != null) {
				collectCheckers(form.getFieldList(), checkers, widgets);
			}
			for (SignatureChecker checker : checkers) {
				// Each signature dictionary is checked before any byte of the file is hashed.
				checker.verifyObject();
			}
			byte[] block = new byte[65536];
			// The file is only read when a field is signed.
			long length = checkers.isEmpty() ? 0 : getContent().length();
			for (long pos = 0; pos < length;) {
				// The file is read once, in 64 KiB blocks, and each block goes to every checker
				// with its offset.
				int n = getContent().read(pos, block, 0, block.length);
				for (SignatureChecker checker : checkers) {
					checker.updateHash(block, (int) pos, n);
				}
				pos += n;
			}
			for (SignatureChecker checker : checkers) {
				checker.verifyHash();
			}
			for (Object widget : widgets) {
				((SignatureWidget) widget).refreshPicture();
			}
		} catch (IOException e) {
			DebugFlags.report(e);
		}
	}

	private static void collectCheckers(Vector fields, Vector<SignatureChecker> checkers, Vector widgets) {
		for (Object field : fields) {
			if (field instanceof SignatureFormField && ((SignatureFormField) field).hasBeenSigned()) {
				checkers.add(((SignatureFormField) field).getValidator());
				widgets.addAll(((AbstractFormField) field).getWidgets());
			}
			// Kids are searched whether or not their parent is signed.
			collectCheckers(((AbstractFormField) field).getKids(), checkers, widgets);
		}
	}

	/**
	 * Draws the widgets of the form's fields into the page content and removes the fields and
	 * their widgets. With readOnlyOnly, only fields marked read-only (/Ff bit 1) are flattened;
	 * with keepSignatures, signature fields stay.
	 */
	public void flattenFields(boolean readOnlyOnly, boolean keepSignatures) throws PDFException {
		// With no /Fields array nothing changes, and the document is not marked modified.
		PdfObject form = catalog.get("AcroForm");
		PdfObject fields = form instanceof PdfDictionary ? ((PdfDictionary) form).get("Fields") : null;
		if (!(fields instanceof PdfArray)) {
			return;
		}
		setIsDocumentModified(true);
		Set<PdfDictionary> widgets = new HashSet<PdfDictionary>();
		flattenFields((PdfArray) fields, null, 0, readOnlyOnly, keepSignatures, widgets);
		for (PDFPage page : pages) {
			// Only the collected widgets go; other annotations stay.
			page.flattenAnnotations(widgets, false);
		}
	}

	/**
	 * Removes from list the fields to flatten, and collects their widgets; /FT and /Ff are
	 * inherited from the parent fields.
	 */
	private static void flattenFields(PdfArray list, String type, int flags, boolean readOnlyOnly, boolean keepSignatures,
			Set<PdfDictionary> widgets) throws PDFException {
		for (int i = 0; i < list.size(); i++) {
			PdfDictionary field = (PdfDictionary) list.get(i);
			// A field without /FT or /Ff takes its parent's.
			String fieldType = field.get("FT") != null ? field.get("FT").getStringValue() : type;
			int fieldFlags = PdfNumbers.toIntOrDefault(field.get("Ff"), flags);
			PdfObject kids = field.get("Kids");
			// A field whose first kid has /T holds child fields; otherwise its kids are its
			// widgets, or it has none and is its own widget.
			boolean container = kids instanceof PdfArray && ((PdfArray) kids).size() > 0
					&& ((PdfDictionary) ((PdfArray) kids).get(0)).get("T") != null;
			if (container) {
				flattenFields((PdfArray) kids, fieldType, fieldFlags, readOnlyOnly, keepSignatures, widgets);
				// A container whose fields all went is removed too; one that keeps any stays.
				if (((PdfArray) kids).size() == 0) {
					// Stepping back keeps the entry that moved into this place from being skipped.
					list.remove(i--);
				}
			} else if ((!readOnlyOnly || (fieldFlags & AbstractFormField.READ_ONLY_FLAG) != 0) && !(keepSignatures && "Sig".equals(fieldType))) {
				for (int k = 0; kids instanceof PdfArray && k < ((PdfArray) kids).size(); k++) {
					widgets.add((PdfDictionary) ((PdfArray) kids).get(k));
				}
				// The field itself goes too, since a field with no kids is its own widget in
				// /Annots.
				widgets.add(field);
				list.remove(i--);
			}
		}
	}

	/**
	 * Writes the document to path: the bytes of its file followed by an incremental update that
	 * holds the changes. The document stays on its own file.
	 */
	public void saveCopy(String path) throws IOException, PDFException {
		ByteArrayOutputStream update = new ByteArrayOutputStream();
		// The offsets are not kept: the document still reads its own file, and its modified flag
		// stays as it is.
		writeUpdate(update, new Hashtable<IndirectReference, Long>());
		FileOutputStream out = new FileOutputStream(path);
		try {
			getContent().writeContents(out);
			update.writeTo(out);
		} finally {
			out.close();
		}
	}

	/**
	 * Appends the changes to the document's own file as an incremental update, so that what was
	 * signed there stays signed.
	 */
	public void saveDocument() throws IOException, PDFException {
		if (!getPDFSource().canSave()) {
			throw new IOException("The document has no file to be saved to.");
		}
		ByteArrayOutputStream update = new ByteArrayOutputStream();
		Hashtable<IndirectReference, Long> written = new Hashtable<IndirectReference, Long>();
		long xrefOffset = writeUpdate(update, written);
		// Opened to append, so the existing bytes, and any byte ranges signed over them, are left
		// as they are.
		FileOutputStream out = new FileOutputStream(getPDFSource().getPath(), true);
		try {
			update.writeTo(out);
		} finally {
			out.close();
		}
		// Tells the store the offsets just written and the new xref offset.
		updateSaved(written, xrefOffset);
		// Cleared only once the write has gone through; an exception leaves the flag set.
		setIsDocumentModified(false);
	}

	public boolean isDocumentModified() {
		return modified;
	}

	public DocumentContext getDocumentContext() {
		return documentContext;
	}

	public Destinations getDestinations() {
		return destinations;
	}

	/**
	 * The interactive form of the catalog's /AcroForm, built on first use; null when there is none.
	 */
	public AcroForm getAcroForm() {
		// A missing /AcroForm gives null and is looked up again on the next call; a form that
		// fails to build is reported and gives null.
		if (acroForm == null) {
			try {
				PdfObject form = catalog.get("AcroForm");
				if (form instanceof PdfDictionary) {
					acroForm = new FormBuilder(this, (PdfDictionary) form, documentContext, destinations);
				}
			} catch (PDFException e) {
				DebugFlags.report(e);
			}
		}
		return acroForm;
	}

	/**
	 * Makes a new, unsigned signature field on the page, its widget covering rect (page space),
	 * and gives it to the form, which is made when the document has none. Returns the widget, on
	 * the page.
	 */
	public AnnotationBase createSignatureField(PDFPage page, RectF rect) throws PDFException {
		if (getAcroForm() == null) {
			PdfDictionary form = new PdfDictionary();
			form.put("Fields", new PdfArray());
			catalog.put("AcroForm", form);
		}
		// The form is always built by FormBuilder, the one just put in the catalog included.
		return ((FormBuilder) getAcroForm()).addSignatureField(page, rect);
	}

	public void addDocumentListener(DocumentChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Tells the listeners of a change, such as an annotation added to a page.
	 */
	public void fireDocumentChanged(DocumentEvent event) {
		// A copy, so that a listener may add or remove listeners while it is told.
		for (DocumentChangeListener listener : new Vector<DocumentChangeListener>(listeners)) {
			listener.documentChanged(event);
		}
	}
}
