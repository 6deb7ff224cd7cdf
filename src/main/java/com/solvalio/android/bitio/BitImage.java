/*
 * Holds a 1-bit image as packed rows of stride bytes, where the leftmost pixel of each byte is its
 * high bit, with an optional alpha plane of the same layout. Single pixels are read and written in
 * place, while drawImage composites a whole source image. drawImage first clips the source
 * rectangle to this image. It then uses blitAligned when the source and destination columns share
 * a bit offset within a byte, and blitShifted, which realigns source bits through a BitReader,
 * when they do not. Both paths apply one stateless CombineOp chosen by mode, with separate
 * handling for full bytes, partial edge bytes and spans inside one byte.
 */
package com.solvalio.android.bitio;

import android.graphics.Bitmap;

import com.solvalio.android.codec.errors.DecodeException;

import java.util.Arrays;

/**
 * A simple 1-bit-per-pixel bitmap class with public fields.
 *
 */
public class BitImage {

	/**
	 * Mode values passed to drawImage; operatorFor maps each one to its CombineOp.
	 */
	public static final int MODE_OR = 0;
	public static final int MODE_AND = 1;
	public static final int MODE_XOR = 2;
	public static final int MODE_INVERT = 3;
	public static final int MODE_COPY = 4;
	/**
	 * Row-major, stride bytes per row, stride * height bytes in total.
	 */
	public byte[] pixels;
	private boolean hasAlpha;
	/**
	 * Only created by allocate while hasAlpha is true; setAlphaPixel writes into it.
	 */
	public byte[] alphaBytes;
	public int width;
	public int height;
	/**
	 * ceil(width / 8): for width 13 each row takes 2 bytes, and the last 3 bits of the second byte
	 * are padding.
	 */
	public int stride;

	/**
	 * Entry n keeps the high 8 - n bits, so entry 3 is 0xF8.
	 */
	private static final byte[] CLEAR_MASKS = { (byte) 0xFF, (byte) 0xFE, (byte) 0xFC, (byte) 0xF8, (byte) 0xF0, (byte) 0xE0, (byte) 0xC0, (byte) 0x80 };
	
	/**
	 * Entry n has the low n bits set in LOW_MASKS and the high n bits set in HIGH_MASKS, for n
	 * from 0 to 8.
	 */
	private static final byte[] LOW_MASKS;
	private static final byte[] HIGH_MASKS;
	
	static {
		LOW_MASKS = new byte[]{ 0, 1, 3, 7, 15, 31, 63, 127, -1 };
		HIGH_MASKS = new byte[]{ 0, -128, -64, -32, -16, -8, -4, -2, -1 };
	}
	
	/**
	 * Each operator leaves dst bits outside its mask unchanged. combine works on a whole byte,
	 * combineMasked on the low count bits, combineAt on the high count bits, and combineSpan on
	 * count bits starting ofs bits from the left. For example, ofs 2 and count 3 give the mask 7
	 * << 3 = 0x38.
	 */
	private static final CombineOp OR_OP = new CombineOp(){
		public byte combine(byte dst, byte src) {
			return (byte)(dst | src); 
		}
		public byte combineAt(byte dst, byte src, int count) {
			return (byte)(dst | HIGH_MASKS[count] & src); 
		}
		public byte combineSpan(byte dst, byte src, int ofs, int count) {
			return (byte)(dst | (byte)(LOW_MASKS[count] << (8-count-ofs)) & src);
		}
		public byte combineMasked(byte dst, byte src, int count) {
			return (byte)(dst | LOW_MASKS[count] & src);
		}
	};
	/**
	 * ~mask | src keeps dst outside the mask and ANDs it with src inside.
	 */
	private static final CombineOp AND_OP= new CombineOp(){
		public byte combine(byte dst, byte src) {return (byte)(dst & src); }
		public byte combineAt(byte dst, byte src, int count) {return (byte)(dst & (~HIGH_MASKS[count] | src)); }
		public byte combineSpan(byte dst, byte src, int ofs, int count) 
		{
			byte mask = (byte)(LOW_MASKS[count] << (8-count-ofs));
			return (byte)(dst & (~mask | (src & mask)));
		}
		public byte combineMasked(byte dst, byte src, int count) {return (byte)(dst & (~LOW_MASKS[count] | src));}
	};
	private static final CombineOp XOR_OP = new CombineOp(){
		public byte combine(byte dst, byte src) {return (byte)(dst ^ src); }
		public byte combineAt(byte dst, byte src, int count) {return (byte)(dst ^ HIGH_MASKS[count] & src); }
		public byte combineSpan(byte dst, byte src, int ofs, int count) {return (byte)(dst ^ (byte)(LOW_MASKS[count] << (8-count-ofs))& src); }
		public byte combineMasked(byte dst, byte src, int count) {return (byte)(dst ^ LOW_MASKS[count] & src); }
	};
	/**
	 * Flips each dst bit where the source bit is 0, within the mask.
	 */
	private static final CombineOp INVERT_OP = new CombineOp(){
		public byte combine(byte dst, byte src) {return (byte)(dst ^ (~src)); }
		public byte combineAt(byte dst, byte src, int count) {return (byte)(dst ^ (~src) & HIGH_MASKS[count]); }
		public byte combineSpan(byte dst, byte src, int ofs, int count) {return (byte)(dst ^ (~src) & (byte)(LOW_MASKS[count] << (8-count-ofs)));}
		public byte combineMasked(byte dst, byte src, int count) {return (byte)(dst ^ (~src) & LOW_MASKS[count]);}
	};
	
