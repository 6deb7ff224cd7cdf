/*
 * Inflates zlib-compressed data in one of two ways: as a stream, wrapped around an inflating
 * source with an optional predictor stage on top, or in one pass over a byte array through
 * inflate.
 */
package com.solvalio.android.pdf.filter;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.parser.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class FlateDecoder extends BufferedDecoderStream {
	public FlateDecoder(InputStream ins, PdfDictionary params) throws PDFException {
		super(new FlateInputStream(ins));

		if (params != null) {
			source = new PredictorInputStream(source, params);
		}
	}

	@Override
	protected int fill(byte[] outbuf) throws IOException {
		return source.read(outbuf);
	}

	public static byte[] inflate(byte[] src, PdfDictionary params) throws PDFException {
		byte[] orig = src;

		// Arrays of zero or one byte are returned as given, with no predictor decoding.
		if (src.length > 1) {
			try {
				Inflater dec = new Inflater();
				dec.setInput(src);
				src = StreamUtils.inflateAll(dec, Math.max(512, src.length));
			} catch (OutOfMemoryError me) {
				throw me;
			} catch (Throwable t) {
				src = StreamUtils.readStreamUnbuffered(new InflaterInputStream(new ByteArrayInputStream(orig)), Math.max(512, orig.length));
			}

			if (params != null) {
				PredictorDecoder pr = new PredictorDecoder();
				src = pr.decode(src, params);
			}
		}
		return src;
	}
}
