/*
 * Signs two byte ranges of a 400-byte file with Pkcs7Signer and a generated self-signed key, then
 * checks the result with Pkcs7SignatureValidator the way a document does. The steps are
 * verifyObject on the signature, updateHash over the file in blocks with their offsets, and
 * verifyHash for the verdict. Changing a byte between the ranges keeps the signature valid, a
 * change inside a range breaks it, and bytes past the last range are reported as appended.
 */
package com.solvalio.android.pdf.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvalio.android.pdf.SignatureValidity;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdfProcess.signing.Pkcs7Signer;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

/** A detached PKCS#7 signature made by Pkcs7Signer, checked by Pkcs7SignatureValidator. */
public class Pkcs7SignatureTest {

	@Test
	public void signatureValidatesAndDetectsChangesAndAppendedContent() throws Exception {
		KeyStore store = selfSignedKeyStore();

		byte[] file = new byte[400];
		Arrays.fill(file, (byte) 'x');
		Vector ranges = new Vector();
		ranges.add(new ByteRange(0, 100));
		// Start and length pairs cover 0 to 99 and 150 to 399, matching the two write calls; bytes
		// 100 to 149 stay out, as a /Contents value would.
		ranges.add(new ByteRange(150, 250));

		Pkcs7Signer signer = new Pkcs7Signer(new SigningInformation(store, "me", "pw"), null, "SHA256", false);
		signer.write(file, 0, 100);
		signer.write(file, 150, 250);
		byte[] signature = signer.createPkcs7Signature();

		// Registered before any validator is built.
		SecurityInit.register();
		// As in a file's /Contents, zeros pad the signature.
		SignatureValidity valid = check(Arrays.copyOf(signature, signature.length + 100), ranges, file);
		assertTrue(valid.isAllValid());
		// The self-signed certificate leaves the chain untrusted even though the signature over
		// the ranges is valid.
		assertFalse(valid.isTrustedChain());
		assertFalse(valid.isContentAppended());

		// A byte between the ranges (where /Contents stands) is not signed.
		file[120] = 'y';
		// The unpadded signature is accepted as well.
		assertTrue(check(signature, ranges, file).isAllValid());

		file[10] = 'y';
		// Byte 10 lies in the first range, so the digest no longer matches; it is restored before
		// the next check.
		assertTrue(check(signature, ranges, file).isNotValid());
		file[10] = 'x';

		// The file now runs to 500 bytes, 100 past the end of the last range at 400.
		assertTrue(check(signature, ranges, Arrays.copyOf(file, 500)).isContentAppended());
	}

	/** A PKCS#12 store holding, under "me" with password "pw", a key and its self-signed certificate. */
	public static KeyStore selfSignedKeyStore() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Test Signer");
		long now = System.currentTimeMillis();
		// Valid from one minute before now to one hour after, so the certificate is in force while
		// the test runs; issuer and subject are the same name.
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.ONE, new Date(now - 60000), new Date(now + 3600000), name, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		KeyStore store = KeyStore.getInstance("PKCS12");
		// A KeyStore must be loaded before entries go in, and null loads an empty one.
		store.load(null, null);
		store.setKeyEntry("me", keys.getPrivate(), "pw".toCharArray(), new Certificate[] {certificate});
		return store;
	}

	private static SignatureValidity check(byte[] signature, Vector ranges, byte[] file) throws Exception {
		Pkcs7SignatureValidator validator = new Pkcs7SignatureValidator(signature, ranges);
		validator.verifyObject();
		// The file comes in blocks, as the document reads it.
		validator.updateHash(Arrays.copyOf(file, 200), 0, 200);
		validator.updateHash(Arrays.copyOfRange(file, 200, file.length), 200, file.length - 200);
		return validator.verifyHash();
	}
}
