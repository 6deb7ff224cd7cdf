package com.solvalio.android.pdfViewer.render;

/**
 * The text state a font needs to lay out text: character and word spacing and text rise in
 * unscaled text space units, horizontal scaling (Tz / 100) and the text render mode.
 */
public class FontContext {
	public double charSpacing;
	public double wordSpacing;
	/**
	 * Starts at 1, the Tz 100 default; the other fields start at 0.
	 */
	public double horizontalScale = 1;
	public double textRise;
	public int renderMode;
}
