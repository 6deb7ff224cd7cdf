package com.solvalio.android.pdfViewer.render;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.CanvasContentRenderer;
import com.solvalio.android.pdf.content.CanvasRenderer;
import com.solvalio.android.pdf.content.CanvasTextExtractor;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.parser.PeekableInputStream;
import com.solvalio.android.util.GraphicsUtil;

/**
 * PageObject is an instruction set that tells how to draw data from a content stream.
 */
public class PageObject {
	private PdfStream content;
	private DocumentContext documentContext;
	private ResourceMap resources;
	private MarkedContentState layers;
	private RectF viewBounds;
	private RectF pageBounds;
	private RectF mediaBounds;
	private Matrix transform;
	private Picture picture;
	
	/**
	 * Passed on to the renderer when drawing into a render state.
	 */
	private boolean annotated;
	private boolean printing;
	
	/**
	 * Constructor
	 * @param content the content stream
	 * @param documentContext the context of the document being drawn
	 * @param resources the resources for this page
	 * @param mediaBounds the media bounds
	 * @param viewBounds the bounds relative to the current view
	 * @param pageBounds the bounds used when drawing fitted to a rectangle
	 * @param layers the marked content state
	 * @param transform the transformation applied before drawing
	 * @param annotated passed on to the renderer when drawing into a render state
	 * @param printing tells whether this is a print page object.
	 */
	public PageObject(PdfStream content, DocumentContext documentContext, ResourceMap resources, RectF mediaBounds, RectF viewBounds, RectF pageBounds, MarkedContentState layers, Matrix transform, boolean annotated, boolean printing){
		this.content = content;
		this.documentContext = documentContext;
		this.resources = resources;
		this.viewBounds = viewBounds;
		this.mediaBounds = mediaBounds;
		this.pageBounds = pageBounds;
		this.layers = layers;
		this.transform = transform;
		this.annotated = annotated;	
		this.printing = printing;
	}
	
	/**
	 * Draws the contents of the coordinate set onto the specified Canvas.
	 * Only the transform of this object is applied; any other translation,
	 * resizing or rotation is expected to be set on the canvas already.
	 * @param c the canvas to which to draw
	 * @throws PDFException
	 */
	public void draw(Canvas c) throws PDFException{
		// restoreToCount pops every save made after this one. That undoes the concat and any saves
		// the content stream leaves unbalanced, handing the canvas back as the caller gave it.
		int count = c.save();
		
		//Apply the transform of this object
		c.concat(transform);
		
		//Render the contents
		CanvasContentRenderer ccr = new CanvasContentRenderer(resources, documentContext, c);
		// A new reader is built on every call, so the object can be drawn any number of times.
		PeekableInputStream pi = new PeekableInputStream(content.getStreamData());
		ccr.process(pi);
		
		c.restoreToCount(count);
	}
	
