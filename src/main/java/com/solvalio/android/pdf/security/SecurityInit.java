package com.solvalio.android.pdf.security;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Installs the Bouncy Castle provider under the name "BC", which signature validation asks for.
 * A platform provider of that name (Android ships a stripped one) is replaced.
 */
public class SecurityInit {
	private static boolean registered;

	public static synchronized void register() {
		if (registered) {
			return;
		}
		try {
			Provider existing = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
			// The provider is replaced only when the one under that name is not the full Bouncy
			// Castle class. removeProvider comes first because addProvider does not add a name
			// that is already installed.
			if (!(existing instanceof BouncyCastleProvider)) {
				Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
				Security.addProvider(new BouncyCastleProvider());
			}
			// Left unset after a SecurityException, so the next call tries again.
			registered = true;
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}
}
