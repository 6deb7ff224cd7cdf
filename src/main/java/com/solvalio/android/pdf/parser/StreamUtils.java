package com.solvalio.android.pdf.parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class StreamUtils {
	private static final int DEFAULT_BUFFER_SIZE = 4096;
	private static final int MAX_CHUNK_SIZE = 10 * 1024 * 1024;
	/**
	 * Reads the entire file into memory and returns the data read.
	 * 
	 * @param file
	 *            the file from which to read the data
	 * @return the data in the file
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	public static byte[] readFile(File file) throws IOException {
		FileInputStream is = null;
		try {
			long bytesToRead = file.length();
			byte[] buf = new byte[(int) bytesToRead]; // XXX we limit the size
														// of the file to
														// Integer.MAX_VALUE ??
			is = new FileInputStream(file);
			long bytesRead = 0;
			int totalRead = 0;
			
			// Reads at most MAX_CHUNK_SIZE bytes per call and stops early on EOF, so a file that
			// shrinks while being read leaves a zero-filled tail in buf.
			while (bytesToRead > 0 && (bytesRead = is.read(buf, totalRead, (int)Math.min(bytesToRead, MAX_CHUNK_SIZE))) > 0) {
				bytesToRead -= bytesRead;
				totalRead += bytesRead;
			}

			return buf;
		} finally {
			if (is != null)
				is.close();
		}
	}
	
	/**
	 * Reads the entire stream into memory and returns the data read.
	 * 
	 * @param stream
	 *            the InputStream from which to read the data
	 * @return the data in the stream
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	public static byte[] readStream(InputStream stream) throws IOException {
		return readStreamChunked(stream, DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Reads the entire stream into memory and returns the data read.
	 * 
	 * @param stream
	 *            the InputStream from which to read the data
	 * @return the data in the stream
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	public static byte[] readStreamChunked(InputStream stream,
			int startingChunkSize) throws IOException {
		byte[] buf = new byte[startingChunkSize];
		Vector<byte[]> readBufs = new Vector<byte[]>();
		readBufs.add(buf);
		int bytesRead = 0;
		int totalRead = 0;

		int offset = 0;
		do {
			// Fills the current chunk before allocating the next, so only the last chunk can be
			// partial.
			bytesRead = stream.read(buf, offset, buf.length - offset);
			if (bytesRead <= 0) {
				break; // no more bytes available to read
			}
			offset += bytesRead;
			totalRead += bytesRead;
			if (offset == buf.length) { // read another chunk
				// Chunk sizes double from the starting size and stop growing at MAX_CHUNK_SIZE:
				// 4096, 8192, 16384 and so on.
				buf = new byte[Math
						.min(MAX_CHUNK_SIZE, 2 * readBufs.lastElement().length)];
				offset = 0;
				readBufs.add(buf);
			}
		} while (true);

		return StreamUtils.joinChunks(readBufs, totalRead, offset);
	}

	private static byte[] joinChunks(Vector<byte[]> readBufs,
			int expectedTotalLength, int lastPartialChunkLength) {
		// Every chunk except the last is copied whole, and the last one only up to offset; empty
		// input gives a zero-length array.
		byte[] joined = new byte[expectedTotalLength];
		int joinedOffset = 0;
		for (int i = 0; i < readBufs.size() - 1; i++) {
			byte[] chunkBuf = readBufs.get(i);
			System.arraycopy(chunkBuf, 0, joined, joinedOffset, chunkBuf.length);
			joinedOffset += chunkBuf.length;
		}

		System.arraycopy(readBufs.get(readBufs.size() - 1),
				0, joined, joinedOffset, lastPartialChunkLength);

		return joined;
	}
	
	public static byte[] inflateAll(Inflater inflater, int startingChunkLength) throws DataFormatException {
		byte[] buf = new byte[startingChunkLength];
		Vector<byte[]> readBufs = new Vector<byte[]>();
		readBufs.add(buf);
		int bytesRead = 0;
		int totalRead = 0;

		int offset = 0;
		do {
			// A return of 0 also happens when the inflater needs more input or a dictionary, so
			// the caller must have set all of its input beforehand.
			bytesRead = inflater.inflate(buf, offset, buf.length - offset);
			if (bytesRead <= 0) {
				break; // no more bytes available to read
			}
			offset += bytesRead;
			totalRead += bytesRead;
			if (offset == buf.length) { // read another chunk
				buf = new byte[Math
						.min(MAX_CHUNK_SIZE, 2 * readBufs.lastElement().length)];
				offset = 0;
				readBufs.add(buf);
			}
		} while (true);

		return StreamUtils.joinChunks(readBufs, totalRead, offset);
	}

	public static byte[] readStreamUnbuffered(InputStream stream, int defaultBufferSize) {
		ByteArrayBuffer bab = new ByteArrayBuffer(defaultBufferSize);
		
		int r;
		try {
			r = stream.read();
			while (r != -1) {
				bab.append((byte)r);
				r = stream.read();
			}
		} catch (IOException e) {
			// Read errors are swallowed, and whatever was read before the error is returned.
			e.printStackTrace();
		}
		
		return bab.toByteArray();

	}
}
