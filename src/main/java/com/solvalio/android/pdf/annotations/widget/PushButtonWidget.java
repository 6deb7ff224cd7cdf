/*
 * Push-button form widget that can show an image in two separate ways. setImageFile records a path
 * and a pixel size; draw then streams that image from disk onto the canvas, scaled by the MK
 * icon-fit settings, and without a path it draws as the base widget does. setImage records an
 * XObject resource name and refreshes the appearance. For a push-active field with that name set,
 * drawContent replaces the AP dictionary with a normal appearance that draws the XObject.
 */
package com.solvalio.android.pdf.annotations.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.WidgetPushButton;
import com.solvalio.android.pdf.parser.AnnotationTransform;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdf.form.data.ButtonField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdfProcess.content.AppearanceContent;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfProcess.content.RenderContext;
import com.solvalio.android.pdfViewer.images.StreamImage;
import com.solvalio.android.util.GraphicsUtil;

import java.io.File;
import java.io.FileInputStream;

public class PushButtonWidget extends WidgetBase implements WidgetPushButton
{
	private Bitmap image;
	private String imagePath;
	private int imageWidth;
	private int imageHeight;
	private String streamName;
	
	public PushButtonWidget(float verticalPosition, com.solvalio.android.pdf.form.data.AbstractFormField formField)
	{
		super(verticalPosition, formField);
	}

	private void buildImageAppearance() throws PDFException
	{
		PdfDictionary resourcesDict = ((com.solvalio.android.pdf.form.data.AbstractFormField) getField()).getForm().getDefaultResources();

		// The old normal appearance is read only to copy its BBox and Matrix; AP itself is
		// replaced, and the new dictionary holds only N.
		PdfDictionary apDict = (PdfDictionary) dictionary.get("AP"); //$NON-NLS-1$
		PdfObject oldStream = null;
		if (apDict != null)
		{
			oldStream = apDict.get("N"); //$NON-NLS-1$
		}

		apDict = new PdfDictionary();
		dictionary.put("AP", apDict); //$NON-NLS-1$
		AnnotationTransform annotTrans = PdfNumbers.getAnnotationTransform(getRotation(), getRectangle());
		
		Matrix trans = new Matrix();
		// Shifts the writer's origin by the rectangle height along y, for example 30 units for a
		// 30-high button.
		trans.preTranslate(0, getRectangle().height());
		PageContentWriter appearanceStream = new PageContentWriter(trans, null);
		if (oldStream == null)
		{
			// A first appearance gets a BBox from the transformed size; abs keeps width and height
			// positive when rotation makes a component negative. Example: size (-40, 20) gives
			// BBox 0 0 40 20.
			PdfArray bbox = new PdfArray();
			bbox.add(new PdfNumber(0.0));
			bbox.add(new PdfNumber(0.0));
			bbox.add(new PdfNumber(Math.abs(annotTrans.size.x)));
			bbox.add(new PdfNumber(Math.abs(annotTrans.size.y)));
			appearanceStream.put("BBox", bbox); //$NON-NLS-1$

			// Without rotation the default identity matrix applies, so no Matrix is written.
			if (getRotation() != 0)
			{
				PdfArray matrix = new PdfArray();
				GraphicsUtil.writeMatrix(matrix, annotTrans.matrix);
				appearanceStream.put("Matrix", matrix); //$NON-NLS-1$
			}

			// The form's default resources are copied for the appearance. Without them, a minimal
			// resource dictionary names one Type1 font, WinAnsi encoded, under the default
			// appearance's font name.
			if (resourcesDict != null)
				appearanceStream.put("Resources", resourcesDict.copy()); //$NON-NLS-1$
			else
			{
				PdfDictionary font = new PdfDictionary();
				font.put("Type", new PdfName("Font")); //$NON-NLS-1$ //$NON-NLS-2$
				font.put("Subtype", new PdfName("Type1")); //$NON-NLS-1$ //$NON-NLS-2$
				font.put("Name", new PdfName(((com.solvalio.android.pdf.form.data.AbstractFormField) getField()).getDefaultAppearance().getFontName())); //$NON-NLS-1$
				font.put("BaseFont", new PdfName(getFont().getBaseFontName())); //$NON-NLS-1$
				font.put("Encoding", new PdfName("WinAnsiEncoding")); //$NON-NLS-1$ //$NON-NLS-2$

				PdfDictionary fontDict = new PdfDictionary();
				fontDict.putIndirect(((com.solvalio.android.pdf.form.data.AbstractFormField) getField()).getDefaultAppearance().getFontName(), font);

				resourcesDict = new PdfDictionary();
				resourcesDict.put("Font", fontDict); //$NON-NLS-1$

				appearanceStream.put("Resources", resourcesDict); //$NON-NLS-1$
			}
		}else
		if (oldStream != null && oldStream instanceof PdfStream)
		{	
			// For an existing appearance, resources are merged, and the old BBox and Matrix carry
			// over so the image keeps its old placement; missing ones are built as for a first
			// appearance.
			mergeResources(appearanceStream, resourcesDict);
			
			PdfObject bbox = ((PdfStream)oldStream).get("BBox"); //$NON-NLS-1$
			if (bbox != null && bbox instanceof PdfArray)
				appearanceStream.put("BBox", ((PdfArray)bbox).copy()); //$NON-NLS-1$
			else
			{
				PdfArray defaultBBox = new PdfArray();
				defaultBBox.add(new PdfNumber(0.0));
				defaultBBox.add(new PdfNumber(0.0));
				defaultBBox.add(new PdfNumber(Math.abs(annotTrans.size.x)));
				defaultBBox.add(new PdfNumber(Math.abs(annotTrans.size.y)));
				appearanceStream.put("BBox", defaultBBox); //$NON-NLS-1$
				
			}
			
			PdfObject matrix = ((PdfStream)oldStream).get("Matrix"); //$NON-NLS-1$
			if (matrix != null && matrix instanceof PdfArray)
				appearanceStream.put("Matrix", ((PdfArray)matrix).copy()); //$NON-NLS-1$
			else if (getRotation() != 0)
			{
				PdfArray rotationMatrix = new PdfArray();
				GraphicsUtil.writeMatrix(rotationMatrix, annotTrans.matrix);
				appearanceStream.put("Matrix", rotationMatrix); //$NON-NLS-1$
			}	
		}
		
		// The content only draws the XObject named by streamName with an identity matrix; the
		// bitmap itself is not written here.
		AppearanceContent appContent = new AppearanceContent();
		appContent.name = streamName;
		appearanceStream.drawXObject(appContent, null, new Matrix());
		
		apDict.putIndirect("N", appearanceStream); //$NON-NLS-1$
	}
	
