/*
 * Produces a PKCS#7 SignedData structure in DER over content that callers stream through the write
 * methods, which only feed a MessageDigest. After all content has been written,
 * createPkcs7Signature finishes that digest and puts it into signed attributes together with the
 * content type and the signing time. It then signs the DER encoding of those attributes with the
 * private key, and wraps the signer info, the certificate chain and any revocation lists in an
 * outer content info. The constructor fixes the hash and key algorithms and copies the chain and
 * lists that createPkcs7Signature later reads, and readAsn1Element supplies the signer's issuer
 * name.
 */
package com.solvalio.android.pdfProcess.signing;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.security.AlgorithmOids;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

public class Pkcs7Signer extends OutputStream {
	private Certificate[] certificateChain;
	/**
	 * Never null after construction; an empty array makes createPkcs7Signature skip both places
	 * where revocation lists are added.
	 */
	private CRL[] crls;
	/**
	 * Cast to X509Certificate when the signer info is built, so any other Certificate type fails
	 * there with ClassCastException.
	 */
	private Certificate signerCertificate;
	/**
	 * JCA digest name, used for the MessageDigest, for the Signature engine name and, through
	 * AlgorithmOids, for the digest OID.
	 */
	private String hashAlgorithm;
	/**
	 * Set up for signing in the constructor and fed only the encoded signed attributes, never the
	 * streamed content.
	 */
	private Signature signature;
	/**
	 * Accumulates every byte written to this stream; the stream itself keeps no copy of those
	 * bytes.
	 */
	private MessageDigest digest;
	/**
	 * Key algorithm name, mapped through AlgorithmOids to the signature algorithm OID.
	 */
	private String keyAlgorithm;

	public Pkcs7Signer(SigningInformation sigInfo, CRL[] revocations, String hashAlgorithmName, boolean isLtvProfile)
			throws GeneralSecurityException {
		PrivateKey privateKey = sigInfo.getPrivateKey();
		Certificate[] certificates = sigInfo.getCertificateChain();
		hashAlgorithm = hashAlgorithmName;
		keyAlgorithm = privateKey.getAlgorithm();
		digest = MessageDigest.getInstance(hashAlgorithm);
		// The engine name joins the hash and key algorithm names, for example SHA256 and RSA give
		// SHA256withRSA; an unsupported pair fails here with NoSuchAlgorithmException.
		signature = Signature.getInstance(hashAlgorithm + "with" + privateKey.getAlgorithm());
		// A key the engine cannot use fails here with InvalidKeyException.
		signature.initSign(privateKey);
		signerCertificate = sigInfo.getSignerCertificate();
		// Keep copies of the certificate chain and the revocation lists
		certificateChain = new Certificate[certificates.length];
		System.arraycopy(certificates, 0, certificateChain, 0, certificates.length);
		// A null list becomes an empty array, so later code only has to test the length.
		if (revocations == null) {
			crls = new CRL[0];
		} else {
			crls = new CRL[revocations.length];
			System.arraycopy(revocations, 0, crls, 0, revocations.length);
		}
	}

	/**
	 * Parses DER bytes as a sequence and returns one element of it; given a TBS certificate this
	 * is the issuer name, at index 3 when the explicit version [0] leads the sequence and at index
	 * 2 when the version is absent.
	 */
	private ASN1Primitive readAsn1Element(byte[] elementBytes) throws PDFException {
		try {
			ASN1InputStream source = new ASN1InputStream(new ByteArrayInputStream(elementBytes));
			ASN1Sequence sequence = (ASN1Sequence) source.readObject();

			// Determine which entity index, 2 or 3, to return: a tagged first element
			// shifts the following elements by one
			int entityIndex = 2;
			// The first element is moved up by one index when it is tagged, so the element read is
			// at index 3 instead of 2.
			if (sequence.getObjectAt(0) instanceof ASN1TaggedObject) {
				entityIndex++;
			}

			return (ASN1Primitive) sequence.getObjectAt(entityIndex);
		} catch (IOException e) {
			// The message of the IOException is not carried into the PDFException.
			throw new PDFException("Error reading from byte array.");
		}
	}

