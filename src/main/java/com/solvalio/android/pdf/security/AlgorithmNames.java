package com.solvalio.android.pdf.security;

/**
 * The names that java.security knows the algorithms of a signature by, from their OIDs, so that
 * "digest" + "with" + "encryption" names a Signature.
 */
public class AlgorithmNames {

	/**
	 * The name concatenates with "with" and an encryption name, e.g. "SHA256withRSA".
	 */
	public static String getDigestName(String digestOid) {
		if (digestOid.equals("1.3.14.3.2.26")) {
			return "SHA1";
		} else if (digestOid.equals("2.16.840.1.101.3.4.2.1")) {
			return "SHA256";
		} else if (digestOid.equals("2.16.840.1.101.3.4.2.2")) {
			return "SHA384";
		} else if (digestOid.equals("2.16.840.1.101.3.4.2.3")) {
			return "SHA512";
		} else if (digestOid.equals("1.2.840.113549.2.5")) {
			return "MD5";
		}
		// An unknown OID is returned as given.
		return digestOid;
	}

	public static String getEncryptionName(String encryptionOid) {
		// The prefix covers rsaEncryption and all RSA-with-digest OIDs under it.
		if (encryptionOid.startsWith("1.2.840.113549.1.1.")) {
			// rsaEncryption and the RSA-with-digest identifiers
			return "RSA";
		} else if (encryptionOid.equals("1.2.840.10040.4.1") || encryptionOid.equals("1.2.840.10040.4.3")) {
			return "DSA";
		} else if (encryptionOid.equals("1.2.840.10045.2.1") || encryptionOid.startsWith("1.2.840.10045.4.")) {
			return "ECDSA";
		}
		return encryptionOid;
	}
}
