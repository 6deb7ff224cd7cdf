package com.solvalio.android.pdfProcess.signing;

import b.b.f.ad;
import b.b.f.bc;
import b.b.f.g.n;
import b.b.f.ib;
import b.b.f.k.kb;
import b.b.f.k.q;
import b.b.f.k_2;
import b.b.f.l_2;
import b.b.f.nb;
import b.b.f.r_2;
import b.b.f.ub;
import b.b.f.wc;
import b.b.f.x_2;
import b.b.f.yb;
import b.b.f.zb;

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

/**
 * Signs PDF content as a PKCS#7 signature: bytes written to this stream only update the document
 * digest, and createPkcs7Signature then wraps that digest in a SignedData structure.
 */
public class Pkcs7Signer extends OutputStream {
	private Certificate[] certificateChain;
	private CRL[] crls;
	private Certificate signerCertificate;
	private String hashAlgorithm;
	private Signature signature;
	private MessageDigest digest;
	private String keyAlgorithm;

	public Pkcs7Signer(SigningInformation sigInfo, CRL[] revocations, String sigAlgorithm, boolean isLtvProfile)
			throws GeneralSecurityException {
		PrivateKey privateKey = sigInfo.getPrivateKey();
		Certificate[] certificates = sigInfo.getCertificateChain();
		hashAlgorithm = sigAlgorithm;
		keyAlgorithm = privateKey.getAlgorithm();
		digest = MessageDigest.getInstance(hashAlgorithm);
		// The signature algorithm name is built as "<hash>with<key algorithm>", so the hash name
		// passed in must match the spelling the Signature provider expects.
		signature = Signature.getInstance(hashAlgorithm + "with" + privateKey.getAlgorithm());
		signature.initSign(privateKey);
		signerCertificate = sigInfo.getSignerCertificate();
		// Keep copies of the certificate chain and the revocation lists
		certificateChain = new Certificate[certificates.length];
		System.arraycopy(certificates, 0, certificateChain, 0, certificates.length);
		// A null revocation array is stored as an empty array, so later code tests only the
		// length.
		if (revocations == null) {
			crls = new CRL[0];
		} else {
			crls = new CRL[revocations.length];
			System.arraycopy(revocations, 0, crls, 0, revocations.length);
		}
	}

	private r_2 readAsn1Element(byte[] elementBytes) throws PDFException {
		try {
			ib source = new ib(new ByteArrayInputStream(elementBytes));
			nb sequence = (nb) source.dd();

			// Determine which entity index, 2 or 3, to return: a tagged first element
			// shifts the following elements by one
			int entityIndex = 2;
			// The first element is moved up by one index when it is a zb, so the element read is
			// at index 3 instead of 2.
			if (sequence.e(0) instanceof zb) {
				entityIndex++;
			}

			r_2 output = (r_2) sequence.e(entityIndex);
			return output;
		} catch (IOException e) {
			throw new PDFException("Error reading from byte array.");
		}
	}

