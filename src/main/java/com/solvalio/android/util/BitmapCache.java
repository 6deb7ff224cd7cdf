/*
 * Decodes images from PDF streams into Android bitmaps while keeping a static tally that estimates
 * four bytes per pixel for each bitmap decoded or recycled here. loadBitmap picks a sample size
 * from that estimate and the free heap. On OutOfMemoryError it retries with repeatedly doubled
 * sample sizes. The tally only balances if bitmaps are released through recycle.
 */
package com.solvalio.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.parser.PdfNumbers;

import java.io.InputStream;

public class BitmapCache {
	private static double nativeBytes;
	
	private static double maxBytes = Runtime.getRuntime().maxMemory();

	
	public static double availableMemory() {
		double max = maxBytes;
		double usedBytes = Runtime.getRuntime().totalMemory();
		double unusedBytes = Runtime.getRuntime().freeMemory();
		if (Build.VERSION.SDK_INT < 11) {	// below API 11 the bitmap bytes tracked in nativeBytes are subtracted as well
			return max - (usedBytes - unusedBytes) - nativeBytes;
		}
		else {
			return max - (usedBytes - unusedBytes);
		}
	}
	
	private static int sampleSize(int width, int height) {		
		double available = availableMemory();	
		double requestedBytes = width * height * 4;
		int sampleSize = 1;
		
		// The image is downsampled when it would need over 40% of available memory: 2000 by 1500
		// needs 12,000,000 bytes, so with 20,000,000 available the ratio 1.5 rounds to 2.
		if (requestedBytes > available * 0.4) {
			sampleSize = (int)Math.round(requestedBytes / (available * 0.4));
			// A negative ratio comes from negative available memory; in that case one step per
			// 512,000 requested bytes is used instead.
			if (sampleSize < 0) {
				sampleSize = (int)requestedBytes / 512000;
			}
		}
		
		return sampleSize;
	}
	
	public static Bitmap loadBitmap(int width, int height, String ref, PdfStream imgData) throws PDFException
	{		
		InputStream input;
		Bitmap image = null;		
		int sampleSize = sampleSize(width, height);
				
		if (!PdfNumbers.isEmpty(ref)) {			
			input = imgData.openStream(ref, null);
		}
		else {
			input = imgData.openStream();
		}		
		
		try {		
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = sampleSize;
			image = BitmapFactory.decodeStream(input, null, opts);			
		} catch (OutOfMemoryError e) {
			// The first stream is partly consumed, so the retry opens the data again.
			image = retryDecode(sampleSize * 2, ref, imgData);
		}			
		
		if (image != null) {
			nativeBytes += image.getWidth() * image.getHeight() * 4;
		}
		
		return image;
	}
	
	private static Bitmap retryDecode(int sampleSize, String ref, PdfStream imgData) throws PDFException
	{	
		int retryCount = 0;
		Bitmap image = null;
		
		while (image == null) {
			retryCount++;
			try {		
				InputStream input;
				if (!PdfNumbers.isEmpty(ref)) {			
					input = imgData.openStream(ref, null);
				}
				else {
					input = imgData.openStream();
				}
				
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = sampleSize;
				
				image = BitmapFactory.decodeStream(input, null, opts);
				// data that decodes to nothing stays undecodable at any sample size
				break;
			}
			catch (OutOfMemoryError e) {
				// Gives up to eleven attempts in all, each at double the previous sample size,
				// before the error is rethrown.
				if (retryCount > 10) {
					throw e;
				}				
				
				sampleSize *= 2;				
			}
		}
		
		return image;
	}		
	
	public static Bitmap decodeStream(InputStream input) {
		Bitmap image = BitmapFactory.decodeStream(input);
		if (image != null) {
			nativeBytes += image.getWidth() * image.getHeight() * 4;
		}
		return image;
	}
	
	/**
	 * Subtracts the same per-pixel estimate that loadBitmap and decodeStream added, so the tally
	 * balances only for bitmaps counted by them.
	 */
	public static void recycle(Bitmap image) {
		if (image != null) {
			nativeBytes -= image.getWidth() * image.getHeight() * 4;
			image.recycle();
		}
	}
	
	public static void logMemory() {
		double javaApp = (double) Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		Log.i ("Max, java usage, native usage", PdfNumbers.toText(maxBytes) + " " + PdfNumbers.toText(javaApp) + " " + PdfNumbers.toText(nativeBytes));
	}
}
