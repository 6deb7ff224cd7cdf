package com.solvalio.android.pdf.security;

/** The object identifiers that a PKCS#7 signature names its algorithms by. */
public class AlgorithmOids {

	/** The digest algorithm's OID, from a name such as "SHA256" or "SHA-256". */
	public static String getDigestAlgorithmOid(String hashName) {
		// Case and hyphens are ignored, so "sha-256" matches "SHA256".
		String name = hashName.toUpperCase().replace("-", "");
		if (name.equals("SHA1")) {
			return "1.3.14.3.2.26";
		} else if (name.equals("SHA256")) {
			return "2.16.840.1.101.3.4.2.1";
		} else if (name.equals("SHA384")) {
			return "2.16.840.1.101.3.4.2.2";
		} else if (name.equals("SHA512")) {
			return "2.16.840.1.101.3.4.2.3";
		} else if (name.equals("MD5")) {
			return "1.2.840.113549.2.5";
		}
		// Unlike AlgorithmNames, an unknown name throws instead of passing through.
		throw new IllegalArgumentException("Unknown digest algorithm " + hashName);
	}

	/** The key algorithm's OID, from the name a key gives ("RSA", "DSA", "EC"). */
	public static String getEncryptionAlgorithmOid(String keyAlgorithm) {
		String name = keyAlgorithm.toUpperCase();
		if (name.equals("RSA")) {
			return "1.2.840.113549.1.1.1";
		} else if (name.equals("DSA")) {
			return "1.2.840.10040.4.1";
		} else if (name.equals("EC") || name.equals("ECDSA")) {
			// "EC" is the name Java keys give. Both it and "ECDSA" map to the EC public key OID.
			return "1.2.840.10045.2.1";
		}
		throw new IllegalArgumentException("Unknown key algorithm " + keyAlgorithm);
	}
}
