package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.objects.IndirectReference;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.parser.PdfWriter;
import com.solvalio.android.pdf.parser.PeekableInputStream;
import com.solvalio.android.pdf.security.PdfEncryption;
import com.solvalio.android.pdf.source.PDFContent;
import com.solvalio.android.pdf.source.PDFSource;
import com.solvalio.android.pdfProcess.content.XRefEntry;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * The objects of a PDF file: opened from a source, found by XrefReader's scan (and in the object
 * streams that cross-reference streams list), loaded on demand and decrypted; plus the objects
 * added in memory.
 */
public class PDFObjectStore
{
	private static final int HEADER_SEARCH = 1024;
	/**
	 * Shared by all documents. newDocumentId is synchronized so that ids stay unique across
	 * threads.
	 */
	private static int documentCount;

	protected Hashtable<IndirectReference, ObjectLoader> objects;
	protected int nextObjectNumber;
	protected PdfDictionary trailer;

	private final int documentId;
	private PDFSource source;
	private PdfEncryption encryption;
	/** The offset of the file's last cross-reference section, which an update names as /Prev. */
	private long startXref;
	/** Once the document is changed, every loaded object, so that none is dropped before saving. */
	private Hashtable<IndirectReference, PdfObject> held;

	public PDFObjectStore()
	{
		documentId = newDocumentId();
		objects = new Hashtable<IndirectReference, ObjectLoader>();
		// Numbering starts at 1 because entry 0 heads the free list.
		nextObjectNumber = 1;
	}

	/**
	 * A new document with no objects yet, on a source that holds none of them.
	 */
	protected PDFObjectStore(PDFSource source)
	{
		this();
		this.source = source;
	}

	public PDFObjectStore(PDFSource source, IPassword password) throws IOException, PDFException
	{
		documentId = newDocumentId();
		this.source = source;
		PDFContent content = source.getContent();
		checkHeader(content);

		XrefTable xref = new XrefReader().parseXref(this, new PDFContentInputStream(content));
		objects = xref.entries;
		trailer = xref.trailer;
		// Added objects are numbered past every object the scan found, so they never collide with
		// one.
		nextObjectNumber = xref.maxObjectNumber + 1;
		startXref = xref.startXrefOffset;
		// Needs the scanned trailer first: its /XRefStm picks the starting stream, and a stream
		// only becomes the trailer when the scan found none.
		readXrefStreams(xref.startXrefOffset);
		// Checked only after readXrefStreams, as a file with only cross-reference streams gets its
		// trailer there.
		if (trailer == null)
			throw new PDFException("No trailer found.");

		PdfObject encrypt = trailer.get("Encrypt");
		if (encrypt instanceof PdfDictionary) {
			PdfObject ids = trailer.get("ID");
			// The first /ID element is the file id used to open the encryption. A missing or
			// malformed /ID gives an empty id.
			PdfObject id = ids instanceof PdfArray && ((PdfArray) ids).size() > 0 ? ((PdfArray) ids).get(0) : null;
			byte[] fileId = id instanceof PdfString ? ((PdfString) id).getBytes() : new byte[0];
			encryption = PdfEncryption.open((PdfDictionary) encrypt, fileId, password);
		}
	}

	private static synchronized int newDocumentId()
	{
		return ++documentCount;
	}

	private static void checkHeader(PDFContent content) throws IOException, PDFException
	{
		// Only the first 1024 bytes are searched. ISO-8859-1 maps each byte to one char, so
		// contains() matches the raw bytes. A negative read count gives an empty string.
		byte[] b = new byte[(int) Math.min(HEADER_SEARCH, content.length())];
		int n = content.read(0, b, 0, b.length);
		String head = new String(b, 0, Math.max(n, 0), "ISO-8859-1");
		if (!head.contains("%PDF-") && !head.contains("%FDF-"))
			throw new PDFException("Not a PDF file.");
	}

	/**
	 * Follows the chain of cross-reference streams from startxref (or from a classic trailer's
	 * /XRefStm). The newest one is the trailer when the file has no classic trailer. The objects
	 * that they place in object streams, and that the scan did not find, get loaders that read
	 * them from there.
	 */
	private void readXrefStreams(long offset) throws PDFException
	{
		// In a file that has both kinds of cross-reference data, the classic trailer names its
		// stream in /XRefStm, and the walk starts there.
		if (trailer != null && trailer.get("XRefStm") != null)
			offset = trailer.get("XRefStm").intValue();
		HashSet<Long> seen = new HashSet<Long>();
		// The walk ends at offset 0, an offset outside the file, or an offset already visited,
		// which stops a /Prev loop.
		while (offset > 0 && offset < length() && seen.add(offset)) {
			PdfObject o = ContentParser.parseObject(new PDFContentInputStream(getContent(), offset), this);
			PdfObject type = o instanceof PdfStream ? ((PdfStream) o).get("Type") : null;
			// The first object that is not an XRef stream, such as a classic xref section, ends
			// the chain.
			if (type == null || !type.isName("XRef"))
				return;
			PdfStream xs = (PdfStream) o;
			if (trailer == null)
				trailer = xs;
			addCompressedObjects(xs);
			PdfObject prev = xs.get("Prev");
			offset = prev == null ? 0 : prev.intValue();
		}
	}

