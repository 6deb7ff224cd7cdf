package com.solvalio.android.pdf.errors;

import android.util.Log;

/**
 * Global settings for errors found while reading or rendering documents.
 */
public class PDFErrorHandling
{
	private static final String TAG = "PDFErrorHandling";

	private static boolean useSubstituteFont;

	public static void setUseSubstituteFont(boolean use)
	{
		useSubstituteFont = use;
	}

	/**
	 * Errors are logged, with the context text before the message.
	 */
	public static void addError(Throwable t, String context)
	{
		// The context goes first with no separator, so callers end it with their own; a null
		// message prints as "null".
		Log.e(TAG, context + t.getMessage(), t);
	}
}
