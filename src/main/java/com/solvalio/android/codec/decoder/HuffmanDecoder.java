/*
 * Decodes values from a bit stream with a table of canonical Huffman codes. read parses a packed
 * description of code lengths, adds two escape codes and an optional end marker, and passes them
 * to the constructor. The constructor numbers the codes canonically and fills a table indexed by
 * the next tableBits input bits. decodeValue looks up the reader's top bits, advances its 32-bit
 * window, and adds or subtracts any extra bits from the slot's base value.
 */
package com.solvalio.android.codec.decoder;

import com.solvalio.android.bitio.BitUtils;
import com.solvalio.android.codec.errors.DecodeException;

import java.util.Vector;

/**
 * Table driven Huffman decoder. Each table entry is indexed by the next
 * tableBits bits of the input.
 */
public class HuffmanDecoder {
	public static class Entry {
		byte flags;
		HuffmanDecoder next;
		byte extraBits;
		byte codeLength;
		int value;
	}
	
	private static final int FLAG_LAST =1;
	private static final int FLAG_NEGATIVE =2;
	private static final int FLAG_LINK =4;
	private static final int MAX_CODE_BITS = 16;
	
	int tableBits;
	Entry entries[];
	
	public HuffmanDecoder(CodeTable codeTable) throws DecodeException
	{
		int counts[] = new int[256];
		int maxBits = -1;
		int indexBits = 0;
		int code = 0;
		// The index width is the widest code plus its extra bits that still fits in MAX_CODE_BITS;
		// a code too wide together with its extra bits counts only its own length.
		for (int i = 0; i < codeTable.codes.length; i++) {
			int codeBits = codeTable.codes[i].codeLength;
			if (codeBits> maxBits) {
				int d = maxBits;
				maxBits = codeBits;
				for (d++; d < maxBits + 1; d++) {
					counts[d] = 0;
				}
			}
			counts[codeBits]++;
			int codeSize = codeBits + codeTable.codes[i].extraBits;
			if (codeSize <= MAX_CODE_BITS) {
				if (codeSize> indexBits) indexBits = codeSize;
			}
			else if (codeBits <= MAX_CODE_BITS && codeBits > indexBits) {
				indexBits = codeBits;
			}
		}		
		// The table is indexed by the widest code that fits in MAX_CODE_BITS including its extra
		// bits, so 2^indexBits slots; a longest such code of 5+3 bits gives 256 slots.
		int entryCount = 1 << indexBits;
		tableBits = indexBits;
		entries = new Entry[entryCount];
		for (int i = 0; i < entryCount; i++) {
			entries[i] = new Entry();
		}
		
		// assign canonical codes length by length and fill every table slot they cover
		counts[0] = 0;
		for (int bits = 1; bits <= maxBits; bits++)
		{
			int shift = (indexBits) - bits;
			// The first code of each length is the previous length's first code plus that length's
			// count, shifted left once; a single 1-bit code 0 makes the 2-bit codes start at
			// binary 10.
			code = (code + counts[bits - 1]) << 1;
			int sc = code;
			
			for (int c = 0; c < codeTable.codes.length; c++) {
				int codeBits = codeTable.codes[c].codeLength;
				if (codeBits == bits) {
					int extraBits = codeTable.codes[c].extraBits;
					// A code fills every slot whose top bits equal it, so with indexBits 8 the
					// 3-bit code 101 covers slots 160 to 191.
					int s = sc << shift;
					int e = (sc+1) << shift;
					int v = 0;					
					if (e > entryCount) {
						throw new DecodeException("ran off the end of the entries table! (" + e + " >= " + entryCount + ")" );
					}
					if (codeTable.hasEndMarker && (c == codeTable.codes.length - 1)) {
						v |= FLAG_LAST;
					}
					// Flags are assigned by position in the list that read builds: the end marker
					// is last, and the subtracting escape sits two or three from the end.
					if (c == (codeTable.codes.length - (codeTable.hasEndMarker?3:2))) {
						v |= FLAG_NEGATIVE;					
					}
					
					if (codeBits + extraBits> MAX_CODE_BITS) {
						for (int i = s; i < e; i++) {
							entries[i].value = codeTable.codes[c].value;
							entries[i].codeLength = (byte)codeBits;
							entries[i].extraBits = (byte)extraBits;
							entries[i].flags = (byte)v;
						}
					}
					else {
						// the extra bits fit into the table index, so fold them into the value
						for (int i = s; i < e; i++) {
							// Extra bits that fit are the index bits just below the code. Base 100
							// with 2 extra bits and shift 5 uses (i >> 3) & 3, so slots with those
							// bits set to 10 hold 102, or 98 for the negative entry.
							long extra = (i >> (shift - extraBits)) & ((1 << extraBits) - 1);
							if ( (v & FLAG_NEGATIVE) != 0) {
								entries[i].value = (int)(codeTable.codes[c].value - extra);
							}
							else {
								entries[i].value = (int)(codeTable.codes[c].value + extra);
							}
							entries[i].codeLength = (byte)(codeBits + extraBits);
							entries[i].extraBits = 0;
							entries[i].flags = (byte)v;
						}
					}
					
					sc++;
				}
			}		
		}
	}
	
