package com.solvalio.android.pdf.annotations.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.FileAttachment;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdf.parser.PdfPage;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber2;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfProcess.content.RenderContext;
import com.solvalio.android.pdfViewer.context.DocumentContext;
import com.solvalio.android.pdfViewer.context.ResourceMap;
import com.solvalio.android.util.BitmapCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Annotation that shows a file attachment as a 24-pixel icon chosen by icon name, and embeds the
 * file into the annotation dictionary under "FS".
 */
public class FileAttachmentAnnotation extends AnnotationBase implements
		FileAttachment
{
	private Bitmap attachBitmap;
	private Bitmap pinBitmap;
	private Bitmap tagBitmap;
	private Bitmap graphBitmap;
	private Bitmap iconBitmap;
	private String iconName;

	private String popupText;

	/**
	 * Loads all four icon bitmaps up front, so selectIcon only swaps references and never decodes.
	 * Starts with the paperclip icon and the name "Paperclip", blue colour, printable, no-rotate
	 * and no-zoom.
	 */
	public FileAttachmentAnnotation(float pageRotation)
	{
		super(pageRotation);
		
		attachBitmap = BitmapCache.decodeStream(getClass().getResourceAsStream("/assets/images/render/attach24.png")); //$NON-NLS-1$
		pinBitmap = BitmapCache.decodeStream(getClass().getResourceAsStream("/assets/images/render/pingreen24.png")); //$NON-NLS-1$
		tagBitmap = BitmapCache.decodeStream(getClass().getResourceAsStream("/assets/images/render/label24.png")); //$NON-NLS-1$
		graphBitmap = BitmapCache.decodeStream(getClass().getResourceAsStream("/assets/images/render/graph24.png")); //$NON-NLS-1$
		iconBitmap = attachBitmap;
		iconName = "Paperclip"; //$NON-NLS-1$
		
		// setColor is overridden to call selectIcon, so this call also selects the icon from
		// iconName set just above; the order of these two steps matters.
		setColor(Color.BLUE);
		setPrintable(true);
		setNoRotate(true);
		setNoZoom(true);
	}

	/**
	 * Delegates to the rotation constructor with rotation 0, then keeps only the popup text.
	 */
	public FileAttachmentAnnotation(File file, String popupText) throws IOException
	{
		this (0f);
		this.popupText = popupText;
	}

	public FileAttachmentAnnotation(InputStream source, String fileName, String popupText) throws IOException
	{
		this (0f);
		this.popupText = popupText;
	}

	public FileAttachmentAnnotation(byte[] source, String fileName, String popupText) throws IOException
	{
		this (0f);
		this.popupText = popupText;
	}

	/**
	 * Returns a new Vector on each call, so callers may change it without affecting other callers.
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
	 * dictionary. If annotDictionary is null, nothing is written.
	 */
	private void embedFile() throws PDFException
	{
		try
		{
			if (annotDictionary != null && getFileSize() > 0)
			{
				PdfDictionary fileSpecDict = (PdfDictionary) annotDictionary
						.get("FS"); //$NON-NLS-1$
				// Reuses an existing file spec dictionary when there is one, so its other entries
				// stay in place; only "EF" is replaced.
				if (fileSpecDict == null)
				{
					fileSpecDict = new PdfDictionary();
					fileSpecDict.put("Type", new PdfName( //$NON-NLS-1$
							"Filespec")); //$NON-NLS-1$
					fileSpecDict.put("F", new PdfString( //$NON-NLS-1$
							getFileName()));
				}
					PdfDictionary paramsDict = new PdfDictionary();
					paramsDict.put("Size", new PdfNumber2( //$NON-NLS-1$
							getFileSize()));
					byte[] checkSum = getCheckSum();
					// The checksum goes in as raw bytes inside a PDF string. A null checksum goes
					// straight through to PdfString.
					paramsDict.put("CheckSum", new PdfString(checkSum, 1)); //$NON-NLS-1$
					
					PdfStream fileStream = new PdfStream();
					fileStream.put("Type", new PdfName( //$NON-NLS-1$
							"EmbeddedFile")); //$NON-NLS-1$
					
					fileStream.put("Params", paramsDict); //$NON-NLS-1$
					// The stream is marked FlateDecode, so the data set next must already be
					// deflated.
					fileStream.put("Filter", new PdfName("FlateDecode")); //$NON-NLS-1$ //$NON-NLS-2$
					fileStream.setData(getDeflatedContents());

					PdfDictionary embeddedFile = new PdfDictionary();
					embeddedFile.putIndirect("F", fileStream); //$NON-NLS-1$

					fileSpecDict.put("EF", embeddedFile); //$NON-NLS-1$
					// Stored as an indirect object, so the file spec is written as its own PDF
					// object.
					annotDictionary.putIndirect("FS", fileSpecDict); //$NON-NLS-1$
					
			}
			else if (annotDictionary != null)
				annotDictionary.remove("FS"); //$NON-NLS-1$
		}
		catch (IOException e)
		{
			// Wraps I/O failures in PDFException, keeping only the message text.
			throw new PDFException("Error attaching file to the document: " + e.getMessage()); //$NON-NLS-1$
		}
	}

	@Override
	public void applyAppearance(PageContentWriter cache, RenderContext renderContext)
	{

	}


	@Override
	protected void readAnnotation(PdfDictionary annotDict, DocumentContext docContext, ResourceMap resources, 
			Destinations documentDestinations, float imageScale) throws PDFException
	{
		String popupText = null;
		
		// A "Contents" entry that is not a PdfString will throw ClassCastException here.
		PdfObject contents = annotDict.get("Contents"); //$NON-NLS-1$
		if (contents != null)
			popupText = ((PdfString)annotDict.get("Contents")).getText(); //$NON-NLS-1$
		
		// Defaults to "Paperclip" when the dictionary has no "Name" entry.
		String iconName = "Paperclip"; //$NON-NLS-1$
		PdfObject name = annotDict.get("Name"); //$NON-NLS-1$
		if (name != null)
			iconName = ((PdfName) annotDict.get("Name")).getName(); //$NON-NLS-1$
		
		PdfDictionary fileDict = (PdfDictionary) annotDict.get("FS"); //$NON-NLS-1$
		if (fileDict != null)
		{
			PdfString fileName = (PdfString) fileDict.get("F"); //$NON-NLS-1$
			if (fileName != null)
				fileName.getText();
		
			PdfDictionary fileStreamDict = (PdfDictionary) fileDict.get("EF"); //$NON-NLS-1$
			
			if (fileStreamDict != null)
			{
				
				PdfStream filestream = (PdfStream)fileStreamDict.get("F"); //$NON-NLS-1$
				
			}
		}
		
		// Fields are assigned only after all parsing succeeds, so a cast failure above leaves the
		// old values unchanged. The icon bitmap is not reselected here.
		this.popupText = popupText;
		this.iconName = iconName;
	}

	/**
	 * Recycles all bitmaps. iconBitmap always points at one of the other four, so that bitmap gets
	 * recycled twice.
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
		return null;
	}

	@Override
	public byte[] getDeflatedContents() throws IOException, PDFException
	{
		
		return null;
	}

	@Override
	public Picture getDrawingPicture()
	{
		return null;
	}

	@Override
	public String getFileName()
	{
		return ""; //$NON-NLS-1$
	}

	@Override
	public int getFileSize() throws IOException, PDFException
	{
		return 0;
	}

	@Override
	public String getIconName()
	{
		return iconName;
	}

	@Override
	public InputStream getInputStream() throws IOException, PDFException
	{
		
		return null;
	}

	@Override
	public String getPopupText()
	{
		return popupText;
	}

	/**
	 * Without a drawing picture, the size is fixed at 24 by 24 to match the icon images. Note that
	 * the RectF arguments here are width and height, not right and bottom.
	 */
	@Override
	public RectF getRectangle()
	{
		if (getDrawingPicture() != null)
			return new RectF(rectangle.left, rectangle.top, rectangle.width(), rectangle.height());
		else
			return new RectF(rectangle.left, rectangle.top, 24, 24);
	}

	@Override
	public String getSubtype()
	{
		return "FileAttachment"; //$NON-NLS-1$
	}

	@Override
	public boolean isPrintable()
	{
		return false;
	}



	@Override
	public String getDisplayName()
	{
		return "File Attachment"; //$NON-NLS-1$
	}

	public void onAttach(PdfPage page) throws PDFException
	{
		embedFile();
	}

	/**
	 * Any name other than Graph, Paperclip or Tag, including null, falls back to the push pin.
	 */
	public void selectIcon()
	{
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
			// Only the alpha of the annotation colour is applied; the bitmap keeps its own
			// colours.
			paint.setAlpha(Color.alpha(getColor()));
			g.drawBitmap(iconBitmap, new Matrix(), paint); 
		}
	}
	@Override
	public void saveFile(File destination) throws PDFException, IOException
	{
		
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
		embedFile();
	}

	@Override
	public void setFileContents(InputStream stream) throws PDFException, IOException
	{
		embedFile();
	}

	@Override
	public void setFileContents(byte[] contents) throws PDFException, IOException
	{
		embedFile();
	}

	@Override
	public void setFileName(String fileName)
	{
		
	}

	/**
	 * Sets the icon name, marks the annotation modified and reselects the bitmap. A null name
	 * removes "Name" from the dictionary, and the drawn icon falls back to the push pin.
	 */
	@Override
	public void setIconName(String iconName)
	{
		
		this.iconName = iconName;
		markModified();
		selectIcon();
		
		
		if (annotDictionary != null)
		{
			if (iconName != null)
				annotDictionary.put("Name", new PdfName(iconName)); //$NON-NLS-1$
			else
				annotDictionary.remove("Name"); //$NON-NLS-1$
		}
	}

	@Override
	public void setPopupText(String popupText)
	{
		this.popupText = popupText;
		// With no dictionary, only the field changes. A null text removes "Contents".
		if (annotDictionary != null)
		{
			if (popupText != null)
				annotDictionary.put("Contents", new PdfString(popupText)); //$NON-NLS-1$
			else
				annotDictionary.remove("Contents"); //$NON-NLS-1$
		}
	}

	@Override
	public void writeContents(OutputStream outputStream) throws IOException
	{
	}
}