	/**
	 * Applies additional resizing and offsetting to allow this page object
	 * to be drawn to fit a certain Rect.
	 * @param c
	 * 			The Canvas to draw to.
	 * @param cropBox
	 * 			The rectangle to use for resizing.
	 * @throws PDFException
	 */
	public void drawFitted(Canvas c, RectF cropBox) throws PDFException{
		int count = c.save();
	
		// With an empty page rectangle nothing is flipped, scaled or transformed, and the content
		// draws in the canvas's current coordinates. This also keeps the cx and cy divisions below
		// from dividing by zero.
		if (pageBounds.width() > 0 && pageBounds.height() > 0) {
			Matrix m = new Matrix();
			// The y axis is flipped and shifted by the crop height, so y = 0 lands at
			// cropBox.height() and y = cropBox.height() lands at 0.
			m.setValues(GraphicsUtil.buildMatrix(1f, 0f, 
												 0f, -1f, 
												 0f, (float)cropBox.height()));
			c.concat(m);
			
			//Figure out appropriate cx and cy
			float wdiff = (float)(cropBox.left - cropBox.right);
			float pwdiff = (float)(pageBounds.left - pageBounds.right);
			// Both differences are negated widths, so the ratio is positive. For example, a crop
			// width of 612 over a page width of 306 gives cx = 2.
			float cx = wdiff/pwdiff;
	
			float hdiff = (float)(cropBox.top - cropBox.bottom);
			float phdiff = (float)(pageBounds.top - pageBounds.bottom);
			// RectF top minus bottom is minus the height, so the signs cancel as they do for cx.
			float cy = hdiff/phdiff;
	
			//Offset and resize
			c.scale(cx, cy);
			// The translation comes after the scale, so it is in page units and moves the page
			// rectangle's top-left corner to the origin.
			c.translate(-(float)pageBounds.left, 
						-(float)pageBounds.top);		
			
			//Apply the transform of this object
			c.concat(transform);
		}
		
		//Render the contents
		CanvasContentRenderer ccr = new CanvasContentRenderer(resources, documentContext, c);
		PeekableInputStream pi = new PeekableInputStream(content.getStreamData());
		ccr.process(pi);
		
		c.restoreToCount(count);
	}
	
	
	/**
	 * Draws the contents of the coordinate set into the specified context.  Only the transform
	 * of this object is applied; the rest is expected to be set on the context already.
	 * @param target the context in which to draw
	 * @throws PDFException
	 */
	public void drawToContext(CanvasTextExtractor target) throws PDFException{
		int count = target.canvas.save();
		
		//Save context settings
		ResourceMap pc = target.getPageContext();
		DocumentContext r = target.getDocumentContext();
		
		target.canvas.concat(transform);
	
		//Apply how to render this object
		target.setPageContext(resources);
		target.setDocumentContext(documentContext);
		
		//Process this object
		PeekableInputStream pi = new PeekableInputStream(content.getStreamData());
		target.process(pi);
		
		//Restore context
		target.setPageContext(pc);
		target.setDocumentContext(r);

		target.canvas.restoreToCount(count);
	}
	

	/**
	 * Draws the contents of the coordinate set into the specified render state.
	 * Only the transform of this object is applied; the rest is expected to be set on the state already.
	 * @param target the state in which to draw
	 * @throws PDFException when an exception occurs while drawing this page object
	 */
	public void drawToState(CanvasRenderer target) throws PDFException {
		int count = target.recorder.canvas.save();

		target.recorder.concatMatrix(transform);
		// patterns drawn inside the form combine their matrix with the form's
		target.getGraphicsState().ctm.preConcat(transform);
		
		//Save context settings
		ResourceMap pc = target.resources;
		DocumentContext r = target.documentContext;
	
		//Apply how to render this object
		target.resources = resources;
		target.documentContext = documentContext;
		
		//Process this object
		PeekableInputStream pi = new PeekableInputStream(content.getStreamData());
		// annotated is passed to the renderer only on this path.
		target.renderStream(pi, annotated);
		
		//Restore context
		target.resources = pc;
		target.documentContext = r;

		target.recorder.canvas.restoreToCount(count);
	}

	/**
	 * Tells whether this object is visible according to its marked content state
	 * @return true when there is no marked content state or it reports visible
	 */
	public boolean isVisible(){
		// An object with no marked content state is always visible.
		if (layers == null)
			return true;
		return layers.isVisible();
	}
	
	/**
	 * Returns the set of bounds in coordinates relative to the current view.
	 * @return the set of bounds in coordinates relative to the current view.
	 */
	public RectF getViewBounds(){
		// This returns the stored rectangle itself, so changes made by the caller alter this
		// object's bounds.
		return viewBounds;
	}
	
	/**
	 * Returns the bounds used when drawing this object fitted to a rectangle.
	 * @return the page bounds
	 */
	public RectF getPageBounds(){
		return pageBounds;
	}
}