	/**
	 * Reads the icon fit entry MK/IF and returns 0 for no scaling (SW is N), 1 for anamorphic
	 * scaling (S is A) and 2 for proportional scaling. Any other or absent SW counts as scaling.
	 * With no MK or IF, or when a lookup throws PDFException, the result is 2. Example: SW /B with
	 * no S gives 2.
	 */
	private int getIconScaling()
	{			
		try
		{
			PdfDictionary mkDict = (PdfDictionary) dictionary.get("MK"); //$NON-NLS-1$
			
			if(mkDict != null)
			{
				PdfDictionary ifDict = (PdfDictionary)mkDict.get("IF"); //$NON-NLS-1$
				
				if(ifDict != null)
				{					
					PdfName scaleWhen = (PdfName)ifDict.get("SW"); //$NON-NLS-1$
					boolean scaleToBounds = !(scaleWhen != null && scaleWhen.getName().equals("N")); //$NON-NLS-1$
					
					boolean anamorphic = false;
					
					if(scaleToBounds)
					{
						PdfName scaleType = (PdfName)ifDict.get("S"); //$NON-NLS-1$
						anamorphic = scaleType != null && scaleType.getName().equals("A"); //$NON-NLS-1$
					}
					
					return (scaleToBounds ? (anamorphic ? 1 : 2) : 0);
				}
			}
		}
		catch(PDFException ex)
		{
		}
		
		return 2;
	}
	
	
	
	/**
	 * Update the button image
	 * @param image the new image
	 * @param imageName the resource name of the XObject the appearance draws
	 */
	public void setImage(Bitmap image, String imageName)
	{
		// Appearance errors are swallowed.
		this.image = image;
		this.streamName = imageName;
		
		try
		{
			refreshAppearance();
		}
		catch (PDFException e)
		{
			
		}
	}

	/**
	 * Paint annotation
	 */
	@Override
	public void draw(Canvas canvas, boolean forPrinting)
	{
		// The file image is drawn only once setImageFile has supplied a path, and it is read from
		// disk on every draw.
		if(imagePath != null)
		{
			try
			{
				// Clipping to the rectangle keeps a scaled image inside the button.
				canvas.clipRect(0.0f,0.0f,getRectangle().width(),getRectangle().height());
				
				int iconScaling = getIconScaling();
				
				// Example: bounds 200 by 100 and a 400 by 100 image give scales 0.5 and 1.0 when
				// anamorphic, or 0.5 on both axes when proportional, fitting the width and keeping
				// the aspect ratio.
				if(iconScaling != 0)
				{
					if(iconScaling == 1)
					{
						//anamorphic - scale non-uniformly
						canvas.scale(bounds.width() / imageWidth, bounds.height() / imageHeight);
					}
					else
					{
						float scale = Math.min(bounds.width() / imageWidth, bounds.height() / imageHeight);
						canvas.scale(scale, scale);
					}
				}

				
				FileInputStream fis = new FileInputStream(new File(imagePath));
				
				StreamImage si = new StreamImage(fis, imageWidth, imageHeight);
				
				si.draw(canvas,new Paint());
				fis.close();
			}
			catch(Exception ex)
			{
				// Any failure, such as a missing file, is logged and leaves the image undrawn
				// instead of throwing from draw.
				Log.e("", Log.getStackTraceString(ex)); //$NON-NLS-1$
			}
		}
		else
			super.draw(canvas, forPrinting);
	}
	
	@Override
	protected void drawContent(PageContentWriter contentWriter, RenderContext renderContext) throws PDFException
	{
		// Without an image the button keeps the appearance it has.
		if (((ButtonField) field).isPushActive() && streamName != null)
			buildImageAppearance(); 
	}
	
	/**
	 * Only stores the values for draw; nothing is rebuilt or marked modified.
	 */
	public void setImageFile(String path, int imageWidth, int imageHeight)
	{
		imagePath = path;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}
	
	public boolean isPushActive()
	{
		return ((ButtonField) getField()).isPushActive();
	}
	
	@Override
	public boolean isCheckable()
	{
		// Returns false: a push button has no checked state here.
		return false;
	}

	/**
	 * Recalculate and rebuild the appearance of this annotation
	 */
	@Override
	public void refreshAppearance() throws PDFException
	{
		// A field that is not push-active keeps its existing appearance, so setImage has no
		// visible effect on it.
		if (((ButtonField) field).isPushActive())
			super.refreshAppearance();
	}
}
