/*
 * Builds or loads a store of PDF objects and writes it out in FDF form. The no-argument
 * constructor starts an empty store that holds only a catalog dictionary, which a new trailer
 * references as Root. The file and stream constructors hand a source to the parent store instead.
 * write emits the header, then each stored object wrapped in obj and endobj, then the trailer and
 * the end marker.
 */
package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.IndirectReference;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.parser.PdfWriter;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdf.source.InputStreamPDFSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class FDFDocument extends PDFObjectStore
{
	private static final String FDF_HEADER = "%FDF-1.2\n"; //$NON-NLS-1$
	
	public FDFDocument() {
		super();		
		// The object table and the first object number are set before the catalog goes through
		// addObject.
		objects = new Hashtable<IndirectReference, ObjectLoader>();
		
		// Create the document's initial structure...
		nextObjectNumber = 1;
		PdfDictionary catalog = new PdfDictionary();
		
		IndirectReference catalogRef = addObject(catalog);
		
		trailer = new PdfDictionary();
		trailer.put("Root", catalogRef); //$NON-NLS-1$
	}
	
	public FDFDocument(File fp) throws IOException, PDFException {
		super(new FilePDFSource(fp), null);
	}
	
	public FDFDocument(InputStream is) throws IOException, PDFException {
		super(new InputStreamPDFSource(is), null);
	}
	
	public void write(PdfWriter w) throws IOException, PDFException {
		w.write(FDF_HEADER);
		// Objects come out in Hashtable enumeration order, which need not follow object numbers.
		for (Enumeration<IndirectReference> refs = objects.keys(); refs.hasMoreElements(); ) {			
			IndirectReference ref = refs.nextElement();
			ObjectLoader entry = objects.get(ref);
			
			// Only NewObject entries can be serialized; any other entry aborts the write after
			// earlier objects have already gone to the writer.
			if (!(entry instanceof NewObject))
				throw new PDFException("FDF Store can only handle new objects."); //$NON-NLS-1$
			
			w.write(ref.getObjectNumber() + " " + ref.getGeneration() + " obj\n"); //$NON-NLS-1$ //$NON-NLS-2$
			((NewObject)entry).getObject().write(w, null, ref.getObjectNumber(), ref.getGeneration());
			w.write("\nendobj\n"); //$NON-NLS-1$
		}
		
		// Write out the trailer...
		w.write("trailer\n"); //$NON-NLS-1$
		// The trailer is not an indirect object, so -1 stands in for its object number and
		// generation.
		trailer.write(w, null, -1, -1);
		
		w.write("%%EOF\n"); //$NON-NLS-1$
		
		w.flush();		
	}
}
