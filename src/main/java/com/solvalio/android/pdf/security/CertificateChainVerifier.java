/*
 * Turns the certificates a signature carries into a path and checks it. buildPath walks from the
 * signer through issuers looked up by subject name in a CertStore. verifyPath then checks each
 * certificate's dates, its signature by the next one in the path and any given CRLs, and sets the
 * chain flags on the SignatureValidity. Trust is decided separately for the last certificate only,
 * against the system's certificate authority store.
 */
package com.solvalio.android.pdf.security;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SignatureValidity;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Builds a signer's certificate path from the certificates a signature carries, and checks it:
 * dates, each certificate's signature by the next, revocation, and whether the root is trusted.
 */
public class CertificateChainVerifier {

	/** The signer first, then each issuer found in the store, until a self-issued certificate. */
	public static Vector buildPath(X509Certificate signer, CertStore store) throws CertStoreException {
		// The path always holds at least the signer, so verifyPath can take its last element.
		Vector path = new Vector();
		X509Certificate current = signer;
		path.add(current);
		while (!current.getIssuerX500Principal().equals(current.getSubjectX500Principal())) {
			X509CertSelector selector = new X509CertSelector();
			// Issuers are found by subject name only. When several match, the first one the store
			// returns is taken.
			selector.setSubject(current.getIssuerX500Principal());
			Collection issuers = store.getCertificates(selector);
			if (issuers.isEmpty()) {
				break;
			}
			current = (X509Certificate) issuers.iterator().next();
			// A certificate already in the path means the issuers form a cycle, so the walk stops
			// there rather than looping forever.
			if (path.contains(current)) {
				break;
			}
			path.add(current);
		}
		return path;
	}

	public static void verifyPath(Vector path, CertStore store, Vector crls, SignatureValidity validity) throws PDFException {
		try {
			for (int i = 0; i < path.size(); i++) {
				X509Certificate certificate = (X509Certificate) path.get(i);
				certificate.checkValidity();
				// Each certificate is checked against the one after it, so the path must run from
				// the signer towards the root.
				X509Certificate issuer = i + 1 < path.size() ? (X509Certificate) path.get(i + 1) : null;
				if (issuer != null) {
					certificate.verify(issuer.getPublicKey());
				} else if (certificate.getIssuerX500Principal().equals(certificate.getSubjectX500Principal())) {
					certificate.verify(certificate.getPublicKey());
				}
				// A null crls skips the revocation check.
				if (crls != null) {
					for (int c = 0; c < crls.size(); c++) {
						if (((CRL) crls.get(c)).isRevoked(certificate)) {
							throw new PDFException("Certificate revoked: " + certificate.getSubjectX500Principal());
						}
					}
				}
			}
			// This is reached only when every certificate passed, because any failure throws
			// before it. A chain may therefore be valid without being trusted.
			validity.setValidCertificateChain(true);
			validity.setTrustedChain(isTrusted((X509Certificate) path.get(path.size() - 1)));
		} catch (GeneralSecurityException e) {
			throw new PDFException("Invalid certificate chain: " + e.getMessage());
		}
	}

	// The root is trusted when the system's store of certificate authorities holds it.
	private static boolean isTrusted(X509Certificate root) {
		try {
			KeyStore trustStore = KeyStore.getInstance("AndroidCAStore");
			trustStore.load(null, null);
			for (Enumeration aliases = trustStore.aliases(); aliases.hasMoreElements();) {
				Certificate trusted = trustStore.getCertificate((String) aliases.nextElement());
				// The root counts as trusted when it equals a store certificate or when a store
				// certificate's key verifies its signature, so an intermediate issued by a system
				// authority is trusted too.
				if (root.equals(trusted) || isIssuedBy(root, trusted)) {
					return true;
				}
			}
		} catch (Exception e) {
			// No system store: nothing is trusted.
		}
		return false;
	}

	private static boolean isIssuedBy(X509Certificate certificate, Certificate issuer) {
		if (!(issuer instanceof X509Certificate)
				|| !certificate.getIssuerX500Principal().equals(((X509Certificate) issuer).getSubjectX500Principal())) {
			return false;
		}
		try {
			certificate.verify(issuer.getPublicKey());
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}
}
