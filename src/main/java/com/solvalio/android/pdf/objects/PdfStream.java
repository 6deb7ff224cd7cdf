package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.PDFContentInputStream;
import com.solvalio.android.pdf.content.PDFObjectStore;
import com.solvalio.android.pdf.filter.ASCII85DecodeStream;
import com.solvalio.android.pdf.filter.ASCIIHexDecoder;
import com.solvalio.android.pdf.filter.FlateDecoder;
import com.solvalio.android.pdf.filter.LZWDecodeStream;
import com.solvalio.android.pdf.filter.RunLengthDecodeStream;
import com.solvalio.android.pdf.parser.PdfWriter;
import com.solvalio.android.pdf.parser.StreamUtils;
import com.solvalio.android.pdf.security.PdfEncryption;
import com.solvalio.android.pdf.source.PDFContent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * A stream: its dictionary and its data. The data is either in memory, as stored (still encoded by
 * /Filter), or in the document's file at a StreamPosition, read (and decrypted) when asked for.
 */
public class PdfStream extends PdfDictionary
{
	private static final byte[] ENDSTREAM = "endstream".getBytes();

	/**
	 * When data is set it is used before position, and as it is. When both are null the stream is
	 * empty.
	 */
	private byte[] data;
	private StreamPosition position;
	/**
	 * These key the decryption of data read at position; data held in memory is never decrypted
	 * here.
	 */
	private PdfEncryption encryption;
	private int cryptNum, cryptGen;
	private IndirectReference reference;

	public PdfStream()
	{
	}

	public PdfStream(PdfDictionary dict)
	{
		copyEntries(dict);
		document = dict.document;
	}

	/**
	 * A copy of dict, of document doc; a stream's data goes with it.
	 */
	public PdfStream(PdfDictionary dict, PDFObjectStore doc)
	{
		copyEntries(dict);
		document = doc;
		if (dict instanceof PdfStream) {
			PdfStream s = (PdfStream) dict;
			// The array is shared, not cloned, so a change made through one stream shows in the
			// other.
			data = s.data;
			position = s.position;
			encryption = s.encryption;
			cryptNum = s.cryptNum;
			cryptGen = s.cryptGen;
			reference = s.reference;
		}
	}

	/**
	 * A stream read from a file: dict as parsed, the data at pos.
	 */
	public PdfStream(PdfDictionary dict, StreamPosition pos)
	{
		copyEntries(dict);
		document = dict.document;
		position = pos;
	}

	/**
	 * The indirect object this stream is, or null for a stream that is no object of a document
	 * yet.
	 */
	public void setReference(IndirectReference ref)
	{
		reference = ref;
	}

	/**
	 * A stream stored into another dictionary takes that dictionary's document.
	 */
	public void takeDocumentOf(PdfDictionary owner)
	{
		document = owner.document;
	}

	/**
	 * A stream read from a file has no graphics state to save; content writers write q here.
	 */
	public void saveState()
	{
	}

	/**
	 * A stream read from a file has no graphics state to restore; content writers write Q here.
	 */
	public void restoreState()
	{
	}

	@Override
	public void decrypt(PdfEncryption enc, int objNum, int gen) throws PDFException
	{
		// Cross-reference streams are never encrypted.
		if (isType("XRef"))
			return;
		// The strings of the dictionary are decrypted now. The data is decrypted only when it is
		// read, with the keys kept here.
		super.decrypt(enc, objNum, gen);
		encryption = enc;
		cryptNum = objNum;
		cryptGen = gen;
	}

	private boolean isType(String type) throws PDFException
	{
		PdfObject t = get("Type");
		return t != null && t.isName(type);
	}

	/**
	 * Stores the data as it is kept in the file, still encoded by /Filter.
	 */
	public void setData(byte[] raw) throws PDFException
	{
		data = raw;
		position = null;
		encryption = null;
		// /Length must match the stored bytes, so it is reset whenever the data changes.
		put("Length", new PdfInteger(raw.length));
	}

	/**
	 * Stores data encoded with the one filter given.
	 */
	public void setFilteredData(byte[] encoded, String filter) throws PDFException
	{
		put("Filter", new PdfName(filter));
		// Old parameters belong to the previous filter chain and would otherwise be applied to the
		// new one.
		remove("DecodeParms");
		data = encoded;
		position = null;
		encryption = null;
		put("Length", new PdfInteger(encoded.length));
	}

