package com.solvalio.android.pdf.parser;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that can show its next byte without consuming it, and tells its position.
 */
public abstract class PeekInputStream extends InputStream
{
	/**
	 * The next byte, not consumed; -1 at the end.
	 */
	public abstract int peek() throws IOException;

	/**
	 * The offset of the next byte.
	 */
	public abstract long getPosition();
}
