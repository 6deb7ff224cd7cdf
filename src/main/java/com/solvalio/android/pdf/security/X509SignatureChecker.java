/*
 * Checks an X.509 signature over byte ranges of the file with SHA1withRSA. The constructor decodes
 * the certificates and the signature value. verifyObject checks the chain and prepares the
 * signature engine, and updateHash feeds it the parts of each file block that lie in the signed
 * ranges. verifyHash compares the result with the stored value. All outcomes are written into one
 * SignatureValidity, which every method returns.
 */
package com.solvalio.android.pdf.security;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SignatureValidity;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Signature;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;

/**
 * Checks an adbe.x509.rsa_sha1 signature: /Cert holds the signer's certificate (and its chain),
 * /Contents a DER octet string with the RSA signature of the signed byte ranges.
 */
public class X509SignatureChecker implements SignatureChecker {
	private SignatureValidity validity = new SignatureValidity();
	private X509Certificate[] certificates;
	private byte[] signatureValue;
	/**
	 * ByteRange elements, one for each signed span of the file.
	 */
	private Vector byteRanges;
	/**
	 * The largest end offset among the ranges. Any data beyond it was added after signing.
	 */
	private int contentLength;
	/**
	 * Set by verifyObject and cleared by verifyHash, so the calls must come in that order.
	 */
	private Signature signatureEngine;

	public X509SignatureChecker(PdfObject certEntry, byte[] contents, Vector byteRanges) throws PDFException {
		try {
			Vector<PdfObject> encoded = new Vector<PdfObject>();
			// /Cert is either an array of encoded certificates or a single one. The first
			// certificate is taken as the signer's.
			if (certEntry instanceof PdfArray) {
				PdfArray array = (PdfArray) certEntry;
				for (int i = 0; i < array.size(); i++) {
					encoded.add(array.get(i));
				}
			} else if (certEntry != null) {
				encoded.add(certEntry);
			}
			if (encoded.isEmpty()) {
				throw new PDFException("No certificate in the signature.");
			}
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			certificates = new X509Certificate[encoded.size()];
			for (int i = 0; i < certificates.length; i++) {
				certificates[i] = (X509Certificate) factory.generateCertificate(
						new ByteArrayInputStream(((PdfString) encoded.get(i)).getBytes()));
			}
			// /Contents must be a DER octet string, and its octets are the raw signature.
			signatureValue = ((ASN1OctetString) new ASN1InputStream(contents).readObject()).getOctets();
		} catch (IOException e) {
			throw new PDFException("Error reading the signature: " + e.getMessage());
		} catch (java.security.GeneralSecurityException e) {
			throw new PDFException("Error reading the signature certificate: " + e.getMessage());
		}
		this.byteRanges = byteRanges;
		// Example: for ranges (0, 100) and (200, 100) the ends are 100 and 300, so contentLength
		// is 300.
		for (int i = 0; i < byteRanges.size(); i++) {
			contentLength = Math.max(contentLength, ((ByteRange) byteRanges.get(i)).getEnd());
		}
	}

	@Override
	public SignatureValidity verifyObject() {
		validity.setTested(true);
		try {
			CertStore store = CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(certificates)));
			// A chain failure is recorded but does not stop the engine being set up, so the hash
			// can still be checked with the signer's key.
			try {
				CertificateChainVerifier.verifyPath(CertificateChainVerifier.buildPath(certificates[0], store), store, null, validity);
			} catch (Exception e) {
				validity.setValidCertificateChain(false);
				validity.setException(e, "Error Verifying Certificate Chain.");
			}
			signatureEngine = Signature.getInstance("SHA1withRSA");
			signatureEngine.initVerify(certificates[0].getPublicKey());
		} catch (Exception e) {
			// Reached when the store or the engine cannot be made. signatureEngine may then be
			// null or uninitialised, so the later updateHash and verifyHash calls fail and record
			// an invalid hash.
			validity.setValidSignatureObject(false);
			validity.setException(e, "Invalid X.509 Signature Object.");
		}
		return validity;
	}

	@Override
	public SignatureValidity updateHash(byte[] data, int fileOffset, int length) {
		try {
			for (int i = 0; i < byteRanges.size(); i++) {
				ByteRange range = (ByteRange) byteRanges.get(i);
				// The block is clipped to each range. With ranges (0, 100) and (200, 100) and a
				// block at offset 150 of length 100, the first gives start 150 and end 100 and is
				// skipped. The second gives start 200 and end 250, so it feeds 50 bytes from index
				// 50 of data.
				int start = Math.max(fileOffset, range.getStart());
				int end = Math.min(fileOffset + length, range.getEnd());
				if (start < end) {
					// The engine hashes bytes in the order they arrive, so blocks must be passed
					// in file order.
					signatureEngine.update(data, start - fileOffset, end - start);
				}
			}
			// For the same ranges, a block ending at 320 goes past 300 and marks the content as
			// appended.
			if (fileOffset + length > contentLength) {
				validity.setContentAppended(true);
			}
		} catch (Exception e) {
			validity.setValidSignatureHash(false);
			validity.setException(e, "Error Calculating Signature Hash.");
		}
		return validity;
	}

	@Override
	public SignatureValidity verifyHash() {
		try {
			validity.setValidSignatureHash(signatureEngine.verify(signatureValue));
		} catch (Exception e) {
			validity.setValidSignatureHash(false);
			validity.setException(e, "Error Calculating Signature Hash.");
		} finally {
			// The engine is cleared even on failure, so any later updateHash or verifyHash call
			// fails and is recorded as an invalid hash.
			signatureEngine = null;
		}
		return validity;
	}

	@Override
	public Certificate[] getCertificates() {
		return certificates;
	}

	@Override
	public SignatureValidity getValidity() {
		return validity;
	}
}
