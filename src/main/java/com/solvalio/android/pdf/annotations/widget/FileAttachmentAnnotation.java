/*
 * Represents a file attachment annotation that holds the attached file in memory. The bytes come
 * from a File, a stream or an array, or, after a dictionary is loaded, from the embedded stream
 * the first time they are needed. fileBytes caches them in contents, and the checksum, size,
 * deflated form, input stream and writers all read through it. embedFile writes those bytes into
 * the dictionary's FS entry as a Flate-compressed embedded file; it runs when the annotation is
 * attached to a page and again whenever contents are set. The icon name picks one of four bundled
 * bitmaps, shown in a fixed 24 by 24 rectangle.
 */
package com.solvalio.android.pdf.annotations.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.filter.MD5Digest;
import com.solvalio.android.pdf.annotations.FileAttachment;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfProcess.content.RenderContext;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.ResourceMap;
import com.solvalio.android.util.BitmapCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.Vector;

public class FileAttachmentAnnotation extends AnnotationBase implements
		FileAttachment
{
	private Bitmap attachBitmap;
	private Bitmap pinBitmap;
	private Bitmap tagBitmap;
	private Bitmap graphBitmap;
	/**
	 * iconBitmap is only ever assigned one of the four bitmaps above, chosen by selectIcon from
	 * iconName.
	 */
	private Bitmap iconBitmap;
	private String iconName;

	private String popupText;

	/**
	 * The attached file: its bytes once set or read, else the embedded stream they are read from.
	 */
	private byte[] contents;
	private PdfStream fileStream;
	private String fileName = ""; //$NON-NLS-1$

	public FileAttachmentAnnotation(float verticalPosition)
	{
		super(verticalPosition);
		
		attachBitmap = BitmapCache.decodeStream(getClass().getResourceAsStream("/assets/images/render/attach24.png")); //$NON-NLS-1$
		pinBitmap = BitmapCache.decodeStream(getClass().getResourceAsStream("/assets/images/render/pingreen24.png")); //$NON-NLS-1$
		tagBitmap = BitmapCache.decodeStream(getClass().getResourceAsStream("/assets/images/render/label24.png")); //$NON-NLS-1$
		graphBitmap = BitmapCache.decodeStream(getClass().getResourceAsStream("/assets/images/render/graph24.png")); //$NON-NLS-1$
		iconBitmap = attachBitmap;
		iconName = "Paperclip"; //$NON-NLS-1$
		
		// setColor calls selectIcon, so the bitmaps and iconName must already be set here; with
		// "Paperclip" it picks attachBitmap.
		setColor(Color.BLUE);
		setPrintable(true);
		setNoRotate(true);
		setNoZoom(true);
	}

	/**
	 * Delegates to the vertical position constructor with position 0, then keeps only the popup text.
	 */
	public FileAttachmentAnnotation(File file, String popupText) throws IOException
	{
		// The file is opened here, then readAll reads it whole and closes it; the file's own name
		// becomes the attachment name.
		this (new FileInputStream(file), file.getName(), popupText);
	}

	public FileAttachmentAnnotation(InputStream source, String fileName, String popupText) throws IOException
	{
		this (readAll(source), fileName, popupText);
	}

	/**
	 * Only stores the bytes, at vertical position 0; nothing reaches a dictionary until onAttach
	 * runs embedFile.
	 */
	public FileAttachmentAnnotation(byte[] source, String fileName, String popupText) throws IOException
	{
		this (0f);
		this.contents = source;
		this.fileName = fileName;
		this.popupText = popupText;
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	private static byte[] readAll(InputStream source) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		try
		{
			// Copies up to 8192 bytes per pass until read returns -1 at the end of the stream.
			for (int n; (n = source.read(buf)) > 0;)
				out.write(buf, 0, n);
		}
		finally
		{
			// Closing in finally means the caller's stream is closed even when reading fails.
			source.close();
		}
		return out.toByteArray();
	}

	/**
	 * The file's bytes, read from the embedded stream the first time; null when there is none.
	 */
	private byte[] fileBytes() throws PDFException
	{
		// The embedded stream is read at most once: afterwards the bytes sit in contents and later
		// size, checksum and output calls reuse them.
		if (contents == null && fileStream != null)
			contents = fileStream.getStreamData();
		return contents;
	}

	/**
	 * Returns a new Vector on each call, so callers may change it. Graph, Paperclip and Tag are
	 * matched in selectIcon, and PushPin reaches the pin bitmap through its fallback.
	 */
	public static Vector<String> getIconNames()
	{
		Vector<String> names = new Vector<String>();
		names.add("Graph"); //$NON-NLS-1$
		names.add("Paperclip"); //$NON-NLS-1$
		names.add("PushPin"); //$NON-NLS-1$
		names.add("Tag"); //$NON-NLS-1$
		
		return names;
	}

	/**
	 * Writes or removes the file specification. A file size of 0 or less removes "FS" from the
	 * dictionary. If dictionary is null, nothing is written.
	 */
	private void embedFile() throws PDFException
	{
		try
		{
			// getFileSize goes through fileBytes, so this test may load the embedded stream.
			if (dictionary != null && getFileSize() > 0)
			{
				PdfDictionary fileSpecDict = (PdfDictionary) dictionary
						.get("FS"); //$NON-NLS-1$
				// An existing file specification is reused and keeps its F name; only a newly
				// created one takes getFileName.
				if (fileSpecDict == null)
				{
					fileSpecDict = new PdfDictionary();
					fileSpecDict.put("Type", new PdfName( //$NON-NLS-1$
							"Filespec")); //$NON-NLS-1$
					fileSpecDict.put("F", new PdfString( //$NON-NLS-1$
							getFileName()));
				}
					// Each call builds a fresh embedded stream and replaces EF, so new contents
					// replace the old data. For a 10-byte file, Size is 10 and CheckSum is the
					// MD5Digest result over those 10 bytes.
					PdfDictionary paramsDict = new PdfDictionary();
					paramsDict.put("Size", new PdfInteger( //$NON-NLS-1$
							getFileSize()));
					byte[] checkSum = getCheckSum();
					paramsDict.put("CheckSum", new PdfString(checkSum, 1)); //$NON-NLS-1$
					
					PdfStream fileStream = new PdfStream();
					fileStream.put("Type", new PdfName( //$NON-NLS-1$
							"EmbeddedFile")); //$NON-NLS-1$
					
					fileStream.put("Params", paramsDict); //$NON-NLS-1$
					// The Filter must match getDeflatedContents, whose DeflaterOutputStream writes
					// the zlib format that FlateDecode expects.
					fileStream.put("Filter", new PdfName("FlateDecode")); //$NON-NLS-1$ //$NON-NLS-2$
					fileStream.setData(getDeflatedContents());

					PdfDictionary embeddedFile = new PdfDictionary();
					// The embedded stream is stored indirectly, as PDF requires for streams.
					embeddedFile.putIndirect("F", fileStream); //$NON-NLS-1$

					fileSpecDict.put("EF", embeddedFile); //$NON-NLS-1$
					dictionary.putIndirect("FS", fileSpecDict); //$NON-NLS-1$
					
			}
			else if (dictionary != null)
				dictionary.remove("FS"); //$NON-NLS-1$
		}
		catch (IOException e)
		{
			// Only the IOException's message is carried over into the PDFException.
			throw new PDFException("Error attaching file to the document: " + e.getMessage()); //$NON-NLS-1$
		}
	}

	@Override
	public void drawContent(PageContentWriter writer, RenderContext renderContext)
	{

	}


	@Override
	protected void loadFromDictionary(PdfDictionary annotDict, DocumentContext docContext, ResourceMap resources, 
			Destinations documentDestinations, float pageHeight) throws PDFException
	{
		String popupText = null;
		
		// Missing keys keep the defaults: no popup text, the Paperclip icon and an empty file
		// name.
		PdfObject contents = annotDict.get("Contents"); //$NON-NLS-1$
		if (contents != null)
			popupText = ((PdfString)annotDict.get("Contents")).getString(); //$NON-NLS-1$
		
		String iconName = "Paperclip"; //$NON-NLS-1$
		PdfObject name = annotDict.get("Name"); //$NON-NLS-1$
		if (name != null)
			iconName = ((PdfName) annotDict.get("Name")).getName(); //$NON-NLS-1$
		
		String file = ""; //$NON-NLS-1$
		PdfStream filestream = null;
		// The embedded file is found through FS, then EF, then F; its data is not read here.
		PdfDictionary fileDict = (PdfDictionary) annotDict.get("FS"); //$NON-NLS-1$
		if (fileDict != null)
		{
			PdfString fileName = (PdfString) fileDict.get("F"); //$NON-NLS-1$
			if (fileName != null)
				file = fileName.getString();
		
			PdfDictionary fileStreamDict = (PdfDictionary) fileDict.get("EF"); //$NON-NLS-1$
			
			if (fileStreamDict != null)
			{
				
				filestream = (PdfStream)fileStreamDict.get("F"); //$NON-NLS-1$
				
			}
		}
		
		// Fields are assigned only after all parsing succeeds, so a cast failure above leaves the
		// old values unchanged.
		this.popupText = popupText;
		this.iconName = iconName;
		// selectIcon reads getIconName, so it must run after iconName is assigned.
		selectIcon();
		this.fileName = file;
		this.fileStream = filestream;
		// Clearing contents makes fileBytes read the newly loaded stream on next use instead of
		// bytes held from before.
		this.contents = null;
	}

	/**
	 * Releases the icon bitmaps' pixel memory when the garbage collector finalizes this object.
	 */
	@Override
	public void finalize()
	{
		iconBitmap.recycle();
		graphBitmap.recycle();
		attachBitmap.recycle();
		pinBitmap.recycle();
		tagBitmap.recycle();
	}

	@Override
	public byte[] getCheckSum() throws PDFException, IOException
	{
		// Returns null when there are no bytes; the second fileBytes call reuses the cached array.
		if (fileBytes() == null)
			return null;
		MD5Digest md5 = new MD5Digest();
		md5.update(fileBytes());
		return md5.digest();
	}

	@Override
	public byte[] getDeflatedContents() throws IOException, PDFException
	{
		if (fileBytes() == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(out);
		deflater.write(fileBytes());
		// Closing the deflater writes the end of the compressed data; taking the bytes before
		// close would give an incomplete stream.
		deflater.close();
		return out.toByteArray();
	}

	@Override
	public Picture getDrawingPicture()
	{
		return null;
	}

	@Override
	public String getFileName()
	{
		return fileName;
	}

	@Override
	public int getFileSize() throws IOException, PDFException
	{
		// An absent file counts as size 0, which makes embedFile remove FS.
		return fileBytes() == null ? 0 : fileBytes().length;
	}

	@Override
	public String getIconName()
	{
		return iconName;
	}

	@Override
	public InputStream getInputStream() throws IOException, PDFException
	{
		// Each call returns a new stream over the same cached array, positioned at its start.
		return fileBytes() == null ? null : new ByteArrayInputStream(fileBytes());
	}

	@Override
	public String getPopupText()
	{
		return popupText;
	}

	/**
	 * Without a drawing picture, the size is fixed at 24 by 24 to match the icon images.
	 */
	@Override
	public RectF getRectangle()
	{
		// getDrawingPicture is null in this class, so the fixed branch applies unless a subclass
		// returns a picture. Example: bounds at left 100, top 50 give 100,50 to 124,74.
		if (getDrawingPicture() != null)
			return new RectF(bounds);
		else
			return new RectF(bounds.left, bounds.top, bounds.left + 24, bounds.top + 24);
	}

	@Override
	public String getSubtype()
	{
		return "FileAttachment"; //$NON-NLS-1$
	}

	@Override
	public boolean isPrintable()
	{
		return super.isPrintable();
	}



	@Override
	public String getDisplayName()
	{
		return "File Attachment"; //$NON-NLS-1$
	}

	@Override
	public void onAttach(PDFPage page) throws PDFException
	{
		super.onAttach(page);
		// Embedding follows the base attach step; with no dictionary it does nothing.
		embedFile();
	}

	public void selectIcon()
	{
		// Any name other than Graph, Paperclip or Tag, PushPin included, falls through to the pin
		// bitmap.
		if (PdfNumbers.keyEquals(getIconName(), "Graph")) //$NON-NLS-1$
			iconBitmap = graphBitmap;
		else if (PdfNumbers.keyEquals(getIconName(), "Paperclip")) //$NON-NLS-1$
			iconBitmap = attachBitmap;
		else if (PdfNumbers.keyEquals(getIconName(), "Tag")) //$NON-NLS-1$
			iconBitmap = tagBitmap;
		else
			iconBitmap = pinBitmap;
	}

	@Override
	public void draw(Canvas g, boolean forPrinting)
	{
		if (getDrawingPicture() != null)
		{
			g.drawPicture(getDrawingPicture());
		} else {
			if (iconBitmap == null)
				selectIcon();
			Paint paint = new Paint();
			// Only the alpha of the colour is used; the default blue has alpha 255, so the icon is
			// drawn opaque. The identity matrix places the bitmap at the canvas origin.
			paint.setAlpha(Color.alpha(getColor()));
			g.drawBitmap(iconBitmap, new Matrix(), paint); 
		}
	}
	@Override
	public void saveFile(File destination) throws PDFException, IOException
	{
		// The destination is created or truncated before writing and is closed even when
		// writeContents fails; with no bytes it is left empty.
		OutputStream out = new FileOutputStream(destination);
		try
		{
			writeContents(out);
		}
		finally
		{
			out.close();
		}
	}

	@Override
	public void setColor(int color)
	{
		super.setColor(color);
		selectIcon();
	}
	
	@Override
	public void setFileContents(File file) throws PDFException, IOException
	{
		// The name is set before the bytes so that a file specification created by embedFile takes
		// this name.
		fileName = file.getName();
		setFileContents(new FileInputStream(file));
	}

	@Override
	public void setFileContents(InputStream stream) throws PDFException, IOException
	{
		setFileContents(readAll(stream));
	}

	@Override
	public void setFileContents(byte[] contents) throws PDFException, IOException
	{
		this.contents = contents;
		// Marks the annotation modified and embeds at once, replacing any earlier embedded stream.
		markModified();
		embedFile();
	}

	@Override
	public void setFileName(String fileName)
	{
		// Only the field changes; the dictionary gets the name only when embedFile next creates a
		// file specification.
		this.fileName = fileName;
	}

	@Override
	public void setIconName(String iconName)
	{
		
		this.iconName = iconName;
		markModified();
		selectIcon();
		
		
		if (dictionary != null)
		{
			// A null name removes Name from the dictionary instead of writing an empty name.
			if (iconName != null)
				dictionary.put("Name", new PdfName(iconName)); //$NON-NLS-1$
			else
				dictionary.remove("Name"); //$NON-NLS-1$
		}
	}

	@Override
	public void setPopupText(String popupText)
	{
		this.popupText = popupText;
		if (dictionary != null)
		{
			if (popupText != null)
				dictionary.put("Contents", new PdfString(popupText)); //$NON-NLS-1$
			else
				dictionary.remove("Contents"); //$NON-NLS-1$
		}
	}

	@Override
	public void writeContents(OutputStream outputStream) throws IOException
	{
		try
		{
			// Writes nothing when there are no bytes; a PDFException while reading the embedded
			// stream becomes an IOException with the same message.
			if (fileBytes() != null)
				outputStream.write(fileBytes());
		}
		catch (PDFException e)
		{
			throw new IOException(e.getMessage());
		}
	}
}
