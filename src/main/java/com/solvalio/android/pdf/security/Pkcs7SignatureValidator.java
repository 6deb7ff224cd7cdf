/*
 * Checks a PKCS#7 (CMS) signature over chosen byte ranges of a PDF file and records each outcome
 * in one shared SignatureValidity instead of throwing. The constructor parses the signature and
 * notes the furthest byte-range end. verifyObject must then run to pick the first signer, read its
 * expected digest and CRLs, check its certificate chain and prepare the digest and signature
 * engines. updateHash is then fed the file in chunks with absolute offsets, passing only bytes
 * inside the signed ranges to an engine, and verifyHash finishes the comparison and clears the
 * per-verification fields.
 */
package com.solvalio.android.pdf.security;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.jcajce.JcaCertStoreBuilder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaX509CertSelectorConverter;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SignatureValidity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class Pkcs7SignatureValidator implements SignatureChecker {
	/**
	 * Signed ranges as ByteRange objects; updateHash hashes only the bytes that fall inside them.
	 */
	private Vector byteRanges;
	/**
	 * Largest getEnd over all ranges; a chunk reaching past it means bytes were added after the
	 * signed content.
	 */
	private int contentLength = 0;
	private SignatureValidity validity = new SignatureValidity();
	private Signature signatureEngine;
	private MessageDigest digestEngine;

	private CMSSignedData signedData;
	private SignerInformation signer;
	/**
	 * Value of the signer's message-digest attribute, compared in verifyHash with the digest
	 * computed from the file.
	 */
	private byte[] expectedDigest;
	/**
	 * Encapsulated content of the signed data when present; its presence adds a second hashing
	 * round in verifyHash.
	 */
	private byte[] embeddedDigest;

	public Pkcs7SignatureValidator(byte[] contents, Vector byteRanges) throws PDFException {
		try {
			// The signature is the first DER object: /Contents is padded with zeros after it.
			this.signedData = new CMSSignedData(ContentInfo.getInstance(new ASN1InputStream(contents).readObject()));
			this.byteRanges = byteRanges;
			for (int i = 0; i < this.byteRanges.size(); i++) {
				ByteRange r = (ByteRange) this.byteRanges.get(i);
				contentLength = Math.max(contentLength, r.getEnd());
			}
		} catch (CMSException | IOException e) {
			throw new PDFException("Error reading PKCS#7 Signature: " + e.getMessage());
		}
	}
	
	/**
	 * Overlap of the chunk [offset, offset+length) with a signed range, or null when they do not
	 * meet. Example: a chunk at offset 100 of length 50 and a range with start 120 and end 200
	 * give start 120, length 30. Because the tests use > and <, a range that only touches the
	 * chunk yields a zero-length overlap.
	 */
	private ByteRange intersect(int offset, int length, ByteRange signatureByteRange) {
		int updateEnd = offset + length;
		if (signatureByteRange.getStart() > updateEnd || signatureByteRange.getEnd() < offset)
			return null;

		int intersectionStart = Math.max(offset, signatureByteRange.getStart());
		int intersectionEnd = Math.min(updateEnd, signatureByteRange.getEnd());

		return new ByteRange(intersectionStart, intersectionEnd - intersectionStart);
	}
	
	private Vector readCrls(Attribute crlAttribute)
			throws CertificateException, CRLException, IOException {
		if (crlAttribute == null) {
			return null;
		}

		Vector crls = null;
		ASN1Set attrValues = crlAttribute.getAttrValues();
		// Only the first attribute value is read, as a sequence of tagged entries; entries tagged
		// 0 hold X.509 CRLs and other tags are passed over.
		if (attrValues.size() > 0) {
			ASN1Sequence crlSequence = (ASN1Sequence) attrValues.getObjectAt(0);

			for (int i = 0; i < crlSequence.size(); i++) {
				ASN1TaggedObject val = (ASN1TaggedObject) crlSequence.getObjectAt(i);
				if (val.getTagNo() == 0) { // X509 CRL
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					crls = new Vector();
					
					ASN1Sequence crlSet = (ASN1Sequence) val.getExplicitBaseObject();

					for (int j = 0; j < crlSet.size(); j++) {
						ASN1Primitive der = crlSet.getObjectAt(j).toASN1Primitive();
						
						// Each entry is re-encoded to DER so the standard X.509 certificate
						// factory can parse it.
						crls.add(cf.generateCRL(new ByteArrayInputStream(der.getEncoded())));
					}
				} else {
					// Other types of CRLs
					val.getTagNo();
				}
			}
		}
		
		return crls;
	}
	
	/**
	 * Chain failures are written to validity rather than thrown, so verifyObject still goes on to
	 * prepare the engines and the hash can be checked even when the chain is bad.
	 */
	private void verifyCertificateChain(X509Certificate signerCertificate, CertStore certStore, Vector crls, SignatureValidity validity) {
		try {
			Vector path = CertificateChainVerifier.buildPath(signerCertificate, certStore);
			CertificateChainVerifier.verifyPath(path, certStore, crls, validity);
		} catch (CertStoreException e) {
			validity.setValidCertificateChain(false);
			validity.setException(e, "Invalid Certificates.");
		} catch (PDFException e) {
			validity.setValidCertificateChain(false);
			validity.setException(e, "Error Verifying Certificate Chain.");
		} catch (Throwable e) {
			validity.setValidCertificateChain(false);
			validity.setException(e, "Error Verifying Certificate Chain.");
		}
	}

	@Override
	public SignatureValidity verifyObject() {
		try {
			validity.setTested(true);
			CertStore certStore = null;
			// Encapsulated content is taken as a byte array digest; a detached signature leaves
			// embeddedDigest null.
			if (signedData.getSignedContent() != null) {
				embeddedDigest = (byte[]) signedData.getSignedContent().getContent();
			}

			certStore = new JcaCertStoreBuilder().setProvider("BC").addCertificates(signedData.getCertificates())
					.addCRLs(signedData.getCRLs()).build();
			Iterator signers = signedData.getSignerInfos().getSigners().iterator();
			// Only the first signer is verified; any further signers are ignored.
			if (signers.hasNext()) {
				signer = (SignerInformation) signers.next();

				AttributeTable signedAttr = signer.getSignedAttributes();
				Vector crls = null;

				// begin signature hash verification
				if (signedAttr != null) {
					// message digest attribute
					Attribute hashAttribute = signedAttr.get(new ASN1ObjectIdentifier("1.2.840.113549.1.9.4"));
					// When signed attributes exist this attribute is required, which also
					// guarantees expectedDigest is set and so a digest engine exists for
					// verifyHash.
					if (hashAttribute == null) {
						throw new PDFException("Invalid PKCS#7 Signature.");
					}
					ASN1OctetString hash = (ASN1OctetString) hashAttribute.getAttrValues().getObjectAt(0);

					expectedDigest = hash.getOctets();

					// Adobe revocation information attribute
					Attribute crlAttribute = signedAttr.get(new ASN1ObjectIdentifier("1.2.840.113583.1.1.8"));
					crls = readCrls(crlAttribute);
				}
				
				Collection coll = certStore.getCertificates(new JcaX509CertSelectorConverter().getCertSelector(signer.getSID()));
				// Takes the first certificate matching the signer's identifier; if none matches,
				// next throws and the Throwable branch marks the signature object invalid.
				X509Certificate certificate = (X509Certificate) coll.iterator().next();
					
				verifyCertificateChain(certificate, certStore, crls, validity);
				
				String digestAlgorithmName = AlgorithmNames.getDigestName(signer.getDigestAlgOID());
				String encryptionAlgorithmName = AlgorithmNames.getEncryptionName(signer.getEncryptionAlgOID());

				// Builds a JCA algorithm name of the form digest + "with" + encryption, such as
				// SHA256withRSA.
				signatureEngine = Signature.getInstance(digestAlgorithmName + "with" + encryptionAlgorithmName);
				signatureEngine.initVerify(certificate.getPublicKey());
				
				// With no digest to compare, no digest engine is made and updateHash feeds the
				// document bytes straight into the signature engine.
				if (embeddedDigest != null || expectedDigest != null) {
					digestEngine = MessageDigest.getInstance(digestAlgorithmName);
				}
				
			} else {
				throw new PDFException("No Signers in Signature.");
			}
		} catch (CertStoreException e) {
			validity.setValidSignatureObject(false);
			validity.setException(e, "Invalid Certificate Store in PKCS#7 Signature.");
		} catch (NoSuchAlgorithmException e) {
			validity.setValidSignatureObject(false);
			validity.setException(e, "Unable to verify signature algoright.");
		} catch (InvalidKeyException e) {
			validity.setValidSignatureObject(false);
			validity.setException(e, "Invalid Signature Key.");
		} catch (NoSuchProviderException e) {
			validity.setValidSignatureObject(false);
			validity.setException(e, "Missing Security Handler.");
		} catch (Throwable e) {
			e.printStackTrace();
			validity.setValidSignatureObject(false);
			validity.setException(e, "Error reading PKCS#7 Signature.");
		}
		
		return validity;
	}

	@Override
	public SignatureValidity updateHash(byte[] data, int offset, int length) {
		try {
			for (int i = 0; i < byteRanges.size(); i++) {
				ByteRange signatureByteRange = (ByteRange) byteRanges.get(i);
				ByteRange update = intersect(offset, length, signatureByteRange);

				if (update != null)	{
					if (digestEngine != null) {
						// update.getStart() - offset turns the absolute overlap start into an
						// index into data; with the earlier example that is 120 - 100 = 20.
						digestEngine.update(data, update.getStart() - offset, update.getLength());
					} else {
						signatureEngine.update(data, update.getStart() - offset, update.getLength());
					}
				}
			}
			// Example: with contentLength 5000, a chunk at offset 4096 of length 1024 ends at 5120
			// and marks content as appended.
			if (offset + length > contentLength) {
				validity.setContentAppended(true);
			}
		} catch (SignatureException e) {
			validity.setValidSignatureHash(false);
			validity.setException(e, "Error Calculating Signature Hash.");
		} catch (Throwable e) {
			validity.setValidSignatureHash(false);
			validity.setException(e, "Error Calculating Signature Hash.");
		}
		
		return validity;
	}

	@Override
	public Certificate[] getCertificates() {
		try {
			CertStore certStore = new JcaCertStoreBuilder().setProvider("BC").addCertificates(signedData.getCertificates())
					.addCRLs(signedData.getCRLs()).build();
			Collection coll = certStore.getCertificates(null);
			if (coll != null)
				return (Certificate[]) coll.toArray(new Certificate[coll.size()]);
		} catch (Exception e) {
			// ignore
		}
		
		return null;
	}

	@Override
	public SignatureValidity getValidity() {
		return validity;
	}

	@Override
	public SignatureValidity verifyHash() {
		try {
			byte[] authenticatedAttrsEncoded = signer.getEncodedSignedAttributes();
			// With signed attributes, the signature covers their DER encoding, and the document
			// digest is checked apart against the message-digest value; both must hold.
			if (authenticatedAttrsEncoded != null) {
				signatureEngine.update(authenticatedAttrsEncoded);
				
				// digest() resets the engine, so the document hash is hashed a second time and
				// that second result is what gets compared.
				if (embeddedDigest != null) {
					byte[] embeddedHash = digestEngine.digest();
					digestEngine.update(embeddedHash);
				}
				
				byte[] digest = digestEngine.digest();
				boolean documentHashValid = Arrays.equals(digest, expectedDigest);

				boolean signatureValid = signatureEngine.verify(signer.getSignature());

				validity.setValidSignatureHash(documentHashValid && signatureValid);
			} else {
				// Without signed attributes, a digest engine exists only when embeddedDigest does,
				// and its digest is what was signed; otherwise updateHash already gave the raw
				// bytes to the signature engine.
				if (embeddedDigest != null) {
					signatureEngine.update(digestEngine.digest());
				}

				validity.setValidSignatureHash(signatureEngine.verify(signer.getSignature()));
			}
		} catch (IOException e) {
			validity.setValidSignatureObject(false);
			validity.setException(e, "Bad PKCS#7 Signature Object.");
		} catch (SignatureException e) {
			validity.setValidSignatureHash(false);
			validity.setException(e, "Error Calculating Signature Hash.");
		} catch (Throwable e) {
			validity.setValidSignatureHash(false);
			validity.setException(e, "Error Calculating Signature Hash.");
		} finally {
			// Clearing the signer and engines means verifyObject must run again before another
			// round of updateHash and verifyHash; otherwise the null engine ends in the Throwable
			// branch.
			embeddedDigest = null;
			signer = null;
			expectedDigest = null;

			digestEngine = null;
			signatureEngine = null;
		}
		
		return validity;
	}

}