	/**
	 * Full bytes are replaced, while partial forms splice src bits inside the mask with dst bits
	 * outside it.
	 */
	private static final CombineOp COPY_OP = new CombineOp(){
		public byte combine(byte dst, byte src) {return src;}
		public byte combineAt(byte dst, byte src, int count) {return (byte)((dst & ~HIGH_MASKS[count]) | (src & HIGH_MASKS[count]));}
		public byte combineSpan(byte dst, byte src, int ofs, int count) {byte mask = (byte)(LOW_MASKS[count] << (8-count - ofs));return (byte)((dst & ~mask) | (src & mask));}
		public byte combineMasked(byte dst, byte src, int count) {return (byte)((dst & ~LOW_MASKS[count]) | (src & LOW_MASKS[count]));}
	};
	
	private interface CombineOp{
		abstract byte combine(byte dst, byte src);
		abstract byte combineSpan(byte dst, byte src, int ofs, int length);
		abstract byte combineAt(byte dst, byte src, int bits);
		abstract byte combineMasked(byte dst, byte src, int bits);
	};
	
	
	/**
	 * Values outside 0..4 return null.
	 */
	private CombineOp operatorFor(int operator) {
		CombineOp op = null;
		switch(operator) {
		case MODE_OR:
			op = OR_OP;
			break;
		case MODE_AND:
			op = AND_OP;
			break;
		case MODE_XOR:
			op = XOR_OP;
			break;
		case MODE_INVERT:
			op = INVERT_OP;
			break;
		case MODE_COPY:
			op = COPY_OP;
			break;
		}
		return op;
	}

	/**
	 * When trueImageData is true the given array becomes pixels directly; otherwise every byte is
	 * complemented into a new array.
	 */
	public BitImage(byte[] data, int width, int height, boolean trueImageData) {
		this.width = width;
		this.height = height;
		this.stride = (int)Math.ceil(width / 8.0F);
		hasAlpha = false;
		if (trueImageData)
			pixels = data;
		else
			pixels = invertBytes(data, this.width, this.height);
	}

	/**
	 * Combines the rows of the source into this bitmap using the given
	 * operator, for the case where the source x and the destination x
	 * share the same bit offset within a byte, so bitmasks and byte
	 * alignment are the same and whole bytes can be combined directly.
	 */
	private void blitAligned(BitImage bmap, int srcX, int srcY, int width, int height,
							 int destX, int destY, int operator) {
		// With srcX 0 and width 20, startShift is 0, endShift is 4 and middle is 16, so two whole
		// bytes are combined and the last 4 pixels go into the high 4 bits of the third byte.
		int startShift = srcX % 8;
		int endShift = (srcX + width) % 8;
		int middle = width - endShift;

		CombineOp op = operatorFor(operator);
		for ( int row = 0; row < height; row++) {
			// Source and destination byte indices advance together across the row.
			int bmapIdx = (row + srcY) * bmap.stride + srcX / 8;
			int dest = (destY + row) * this.stride + destX / 8;
			if (startShift != 0) { // starts part way across a byte
				// The low 8 - startShift bits are the pixels from srcX to the end of the first
				// byte.
				pixels[dest] = op.combineMasked(pixels[dest], bmap.pixels[bmapIdx++], 8-startShift);
				dest++;
			}
			for (int x = startShift; x < middle; x+=8) {
				pixels[dest] = op.combine(pixels[dest++], bmap.pixels[bmapIdx++]);
			}
			if (endShift != 0) {
				if (bmapIdx >= bmap.pixels.length)
					System.out.println("Problem");
				// The high endShift bits are the remaining pixels at the left of the final byte.
				pixels[dest] = op.combineAt(pixels[dest], bmap.pixels[bmapIdx], endShift);
			}
		}
	}

