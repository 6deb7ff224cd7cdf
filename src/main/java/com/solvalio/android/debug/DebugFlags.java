package com.solvalio.android.debug;

import android.util.Log;

/**
 * The debug switch and the report of unexpected exceptions.
 */
public class DebugFlags
{
	private static final String TAG = "Solvalio";

	private static boolean debug = false;

	public static boolean isDebug()
	{
		return debug;
	}

	public static void report(Throwable t)
	{
		// String.valueOf logs a missing message as the text null, and the throwable is logged
		// along with it.
		Log.e(TAG, String.valueOf(t.getMessage()), t);
	}
}
