package com.solvalio.android.pdfViewer.colorspace;

/**
 * YCCK conversion. The JPEG YCbCr inverse gives inverted CMY values, which are packed as RGB.
 * Input pixels are packed the same way: Y, Cb and Cr in the low three bytes, K in the top byte.
 */
public class YcckConverter {
	
	public static int[]  convertYcckToRgb(int[] ycckData) {
		int ycck[] = new int[4];
		int cmyk[] = new int[4];
		
		int[] rgbArray = new int[ycckData.length];
		
		for (int i = 0; i < ycckData.length; i++) {
			ycck[0] = (ycckData[i] >> 16) & 0xff;
			ycck[1] = (ycckData[i] >> 8) & 0xff;
			ycck[2] = ycckData[i] & 0xff;
			ycck[3] = ycckData[i] >>> 24;
		
			cmyk[0] = Math.max(0, Math.min(255, (int)(255.0 - (ycck[0] + 1.402 * (ycck[2] - 128)))));
			cmyk[1] = Math.max(0, Math.min(255, (int)(255.0 - (ycck[0] - 0.34414 * (ycck[1] - 128) - 0.71414 * (ycck[2] - 128)))));
			cmyk[2] = Math.max(0, Math.min(255, (int)(255.0 - (ycck[0] + 1.772 * (ycck[1] - 128)))));
			// K is copied here but not used in the packed pixel.
			cmyk[3] = ycck[3];
			
			rgbArray[i] = 0xff000000 | (cmyk[0] << 16) | (cmyk[1] << 8) | cmyk[2];
		}
		
		return rgbArray;
	}

}
