package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.GrayColorSpace;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.MarkedContentState;
import com.solvalio.android.pdfViewer.render.ResourceMap;

/**
 * Makes the image of an image XObject or inline image: JPEG 2000 and JBIG2 data get their own
 * decoders, everything else (JPEG and raw samples) is a StreamImage. The colour space, the mask
 * and the optional content group of the image are resolved here.
 */
public class ImageFactory {

	public BaseImage createImage(PdfStream imageObj, ResourceMap res, DocumentContext dc) throws PDFException {
		ColorSpace colorSpace = null;
		// A stencil mask (/ImageMask true) keeps a null colour space, which the renderer paints in
		// the paint's colour.
		if (!PdfNumbers.toBooleanOrDefault(imageObj.get("ImageMask"), false)) {
			PdfObject csObj = imageObj.get("ColorSpace");
			// JPEG 2000 data may carry its own colour space; other images default to gray
			colorSpace = csObj != null ? dc.getColorSpaceFactory().getColorSpace(csObj, res, dc) : GrayColorSpace.getInstance();
		}

		// The colour space is resolved first because a colour-key mask takes its component count
		// from it. /Mask wins over /SMask, and an /SMask that is not a stream is ignored.
		ImageMask mask = null;
		if (imageObj.get("Mask") != null) {
			mask = new ImageMask(imageObj, false, colorSpace);
		} else if (imageObj.get("SMask") instanceof PdfStream) {
			mask = new ImageMask(imageObj, true, colorSpace);
		}

		BaseImage image;
		if (imageObj.hasFilter("JPXDecode")) {
			image = new Jpeg2000Image(imageObj, mask);
		} else if (imageObj.hasFilter("JBIG2Decode")) {
			// A JBIG2 image gets neither the mask nor the resolved colour space; Jbig2Image reads
			// /ImageMask itself.
			image = new Jbig2Image(imageObj);
		} else {
			image = new StreamImage(imageObj, colorSpace, mask);
		}

		PdfObject oc = imageObj.get("OC");
		// Only a dictionary /OC is used; any other value sets no optional content state.
		if (oc instanceof PdfDictionary) {
			image.setOptionalContentState(new MarkedContentState((PdfDictionary) oc, dc.getOptionalContent()));
		}
		return image;
	}
}
