/*
 * Decodes a JPEG 2000 image with the JJ2000 codec and paints a chosen region of it onto a canvas.
 * decodeAndPaintBA calls decode, which calls open. open builds JJ2000's chain of stages, from the
 * file format reader and header decoder through entropy decoding, ROI descaling, dequantization,
 * the inverse wavelet and the inverse component transform, and adds the colour mapping stages when
 * the data is a JP2 file. decode then visits every tile and component, copies the samples inside
 * the region into 0–255 arrays and combines them into ARGB pixels. Each call decodes from scratch,
 * and no state is kept between calls.
 */
package com.solvalio.android.pdf.nativ;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.ByteArrayInputStream;

import jj2000.j2k.codestream.HeaderInfo;
import jj2000.j2k.codestream.reader.BitstreamReaderAgent;
import jj2000.j2k.codestream.reader.HeaderDecoder;
import jj2000.j2k.decoder.DecoderSpecs;
import jj2000.j2k.entropy.decoder.EntropyDecoder;
import jj2000.j2k.fileformat.reader.FileFormatReader;
import jj2000.j2k.image.BlkImgDataSrc;
import jj2000.j2k.image.Coord;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.image.ImgDataConverter;
import jj2000.j2k.image.invcomptransf.InvCompTransf;
import jj2000.j2k.quantization.dequantizer.Dequantizer;
import jj2000.j2k.roi.ROIDeScaler;
import jj2000.j2k.util.ISRandomAccessIO;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.wavelet.synthesis.InverseWT;

/**
 * Decodes JPEG 2000 data (a JP2 file or a bare codestream) with the JJ2000 codec and paints a
 * region of it. One, two, three and four or more components are drawn as gray, gray, RGB and CMYK.
 */
public class JPEG2000Decoder {

	/** The decoding parameters JJ2000's modules read, with the codec's default values. */
	private static final String[][] PARAMETERS = { { "rate", "-1" }, { "nbytes", "-1" }, { "parsing", "on" },
			{ "ncb_quit", "-1" }, { "l_quit", "-1" }, { "m_quit", "-1" }, { "poc_quit", "off" }, { "one_tp", "off" },
			{ "comp_transf", "on" }, { "debug", "off" }, { "cdstr_info", "off" }, { "nocolorspace", "off" },
			{ "colorspace_debug", "off" }, { "verbose", "off" }, { "Cer", "on" }, { "Cverber", "off" },
			{ "IcolorSpacedebug", "off" } };

	/**
	 * Always reports the decoder as available.
	 */
	public static boolean isNativeAvailable() {
		return true;
	}

	/**
	 * Decodes the pixels [left,right) x [top,bottom) of the image and draws them at (left, top).
	 *
	 * @return 0 on success, 1 if the region is empty, -1 if the data cannot be decoded
	 */
	public static int decodeAndPaintBA(byte[] jpxData, Canvas canvas, int left, int top, int right, int bottom, Paint paint) {
		int w = right - left;
		int h = bottom - top;
		// An empty or inverted region returns 1 before any decoding is done.
		if (w <= 0 || h <= 0) {
			return 1;
		}
		int[] argb;
		try {
			argb = decode(jpxData, left, top, w, h);
		} catch (Exception ex) {
			return -1;
		}
		Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
		canvas.drawBitmap(bitmap, left, top, paint);
		// The bitmap only serves this one draw, so it is recycled at once.
		bitmap.recycle();
		return 0;
	}

	private static BlkImgDataSrc open(byte[] data) throws Exception {
		ParameterList defaults = new ParameterList();
		for (String[] p : PARAMETERS) {
			defaults.put(p[0], p[1]);
		}
		// pl falls back to the defaults table, so every parameter the modules look up finds a
		// value.
		ParameterList pl = new ParameterList(defaults);
		ISRandomAccessIO in = new ISRandomAccessIO(new ByteArrayInputStream(data));
		FileFormatReader ff = new FileFormatReader(in);
		ff.readFileFormat();
		// For a JP2 file, reading jumps to the first codestream; otherwise reading continues from
		// the stream's current position.
		if (ff.JP2FFUsed) {
			in.seek(ff.getFirstCodeStreamPos());
		}
		HeaderInfo hi = new HeaderInfo();
		HeaderDecoder hd = new HeaderDecoder(in, pl, hi);
		// The original bit depth of each component feeds both the dequantizer and the component
		// transform below.
		int[] depth = new int[hd.getNumComps()];
		for (int i = 0; i < depth.length; i++) {
			depth[i] = hd.getOriginalBitDepth(i);
		}
		DecoderSpecs specs = hd.getDecoderSpecs();
		BitstreamReaderAgent reader = BitstreamReaderAgent.createInstance(in, hd, pl, specs, false, hi);
		EntropyDecoder entropy = hd.createEntropyDecoder(reader, pl);
		ROIDeScaler roi = hd.createROIDeScaler(entropy, pl, specs);
		Dequantizer dequantizer = hd.createDequantizer(roi, depth, specs);
		InverseWT wavelet = InverseWT.createInstance(dequantizer, specs);
		// Decoding uses the resolution level the bitstream reader reports.
		wavelet.setImgResLevel(reader.getImgRes());
		BlkImgDataSrc src = new InvCompTransf(new ImgDataConverter(wavelet, 0), specs, depth, pl);
		if (ff.JP2FFUsed) {
			// the JP2 header's colour specification: channel definitions, resampling, palette, colour space
			colorspace.ColorSpace cs = new colorspace.ColorSpace(in, hd, pl);
			// Each mapper wraps the previous source, in this order: channel definitions,
			// resampling, palette, then colour space.
			src = hd.createChannelDefinitionMapper(src, cs);
			src = hd.createResampler(src, cs);
			src = hd.createPalettizedColorSpaceMapper(src, cs);
			src = hd.createColorSpaceMapper(src, cs);
		}
		return src;
	}