	public byte[] createPkcs7Signature() throws GeneralSecurityException, PDFException {
		try {
			// This call finishes and resets the digest, so only bytes written since construction
			// or the last call are covered, and a second call signs a different digest.
			byte[] documentDigestValue = digest.digest();
			// Create the digest algorithms set
			bc digestAlgorithms = new bc();
			String hashAlgorithmOid = AlgorithmOids.getDigestAlgorithmOid(hashAlgorithm);
			k_2 hashAlgoOid = new k_2(hashAlgorithmOid);
			// Algorithm identifier without parameters
			kb digestAlgoId = new kb(hashAlgoOid, null);
			digestAlgorithms.b(digestAlgoId);

			l_2 digestAlgorithmSet = new l_2(digestAlgorithms);
			// The outer content info carries only the data type OID and no content, so the signed
			// document bytes are not embedded.
			k_2 dataId = new k_2("1.2.840.113549.1.7.1");
			yb contentInfo = new yb(dataId);
			// Parse the encoded certificates of the chain back into ASN.1 objects
			bc certificateChainSequence = new bc();
			for (int i = 0; i < certificateChain.length; i++) {
				ib reader = new ib(new ByteArrayInputStream(certificateChain[i].getEncoded()));
				certificateChainSequence.b(reader.dd());
			}

			l_2 certificates = new l_2(certificateChainSequence);

			// Create the signer info sequence
			bc signerInfoSequence = new bc();
			// The first element is the version number
			signerInfoSequence.b(new x_2(1));
			// The second is the signer cert issuer and serial number.
			// The issuer is read back from the encoded TBS certificate
			nb tbsCertificate = (nb) readAsn1Element(((X509Certificate) signerCertificate).getTBSCertificate());
			q certificateIssuer = new q(tbsCertificate);
			x_2 serialNumber = new x_2(((X509Certificate) signerCertificate).getSerialNumber());
			n signerIssuer = new n(certificateIssuer, serialNumber);
			signerInfoSequence.b(signerIssuer);
			// The digest algorithm follows
			k_2 digestAlgOid = new k_2(hashAlgorithmOid);
			kb digestAlgorithm = new kb(digestAlgOid, new b.b.f.kb());
			signerInfoSequence.b(digestAlgorithm);

			// Now create the signed attributes
			bc authDataSequence = new bc();
			// Content type
			k_2 contentTypeId = new k_2("1.2.840.113549.1.9.3");
			bc contentTypeSet = new bc();
			contentTypeSet.b(contentTypeId);
			k_2 dataOid = new k_2("1.2.840.113549.1.7.1");
			l_2 dataType = new l_2(dataOid);
			contentTypeSet.b(dataType);
			yb contentTypeSequence = new yb(contentTypeSet);
			authDataSequence.b(contentTypeSequence);
			// Signing time
			bc signingTimeSequence = new bc();
			k_2 signingTimeId = new k_2("1.2.840.113549.1.9.5");
			signingTimeSequence.b(signingTimeId);
			Date now = new Date();
			ub signingTime = new ub(now);
			l_2 signingTimeSet = new l_2(signingTime);
			signingTimeSequence.b(signingTimeSet);
			yb signingTimeAttrSequence = new yb(signingTimeSequence);
			authDataSequence.b(signingTimeAttrSequence);
			// Message digest of the document
			bc messageDigestSequence = new bc();
			k_2 messageDigestOid = new k_2("1.2.840.113549.1.9.4");
			messageDigestSequence.b(messageDigestOid);
			l_2 messageDigest = new l_2(new ad(documentDigestValue));
			messageDigestSequence.b(messageDigest);
			yb messageDigestAttrSequence = new yb(messageDigestSequence);
			authDataSequence.b(messageDigestAttrSequence);
			// Embed the revocation lists as a signed attribute
			if (crls.length > 0) {
				bc revocationInfoSequence = new bc();
				revocationInfoSequence.b(new k_2("1.2.840.113583.1.1.8"));
				bc crlBulk = new bc();
				for (int i = 0; i < crls.length; i++) {
					crlBulk.b(new ib(new ByteArrayInputStream(((X509CRL) crls[i]).getEncoded())).dd());
				}
				revocationInfoSequence.b(new l_2(new yb(new zb(true, 0, new yb(crlBulk)))));
				authDataSequence.b(new yb(revocationInfoSequence));
			}

			// The same attribute list is wrapped twice, once tagged for the signer info and once
			// as a plain set to be encoded and signed.
			l_2 attrSet = new l_2(authDataSequence);
			signerInfoSequence.b(new zb(false, 0, attrSet));
			// The encoded attribute set is what gets signed
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			wc asn1 = new wc(baos);
			l_2 sigSet = new l_2(authDataSequence);
			asn1.cb(sigSet);
			asn1.close();
			// Push this through the signature engine
			byte signedPayload[] = baos.toByteArray();
			// The signature covers the encoded attribute set, which includes the document digest,
			// rather than the document bytes directly.
			signature.update(signedPayload);
			String signatureAlgoId = AlgorithmOids.getEncryptionAlgorithmOid(keyAlgorithm);
			signerInfoSequence.b(new kb(new k_2(signatureAlgoId), new b.b.f.kb()));
			// The algorithm identifier is appended before sign() runs, but it still comes before
			// the signature value in the sequence, which is the order the signer info needs.
			byte realSignature[] = signature.sign();
			ad signatureValue = new ad(realSignature);
			// Push the signature in now that it has been computed
			signerInfoSequence.b(signatureValue);

			// And populate the signed data field
			bc signedDataSequence = new bc();
			x_2 signedDataVersion = new x_2(1);
			signedDataSequence.b(signedDataVersion);
			signedDataSequence.b(digestAlgorithmSet);
			signedDataSequence.b(contentInfo);
			// The certificate chain goes into a context-specific object with tag 0
			zb certChainTag = new zb(false, 0, certificates);

			signedDataSequence.b(certChainTag);
			// The revocation lists go into a context-specific object with tag 1
			if (crls.length > 0) {
				bc revocations = new bc();
				for (int i = 0; i < crls.length; i++) {
					ib reader = new ib(new ByteArrayInputStream(((X509CRL) crls[i]).getEncoded()));
					revocations.b(reader.dd());
				}
				l_2 revocationSet = new l_2(revocations);
				zb revocationTag = new zb(false, 1, revocationSet);
				signedDataSequence.b(revocationTag);
			}
			// Set holding the single signer info
			yb signerInfoSetSequence = new yb(signerInfoSequence);
			l_2 signerInfoSharedByAllSigner = new l_2(signerInfoSetSequence);
			signedDataSequence.b(signerInfoSharedByAllSigner);
			// Now generate the outer content information layer
			bc contentSequence = new bc();
			k_2 signedData = new k_2("1.2.840.113549.1.7.2");
			contentSequence.b(signedData);
			// The signed data goes into a context-specific element with tag 0
			zb dataZb = new zb(0, new yb(signedDataSequence));
			contentSequence.b(dataZb);
			ByteArrayOutputStream safeBaos = new ByteArrayOutputStream();
			wc contentDelivery = new wc(safeBaos);
			yb contentWrapperSequence = new yb(contentSequence);
			contentDelivery.cb(contentWrapperSequence);
			contentDelivery.close();
			return safeBaos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			throw new PDFException("Error creating PKCS#7 signature: " + e.getMessage());
		}
	}

	@Override
	public void write(int value) {
		digest.update((byte) value);
	}

	@Override
	public void write(byte[] buffer) {
		digest.update(buffer);
	}

	@Override
	public void write(byte[] buffer, int offset, int length) {
		digest.update(buffer, offset, length);
	}
}