	private long length() throws PDFException
	{
		try {
			return getContent().length();
		} catch (IOException e) {
			throw new PDFException("Error reading file.", e);
		}
	}

	/**
	 * Reads the entries of a cross-reference stream: /W gives the widths of the 3 fields, /Index
	 * the object number ranges (default 0 to /Size). Type 2 entries name an object stream and
	 * the object's index there.
	 */
	private void addCompressedObjects(PdfStream xs) throws PDFException
	{
		PdfArray w = (PdfArray) xs.get("W");
		int[] widths = { w.get(0).intValue(), w.get(1).intValue(), w.get(2).intValue() };
		PdfArray index = (PdfArray) xs.get("Index");
		byte[] data = xs.getStreamData();
		int pos = 0;
		// /Index holds pairs of first number and count. An odd last number is ignored.
		int ranges = index == null ? 1 : index.size() / 2;
		for (int r = 0; r < ranges; r++) {
			int first = index == null ? 0 : index.get(2 * r).intValue();
			int count = index == null ? xs.get("Size").intValue() : index.get(2 * r + 1).intValue();
			// A stream too short for a whole entry yields fewer entries and no index error.
			for (int i = 0; i < count && pos + widths[0] + widths[1] + widths[2] <= data.length; i++) {
				long[] field = new long[3];
				for (int f = 0; f < 3; f++) {
					for (int k = 0; k < widths[f]; k++)
						field[f] = (field[f] << 8) | (data[pos++] & 0xff);
				}
				// A zero-width type field means type 1.
				long type = widths[0] == 0 ? 1 : field[0];
				IndirectReference ref = new IndirectReference(this, first + i, 0);
				// Entries found by the scan win. Objects in object streams have generation 0.
				if (type == 2 && !objects.containsKey(ref)) {
					objects.put(ref, new ObjectStreamEntry((int) field[1], (int) field[2]));
					// Keeps new object numbers past the compressed objects too.
					nextObjectNumber = Math.max(nextObjectNumber, first + i + 1);
				}
			}
		}
	}

	public PDFSource getPDFSource()
	{
		return source;
	}

	public PDFContent getContent()
	{
		return source.getContent();
	}

	public int getDocumentId()
	{
		return documentId;
	}

	/**
	 * The permissions of an encrypted document; null when it is not encrypted, as everything is
	 * then allowed.
	 */
	public PDFPermissions getPermissions()
	{
		return encryption == null ? null : encryption.getPermissions();
	}

	/**
	 * The object ref names, or null if the document has none.
	 */
	public PdfObject getObject(IndirectReference ref) throws PDFException
	{
		ObjectLoader loader = objects.get(ref);
		PdfObject o = loader == null ? null : loader.loadObject(this, encryption, ref);
		// Once holding has begun, every object loaded is kept strongly.
		if (held != null && o != null)
			held.put(ref, o);
		return o;
	}

	/**
	 * Adds obj as a new indirect object, and returns the reference to it.
	 */
	public IndirectReference addObject(PdfObject obj)
	{
		// Numbers are never reused, and new objects always get generation 0.
		IndirectReference ref = new IndirectReference(this, nextObjectNumber++, 0);
		objects.put(ref, new NewObject(obj));
		if (obj instanceof PdfDictionary)
			((PdfDictionary) obj).setDocument(this);
		if (obj instanceof PdfStream)
			((PdfStream) obj).setReference(ref);
		return ref;
	}

	/**
	 * From now on keeps every loaded object in memory: those loaded so far and those loaded later.
	 * A loaded object is otherwise held only softly and, once nobody holds it, may be dropped and
	 * read again from the file, which would lose a change made to it. Called when the document is
	 * first changed, while the changed objects are still held by those who changed them.
	 */
	public void holdLoadedObjects()
	{
		// Holding starts once, and a second call keeps the map.
		if (held != null)
			return;
		held = new Hashtable<IndirectReference, PdfObject>();
		for (Map.Entry<IndirectReference, ObjectLoader> e : objects.entrySet()) {
			// Only objects still in memory are held. Ones already dropped were unchanged and are
			// read again from the file.
			PdfObject o = loadedObject(e.getValue());
			if (o != null)
				held.put(e.getKey(), o);
		}
	}

