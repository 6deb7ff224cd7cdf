/*
 * Wraps a RandomAccessFile in synchronized methods, so each positioned read or write seeks and
 * transfers as one step for threads that share the wrapper. Reads at an offset are clamped to the
 * file's end. copyTo streams a byte range to an OutputStream in large chunks, and append always
 * writes at the current end. The sequential readByte and readUnsignedByte use whatever file
 * pointer the previous call left.
 */
package com.solvalio.android.pdf.content;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class RandomAccessFileWrapper
{
	private RandomAccessFile file;
	
	public RandomAccessFileWrapper(File file, String mode) throws FileNotFoundException {
		this.file = new RandomAccessFile(file, mode);
	}

	/**
	 * Tries chunkSize and halves it on each OutOfMemoryError down to chunkSizeMin, so 262144,
	 * 131072, 65536, 32768, 16384. If all of these fail, a new OutOfMemoryError is thrown.
	 */
	private byte[] allocateBuffer(int chunkSize, int chunkSizeMin)
	{
		for (int sz = chunkSize; sz >= chunkSizeMin; sz /= 2) {
			try {
				return new byte[sz];
			} catch (OutOfMemoryError e) {
			}
		}

		throw new OutOfMemoryError();
	}

	public synchronized int readAt(long offset, byte[] buffer) throws IOException
	{
		return readAt(offset, buffer, 0, buffer.length);
	}

	public synchronized int readAt(long offset, byte[] buffer, int boffset, int length) throws IOException
	{
		// Clamps to the bytes left: in a 100-byte file, offset 90 with length 20 reads 10. At the
		// exact end, length is 0 and nothing is read.
		length = (int) Math.min(length, file.length() - offset);
		int count = 0;

		if (length == 0) {
			count = 0;
		} else {
			file.seek(offset);
			file.readFully(buffer, boffset, length);

			count = length;
		}

		return count;
	}

	public synchronized long getPosition() throws IOException
	{
		return file.getFilePointer();
	}

	public synchronized void seek(long position) throws IOException
	{
		file.seek(position);
	}

	public synchronized void copyTo(OutputStream out, long offset, long length) throws IOException
	{
		file.seek(offset);

		// Asks for a 256 KiB buffer but accepts as little as 16 KiB when memory is short.
		int chunkSize = 262144;
		byte[] buffer = allocateBuffer(chunkSize, 16384);

		long pos = 0;
		int cnt = 0;
		while (pos < length) {
			cnt = (int) Math.min(buffer.length, length - pos);
			// readFully throws EOFException if the file ends before length bytes have been copied.
			file.readFully(buffer, 0, cnt);
			out.write(buffer, 0, cnt);
			offset += cnt;
			pos += cnt;
		}
	}

	public synchronized void append(byte[] buffer) throws IOException
	{
		file.seek(file.length());
		file.write(buffer);
	}

	public synchronized void writeAt(byte[] buffer, long pos) throws IOException
	{
		file.seek(pos);
		file.write(buffer);
	}

	/**
	 * RandomAccessFile.read gives -1 past the end, whereas readByteAt throws EOFException there.
	 */
	public synchronized int readUnsignedByteAt(long pos) throws IOException
	{
		file.seek(pos);
		return file.read();
	}

	public synchronized void close() throws IOException
	{
		file.close();
	}

	public synchronized byte readByteAt(long pos) throws IOException
	{
		file.seek(pos);
		return file.readByte();
	}

	public synchronized int readUnsignedByte() throws IOException
	{
		return file.read();
	}

	public synchronized byte readByte() throws IOException
	{
		return file.readByte();
	}

	public synchronized long length() throws IOException
	{
		return file.length();
	}

	public synchronized FileChannel getChannel()
	{
		return file.getChannel();
	}
}
