package com.solvalio.android.pdfProcess;

import com.solvalio.android.pdfProcess.content.ImageXObject;

/**
 * How the raw samples given to an image XObject are stored: ImageXObject.MODE_GRAY for 1-bit
 * gray, otherwise 8-bit RGB.
 */
public class ImageParam {
	/**
	 * Starts as ImageXObject.MODE_FLATE; no method here changes it.
	 */
	private int compression = ImageXObject.MODE_FLATE;

	public int getCompression() {
		return compression;
	}
}
