package com.solvalio.android.pdf;

/**
 * Thrown when a PDF file or object cannot be read, written or used.
 */
public class PDFException extends Exception
{
	public PDFException(String message)
	{
		super(message);
	}

	/**
	 * The underlying failure is kept as the cause, so its stack trace is logged too.
	 */
	public PDFException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
