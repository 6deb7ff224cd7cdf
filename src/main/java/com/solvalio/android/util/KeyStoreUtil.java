/*
 * Loads and saves Java key stores from files, choosing the PKCS12 type by file suffix and the
 * platform default type otherwise.
 */
package com.solvalio.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class KeyStoreUtil {

	public static KeyStore loadKeyStore(File ksFile, String ksPassword) throws IOException, GeneralSecurityException {
		KeyStore ks = null;

		// Create a keystore based on the keystore file extension
		if (ksFile != null && (ksFile.getPath().endsWith("p12") || ksFile.getPath().endsWith("pfx"))) { //$NON-NLS-1$ //$NON-NLS-2$
			ks = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
		} else {
			ks = KeyStore.getInstance(KeyStore.getDefaultType());
		}

		// Without both a file and a password, the store is initialised empty rather than read.
		if (ksFile != null && ksPassword != null) {
			FileInputStream fis = new FileInputStream(ksFile);
			ks.load(fis, ksPassword.toCharArray());
			fis.close();
		} else {
			ks.load(null, null);
		}

		return ks;
	}

	public static void saveKeyStore(KeyStore ks, File keyStoreFile, char[] password) throws IOException, GeneralSecurityException {
		// Opening the stream creates or truncates the file before anything is written.
		FileOutputStream fos = new FileOutputStream (keyStoreFile);
		
		try {
			ks.store(fos, password);
		} catch (GeneralSecurityException e) {
			throw e;
		} finally {
			fos.close();
		}
	}
	
}
