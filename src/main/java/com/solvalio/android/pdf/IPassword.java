package com.solvalio.android.pdf;

/**
 * Asked for passwords when an encrypted document does not open with the empty password.
 */
public interface IPassword
{
	/**
	 * These are the passwords to try on the document.
	 */
	String[] getPasswords();
}