	/**
	 * Decodes the region of w x h pixels at (left, top) to ARGB pixels; parts outside the image
	 * stay transparent.
	 */
	private static int[] decode(byte[] data, int left, int top, int w, int h) throws Exception {
		BlkImgDataSrc src = open(data);
		// Components past the fourth are never read.
		int comps = Math.min(src.getNumComps(), 4);
		int[][] samples = new int[comps][w * h];
		// Only pixels that some tile wrote are marked; the rest stay 0 in the result, i.e. fully
		// transparent.
		boolean[] covered = new boolean[w * h];
		Coord tiles = src.getNumTiles(null);
		DataBlkInt blk = new DataBlkInt();

		for (int ty = 0; ty < tiles.y; ty++) {
			for (int tx = 0; tx < tiles.x; tx++) {
				src.setTile(tx, ty);
				int tile = src.getTileIdx();
				for (int c = 0; c < comps; c++) {
					int sx = src.getCompSubsX(c);
					int sy = src.getCompSubsY(c);
					// the tile's place in the component, from the image origin
					int cx0 = src.getCompULX(c) - (src.getImgULX() + sx - 1) / sx;
					int cy0 = src.getCompULY(c) - (src.getImgULY() + sy - 1) / sy;
					// These are the region's bounds inside this tile, with the end exclusive. For
					// example, left 10, w 4, sx 2 and cx0 0 give bx0 5 and bx1 (13/2)+1 = 7, which
					// covers columns 5 and 6.
					int bx0 = Math.max(0, left / sx - cx0);
					int by0 = Math.max(0, top / sy - cy0);
					int bx1 = Math.min(src.getTileCompWidth(tile, c), (left + w - 1) / sx + 1 - cx0);
					int by1 = Math.min(src.getTileCompHeight(tile, c), (top + h - 1) / sy + 1 - cy0);
					// The region misses this tile for this component.
					if (bx1 <= bx0 || by1 <= by0) {
						continue;
					}
					blk.ulx = bx0;
					blk.uly = by0;
					blk.w = bx1 - bx0;
					blk.h = by1 - by0;
					blk.progressive = false;
					// The codec may hand back a different block object, so the returned one is
					// kept and read through its offset and scanw.
					blk = (DataBlkInt) src.getInternCompData(blk, c);

					// Samples are centred on zero and carry fraction bits. The shift recentres
					// them: at 8 bits, shift is 128 and max is 255, so a raw 0 becomes 128. At 12
					// bits, max is 4095, and scaling by 255/max maps 4095 to 255.
					int bits = src.getNomRangeBits(c);
					int fraction = src.getFixedPoint(c);
					int shift = 1 << (bits - 1);
					int max = (1 << bits) - 1;
					for (int y = 0; y < h; y++) {
						// Dividing by the subsampling factor makes one component sample cover sx
						// by sy output pixels.
						int cy = (top + y) / sy - cy0;
						if (cy < by0 || cy >= by1) {
							continue;
						}
						for (int x = 0; x < w; x++) {
							int cx = (left + x) / sx - cx0;
							if (cx < bx0 || cx >= bx1) {
								continue;
							}
							int v = (blk.data[blk.offset + (cy - by0) * blk.scanw + cx - bx0] >> fraction) + shift;
							v = v < 0 ? 0 : v > max ? max : v;
							samples[c][y * w + x] = v * 255 / max;
							covered[y * w + x] = true;
						}
					}
				}
			}
		}

		int[] argb = new int[w * h];
		for (int i = 0; i < argb.length; i++) {
			if (!covered[i]) {
				continue;
			}
			int r, g, b;
			// With one or two components, gray comes from the first component only.
			if (comps < 3) {
				r = g = b = samples[0][i];
			} else if (comps == 3) {
				r = samples[0][i];
				g = samples[1][i];
				b = samples[2][i];
			} else {
				// The fourth component is read as K and the first three as C, M and Y. For
				// example, C 0 and K 0 give r 255, while C 255 gives r 0 whatever K is.
				int k = 255 - samples[3][i];
				r = (255 - samples[0][i]) * k / 255;
				g = (255 - samples[1][i]) * k / 255;
				b = (255 - samples[2][i]) * k / 255;
			}
			// Each covered pixel is fully opaque.
			argb[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
		}
		return argb;
	}
}
