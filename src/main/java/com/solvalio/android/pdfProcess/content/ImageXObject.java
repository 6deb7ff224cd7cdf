/*
 * Builds PDF image XObject streams, either from an Android Bitmap or from raw sample bytes, and
 * fills the image dictionary keys Type, Subtype, Width, Height, ColorSpace and BitsPerComponent.
 * Bitmap pixels are either deflated as 8-bit RGB rows or handed to the Bitmap's own JPEG
 * compressor. When the bitmap has alpha, the alpha bytes are deflated into a separate 8-bit gray
 * image that is attached under SMask. Resolution lives in Java fields outside the dictionary. With
 * the pixel sizes read back from Width and Height, it gives the physical size in inches.
 */
package com.solvalio.android.pdfProcess.content;

import android.graphics.Bitmap;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.content.PDFObjectStore;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfProcess.ImageParam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

public class ImageXObject extends PdfStream {
	public static final int MODE_FLATE = 0;
	public static final int MODE_JPEG = 1;
	public static final int MODE_GRAY = 2;
	private static final int MODE_UNSET = -1;

	/**
	 * Dots per inch, 72 by default, so one pixel maps to one point unless a constructor or
	 * setResolution sets another value.
	 */
	private float resolutionX = 72;
	private float resolutionY = 72;

	/**
	 * Bare stream with no keys, used by the mask builders to make the SMask image.
	 */
	private ImageXObject() {
		super();
	}

	public ImageXObject(Bitmap image, int dpiX, int dpiY, int mode,
			float quality) throws IOException, PDFException {
		super();

		put("Type", new PdfName("XObject"));
		put("Subtype", new PdfName("Image"));
		put("Width", new PdfInteger(image.getWidth()));
		put("Height", new PdfInteger(image.getHeight()));

		// Any mode other than MODE_JPEG goes through writeRgbImage, MODE_GRAY included, and is
		// stored as deflated 8-bit RGB.
		if (mode == MODE_JPEG)
			writeJpegImage(image, quality);
		else
			writeRgbImage(image);

		// Set after the image data is written; dpiX and dpiY become the resolution in dots per
		// inch.
		resolutionX = dpiX;
		resolutionY = dpiY;
	}

	/**
	 * Wraps an existing dictionary and document; copy uses it to duplicate an image.
	 */
	private ImageXObject(PdfDictionary dict, PDFObjectStore doc) {
		super(dict, doc);
	}

	public ImageXObject(byte[] data, int width, int height, ImageParam params)
			throws PDFException {
		super();

		// A null params is replaced by a default ImageParam, and its getCompression value picks
		// the color space below.
		if (params == null)
			params = new ImageParam();

		put("Type", new PdfName("XObject"));
		put("Subtype", new PdfName("Image"));
		put("Width", new PdfInteger(width));
		put("Height", new PdfInteger(height));
		resolutionX = 72;
		resolutionY = 72;

		// MODE_GRAY declares 1-bit DeviceGray, so data must already hold packed bits, with each
		// row padded to a whole byte as PDF images require. Every other value declares 3 bytes per
		// pixel of RGB.
		if (params.getCompression() == MODE_GRAY) {
			put("ColorSpace", new PdfName("DeviceGray"));
			put("BitsPerComponent", new PdfInteger(1));
		} else {
			put("ColorSpace", new PdfName("DeviceRGB"));
			put("BitsPerComponent", new PdfInteger(8));
		}

		// The bytes are stored as given; this constructor names no filter and does no compression.
		setData(data);
	}

	private void writeRgbImage(Bitmap image) throws PDFException, IOException {
		put("ColorSpace", new PdfName("DeviceRGB"));
		put("BitsPerComponent", new PdfInteger(8));

		ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
		DeflaterOutputStream out = new DeflaterOutputStream(dataBuffer);

		// Pixels are read and written one row at a time, so memory stays at width*3 bytes plus
		// width ints instead of a full copy of the image.
		byte[] samples = new byte[image.getWidth() * 3];
		int[] buffer = new int[image.getWidth()];

		ByteArrayOutputStream maskBuffer = null;
		DeflaterOutputStream mask = null;
		byte[] masks = null;
		if (image.hasAlpha()) {
			maskBuffer = new ByteArrayOutputStream();
			mask = new DeflaterOutputStream(maskBuffer);
			masks = new byte[image.getWidth()];
		}

		for (int row = 0; row < image.getHeight(); row++) {
			image.getPixels(buffer, 0, image.getWidth(), 0, row,
					image.getWidth(), 1);

			for (int i = 0; i < image.getWidth(); i++) {
				// Splits each packed ARGB int into its bytes, for example 0x80FF4020 gives red
				// 0xFF, green 0x40, blue 0x20, and alpha 0x80 for the mask.
				samples[i * 3] = (byte) ((buffer[i] >> 16) & 0xff & 0xff);
				samples[i * 3 + 1] = (byte) ((buffer[i] >> 8) & 0xff & 0xff);
				samples[i * 3 + 2] = (byte) (buffer[i] & 0xff & 0xff);

				if (masks != null)
					masks[i] = (byte) ((buffer[i] >> 24) & 0xff & 0xff);
			}

			out.write(samples);

			if (masks != null) {
				mask.write(masks);
			}
		}

		// finish flushes the deflater's last block; without it the byte array would hold a
		// truncated stream.
		out.finish();
		setFilteredData(dataBuffer.toByteArray(), "FlateDecode");

		if (mask != null) {
			mask.finish();
			createAlphaMask(maskBuffer.toByteArray(), image.getWidth(),
					image.getHeight());
		}
	}

