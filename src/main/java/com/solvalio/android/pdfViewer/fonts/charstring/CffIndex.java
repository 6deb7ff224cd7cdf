package com.solvalio.android.pdfViewer.fonts.charstring;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * After construction entry i occupies data[offsets[i]] up to offsets[i]+lengths[i]. Every
 * constructor leaves the offsets as 0-based indexes into data.
 */
public class CffIndex {

	private int[] offsets; // start offset index

	private int[] lengths; // length of the ranges

	private byte[] data; // bytes of the index data

	private int bias; // bias to use when accessing data in the index.

	private int count; // number of entries in the index

	/** Construct an index from the next data in the file. Read two bytes for the
	 * count, 16-bit unsigned, then the offset size and count + 1 offsets. Based
	 * on the count we also determine the bias. The underlying data is copied
	 * from the reader. */
	public CffIndex (int baseOffset, CffReader cffReader, int type)
			throws IOException {
		// The count that follows is two bytes, high byte first. For example 0x01 0x02 gives 258.
		cffReader.seek (baseOffset);

		// get the unsigned count as a short
		count = (cffReader.readByte() << 8) + cffReader.readByte();

		// deal with empty index class
		if (count == 0) {
			// An empty index leaves offsets, lengths and data null and the bias 0, so
			// getCharString must not be called on it.
			return;
		}

		offsets = new int[count];
		lengths = new int[count];

		// get an offset size (*size* of each offset entry in bytes)
		int offSize = cffReader.readByte() & 0xFF;

		// read offSize - bytes for each offset; offsets are 1-based
		for (int i = 0; i < count; i++) {
			// Stored offsets start at 1, so subtracting 1 makes them indexes into data. For
			// example, offsets 1, 4 and a final 9 give entries at 0 and 3 with lengths 3 and 5,
			// and 8 bytes of data.
			offsets[i] = readOffset (offSize, cffReader) - 1;

			// once we find one offset, calculate the previous segment (length)
			if (i > 0) {
				lengths[i - 1] = offsets[i] - offsets[i - 1];
			}
		}

		// find last offset (end of last value), 0-based like the others
		int lastOffset = readOffset (offSize, cffReader) - 1;
		// The count+1-th offset only closes the last entry.
		lengths[count - 1] = lastOffset - offsets[count - 1];

		// copy underlying data into byte array
		data = new byte[lastOffset];
		// The data follows the offset array directly, so all offsets must be read before this.
		cffReader.readFully (data);

		// calculate bias for this index. Type 1 uses no bias.
		if (type == 1) {
			bias = 0;
		} else if (count < 1240) {
			bias = 107;
		} else if (count < 33900) {
			bias = 1131;
		} else {
			bias = 32768;
		}
	}

	/** Construct an index from discrete segments contained in the data. The
	 * bias is 0; when encrypted is positive each segment is decrypted. */
	public CffIndex (int baseOffset, CffReader cffReader, int offSize,
			int count, int encrypted) throws IOException {
		cffReader.seek (baseOffset);
		this.count = count;

		offsets = new int[count];
		lengths = new int[count];

		// read offSize - bytes for each offset
		for (int i = 0; i < count; i++) {
			// Here offsets are absolute reader positions, not 1-based, and are rebased after the
			// data is read.
			offsets[i] = readOffset (offSize, cffReader);

			// once we find one offset, calculate the previous segment (length)
			if (i > 0) {
				lengths[i - 1] = offsets[i] - offsets[i - 1];
			}
		}

		// find last offset (end of last value)
		int lastOffset = readOffset (offSize, cffReader);
		lengths[count - 1] = lastOffset - offsets[count - 1];

		// copy underlying data into byte array
		data = new byte[lastOffset - offsets[0]];
		// Data starts at the first segment, so nothing that precedes it in the reader is copied.
		cffReader.seek (offsets[0]); // move to this location
		cffReader.readFully (data); // copy data

		// This is a subroutine data segment so bias is 0
		bias = 0;

		// Make sure the data is 0-based
		for (int i = 1; i < count; i++) {
			// Every entry subtracts the original offsets[0], so offsets[0] is cleared only after
			// this loop.
			offsets[i] -= offsets[0];
		}
		offsets[0] = 0;

		// Each segment is decrypted on its own because decryptRange restarts its key on every
		// call. The end index is inclusive, hence the -1.
		if (encrypted > 0) {
			for (int i = 0; i < count; i++) {
				EexecInputStream
						.decryptRange (data, offsets[i], offsets[i]
								+ lengths[i] - 1);
			}
		}
	}