	/**
	 * Complements every byte into a new array, then clears each row's padding bits so they stay 0.
	 * For width 13, ofs is 3 and the mask is 0xF8, applied to byte (row + 1) * 2 - 1.
	 */
	private byte[] invertBytes(byte[] input, int width, int height) {
		byte[] result = new byte[input.length];
		for(int i = 0; i < input.length; i++)
			result[i] = (byte)(~input[i]);
		if(width%8!=0) {
			int ofs = 8-(width%8);
			int stride = (width+7)/8;
			byte mask = CLEAR_MASKS[ofs];
			for(int row = 0; row < height; row++)
				result[(row+1)*stride-1] &= mask;
		}
		return result;
	}

	private void blitShifted(BitImage source, int srcX, int srcY,
							 int width, int height, int x, int y,
							 int operator) {

		// source and destination bit offsets differ, so the source bits
		// have to be read and shifted into place

		CombineOp op = operatorFor(operator); 
		
		BitReader reader = new BitReader(source.pixels, srcX);
		// Pixels left before the next destination byte boundary; this is 8 when x is byte aligned.
		int firstPixelCount = 8 - (x % 8);
		// The whole width fits in one destination byte. For x 10 and width 3, bitOffset is 2 and
		// spanShift is 3, so the 3 right-aligned bits read move to mask 0x38, matching
		// combineSpan(ofs 2, count 3).
		if (firstPixelCount > width) { // small number of pixels, only effects one byte of dest;
			int rowStart = stride * y;
			int destIdx = x / 8 + rowStart;
			int bitOffset = x % 8;
			int spanShift = 8 - width - bitOffset;
			for (int row = 0; row < height; row++) {
				// Each source row spans source.stride * 8 bits, so this addresses column srcX of
				// row srcY + row.
				reader.seek(srcX + (srcY + row) * source.stride * 8);
				byte span = (byte)(reader.readBits(width) << spanShift);
				this.pixels[destIdx] = op.combineSpan(this.pixels[destIdx], span, bitOffset, width);
				destIdx += stride;
			}

		} else {
			// endIdx is the byte holding pixel x + width, so the loop below covers only whole
			// bytes between the edges.
			int startIdx, endIdx, endBits = (x + width) % 8;
			for (int row = 0; row < height; row++) {
				// left border... mask is the high bits set to one
				startIdx = (y + row) * stride + x / 8;
				endIdx = (y + row) * stride + (x + width) / 8;
				reader.seek(srcX + (srcY + row) * source.stride * 8);
				if (firstPixelCount != 8) { // doesn't start on byte boundary
					// readBits returns its bits right-aligned, which is where combineMasked
					// applies them.
					this.pixels[startIdx] = op.combineMasked(this.pixels[startIdx], reader.readBits(firstPixelCount), firstPixelCount);
					startIdx++;
				}
				for (int i = startIdx; i < endIdx; i++) {// middle bytes shifted by shift
					// Reads the next 8 source bits whatever their alignment.
					this.pixels[i] = op.combine(this.pixels[i], reader.readByte());
				}
				if (endBits != 0) { // right border...
					// The right-aligned bits are shifted into the high endBits positions that
					// combineAt touches.
					this.pixels[endIdx] = op.combineAt(this.pixels[endIdx], (byte)(reader.readBits(endBits) << (8-endBits)), endBits);
				}
			}
		}
	}

	public BitImage(Bitmap bitmap) throws DecodeException {
		// leaves the image unallocated
	}

	/**
	 * hasAlpha is still false here, so no alpha plane is created and all pixels start at 0.
	 */
	public BitImage(int width, int height) {
		allocate(width, height);
	}

	/**
	 * Returns 0 outside the image. For x 10 the pixel is in byte stride * y + 1, shifted right by
	 * 5.
	 */
	public int getPixel(int x, int y) {
		if (x < 0 || x >= width || y < 0 || y >= height)
			return 0;
		int indx = stride * y + (x / 8);
		return (pixels[indx] >> (7 - (x & 7))) & 1;
	}

