/*
 * Represents a signature form field. It reads the signature value dictionary (V) into fields,
 * picks a validator from the SubFilter, and writes the values back as a PDF dictionary or an XML
 * node. readValue must fill filter, subFilter and byteRanges before it calls loadSignature,
 * because the validator is chosen and built from them. The signer setters update the Java field
 * and, only when a V dictionary already exists, the matching key in V. Filter and SubFilter fall
 * back to a parent signature field when they are not set here.
 */
package com.solvalio.android.pdf.form.data;

import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SignatureValidity;
import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.IndirectReference;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.parser.PdfWriter;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdf.parser.PdfConverter;
import com.solvalio.android.pdf.security.SignatureChecker;
import com.solvalio.android.pdf.security.ByteRange;
import com.solvalio.android.pdf.security.Pkcs7SignatureValidator;
import com.solvalio.android.pdf.security.NullSignatureChecker;
import com.solvalio.android.pdf.security.GenericSignatureChecker;
import com.solvalio.android.pdf.security.X509SignatureChecker;
import com.solvalio.android.pdf.security.SecurityInit;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.util.XmlNode;
import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdfViewer.render.ResourceMap;
import com.solvalio.android.pdfViewer.render.DocumentContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class SignatureFormField extends AbstractFormField implements SignatureField {
	static {
		// Runs SecurityInit.register once, when the class loads, ahead of any validator
		// construction in this class.
		SecurityInit.register();
	}

	public static final String SIG_TYPE = "Sig";
	public static final String SIGNATURE_TYPE = "Signature";

	// Keys of the exported field node
	public static final String FILTER_KEY = "filter";
	public static final String SUB_FILTER_KEY = "subFilter";
	public static final String SIGN_NAME_KEY = "signName";
	public static final String SIGN_DATE_KEY = "signDate";
	public static final String SIGN_LOCATION_KEY = "signLocation";
	public static final String SIGN_REASON_KEY = "signReason";
	public static final String CERT_KEY = "cert";
	public static final String CONTENTS_KEY = "contents";

	/**
	 * SubFilter values that loadSignature maps to specific validators. Any other value gets a
	 * GenericSignatureChecker.
	 */
	private static final String ADBE_PKCS7_DETACHED = "adbe.pkcs7.detached";
	private static final String ADBE_X509_RSA_SHA1 = "adbe.x509.rsa_sha1";
	private static final String ADBE_PKCS7_SHA1 = "adbe.pkcs7.sha1";

	/**
	 * Set by loadSignature only when Contents is present, and set back to null by clearSignature.
	 */
	private SignatureChecker validator;
	/**
	 * Holds ByteRange objects, one for each start/length pair of the ByteRange array. writeContent
	 * emits only the first two.
	 */
	private Vector byteRanges;
	private String filter;
	private String subFilter;
	private PdfString certificate;
	private Date signDateTime;
	private String signLocation;
	private String signReason;
	private String signerName;
	private PdfString contents;
	private String contactInfo;
	/**
	 * True when an entry of the signature's Reference array uses the DocMDP transform method.
	 */
	private boolean signAuthor;

	protected SignatureFormField(FormBuilder builder, AbstractFormField parent, PdfDictionary dict, ResourceMap resources,
			DocumentContext documentCtx, int pageNum, int flags, Destinations destinations) throws PDFException {
		super(builder, parent, dict, resources, documentCtx, pageNum, flags, destinations);
	}

	/**
	 * Builds a new printable widget dictionary for a signature field named fieldName and wraps it
	 * in a field with no resources, page 0 and no flags. A rectangle whose left, top, width and
	 * height are all zero is converted without the line width and gets no rotation. Otherwise the
	 * line width is passed to the conversion, and a rotation that is not a multiple of 360 is
	 * stored as MK/R. For example, 90 gives MK << /R 90 >>, while 720 adds nothing.
	 */
	public static SignatureFormField createSignatureField(FormBuilder builder, AbstractFormField parent, String fieldName,
			RectF r, float lw, int rotation) throws PDFException {
		PdfDictionary dict = new PdfDictionary();
		dict.put("T", new PdfString(fieldName));
		dict.put("FT", new PdfName(SIG_TYPE));
		dict.put("Subtype", new PdfName("Widget"));
		dict.put("Type", new PdfName("Annot"));
		if (r.left != 0 || r.top != 0 || r.width() != 0 || r.height() != 0) {
			dict.put("Rect", PdfConverter.convert(r, lw));
			if (rotation % 360 != 0) {
				PdfDictionary mk = new PdfDictionary();
				mk.put("R", new PdfInteger(rotation));
				dict.put("MK", mk);
			}
		} else {
			dict.put("Rect", PdfConverter.convert(r));
		}

		dict.put("F", new PdfInteger(AnnotationBase.FLAG_PRINT));
		return new SignatureFormField(builder, parent, dict, null, new DocumentContext(), 0, 0,
				null);
	}

	/**
	 * Turns each pair of hex digits into one byte, high digit first. For example, "4a0F" gives
	 * 0x4A and 0x0F. An odd trailing character is ignored because the length is halved with
	 * integer division.
	 */
	public static byte[] hexToBytes(String str) {
		int len = str.length() / 2;
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++) {
			bytes[i] = (byte) ((Character.digit(str.charAt(2 * i), 16) << 4)
					| (Character.digit(str.charAt(2 * i + 1), 16)));
		}
		return bytes;
	}

	@Override
	protected void exportToXfa(XmlNode ancestor, boolean mimicry) {

	}

	/*************************************************************************************************************************
	 * Methods related to import/export of the field data
	 ********************************************************************** *****************************/
	@Override
	protected void importData(XmlNode fieldObject) throws PDFException {
		// Every key is optional, and a missing key leaves the current value untouched. The date is
		// parsed in the Date.toString form that exportToXfdf writes. A parse failure keeps the old
		// date and prints a trace only when debugging.
		String tmps = null;

		tmps = PdfNumbers.toText(fieldObject.get(FILTER_KEY));
		if (tmps != null) {
			setFilter(tmps);
		}

		tmps = PdfNumbers.toText(fieldObject.get(SUB_FILTER_KEY));
		if (tmps != null) {
			setSubFilter(tmps);
		}

		tmps = PdfNumbers.toText(fieldObject.get(SIGN_NAME_KEY));
		if (tmps != null) {
			setSignName(tmps);
		}

		tmps = PdfNumbers.toText(fieldObject.get(SIGN_DATE_KEY));
		if (tmps != null) {
			try {
				setSignDateTime((new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US)).parse(tmps));
			} catch (Throwable e) {
				if (DebugFlags.isDebug()) {
					e.printStackTrace();
				}
			}
		}

		tmps = PdfNumbers.toText(fieldObject.get(SIGN_LOCATION_KEY));
		if (tmps != null) {
			setSignLocation(tmps);
		}

		tmps = PdfNumbers.toText(fieldObject.get(SIGN_REASON_KEY));
		if (tmps != null) {
			setSignReason(tmps);
		}

		tmps = PdfNumbers.toText(fieldObject.get(CERT_KEY));
		if (tmps != null) {
			// The certificate and contents are decoded with hexToBytes and stored through setters
			// that also update V when V exists.
			setCertificate(hexToBytes(tmps));
		}

		tmps = PdfNumbers.toText(fieldObject.get(CONTENTS_KEY));
		if (tmps != null) {
			setContents(hexToBytes(tmps));
		}
	}

	@Override
	protected void mergeFrom(XmlNode sourceNode, XmlNode destinationNode) throws PDFException {
	}

	/**
	 * Stores the appearance reference as the field's V value and loads the signature from the
	 * dictionary it points to, so contents and validator follow the new value. A non-null
	 * highlight appearance becomes the N entry of AP, creating AP if it is missing. Passing null
	 * removes AP entirely.
	 */
	public void setAppearance(IndirectReference appearance, IndirectReference highlightAppearance) throws PDFException {
		dict.put("V", appearance);
		loadSignature((PdfDictionary) appearance.getObject());

		if (highlightAppearance != null) {
			PdfDictionary ap = (PdfDictionary) dict.get("AP");
			if (ap == null) {
				ap = new PdfDictionary();
				dict.put("AP", ap);
			}
			ap.put("N", highlightAppearance);
		} else {
			dict.remove("AP");
		}
	}

	@Override
	protected void writeContent(PdfWriter pdfWriter) throws PDFException, IOException {
		if (dict != null) {
			// Emits the signature dictionary as an inline V entry. Each optional key appears only
			// when its value is set, and Filter and SubFilter may come from the parent field
			// through the getters.
			pdfWriter.write("/V <<");
			pdfWriter.write("\n/Type /Sig");
			if (getSignDateTime() != null) {
				pdfWriter.write("\n/M (" + PdfConverter.convert(getSignDateTime()).getString() + ")");
			}
			if (getFilter() != null) {
				pdfWriter.write("\n/Filter /" + getFilter());
			}
			if (getSubFilter() != null) {
				pdfWriter.write("\n/SubFilter /" + getSubFilter());
			}
			if (getSignName() != null) {
				pdfWriter.write("\n/Name (" + getSignName() + ")");
			}
			if (getSignLocation() != null) {
				pdfWriter.write("\n/Location (" + getSignLocation() + ")");
			}
			if (getSignReason() != null) {
				pdfWriter.write("\n/Reason (" + getSignReason() + ")");
			}

			// The certificate is taken from the field dictionary itself, not from V. A Cert that
			// is not a string stops the write with a PDFException.
			PdfObject cert = dict.get("Cert");
			if (cert != null) {
				if (cert instanceof PdfString) {
					pdfWriter.write("\n/Cert ");
					pdfWriter.write(((PdfString) cert).encode(true));
				} else {
					throw new PDFException("Unable to export certificate chain.");
				}
			}

			if (contents != null) {
				pdfWriter.write("\n/Contents ");
				pdfWriter.write(contents.encode(true));
			}

			// Only the first two ranges are written, as start1 length1 start2 length2. With fewer
			// than two ranges, no ByteRange key appears.
			if (byteRanges != null && byteRanges.size() >= 2) {
				ByteRange br1 = (ByteRange) byteRanges.get(0);
				ByteRange br2 = (ByteRange) byteRanges.get(1);
				pdfWriter.write("\n/ByteRange ["
						+ br1.getStart() + ' '
						+ br1.getLength() + ' '
						+ br2.getStart() + ' '
						+ br2.getLength() + ']');
			}
			pdfWriter.write("\n>>\n");
		}
	}

	@Override
	protected void readValue(AbstractFormField parent, PdfDictionary fieldDict) throws PDFException {
		if (fieldDict != null) {
			// Everything is read from V. A field dictionary without V leaves the current state
			// unchanged.
			PdfDictionary signatureDict = (PdfDictionary) fieldDict.get("V");
			if (signatureDict != null) {
				PdfName tmpPdfName = (PdfName) signatureDict.get("Filter");
				if (tmpPdfName != null) {
					filter = tmpPdfName.getName();
				}

				tmpPdfName = (PdfName) signatureDict.get("SubFilter");
				if (tmpPdfName != null) {
					subFilter = tmpPdfName.getName();
				}

				// Reads entries two at a time. For example, [0 840 960 240] gives ranges (0,840)
				// and (960,240). The list is replaced even when ByteRange is absent, which leaves
				// it empty.
				PdfArray brArray = (PdfArray) signatureDict.get("ByteRange");
				Vector brList = new Vector();
				if (brArray != null) {
					for (int i = 0; i < brArray.size(); i += 2) {
						PdfInteger br1 = (PdfInteger) brArray.get(i);
						PdfInteger br2 = (PdfInteger) brArray.get(i + 1);
						brList.add(new ByteRange(br1.intValue(), br2.intValue()));
					}
				}
				byteRanges = brList;

				// Must follow the Filter, SubFilter and ByteRange reads, because loadSignature
				// uses subFilter and byteRanges to choose and build the validator.
				loadSignature(signatureDict);

				PdfString d = (PdfString) signatureDict.get("M");
				if (d != null) {
					signDateTime = PdfConverter.convert(d.getString());
				}

				signLocation = signatureDict.getString("Location");
				signReason = signatureDict.getString("Reason");
				signerName = signatureDict.getString("Name");
				contactInfo = signatureDict.getString("ContactInfo");

				// Reset first, so rereading a field that has no DocMDP reference drops an earlier
				// author flag. The loop stops at the first DocMDP transform.
				signAuthor = false;
				PdfArray reference = (PdfArray) signatureDict.get("Reference");
				if (reference != null) {
					for (int i = 0; i < reference.size(); i++) {
						PdfDictionary refDict = (PdfDictionary) reference.get(i);
						if (refDict != null) {
							PdfObject obj = refDict.get("TransformMethod");
							if (obj != null) {
								if (obj.isName("DocMDP")) {
									signAuthor = true;
									break;
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected void appendText(StringBuffer sb, boolean includeAllFields)
			throws UnsupportedEncodingException {
	}

	/**
	 * Always keeps the certificate in the field. It goes into V as Cert only when V exists.
	 */
	public void setCertificate(byte[] cert) throws PDFException {
		certificate = new PdfString(cert);

		if (dict != null) {
			PdfDictionary signatureDict = getSignatureDict(dict);
			if (signatureDict != null) {
				if (signatureDict != null) {
					signatureDict.put("Cert", certificate);
				}
			}
		}
	}

	@Override
	public String getFieldSubtype() {
		return SIG_TYPE;
	}

	/**
	 * Null bytes remove Contents from V instead of storing it.
	 */
	public void setContents(byte[] bytes) throws PDFException {
		contents = new PdfString(bytes);

		if (dict != null) {
			PdfDictionary signatureDict = getSignatureDict(dict);
			if (signatureDict != null) {
				if (bytes != null) {
					signatureDict.put("Contents", contents);
				} else {
					signatureDict.remove("Contents");
				}
			}
		}
	}

	public SignatureChecker getValidator() {
		return validator;
	}

	/**
	 * Acts only on a field that has both contents and a validator, as hasBeenSigned checks. It
	 * then clears the signer values and removes AP and V from the dictionary. Filter, subFilter,
	 * certificate and byte ranges are kept, and the method returns false in every case.
	 */
	@Override
	public boolean clearSignature() {
		if (contents != null && validator != null) {
			contents = null;
			validator = null;
			signDateTime = null;
			signLocation = null;
			signerName = null;
			signReason = null;
			contactInfo = null;
			signAuthor = false;

			if (dict != null) {
				dict.remove("AP");
				dict.remove("V");
			}
		}
		return false;
	}

	@Override
	protected void exportToXfdf(XmlNode sigValue) {
		// Each key is put even when its getter returns null. The date is written with
		// Date.toString, which is the form importData parses back.
		sigValue.put(FILTER_KEY, getFilter());
		sigValue.put(SUB_FILTER_KEY, getSubFilter());
		sigValue.put(SIGN_NAME_KEY, getSignName());
		if (getSignDateTime() != null) {
			sigValue.put(SIGN_DATE_KEY, getSignDateTime().toString());
		}
		sigValue.put(SIGN_LOCATION_KEY, getSignLocation());
		sigValue.put(SIGN_REASON_KEY, getSignReason());

		// An encoding failure for the certificate is swallowed so the remaining keys are still
		// exported.
		try {
			PdfObject cert = dict.get("Cert");
			if (cert != null && cert instanceof PdfString) {
				sigValue.put(CERT_KEY, ((PdfString) cert).encode(false));
			}
		} catch (PDFException pdfe) {
		}

		if (contents != null) {
			sigValue.put(CONTENTS_KEY, contents.encode(false));
		}

		// Ranges go under a ByteRange child as one Pair per range, each with Offset and Length.
		// importData does not read this child.
		if (byteRanges != null && byteRanges.size() > 0) {
			XmlNode brList = new XmlNode("ByteRange");
			sigValue.addChild(brList);

			XmlNode br;
			ByteRange range;
			for (int i = 0; i < byteRanges.size(); i++) {
				br = new XmlNode("Pair");
				brList.addChild(br);

				range = (ByteRange) byteRanges.get(i);
				br.put("Offset", new Integer(range.getStart()));
				br.put("Length", new Integer(range.getLength()));
			}
		}
	}

	/**
	 * Reads Contents and, when it is present, chooses the validator from the subFilter field
	 * rather than the parent-aware getter. Both PKCS#7 values get a Pkcs7SignatureValidator over
	 * the content bytes and byteRanges. The x509 value gets an X509SignatureChecker, which also
	 * takes Cert from sigDict. Any other value gets a GenericSignatureChecker. An Error during
	 * construction falls back to NullSignatureChecker, and any other Throwable becomes a
	 * PDFException carrying its message.
	 */
	public void loadSignature(PdfDictionary sigDict) throws PDFException {
		contents = (PdfString) sigDict.get("Contents");
		if (contents != null) {
			if (PdfNumbers.keyEquals(subFilter, ADBE_PKCS7_DETACHED) || PdfNumbers.keyEquals(subFilter, ADBE_PKCS7_SHA1)) {
				try {
					validator = new Pkcs7SignatureValidator(contents.getBytes(), byteRanges);
				} catch (Error t) {
					t.printStackTrace();
					validator = new NullSignatureChecker();
				} catch (Throwable t) {
					throw new PDFException(t.getMessage());
				}
			} else if (PdfNumbers.keyEquals(subFilter, ADBE_X509_RSA_SHA1)) {
				try {
					validator = new X509SignatureChecker(sigDict.get("Cert"), contents.getBytes(), byteRanges);
				} catch (Error t) {
					validator = new NullSignatureChecker();
				} catch (Throwable t) {
					throw new PDFException(t.getMessage());
				}
			} else {
				validator = new GenericSignatureChecker(filter, subFilter);
			}
		}
	}

	/**
	 * Flattens each ByteRange into start and length integers in a new array on the field
	 * dictionary. Elements that are not ByteRange objects are skipped, and null leaves an empty
	 * array. Note that readValue reads ByteRange from V, not from this dictionary.
	 */
	public void setByteRanges(Vector byteRanges) {
		this.byteRanges = byteRanges;

		if (dict != null) {
			PdfArray byteRangeArray = new PdfArray();

			if (byteRanges != null) {
				for (int i = 0; i < byteRanges.size(); i++) {
					if (byteRanges.get(i) instanceof ByteRange) {
						ByteRange br1 = (ByteRange) byteRanges.get(i);
						byteRangeArray.add(new PdfInteger(br1.getStart()));
						byteRangeArray.add(new PdfInteger(br1.getLength()));
					}
				}
			}

			dict.put("ByteRange", byteRangeArray);
		}
	}

	/**
	 * Climbs the parent chain while each parent is also a signature field. Returns null when no
	 * ancestor sets a value.
	 */
	public String getSubFilter() {
		if (subFilter != null) {
			return subFilter;
		} else if (getParent() != null && (getParent() instanceof SignatureFormField)) {
			return ((SignatureFormField) getParent()).getSubFilter();
		} else {
			return null;
		}
	}

	/**
	 * Returns the V entry of the given dictionary, cast to a dictionary, or null when V is absent.
	 */
	public PdfDictionary getSignatureDict(PdfDictionary fieldDict) throws PDFException {
		return (PdfDictionary) fieldDict.get("V");
	}

	@Override
	protected void applyNodeDefault() throws PDFException {
	}

	@Override
	protected void writeDataNode(XmlNode fieldNode) {
	}

	/***********************************************************************************************************
	 * Start Getters/Setters
	 *********************************************************************************************************/
	public String getFilter() {
		if (filter != null) {
			return filter;
		} else if (getParent() != null && (getParent() instanceof SignatureFormField)) {
			return ((SignatureFormField) getParent()).getFilter();
		}
		return null;
	}

	/**
	 * True only for a signed field whose validity exists and reports an untrusted chain. An
	 * unsigned field is never untrusted.
	 */
	public boolean isUntrusted() {
		return hasBeenSigned() && getSignatureValidity() != null && !getSignatureValidity().isTrustedChain();
	}

	@Override
	public String getFieldTypeDesc() {
		return SIGNATURE_TYPE;
	}

	@Override
	public Date getSignDateTime() {
		return signDateTime;
	}

	@Override
	public String getSignLocation() {
		return signLocation;
	}

	@Override
	public String getSignName() {
		return signerName;
	}

	@Override
	public String getSignReason() {
		return signReason;
	}

	@Override
	public SignatureValidity getSignatureValidity() {
		return validator != null ? validator.getValidity() : null;
	}

	@Override
	public boolean hasBeenSigned() {
		// loadSignature sets contents and validator, and clearSignature clears both. reset clears
		// only contents, which is still enough to make this false.
		return contents != null && validator != null;
	}

	public Vector getByteRanges() {
		return byteRanges;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean isSignAuthor() {
		return signAuthor;
	}

	public String getContactInfo() {
		return contactInfo;
	}

	@Override
	protected boolean isValueEmpty() {
		// Emptiness depends only on the signature contents, not on the signer values.
		return PdfNumbers.isEmpty(contents);
	}

	/***********************************************************************************************************
	 * Start Setters
	 *********************************************************************************************************/
	public void setContactInfo(String contactInfo) {
		this.contactInfo = contactInfo;
	}

	/**
	 * Unlike the signer setters, filter and subFilter are written to the field dictionary itself
	 * rather than to V.
	 */
	public void setFilter(String filter) {
		this.filter = filter;

		if (dict != null) {
			dict.put("Filter", new PdfName(filter));
		}
	}

	public void setSubFilter(String subFilter) {
		this.subFilter = subFilter;

		if (dict != null) {
			dict.put("SubFilter", new PdfName(subFilter));
		}
	}

	@Override
	public void reset() throws PDFException {
		signDateTime = null;
		signLocation = null;
		signerName = null;
		signReason = null;
		contents = null;

		if (dict != null) {
			dict.remove("V");
		}
	}

	@Override
	public void setSignDateTime(Date signDateTime) throws PDFException {
		this.signDateTime = signDateTime;

		if (dict != null) {
			PdfDictionary signatureDict = getSignatureDict(dict);
			if (signatureDict != null) {
				signatureDict.put("M", PdfConverter.convert(signDateTime));
			}
		}
	}

	@Override
	public void setSignLocation(String signLocation) throws PDFException {
		this.signLocation = signLocation;

		if (dict != null) {
			PdfDictionary signatureDict = getSignatureDict(dict);
			if (signatureDict != null) {
				signatureDict.put("Location", new PdfString(signLocation));
			}
		}
	}

	@Override
	public void setSignName(String signerName) throws PDFException {
		this.signerName = signerName;

		if (dict != null) {
			PdfDictionary signatureDict = getSignatureDict(dict);
			if (signatureDict != null) {
				signatureDict.put("Name", new PdfString(signerName));
			}
		}
	}

	@Override
	public void setSignReason(String signReason) throws PDFException {
		this.signReason = signReason;

		if (dict != null) {
			PdfDictionary signatureDict = getSignatureDict(dict);
			if (signatureDict != null) {
				signatureDict.put("Reason", new PdfString(signReason));
			}
		}
	}
	/***********************************************************************************************************
	 * End Getters/Setters
	 *********************************************************************************************************/
}