	/**
	 * The object that a loader holds in memory, or null.
	 */
	private static PdfObject loadedObject(ObjectLoader loader)
	{
		SoftReference<PdfObject> ref = null;
		if (loader instanceof NewObject)
			return ((NewObject) loader).getObject();
		if (loader instanceof SoftObjectCache)
			ref = ((SoftObjectCache) loader).cachedRef;
		else if (loader instanceof ObjectStreamEntry)
			ref = ((ObjectStreamEntry) loader).cachedRef;
		return ref == null ? null : ref.get();
	}

	/**
	 * True if obj, as it is in memory, is written as the file holds object ref. An object that
	 * was added in memory, or that can no longer be read from the file, is not.
	 */
	private boolean isUnchanged(IndirectReference ref, ObjectLoader loader, PdfObject obj)
	{
		try {
			PdfObject stored;
			if (loader instanceof SoftObjectCache)
				stored = new SoftObjectCache(((SoftObjectCache) loader).offset).loadObject(this, encryption, ref);
			else if (loader instanceof ObjectStreamEntry)
				stored = new ObjectStreamEntry(((ObjectStreamEntry) loader).streamNumber, ((ObjectStreamEntry) loader).index).loadObject(this, encryption, ref);
			else
				return false;
			// Both are compared in their unencrypted written form.
			return Arrays.equals(plainBytes(stored), plainBytes(obj));
		} catch (IOException | PDFException e) {
			// When the stored form cannot be read, the object is treated as changed and written,
			// so no change is lost.
			return false;
		}
	}

