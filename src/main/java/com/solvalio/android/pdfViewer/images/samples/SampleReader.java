/*
 * Reads uncompressed image rows from a stream and hands each decoded row to a RowPainter. paintTo
 * allocates one packed byte row and one int array per component, then skips the rows above the
 * canvas clip. For each clipped row it reads the bytes, has the subclass's readRow unpack them
 * into samples[component][column] and calls the painter. The same buffers serve every row.
 */
package com.solvalio.android.pdfViewer.images.samples;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.parser.PdfNumbers;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class SampleReader {

	protected DataInputStream input;
	protected int width, height;
	protected int bitsPerComponent;
	protected int componentCount;

	protected int offset = 0;

	public SampleReader(DataInputStream input, int width, int height,
			int bitsPerComponent, int componentCount) {
		this.input = input;
		this.width = width;
		this.height = height;
		this.bitsPerComponent = bitsPerComponent;
		this.componentCount = componentCount;
	}

	public SampleReader(PdfStream imageObj, int colorComponents) throws PDFException {
		input = new DataInputStream(imageObj.openStream());
		width = PdfNumbers.toInt(imageObj.get("Width"));
		height = PdfNumbers.toInt(imageObj.get("Height"));
		bitsPerComponent = PdfNumbers.toInt(imageObj.get("BitsPerComponent"));
		componentCount = colorComponents;
	}

	protected abstract void readRow(byte[] bytes, int[][] buff, int xstart,
			int xend);

	/**
	 * Single-component images go to the stream readers, which fill component 0 only; other counts
	 * go to the interleaved readers.
	 */
	public static SampleReader createReader(PdfStream imageObj, int components) throws PDFException {
		// single-component images use the stream readers
		if (components == 1) {
			return StreamSampleReader.createStreamReader(imageObj);
		} else {
			return BitDepthSampleReader.createReader(imageObj, components);
		}
	}

	public int getBitsPerComponent() {
		return bitsPerComponent;
	}

	protected Rect clipToImage(Canvas canvas) {
		Rect r = canvas.getClipBounds();
		
		// grow the clip by 1 pixel on each side, clamped to the image
		r.top--; r.top = r.top < 0 ? 0 : r.top;
		r.bottom++; r.bottom = r.bottom <= height ? r.bottom : height;
		r.left--; r.left = r.left < 0 ? 0 : r.left;
		r.right++; r.right = r.right <= width ? r.right : width;
		
		return r;
	}

	public final void paintTo(RowPainter painter, Canvas canvas, Paint paint) {
		try {
			// Bytes per row, rounded up and computed in long: width 10 with 3 components at 8 bits
			// gives 30, and width 10 at 1 bit gives 2. Invalid sizes paint nothing.
			long rowLength = ((long) width * (long) componentCount * (long) bitsPerComponent + 7L) / 8L;
			if (width <= 0 || componentCount <= 0 || bitsPerComponent <= 0
					|| rowLength <= 0 || rowLength > Integer.MAX_VALUE) {
				return;
			}
			byte[] bytes = new byte[(int) rowLength];
			int[][] buff = new int[componentCount][];
			for (int i = 0; i < componentCount; ++i) {
				buff[i] = new int[width];
			}

			Rect clip = clipToImage(canvas);
			
			if (clip.top > 0) {
				// The skip is counted in whole packed rows, so clip.top 5 with 30-byte rows skips
				// 150 bytes.
				input.skip((long)clip.top * (long)bytes.length);
			}

			for (int i = clip.top; i < clip.bottom; ++i) {
				input.readFully(bytes);
				readRow(bytes, buff, clip.left, clip.right);
				painter.paintRows(i, buff, canvas, paint);
			}

		} catch (IOException ex) {
			DebugFlags.report(ex);
		}

	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

}