	private void writeJpegImage(Bitmap image, float quality)
			throws PDFException, IOException {
		// JPEG carries no alpha, so the alpha channel is pulled out first and kept as an SMask
		// image beside the JPEG data.
		if (image.hasAlpha()) {
			ByteArrayOutputStream maskBuffer = new ByteArrayOutputStream();
			DeflaterOutputStream mask = new DeflaterOutputStream(maskBuffer);
			byte[] masks = new byte[image.getWidth()];

			int[] buffer = new int[image.getWidth()];
			for (int row = 0; row < image.getHeight(); row++) {
				image.getPixels(buffer, 0, image.getWidth(), 0, row,
						image.getWidth(), 1);

				for (int i = 0; i < image.getWidth(); i++) {
					masks[i] = (byte) ((buffer[i] >> 24) & 0xff & 0xff);
				}

				mask.write(masks);
			}

			mask.finish();
			createAlphaMask(maskBuffer.toByteArray(), image.getWidth(),
					image.getHeight());
		}

		put("ColorSpace", new PdfName("DeviceRGB"));
		put("BitsPerComponent", new PdfInteger(8));

		ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();

		// quality is a fraction scaled to Bitmap's 0..100 range and truncated, for example 0.85
		// gives 85.
		image.compress(Bitmap.CompressFormat.JPEG, (int) (100 * quality),
				dataBuffer);

		setFilteredData(dataBuffer.toByteArray(), "DCTDecode");
	}

	private void createAlphaMask(byte[] buffer, int width, int height)
			throws PDFException {
		// The mask is an 8-bit DeviceGray image of the same size as the main image, with one
		// deflated alpha byte per pixel, and it is linked from this image's SMask key.
		ImageXObject smask = new ImageXObject();
		smask.put("Type", new PdfName("XObject"));
		smask.put("Subtype", new PdfName("Image"));
		smask.put("Width", new PdfInteger(width));
		smask.put("Height", new PdfInteger(height));
		smask.put("ColorSpace", new PdfName("DeviceGray"));
		smask.put("BitsPerComponent", new PdfInteger(8));

		smask.setFilteredData(buffer, "FlateDecode");

		putObject("SMask", smask);
	}

	private boolean isColorKeyMask(byte[] Rs, byte[] Gs, byte[] Bs) {
		return Rs.length == 2
				&& ((Rs[0] == 0x00 && Gs[0] == 0x00 && Bs[0] == 0x00
						&& Rs[1] == (byte) 0xff && Gs[1] == (byte) 0xff && Bs[1] == (byte) 0xff) || (Rs[1] == 0x00
						&& Gs[1] == 0x00 && Bs[1] == 0x00
						&& Rs[0] == (byte) 0xff && Gs[0] == (byte) 0xff
						&& Bs[0] == (byte) 0xff));
	}

	private void writeAlphaMask(Bitmap image) throws PDFException, IOException {
		if (image.hasAlpha()) {
			ImageXObject smask = new ImageXObject();
			smask.put("Type", new PdfName("XObject"));
			smask.put("Subtype", new PdfName("Image"));
			smask.put("Width", new PdfInteger(image.getWidth()));
			smask.put("Height", new PdfInteger(image.getHeight()));
			smask.put("ColorSpace", new PdfName("DeviceGray"));
			smask.put("BitsPerComponent", new PdfInteger(8));

			ByteArrayOutputStream maskBuffer = new ByteArrayOutputStream();
			DeflaterOutputStream mask = new DeflaterOutputStream(maskBuffer);
			byte[] masks = new byte[image.getWidth()];

			int[] buffer = new int[image.getWidth()];
			for (int row = 0; row < image.getHeight(); row++) {
				image.getPixels(buffer, 0, image.getWidth(), 0, row,
						image.getWidth(), 1);

				for (int i = 0; i < image.getWidth(); i++) {
					masks[i] = (byte) ((buffer[i] >> 24) & 0xff & 0xff);
				}

				mask.write(masks);
			}

			mask.finish();

			smask.setFilteredData(maskBuffer.toByteArray(), "FlateDecode");
			putObject("SMask", smask);
		}
	}

	@Override
	public PdfObject copy() {
		// The copy shares the dictionary content through the wrapping constructor but has its
		// reference cleared. Resolution is not stored in the dictionary, so it is copied by hand.
		ImageXObject result = new ImageXObject(this, document);
		result.setReference(null);
		result.resolutionX = resolutionX;
		result.resolutionY = resolutionY;

		return result;
	}

	public void setResolution(float x, float y) {
		resolutionX = x;
		resolutionY = y;
	}

	public float getResolutionY() {
		return resolutionY;
	}

	/**
	 * Width in inches is pixels divided by dots per inch, for example 600 pixels at 300 dpi gives
	 * 2.0.
	 */
	public float getPhysicalWidth() throws PDFException {
		return getPixelWidth() / getResolutionX();
	}

	public float getResolutionX() {
		return resolutionX;
	}

	public float getPhysicalHeight() throws PDFException {
		return getPixelHeight() / getResolutionY();
	}

	public int getPixelWidth() throws PDFException {
		return PdfNumbers.toInt(get("Width"));
	}

	public int getPixelHeight() throws PDFException {
		return PdfNumbers.toInt(get("Height"));
	}

}
