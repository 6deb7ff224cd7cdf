package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.IndirectReference;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.security.PdfEncryption;

import java.lang.ref.SoftReference;

/**
 * A loader that keeps the loaded object behind a soft reference for
 * subsequent lookups of the same content.
 */
public class SoftObjectCache implements ObjectLoader {

	public long offset;
	public SoftReference<PdfObject> cachedRef;

	public SoftObjectCache(long offset) {
		this.offset = offset;
	}

	@Override
	public PdfObject loadObject(PDFObjectStore doc, PdfEncryption env, IndirectReference ir) throws PDFException {
		// Check if the reference was cached
		PdfObject obj = null;
		// The soft reference may be cleared under memory pressure. The object is then parsed again
		// at offset.
		if (cachedRef != null) {
			obj = cachedRef.get();
			if (obj != null) {
				return obj;
			}
		}


		// Load from the stream
		obj = ContentParser.parseObject(new PDFContentInputStream(doc.getContent(), offset), doc);


		// Decryption uses the reference's numbers. It runs before caching, so a
		// cached object is returned already decrypted and never decrypted twice.
		if (env != null) {
			obj.decrypt(env, ir.getObjectNumber(), ir.getGeneration());
		}
		if (obj instanceof PdfStream) {
			((PdfStream)obj).setReference(ir);
		}

		// Cache
		cachedRef = new SoftReference<PdfObject>(obj);

		return obj;
	}

	@Override
	public void verifyHeader(PDFObjectStore doc, IndirectReference ir) throws PDFException {
		ContentParser.verifyObjectHeader(new PDFContentInputStream(doc.getContent(), offset), ir);
	}
}