	/** Initialize a CffIndex from the grammar of a PostScript or PFA file. The
	 * count is taken from the reader's current token. */
	public CffIndex (PostScriptLexer reader) throws Exception {
		count = reader.getInt();
		if (count < 0) {
			throw new BadFontException ("Error:BadFont");
		}

		// The buffer starts at 4096 bytes and is reused for every entry, growing only when a
		// segment is longer.
		byte[] byteBuffer = new byte[4096];

		offsets = new int[count];
		lengths = new int[count];

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Each entry is read as "dup index length" followed by one more token and the raw binary
		// bytes.
		for (int i = 0; i < count; i++) {
			// Read the index
			reader.seekToken ("dup");
			reader.nextToken();
			int index = reader.getInt();
			reader.nextToken();
			int length = reader.getInt();
			if (index < 0 || index >= count || length < 0) {
				throw new BadFontException ("Error:BadFont");
			}
			reader.nextToken();

			// Exactly one separator byte precedes the binary data. It is read from the raw source
			// so the lexer does not consume binary bytes as tokens.
			reader.getSource().read(); // skip the separator after the 'RD' token
			// read buffer from byte stream
			int numRead = 0;
			while (numRead < length) {
				if (numRead == byteBuffer.length) {
					// Growth doubles the buffer but never beyond the segment length. For example,
					// length 10000 grows 4096 to 8192 to 10000.
					byte[] tmp = new byte[(int) Math.min ((long) byteBuffer.length * 2, length)];
					System.arraycopy (byteBuffer, 0, tmp, 0, numRead);
					byteBuffer = tmp;
				}
				// A read may return fewer bytes than asked, so the loop repeats until length bytes
				// arrive. End of stream before that is a bad font.
				int bytesRead = reader.getSource().read (byteBuffer, numRead, Math.min (length, byteBuffer.length) - numRead);
				if (bytesRead == -1) {
					throw new BadFontException ("Error:BadFont");
				}
				numRead += bytesRead;
			}
			// Decode the bytes
			EexecInputStream.decryptRange (byteBuffer, 0, length - 1);

			// Add to our ByteArrayOutputStream. Allow for non-contiguous arrays.
			offsets[index] = buffer.size();
			// Entries may appear in any index order. An index that never appears keeps offset and
			// length 0. A repeated index points to its last copy, and the earlier bytes stay in
			// data.
			lengths[index] = length;
			buffer.write (byteBuffer, 0, length);
		}
		data = buffer.toByteArray();
		bias = 0;
	}

	/** Read a single offset from the file, with byte size of offSize.
	 * @throws IOException */
	private int readOffset (int offSize, CffReader cffReader)
			throws IOException {
		int offset = 0;

		// Offsets are big-endian, offSize bytes long. Any offSize other than 1, 2 or 3 reads four
		// bytes.
		if (offSize == 1) {
			offset = cffReader.readByte();
		} else if (offSize == 2) {
			offset = (cffReader.readByte() << 8) + cffReader.readByte();
		} else if (offSize == 3) {
			offset = ((cffReader.readByte() & 0xFF) << 16)
					+ ((cffReader.readByte() & 0xFF) << 8) + cffReader.readByte();
		} else {
			offset = ((cffReader.readByte() & 0xFF) << 24)
					+ ((cffReader.readByte() & 0xFF) << 16)
					+ ((cffReader.readByte() & 0xFF) << 8) + cffReader.readByte();
		}
		return offset;
	}

	/** Get the bias in this index. */
	public int getBias() {
		return bias;
	}

	public InputStream getCharString (int index, int skip) {
		// The bias is added before the lookup. skip bytes are dropped from the front of the entry,
		// so skip must not exceed its length. The returned stream shares data.
		index = bias + index;
		return new ByteRangeInputStream (data, offsets[index] + skip, lengths[index] - skip);
	}

	/** Get the count of number of items in the index. */
	public int getCount() {
		return count;
	}
}
