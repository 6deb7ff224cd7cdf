package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.GrayColorSpace;
import com.solvalio.android.pdfViewer.images.samples.OneBitStreamReader;
import com.solvalio.android.pdfViewer.images.samples.SampleReader;

import org.jpedal.jbig2.JBIG2Decoder;
import org.jpedal.jbig2.image.JBIG2Bitmap;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * A JBIG2 image (JBIG2Decode), decoded with its /JBIG2Globals by the JBIG2 library. JBIG2 marks
 * black with 1; the page bitmap is inverted to gray samples (0 black) and painted through the
 * one-bit sample path, as a gray image or as a stencil mask.
 */
public class Jbig2Image extends BaseImage {
	private PdfStream imageObj;
	private int width, height;
	private ColorSpace colorSpace;
	private double[] decode;

	public Jbig2Image(PdfStream imageObj) throws PDFException {
		this.imageObj = imageObj;
		width = PdfNumbers.toInt(imageObj.get(widthKey));
		height = PdfNumbers.toInt(imageObj.get(heightKey));
		// An /ImageMask image keeps a null colour space and is painted as a stencil.
		if (!PdfNumbers.toBooleanOrDefault(imageObj.get("ImageMask"), false)) {
			colorSpace = GrayColorSpace.getInstance();
		}
		decode = parseDecodeArray(imageObj.get(decodeKey));
	}

	@Override
	public SampleReader getSampleReader() throws PDFException {
		try {
			JBIG2Decoder decoder = new JBIG2Decoder();
			PdfStream globals = findGlobals(imageObj.get(decodeParmsKey));
			if (globals != null) {
				decoder.setGlobalData(globals.getStreamData());
			}
			try {
				decoder.decodeJBIG2(imageObj.getFilterData("JBIG2Decode"));
			} catch (Exception ex) {
				// the library reads an MMR region's end-of-block code as a further segment and
				// fails after the page is complete: a page that was decoded is kept
				if (decoder.findPageSegement(0) == null) {
					throw ex;
				}
			}
			JBIG2Bitmap page = decoder.getPageAsJBIG2Bitmap(0);
			byte[] rows = page.getData(true);
			int rowBytes = (width + 7) / 8;
			// A page of the image's width is used as decoded. Otherwise the rows are rebuilt bit
			// by bit, with a set bit meaning white. For a 12-pixel row, rowBytes is 2, and x = 10
			// sets 0x80 >> 2 = 0x20 in byte 1 of the row. Pixels outside the page also come out
			// white.
			if (page.getWidth() != width) {
				// repack to the image's width, pixels past the page white
				byte[] packed = new byte[rowBytes * height];
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						int black = x < page.getWidth() && y < page.getHeight() ? page.getPixel(x, y) : 0;
						if (black == 0) {
							packed[y * rowBytes + x / 8] |= 0x80 >> (x % 8);
						}
					}
				}
				rows = packed;
			}
			return new OneBitStreamReader(new DataInputStream(new ByteArrayInputStream(rows)), width, height);
		} catch (Exception ex) {
			// Any failure, library errors included, surfaces as a PDFException.
			throw new PDFException("Error decoding JBIG2 image", ex);
		}
	}

	/**
	 * The /JBIG2Globals stream of the decode parameters (a dictionary, or one per filter).
	 */
	private static PdfStream findGlobals(PdfObject parms) throws PDFException {
		if (parms instanceof PdfDictionary) {
			PdfObject g = ((PdfDictionary) parms).get("JBIG2Globals");
			return g instanceof PdfStream ? (PdfStream) g : null;
		}
		// With one entry per filter, the first entry that holds a /JBIG2Globals stream wins.
		// Nested arrays are searched too.
		if (parms instanceof PdfArray) {
			for (int i = 0; i < ((PdfArray) parms).size(); i++) {
				PdfStream g = findGlobals(((PdfArray) parms).get(i));
				if (g != null) {
					return g;
				}
			}
		}
		return null;
	}

	@Override
	public ImageMask getMask() {
		// ImageFactory never passes a mask to a JBIG2 image.
		return null;
	}

	@Override
	public double[] getDecodeArray() {
		return decode;
	}

	@Override
	public ColorSpace getColorSpace() {
		return colorSpace;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}
}