	private static byte[] plainBytes(PdfObject obj) throws IOException, PDFException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		obj.write(new PdfWriter(bytes), null, -1, -1);
		return bytes.toByteArray();
	}

	/**
	 * Writes an incremental update to follow the document's bytes: every object added in memory
	 * and every loaded object that differs from the file's, then a cross-reference section and a
	 * trailer that names the file's last section as /Prev. Strings and streams are encrypted as
	 * the document is; its /Encrypt dictionary is kept as it is. When the document has no bytes
	 * yet, a header comes first and the section is the whole file's.
	 *
	 * @param written
	 *            receives the file offset of each object written
	 * @return the file offset of the cross-reference section
	 */
	protected long writeUpdate(OutputStream out, Hashtable<IndirectReference, Long> written) throws IOException, PDFException
	{
		long fileLength = getContent().length();
		// Counting from the file length makes each position an offset in the appended file.
		CountingStream bytes = new CountingStream(out, fileLength);
		PdfWriter w = new PdfWriter(bytes);
		// A new file gets a header, whose comment line of bytes above 127 marks the file as
		// binary.
		if (fileLength == 0)
			w.write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
		else if (getContent().read(fileLength - 1) != '\n')
			w.write("\n");
		Object encrypt = trailer.getDirect("Encrypt");
		Vector<XRefEntry> entries = new Vector<XRefEntry>();
		for (Map.Entry<IndirectReference, ObjectLoader> e : new Hashtable<IndirectReference, ObjectLoader>(objects).entrySet()) {
			IndirectReference ref = e.getKey();
			PdfObject obj = loadedObject(e.getValue());
			// Only objects in memory can differ from the file. Objects never loaded, or already
			// dropped, are skipped.
			if (obj == null || ref.equals(encrypt) || isUnchanged(ref, e.getValue(), obj))
				continue;
			written.put(ref, bytes.position);
			entries.add(new XRefEntry(ref.getObjectNumber(), ref.getGeneration(), bytes.position));
			w.write(ref.getObjectNumber() + " " + ref.getGeneration() + " obj\n");
			if (obj instanceof PdfStream)
				((PdfStream) obj).writeCompressed(w, encryption, 6, 1);
			else
				obj.write(w, encryption, ref.getObjectNumber(), ref.getGeneration());
			w.write("\nendobj\n");
		}
		// Sorted so that runs of consecutive object numbers can share one subsection.
		Collections.sort(entries);

		long xrefOffset = bytes.position;
		w.write("xref\n");
		if (fileLength == 0)
			w.write("0 1\n0000000000 65535 f \n");
		// Example: entries 3, 4, 5, 9 give "3 3" with three lines, then "9 1" with one.
		for (int i = 0; i < entries.size();) {
			int j = i + 1;
			while (j < entries.size() && entries.get(j).getObjectNumber() == entries.get(j - 1).getObjectNumber() + 1)
				j++;
			w.write(entries.get(i).getObjectNumber() + " " + (j - i) + "\n");
			for (; i < j; i++)
				w.write(entries.get(i).formatEntry(0));
		}
		w.write("trailer\n");
		// The trailer is written unencrypted.
		updateTrailer().write(w, null, -1, -1);
		w.write("\nstartxref\n" + xrefOffset + "\n%%EOF\n");
		w.flush();
		return xrefOffset;
	}

	/**
	 * The trailer of the next update: the document's /Root, /Info, /ID and /Encrypt, and the
	 * previous section as /Prev. A file whose objects are listed in cross-reference streams has
	 * them named as /XRefStm, as readers of such files look for them there.
	 */
	private PdfDictionary updateTrailer()
	{
		PdfDictionary t = new PdfDictionary();
		// /Size is one past the highest object number.
		t.put("Size", new PdfInteger(nextObjectNumber));
		for (String key : new String[] { "Root", "Info", "ID", "Encrypt", "XRefStm" }) {
			if (trailer.getDirect(key) != null)
				t.put(key, trailer.getDirect(key));
		}
		// When the trailer is a cross-reference stream, startXref is that stream's offset, which
		// replaces any copied /XRefStm.
		if (trailer instanceof PdfStream)
			t.put("XRefStm", new PdfInteger((int) startXref));
		// A new file has no earlier section to name as /Prev.
		if (startXref > 0)
			t.put("Prev", new PdfInteger((int) startXref));
		return t;
	}

	/**
	 * After an update written by writeUpdate has been appended to the document's own file: the
	 * objects written are read from there from now on, and the next update follows this one.
	 */
	protected void updateSaved(Hashtable<IndirectReference, Long> written, long xrefOffset)
	{
		for (Map.Entry<IndirectReference, Long> e : written.entrySet()) {
			SoftObjectCache loader = new SoftObjectCache(e.getValue());
			PdfObject obj = loadedObject(objects.get(e.getKey()));
			// The written object stays cached, so it is not read back at once.
			loader.cachedRef = new SoftReference<PdfObject>(obj);
			objects.put(e.getKey(), loader);
			if (held != null)
				held.put(e.getKey(), obj);
		}
		// Has to run before startXref changes: the new trailer keeps the previous section's
		// offset, and its /XRefStm when the trailer was a stream.
		trailer = updateTrailer();
		startXref = xrefOffset;
	}

	/**
	 * Counts the bytes written, from the offset where they go in the file.
	 */
	private static class CountingStream extends FilterOutputStream
	{
		long position;

		CountingStream(OutputStream out, long start)
		{
			super(out);
			position = start;
		}

		@Override
		public void write(int b) throws IOException
		{
			out.write(b);
			position++;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			out.write(b, off, len);
			position += len;
		}
	}

	/**
	 * An object kept in an object stream (/Type /ObjStm): the stream starts with pairs of object
	 * number and offset, the offsets counted from /First.
	 */
	private static class ObjectStreamEntry implements ObjectLoader
	{
		private final int streamNumber;
		private final int index;
		private SoftReference<PdfObject> cachedRef;

		ObjectStreamEntry(int streamNumber, int index)
		{
			this.streamNumber = streamNumber;
			this.index = index;
		}

		@Override
		public PdfObject loadObject(PDFObjectStore doc, PdfEncryption encryption, IndirectReference ref) throws PDFException
		{
			PdfObject cached = cachedRef == null ? null : cachedRef.get();
			if (cached != null)
				return cached;
			// Loading through getObject decrypts the object stream and caches it under its own
			// loader.
			PdfObject o = doc.getObject(new IndirectReference(doc, streamNumber, 0));
			if (!(o instanceof PdfStream))
				throw new PDFException("Object stream " + streamNumber + " not found.");
			PdfStream stream = (PdfStream) o;
			byte[] data = stream.getStreamData();
			PeekableInputStream in = new PeekableInputStream(data);
			// Skips index pairs of number and offset. Example: index 2 skips four numbers and
			// reads the third pair.
			for (int i = 0; i < index; i++) {
				ContentParser.parseNextObject(in);
				ContentParser.parseNextObject(in);
			}
			int objNum = ContentParser.parseNextObject(in).intValue();
			int offset = ContentParser.parseNextObject(in).intValue();
			if (objNum != ref.getObjectNumber())
				throw new PDFException("Object " + ref.getObjectNumber() + " not found in object stream " + streamNumber + ".");
			// Example: /First 40 and offset 12 put the object at byte 52.
			int start = stream.get("First").intValue() + offset;
			// Parsing a copy from the start offset makes the object the first thing read.
			PdfObject obj = ContentParser.parseStandaloneObject(new PeekableInputStream(Arrays.copyOfRange(data, start, data.length)), doc);
			cachedRef = new SoftReference<PdfObject>(obj);
			return obj;
		}

		/**
		 * An object in an object stream has no header of its own to check.
		 */
		@Override
		public void verifyHeader(PDFObjectStore doc, IndirectReference ref)
		{
		}
	}
}