	/**
	 * The data as stored, still encoded by /Filter, decrypted.
	 */
	public byte[] getContentBytes() throws PDFException
	{
		return storedBytes();
	}

	public InputStream getInputStream() throws PDFException
	{
		return new ByteArrayInputStream(storedBytes());
	}

	private byte[] storedBytes() throws PDFException
	{
		if (data != null)
			return data;
		if (position == null)
			return new byte[0];
		// The offset points into one document's content; read against another document it would
		// land on unrelated bytes.
		if (document == null || document.getDocumentId() != position.getDocumentId())
			throw new PDFException("Stream data is not available.");
		try {
			byte[] b = readFromFile(document.getContent(), position.getOffset());
			// Only data read from the file is decrypted.
			if (encryption != null)
				b = encryption.getCryptFilter().decryptBytes(cryptNum, cryptGen, b);
			return b;
		} catch (IOException e) {
			throw new PDFException("Error reading stream.", e);
		}
	}

	/**
	 * The data starts after the end of line that follows "stream". /Length bytes are taken when
	 * "endstream" follows them; otherwise the data runs to the "endstream" keyword.
	 */
	private byte[] readFromFile(PDFContent content, long start) throws IOException, PDFException
	{
		// Skips the end of line after "stream", whether it is CR LF, LF or a lone CR.
		int c = content.read(start);
		if (c == '\r')
			start++;
		if (content.read(start) == '\n')
			start++;
		PdfObject len = get("Length");
		// A missing /Length gives -1, which forces the scan for endstream.
		long length = len == null ? -1 : len.intValue();
		// /Length is used only when it stays inside the content and "endstream" follows it.
		// Otherwise the data is found by scanning.
		if (length < 0 || start + length > content.length() || !endstreamAt(content, start + length)) {
			PDFContentInputStream in = new PDFContentInputStream(content, start);
			int matched = 0;
			for (int ch = in.read(); ch != -1 && matched < ENDSTREAM.length; ch = in.read())
				matched = ch == ENDSTREAM[matched] ? matched + 1 : (ch == ENDSTREAM[0] ? 1 : 0);
			if (matched < ENDSTREAM.length)
				throw new PDFException("Stream without endstream.");
			// The position is just past the 'm'. For example, with start 100 and "endstream" at
			// 150, the position is 159 and the length is 50.
			length = in.getPosition() - ENDSTREAM.length - start;
			// The end of line before endstream is syntax, not data. LF is dropped first, then CR,
			// so CR LF loses both bytes.
			if (length > 0 && content.read(start + length - 1) == '\n')
				length--;
			if (length > 0 && content.read(start + length - 1) == '\r')
				length--;
		}
		byte[] b = new byte[(int) length];
		content.read(start, b, 0, b.length);
		return b;
	}

	private static boolean endstreamAt(PDFContent content, long pos) throws IOException
	{
		// At most three bytes up to a space may sit between the data and the keyword, such as CR
		// LF.
		long end = Math.min(pos + 3, content.length());
		while (pos < end && content.read(pos) <= ' ')
			pos++;
		byte[] b = new byte[ENDSTREAM.length];
		// A short read near the end of the content counts as no match.
		return content.read(pos, b, 0, b.length) == b.length && java.util.Arrays.equals(b, ENDSTREAM);
	}

	/**
	 * True if /Filter is, or lists, the filter name.
	 */
	public boolean hasFilter(String name) throws PDFException
	{
		PdfObject f = get("Filter");
		if (f instanceof PdfArray) {
			for (int i = 0; i < ((PdfArray) f).size(); i++)
				if (((PdfArray) f).get(i).isName(name))
					return true;
			return false;
		}
		return f != null && f.isName(name);
	}

	/**
	 * The decoded data. Image codings (DCT, JPX, JBIG2, CCITT) are left for the image code.
	 */
	public InputStream openStream() throws PDFException
	{
		return openStream(null, null);
	}