	/**
	 * alphaBytes must already exist, which needs setHasAlpha(true) before allocate. Coordinates
	 * outside the image are ignored.
	 */
	public void setAlphaPixel(int x, int y, boolean value) {
		if (x < 0 || x >= width || y < 0 || y >= height) {
			return;
		} else {
			int idx = stride * y + (x / 8);
			int mask = 1 << (7 - (x & 7));
			alphaBytes[idx] = (byte) (((mask ^ 255) & alphaBytes[idx]) | ((value ? 1 : 0) << (7 - (x & 7))));
		}
	}


	/**
	 * A negative x skips -x source columns. For example, x -3 with a source 10 wide gives sourceX1
	 * 3, width 7 and x 0. Width and height are then cut to what fits in this image.
	 */
	public void drawImage(BitImage source, int x, int y, int mode) {
		int sourceY1 = 0, sourceX1 = 0;
		int width = source.getWidth();
		int height = source.getHeight();

		if (x < 0) {
			sourceX1 = -x;
			width -= sourceX1;
			x = 0;
		}
		if (y < 0) {
			sourceY1 = -y;
			height -= sourceY1;
			y = 0;
		}
		if (x + width >= this.width) {
			width = this.width - x;
		}
		if (y + height >= this.height) {
			height = this.height - y;
		}
		if (width <= 0 || height <= 0) {
			return;
		}
		// When the bit offsets match, whole bytes line up and no shifting is needed.
		if (sourceX1 % 8 == x % 8) {
			blitAligned(source, sourceX1, sourceY1, width, height, x, y, mode);
		} else {
			blitShifted(source, sourceX1, sourceY1, width, height, x, y, mode);
		}
	}

	/**
	 * Only affects later calls to allocate.
	 */
	public void setHasAlpha(boolean value) {
		hasAlpha = value;
	}

	/**
	 * Only pixels are copied; the result has no alpha plane and hasAlpha is false.
	 */
	public BitImage copy() {
		BitImage ret = new BitImage(this.width, this.height);
		System.arraycopy(pixels, 0, ret.pixels, 0, pixels.length);
		return ret;
	}
	
	/**
	 * Replaces pixels with a zeroed array and recomputes stride.
	 */
	public void allocate(int width, int height) {
		this.width = width;
		this.height = height;
		this.stride = (int) Math.ceil(width / 8.0F);
        this.pixels = new byte[stride * this.height];
		if (hasAlpha) {
			this.alphaBytes = new byte[this.stride * this.height];
		}
	}

	public void setPixel(int x, int y, boolean value) {
		if (x < 0 || x >= width || y < 0 || y >= height)
			return;
		int idx = stride * y + (x / 8);
		int mask = 1 << (7 - (x & 7));
		pixels[idx] = (byte) (((mask ^ 255) & pixels[idx]) | ((value ? 1 : 0) << (7 - (x & 7))));
	}

	/**
	 * Padding bits are set as well when value is true.
	 */
	public void fill(boolean value) {
		byte byteVal = value ? (byte)255 : (byte)0;
		Arrays.fill(this.pixels, byteVal);
	}

	/**
	 * Copies one whole row within this image. Only negative indices are rejected, so row and dest
	 * must also be below height.
	 */
	public void copyRow(int row, int dest) {
		if (row < 0 || dest < 0) {
			return;
		} else {
			System.arraycopy(pixels, row * stride, pixels, dest * stride, stride);
		}
	}

	public boolean getHasAlpha() {
		return hasAlpha;
	}

	public int getStride() {
		return stride;
	}

	/**
	 * Packs bytes 4 * word to 4 * word + 3 of row y big-endian into the low 32 bits. Bytes past
	 * stride add zeros, so with stride 6, word 1 holds bytes 4 and 5 in its high 16 bits.
	 */
	public long readWord(int y, int word) {
		long retval = 0;
		for (int i = word * 4; i < word * 4 + 4; i++) {
			retval <<= 8;
            if(i < this.stride)
                retval |= (pixels[y * this.stride + i] & 0xff);
		}
		return retval;
	}
	
	  /**
	   * Returns the internal array, so writes to it change this image.
	   */
	  public byte[] getPixels(){
          return pixels;
  }
  
  public int getWidth(){
          return width;
  }

   public int getHeight(){
          return height;
  }
}