	/**
	 * Must be called after all content has been written; returns the DER bytes of the outer
	 * content info with the signed data inside it.
	 */
	public byte[] createPkcs7Signature() throws GeneralSecurityException, PDFException {
		try {
			// digest() ends the hash over everything written so far and resets it, so bytes
			// written afterwards start a new hash.
			byte[] documentDigestValue = digest.digest();
			// Create the digest algorithms set
			ASN1EncodableVector digestAlgorithms = new ASN1EncodableVector();
			// The same OID string feeds both the digest algorithm set and the signer info.
			String hashAlgorithmOid = AlgorithmOids.getDigestAlgorithmOid(hashAlgorithm);
			ASN1ObjectIdentifier hashAlgoOid = new ASN1ObjectIdentifier(hashAlgorithmOid);
			// Algorithm identifier without parameters
			AlgorithmIdentifier digestAlgoId = new AlgorithmIdentifier(hashAlgoOid, null);
			digestAlgorithms.add(digestAlgoId);

			DERSet digestAlgorithmSet = new DERSet(digestAlgorithms);
			ASN1ObjectIdentifier dataId = new ASN1ObjectIdentifier("1.2.840.113549.1.7.1");
			// The content info holds only the type identifier and no content, so the signed
			// content itself is not embedded in the result.
			DERSequence contentInfo = new DERSequence(dataId);
			// Parse the encoded certificates of the chain back into ASN.1 objects
			ASN1EncodableVector certificateChainSequence = new ASN1EncodableVector();
			for (int i = 0; i < certificateChain.length; i++) {
				// getEncoded can throw CertificateEncodingException, which leaves this method as a
				// GeneralSecurityException.
				ASN1InputStream reader = new ASN1InputStream(new ByteArrayInputStream(certificateChain[i].getEncoded()));
				certificateChainSequence.add(reader.readObject());
			}

			DERSet certificates = new DERSet(certificateChainSequence);

			// Create the signer info sequence
			ASN1EncodableVector signerInfoSequence = new ASN1EncodableVector();
			// The first element is the version number
			signerInfoSequence.add(new ASN1Integer(1));
			// The second is the signer cert issuer and serial number.
			// The issuer is read back from the encoded TBS certificate
			ASN1Sequence tbsCertificate = (ASN1Sequence) readAsn1Element(((X509Certificate) signerCertificate).getTBSCertificate());
			X509Name certificateIssuer = new X509Name(tbsCertificate);
			ASN1Integer serialNumber = new ASN1Integer(((X509Certificate) signerCertificate).getSerialNumber());
			IssuerAndSerialNumber signerIssuer = new IssuerAndSerialNumber(certificateIssuer, serialNumber);
			signerInfoSequence.add(signerIssuer);
			// The digest algorithm follows
			ASN1ObjectIdentifier digestAlgOid = new ASN1ObjectIdentifier(hashAlgorithmOid);
			// Here the parameters are an explicit ASN.1 NULL.
			AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(digestAlgOid, DERNull.INSTANCE);
			signerInfoSequence.add(digestAlgorithm);

			// Now create the signed attributes
			ASN1EncodableVector authDataSequence = new ASN1EncodableVector();
			// Content type
			ASN1ObjectIdentifier contentTypeId = new ASN1ObjectIdentifier("1.2.840.113549.1.9.3");
			ASN1EncodableVector contentTypeSet = new ASN1EncodableVector();
			contentTypeSet.add(contentTypeId);
			ASN1ObjectIdentifier dataOid = new ASN1ObjectIdentifier("1.2.840.113549.1.7.1");
			DERSet dataType = new DERSet(dataOid);
			contentTypeSet.add(dataType);
			// Each attribute is a sequence of its OID followed by a set of its values.
			DERSequence contentTypeSequence = new DERSequence(contentTypeSet);
			authDataSequence.add(contentTypeSequence);
			// Signing time
			ASN1EncodableVector signingTimeSequence = new ASN1EncodableVector();
			ASN1ObjectIdentifier signingTimeId = new ASN1ObjectIdentifier("1.2.840.113549.1.9.5");
			signingTimeSequence.add(signingTimeId);
			Date now = new Date();
			// The time is the device clock at the moment this method runs, encoded as UTCTime.
			DERUTCTime signingTime = new DERUTCTime(now);
			DERSet signingTimeSet = new DERSet(signingTime);
			signingTimeSequence.add(signingTimeSet);
			DERSequence signingTimeAttrSequence = new DERSequence(signingTimeSequence);
			authDataSequence.add(signingTimeAttrSequence);
			// Message digest of the document
			ASN1EncodableVector messageDigestSequence = new ASN1EncodableVector();
			ASN1ObjectIdentifier messageDigestOid = new ASN1ObjectIdentifier("1.2.840.113549.1.9.4");
			messageDigestSequence.add(messageDigestOid);
			// The value is the document digest finished at the start of this method, which ties
			// the signature to the streamed content.
			DERSet messageDigest = new DERSet(new DEROctetString(documentDigestValue));
			messageDigestSequence.add(messageDigest);
			DERSequence messageDigestAttrSequence = new DERSequence(messageDigestSequence);
			authDataSequence.add(messageDigestAttrSequence);
			// Embed the revocation lists as a signed attribute
			if (crls.length > 0) {
				ASN1EncodableVector revocationInfoSequence = new ASN1EncodableVector();
				revocationInfoSequence.add(new ASN1ObjectIdentifier("1.2.840.113583.1.1.8"));
				ASN1EncodableVector crlBulk = new ASN1EncodableVector();
				for (int i = 0; i < crls.length; i++) {
					// Each entry is cast to X509CRL, so any other CRL type throws
					// ClassCastException.
					crlBulk.add(new ASN1InputStream(new ByteArrayInputStream(((X509CRL) crls[i]).getEncoded())).readObject());
				}
				// Nests as a set holding a sequence holding an explicitly tagged [0] sequence of
				// the lists.
				revocationInfoSequence.add(new DERSet(new DERSequence(new DERTaggedObject(true, 0, new DERSequence(crlBulk)))));
				authDataSequence.add(new DERSequence(revocationInfoSequence));
			}

			DERSet attrSet = new DERSet(authDataSequence);
			// The false flag makes the tag implicit, so context tag 0 replaces the set tag in the
			// stored signer info.
			signerInfoSequence.add(new DERTaggedObject(false, 0, attrSet));
			// The encoded attribute set is what gets signed
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ASN1OutputStream asn1 = ASN1OutputStream.create(baos, ASN1Encoding.DER);
			// Built from the same vector as the stored attribute set but encoded with the
			// universal set tag; these are the bytes that get signed, and a verifier rebuilds the
			// same bytes from the stored attributes.
			DERSet sigSet = new DERSet(authDataSequence);
			asn1.writeObject(sigSet);
			asn1.close();
			// Push this through the signature engine
			byte signedPayload[] = baos.toByteArray();
			signature.update(signedPayload);
			// The OID comes from the key algorithm alone, for example RSA, not from the combined
			// engine name.
			String signatureAlgoId = AlgorithmOids.getEncryptionAlgorithmOid(keyAlgorithm);
			// Signer info fields follow a fixed order, so the signature algorithm goes in before
			// the signature value even though the value is computed next.
			signerInfoSequence.add(new AlgorithmIdentifier(new ASN1ObjectIdentifier(signatureAlgoId), DERNull.INSTANCE));
			// sign() returns the engine to its state right after initSign.
			byte realSignature[] = signature.sign();
			DEROctetString signatureValue = new DEROctetString(realSignature);
			// Push the signature in now that it has been computed
			signerInfoSequence.add(signatureValue);

			// And populate the signed data field
			ASN1EncodableVector signedDataSequence = new ASN1EncodableVector();
			ASN1Integer signedDataVersion = new ASN1Integer(1);
			signedDataSequence.add(signedDataVersion);
			signedDataSequence.add(digestAlgorithmSet);
			signedDataSequence.add(contentInfo);
			// The certificate chain goes into a context-specific object with tag 0
			DERTaggedObject certChainTag = new DERTaggedObject(false, 0, certificates);

			signedDataSequence.add(certChainTag);
			// The revocation lists go into a context-specific object with tag 1
			if (crls.length > 0) {
				ASN1EncodableVector revocations = new ASN1EncodableVector();
				for (int i = 0; i < crls.length; i++) {
					ASN1InputStream reader = new ASN1InputStream(new ByteArrayInputStream(((X509CRL) crls[i]).getEncoded()));
					revocations.add(reader.readObject());
				}
				DERSet revocationSet = new DERSet(revocations);
				// When present, these lists also appear in the signed attribute built above.
				DERTaggedObject revocationTag = new DERTaggedObject(false, 1, revocationSet);
				signedDataSequence.add(revocationTag);
			}
			// Set holding the single signer info
			DERSequence signerInfoSetSequence = new DERSequence(signerInfoSequence);
			// The set holds exactly one signer info.
			DERSet signerInfoSharedByAllSigner = new DERSet(signerInfoSetSequence);
			signedDataSequence.add(signerInfoSharedByAllSigner);
			// Now generate the outer content information layer
			ASN1EncodableVector contentSequence = new ASN1EncodableVector();
			ASN1ObjectIdentifier signedData = new ASN1ObjectIdentifier("1.2.840.113549.1.7.2");
			contentSequence.add(signedData);
			// The signed data goes into a context-specific element with tag 0
			DERTaggedObject signedDataContent = new DERTaggedObject(0, new DERSequence(signedDataSequence));
			contentSequence.add(signedDataContent);
			ByteArrayOutputStream safeBaos = new ByteArrayOutputStream();
			ASN1OutputStream contentDelivery = ASN1OutputStream.create(safeBaos, ASN1Encoding.DER);
			DERSequence contentWrapperSequence = new DERSequence(contentSequence);
			contentDelivery.writeObject(contentWrapperSequence);
			contentDelivery.close();
			return safeBaos.toByteArray();
		} catch (IOException e) {
			// The stack trace is printed before the error is rethrown with the original message.
			e.printStackTrace();
			throw new PDFException("Error creating PKCS#7 signature: " + e.getMessage());
		}
	}

	@Override
	public void write(int value) {
		// Only the low eight bits of the value are hashed.
		digest.update((byte) value);
	}

	@Override
	public void write(byte[] buffer) {
		// Each write variant goes straight into the digest, so bytes are hashed in the order they
		// are written.
		digest.update(buffer);
	}

	@Override
	public void write(byte[] buffer, int offset, int length) {
		digest.update(buffer, offset, length);
	}
}
