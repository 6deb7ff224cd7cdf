package com.solvalio.android.pdf;

/**
 * The access permissions of an encrypted document, from the /P entry of its /Encrypt dictionary.
 * The owner password grants everything.
 */
public class PDFPermissions
{
	/**
	 * This is bit 6 of /P, counted from 1; 1 << 5 is 32.
	 */
	private static final int MODIFY_ANNOTS = 1 << 5;
	/**
	 * This is bit 9 of /P, counted from 1; 1 << 8 is 256.
	 */
	private static final int FILL_FORM_FIELDS = 1 << 8;

	private final int flags;
	private final boolean owner;

	/**
	 * When owner is true, every permission is granted whatever flags holds.
	 */
	public PDFPermissions(int flags, boolean owner)
	{
		this.flags = flags;
		this.owner = owner;
	}

	public boolean ownerPasswordEntered()
	{
		return owner;
	}

	public boolean isModifyAnnotsAllowed()
	{
		return owner || (flags & MODIFY_ANNOTS) != 0;
	}

	/**
	 * Filling in form fields is allowed by bit 9, and also by bit 6, which allows modifying
	 * annotations and filling in fields.
	 */
	public boolean isFillFormFieldsAllowed()
	{
		return owner || (flags & (FILL_FORM_FIELDS | MODIFY_ANNOTS)) != 0;
	}
}
