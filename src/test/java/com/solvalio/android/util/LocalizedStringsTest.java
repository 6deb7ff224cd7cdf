/*
 * Looks up display strings by key, checking two known keys and one unknown key.
 */
package com.solvalio.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalizedStringsTest {

	@Test
	public void findsKeysFromStringsXmlAndFallsBackToEmpty() {
		assertEquals("Cancel", LocalizedStrings.getString("cancel"));
		assertEquals("Enter a file name...", LocalizedStrings.getString("enterfilename..."));
		// An unknown key yields the empty string, and the lookup neither returns null nor throws.
		assertEquals("", LocalizedStrings.getString("no such key"));
	}
}