	/**
	 * Expects a flag byte, then firstCode and lastCode as 32-bit ints, then bit-packed lengths;
	 * flags 0x25 mean an end marker, 3-bit lengths and 3-bit extra-bit counts.
	 */
	public static HuffmanDecoder read(DecodeContext ctx, Block block, byte buffer[], int ofs) throws DecodeException
	{
		boolean hasEndMarker;
		Vector codes = new Vector();
					
		int pos = ofs;	
		int tableFlags = buffer[pos++]&0xFF;
		
		if ( (tableFlags& FLAG_LAST) != 0) hasEndMarker = true;
		else hasEndMarker = false;
						
		int lengthBits = 1 + ( (tableFlags & 0xE) >> 1 );
		int extraBits = 1 + ( (tableFlags & 0x70) >> 4 );
				
		int firstCode = (int)BitUtils.readInt32(buffer, pos); pos += 4;
		int lastCode = (int)BitUtils.readInt32(buffer, pos); pos += 4;		
		
		BitReader reader = new BitReader( new ByteSource( buffer, pos, block.length - (pos - ofs) ) ) ;
		int code = firstCode;
		// Each definition covers 2^extraBitCount values starting at code, so firstCode 0, lastCode
		// 4 and extra counts 1 and 1 give bases 0 and 2. The body runs at least once.
		do {					         
			int bits = reader.readBits(lengthBits);
			int extraBitCount = reader.readBits(extraBits);
			
			codes.add(new CodeDef( bits, extraBitCount, code ));						
			code += (int)Math.pow(2.0, extraBitCount);
		} while (code < lastCode);
					
		// Both escapes read a 32-bit operand at decode time: it is subtracted from the one below
		// firstCode and added to the one at lastCode.
		int bits = reader.readBits(lengthBits);
		codes.add(new CodeDef( bits, 32, firstCode-1 ));
		
		bits = reader.readBits(lengthBits);
		codes.add(new CodeDef( bits, 32, lastCode ));					
		
		if (hasEndMarker) {
			bits = reader.readBits(lengthBits);
			codes.add(new CodeDef( bits, 0, 0 ));
		}
							
		CodeDef defs[] = new CodeDef[codes.size() ];
		for (int i = 0; i < defs.length; i++) {
			defs[i] = (CodeDef)codes.get(i);
		}
				
		CodeTable table = new CodeTable(hasEndMarker, defs);
		return new HuffmanDecoder(table);
	}
	
	/**
	 * bitBuffer is a 32-bit window, nextWord is the word after it, and bitCount is how many of
	 * that word's bits the window already holds; this method keeps that relation and writes the
	 * window back. isLast, if non-null, is set for the end marker.
	 */
	public int decodeValue(BitReader reader, boolean isLast[]) {	
		int value;	
		int extraBits;	
		int bitIdx = reader.bitCount;
		long bits = reader.bitBuffer;
		long nextWord;
		byte flags;
		int codeLength;
		Entry entry;
		HuffmanDecoder decoder = this;
		
		for (;;) {
			int tableIndex = (int)(bits >> (32 - decoder.tableBits));			
			entry = decoder.entries[tableIndex];				
			
			flags = entry.flags;
			codeLength = entry.codeLength;							
			
			long currentWord = reader.nextWord;
			bitIdx += codeLength;
			// Past the word boundary, the old next word becomes the window and the following word
			// is fetched; bitIdx 28 plus a 6-bit code gives 34, which leaves a shift of 2.
			if (bitIdx >= 32) {
				// crossed into the buffered word: continue from it and fetch the one after
				reader.bytePos += 4;										
				nextWord = reader.source.readWord(reader.bytePos + 4);				
				codeLength = bitIdx - 32;
				reader.nextWord = nextWord;
				bitIdx = codeLength;
				bits = currentWord;
			}
			else {
				nextWord = currentWord;
			}
			// A zero here means the code ended exactly on the boundary, so the window is already
			// aligned.
			if (codeLength != 0) {
				bits = ((bits << codeLength) & 0xFFFFFFFFL) | (nextWord >> (32 - bitIdx));
			}
			
			if ( (flags & FLAG_LINK) != 0)
			{
				decoder = entry.next;				
			}
			else {
				break;
			}
		}
								
		value = entry.value;	
		extraBits = entry.extraBits;
		
		if (extraBits> 0)
		{
			// Extra bits are taken from the top of the window after the code; a 32-bit operand
			// takes all of it.
			int bitVal = (int)(bits >> (32 - extraBits));
							
			if ( (flags & FLAG_NEGATIVE) != 0) {
				value -= bitVal;
			}
			else {
				value += bitVal;
			}
						
			bitIdx += extraBits;
			if (bitIdx >= 32) {			
				reader.bytePos += 4;															
				long word = reader.source.readWord(reader.bytePos + 4);														
				extraBits = bitIdx - 32;
				reader.nextWord = word;
				bitIdx = extraBits;
				bits = nextWord;
				nextWord = word;
			}			
			if (extraBits != 0) {
				bits = ((bits << extraBits) & 0xFFFFFFFFL) | (nextWord >> (32 - bitIdx));
			}
		}
		
		reader.bitBuffer = bits;
		reader.bitCount = bitIdx;
		
		if (isLast != null) {
			isLast[0] = (flags & FLAG_LAST) != 0;
		}	
		
		return value;
	}
}
