package com.solvalio.android.pdf;

/**
 * Thrown when the document's permissions forbid a change.
 */
public class PDFPermissionException extends PDFException
{
	/**
	 * Because this is a PDFException, code that catches PDFException also catches permission
	 * refusals.
	 */
	public PDFPermissionException(String message)
	{
		super(message);
	}
}
