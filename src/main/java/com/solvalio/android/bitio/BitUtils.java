/*
 * Static helpers for big-endian integer packing and unpacking, comparing byte ranges and
 * converting between int and boolean.
 */
package com.solvalio.android.bitio;

import java.io.IOException;
import java.io.OutputStream;

public class BitUtils {
	public static int boolToInt(boolean b) {
		return b ? 1 : 0;
	}
	
	/**
	 * Returns 0 when all length bytes match and -1 otherwise, with no ordering. A length of 0
	 * gives 0.
	 */
	public static int regionEquals(byte[] source, int srcIndex, byte[] test, int testIndex, int length) {
		boolean result = true;
		for(int i = 0; i < length; i++)
			if (source[srcIndex + i] != test[testIndex + i])
				result = false;
		return result ? 0 : -1;
	}
	
	/**
	 * Keeps the low 32 bits, so 0x80000001 shifted by 1 gives 2.
	 */
	public static long shiftMask32(long forValue, int shift) {
		return (forValue << shift) & 0xffffffffL;
	}
	
	/**
	 * The first byte is widened to long, so FF FF FF FF reads as 4294967295, not -1.
	 */
	public static long readInt32(byte[] source, int position) {
		return ((long)(source[position] & 0xFF) << 24 ) + ((source[position + 1] & 0xFF) << 16) + ((source[position + 2] & 0xFF) << 8) + (source[position + 3] & 0xFF);
	}
	
	/**
	 * A byteCount of 4 or 2 writes big-endian; any other count writes only the low byte.
	 */
	public static void writeIntTo(OutputStream buffer, int value, int byteCount) throws IOException { 
			if (byteCount == 4) {
				buffer.write((value >> 24) & 0xFF);
				buffer.write((value >> 16) & 0xFF);
				buffer.write((value >> 8)  & 0xFF);
				buffer.write( value		   & 0xFF);
			} else if (byteCount == 2) {
				buffer.write((value >> 8)  & 0xFF);
				buffer.write( value 	   & 0xFF);
			} else {
				buffer.write(value & 0xFF);
			}		
	}
	
	/**
	 * Same layout as writeIntTo, written into dest starting at index.
	 */
	public static void writeIntBytes(byte dest[], int index, int value, int byteCount) { 
		if (byteCount == 4) {
			dest[index++] = (byte)((value >> 24) & 0xFF);
			dest[index++] = (byte)((value >> 16) & 0xFF);
			dest[index++] = (byte)((value >> 8)  & 0xFF);
			dest[index++] = (byte)( value		   & 0xFF);
		} else if (byteCount == 2) {
			dest[index++] = (byte)((value >> 8)  & 0xFF);
			dest[index++] = (byte)( value 	   & 0xFF);
		} else {
			dest[index++] = (byte)(value & 0xFF);
		}		
}


	
	public static boolean intToBool(int value) {
		return value != 0;
	}

	/**
	 * Unsigned result, from 0 to 65535.
	 */
	public static int readInt16(byte[] source, int indx) {
		return ((source[indx] & 0xFF) << 8 ) +  (source[indx + 1] & 0xFF);
	}
	
	
}