	/**
	 * The data decoded up to, not including, the filter named stopFilter; its /DecodeParms go to
	 * parmsOut[0] when parmsOut is given.
	 */
	public InputStream openStream(String stopFilter, PdfDictionary[] parmsOut) throws PDFException
	{
		InputStream in = getInputStream();
		PdfObject f = get("Filter");
		PdfObject p = get("DecodeParms");
		// /Filter is one name or an array. /DecodeParms pairs with it by index, or is a single
		// dictionary for a single filter. A non-dictionary entry gives null parameters.
		int count = f instanceof PdfArray ? ((PdfArray) f).size() : (f == null ? 0 : 1);
		for (int i = 0; i < count; i++) {
			String name = (f instanceof PdfArray ? ((PdfArray) f).get(i) : f).toString();
			PdfObject parm = p instanceof PdfArray ? ((PdfArray) p).get(i) : p;
			PdfDictionary parms = parm instanceof PdfDictionary ? (PdfDictionary) parm : null;
			// The parameters of the stop filter go out with the still-encoded stream, so the
			// caller can decode it.
			if (name.equals(stopFilter)) {
				if (parmsOut != null && parmsOut.length > 0)
					parmsOut[0] = parms;
				return in;
			}
			// The short names are the abbreviations used in inline images.
			if (name.equals("FlateDecode") || name.equals("Fl"))
				in = new FlateDecoder(in, parms);
			else if (name.equals("LZWDecode") || name.equals("LZW"))
				in = LZWDecodeStream.open(in, parms);
			else if (name.equals("ASCII85Decode") || name.equals("A85"))
				in = new ASCII85DecodeStream(in);
			else if (name.equals("ASCIIHexDecode") || name.equals("AHx"))
				in = new ASCIIHexDecoder(in);
			else if (name.equals("RunLengthDecode") || name.equals("RL"))
				in = new RunLengthDecodeStream(in, false);
			else if (!name.equals("Crypt"))
				return in;
		}
		return in;
	}

	/**
	 * The decoded data.
	 */
	public byte[] getStreamData() throws PDFException
	{
		return readAll(openStream());
	}

	/**
	 * The data still encoded with the named filter, the filters before it undone.
	 */
	public byte[] getFilterData(String name) throws PDFException
	{
		return readAll(openStream(name, null));
	}

	private static byte[] readAll(InputStream in) throws PDFException
	{
		try {
			return StreamUtils.readStream(in);
		} catch (IOException e) {
			throw new PDFException("Error decoding stream.", e);
		}
	}

	@Override
	public PdfObject copy()
	{
		// The copy shares the data array. Clearing its reference makes it a stream of no object,
		// so writeCompressed keys it with -1, -1.
		PdfStream s = new PdfStream(this, document);
		s.setReference(null);
		return s;
	}

	@Override
	public void write(PdfWriter out, PdfEncryption enc, int objNum, int gen) throws IOException, PDFException
	{
		writeStream(out, enc, objNum, gen, 0);
	}

	/**
	 * Writes "<<dict>> stream ... endstream", first compressing with Flate at the given level
	 * (1 to 9) data that has no filter. The stream's own object numbers key the encryption;
	 * iterations is for writers that compress their own content.
	 */
	public void writeCompressed(PdfWriter out, PdfEncryption enc, int level, int iterations) throws IOException, PDFException
	{
		// With no reference, -1, -1 makes writeStream write the data unencrypted, since it
		// encrypts only when objNum >= 0.
		writeStream(out, enc, reference == null ? -1 : reference.getObjectNumber(), reference == null ? -1 : reference.getGeneration(), level);
	}

	private void writeStream(PdfWriter out, PdfEncryption enc, int objNum, int gen, int level) throws IOException, PDFException
	{
		byte[] b = storedBytes();
		// Only data with no filter is compressed, so encoded data is never filtered twice.
		if (level > 0 && getDirect("Filter") == null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DeflaterOutputStream dos = new DeflaterOutputStream(bos, new Deflater(level));
			dos.write(b);
			// close finishes the deflate data; calling toByteArray before it would miss the last
			// block.
			dos.close();
			b = bos.toByteArray();
			// Keeping the compressed bytes means a later write does not compress them again; this
			// also sets /Filter and drops /DecodeParms.
			setFilteredData(b, "FlateDecode");
		}
		// Encryption applies to the bytes as written, after compression.
		if (enc != null && objNum >= 0)
			b = enc.getCryptFilter().applyCipher(objNum, gen, b);
		// /Length is the count of bytes written, after compression and encryption. It must be set
		// before the dictionary is written.
		put("Length", new PdfInteger(b.length));
		super.write(out, enc, objNum, gen);
		// readFromFile skips this LF after "stream", and it drops the LF before endstream on
		// reading.
		out.write("\nstream\n");
		out.write(b);
		out.write("\nendstream");
	}
}
