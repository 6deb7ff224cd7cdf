package com.solvalio.android.bitio;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Used to buffer bytes. Starts with a chunksize of 1024 bytes by default. When
 * a chunk is full, a new chunk twice its size is started. Due to this you can
 * easily end up with a bytebuffer far larger than you expect.
 * 
 * It is also not compatible with DataOutputStream (isn't an outputstream).
 *
 */
public class ByteChunkBuffer {

	private byte[] currentChunk;
	private int position;
	private Vector chunks;
	private static final int DEFAULT_CHUNK_SIZE = 1024;
	public ByteChunkBuffer() {
		currentChunk = new byte[DEFAULT_CHUNK_SIZE];
		position = 0;
		chunks = new Vector();
		chunks.add(currentChunk);
	}
	
	public ByteChunkBuffer(int startSize) {
		currentChunk = new byte[startSize];
		position = 0;
		chunks = new Vector();
		chunks.add(currentChunk);
	}
	
	public byte byteAt(int indx) {
		byte[] chunk = null;
		int chunkIdx = 0;
		// Walks the chunks in order; an index past the written data reads unused zero bytes or
		// fails.
		for(chunk = (byte[])chunks.get(0);indx >= chunk.length;chunk = (byte[])chunks.get(chunkIdx)) {
			indx -= chunk.length;
			chunkIdx++;
		}
		return chunk[indx];
	}
	
	public int size() {
		int size = position;
		for(int i = 0;i < chunks.size() - 1;i++) {
			size += ((byte[])chunks.get(i)).length;
		}
		return size;
	}
	
	public void writeByte(byte b) {
		if(position >= currentChunk.length) {
			// Each new chunk is twice the last: 1024, 2048, 4096 and so on.
			currentChunk = new byte[currentChunk.length * 2];
			position = 0;
			chunks.add(currentChunk);
		}
		currentChunk[position++] = b;
	}
	
	public void writeTo(OutputStream os) throws IOException {
		for(int i = 0;i < chunks.size() - 1;i++) {
			os.write((byte[])chunks.get(i));
		}
		if(position > 0) {
			os.write(currentChunk, 0, position);
		}
	}
	
	public void writeBytes(byte[] thisArray) {
		int pos = 0;
		// Fills the rest of the current chunk, then opens a larger one until the remainder fits.
		while(position+(thisArray.length - pos) > currentChunk.length) {
			System.arraycopy(thisArray, pos, currentChunk, position, currentChunk.length - position);
			pos += currentChunk.length - position;
			currentChunk = new byte[currentChunk.length * 2];
			position = 0;
			chunks.add(currentChunk);
		}
		System.arraycopy(thisArray, pos, currentChunk, position, thisArray.length - pos);
		position += thisArray.length - pos;
	}
	
	public void writeRange(byte[] thisArray, int offset, int length) {
		// Same as writeBytes, for length bytes from offset.
		while(position+length > currentChunk.length) {
			System.arraycopy(thisArray, offset, currentChunk, position, currentChunk.length - position);
			offset += currentChunk.length - position;
			length -= currentChunk.length - position;
			currentChunk = new byte[currentChunk.length * 2];
			position = 0;
			chunks.add(currentChunk);
		}
		System.arraycopy(thisArray, offset, currentChunk, position, length);
		position += length;
	}	
	
	/**
	 * Returns the contents of this Buffer, this returns a new array,
	 * so changing the returned bytes will have no impact on this.
	 */
	public byte[] toByteArray() {
		byte[] result = new byte[this.size()];
		int startPos = 0;
		for(int i = 0;i < chunks.size() - 1;i++)
		{
			byte[] chunk = (byte[])chunks.get(i);
			System.arraycopy(chunk, 0,result, startPos, chunk.length);
			startPos += chunk.length;
		}
		
		System.arraycopy(currentChunk, 0, result, startPos, position);
		return result;		
	}
	
	/**
	 * Copies the first amount bytes across the chunks; amount must not exceed what was allocated.
	 */
	public byte[] truncatedBytes(int amount) {
		byte[] result = new byte[amount];
		int sPos = 0;
		for(int i = 0; sPos < amount; i++) {
			byte[] chunk = (byte[])chunks.get(i);
			if(amount - sPos > chunk.length) {
				System.arraycopy(chunk, 0, result, sPos, chunk.length);
				sPos += chunk.length;
			}
			else {
				System.arraycopy(chunk, 0, result, sPos, amount - sPos);
				sPos += amount - sPos;						
			}
		}
		return result;
	}
	
}
