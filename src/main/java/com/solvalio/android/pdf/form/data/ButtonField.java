/*
 * Push-button form field that reports itself always interactive, never empty and never included in
 * output, with most data hooks left as no-ops. isImageField decides whether the field may hold an
 * image, and setImage depends on that check. setImage PNG-encodes a bitmap, Base64-encodes the
 * bytes and stores them as the text of valueNode. mergeFrom sends Base64 image text through
 * decodeBitmap.
 */
package com.solvalio.android.pdf.form.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.form.PushButtonField;
import com.solvalio.android.pdf.parser.PdfWriter;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.ResourceMap;
import com.solvalio.android.util.XmlNode;

import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * This class represents a push button field of a PDF document
 */
public class ButtonField extends FormFieldBase implements PushButtonField
{
	/**
	 * The string representing the PushButton type.
	 */
	public static final String PUSHBUTTON_TYPE = "PushButton";
	
	protected ButtonField(FormBuilder builder, AbstractFormField parent, PdfDictionary dict, ResourceMap res, DocumentContext context, int pageIndex,
			int flags, Destinations dests) throws PDFException {
		super(builder, parent, dict, res, context, pageIndex, flags, dests);
	}
	
	@Override
	protected boolean isInteractive()
	{
		return true;
	}

	@Override
	public boolean isEmpty()
	{
		return false;
	}

	@Override
	public String getFieldTypeDesc()
	{
		return PUSHBUTTON_TYPE;
	}
	
	/**
	 * Returns null for null or blank input, when Base64 decoding throws, or when BitmapFactory
	 * cannot decode the bytes.
	 */
	private Bitmap decodeBitmap(String encodedImage){
		
		Bitmap bitmap = null;
		
		try{
			if (encodedImage != null && encodedImage.trim().length() != 0){
				byte[] imgByte = Base64.decode(encodedImage);
				bitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
			}
		} catch (Exception e){
			//invalid image found we will return a null
		}
		
		return bitmap;
	};
	
	@Override
	protected void importData(XmlNode value) {
	}
	
	
	@Override
	protected void mergeFrom(XmlNode imageEdit,XmlNode optionalValue) throws PDFException{
		// optionalValue must be non-null, since getChild is called on it unchecked. imageEdit must
		// be non-null whenever ui/imageEdit is present, because its text is read.
		XmlNode uiNode=optionalValue.getChild("ui");
		
		if (uiNode != null && uiNode.getChild("imageEdit") != null) {
			// the decoded image is currently discarded
			decodeBitmap(imageEdit.getText());
		} 
	}
	
	public void setImage(Bitmap bitmap) throws PDFException {
		// Checking first guarantees valueNode is non-null below, and non-image fields fail with a
		// clear PDFException.
		if (!isImageField())
			throw new PDFException("Button field is not an image field.");

		try {
			// Pipeline: bitmap to PNG bytes in memory, then Base64 to ASCII text that fits in an
			// XML text node.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 72, baos);
			String encodedImage = new String(Base64.encode(baos.toByteArray()));
			valueNode.setText(encodedImage);
			valueNode.put("xfa:contentType", "image/jpg");
		} catch (Exception e) {
			Log.e("",Log.getStackTraceString(e));
			// Every failure is rethrown as PDFException, including the NullPointerException thrown
			// for a null bitmap.
			throw new PDFException("Error setting image: " + e.getMessage());
		}
	}
	
	@Override
	protected void reset() throws PDFException {
		
	}

	@Override
	protected void exportToXfa(XmlNode parentNode, boolean mimicry) {
	}

	@Override
	protected void exportToXfdf(XmlNode fieldNode) {
	}

	@Override
	protected void writeContent(PdfWriter out) {
	}

	@Override
	protected void readValue(AbstractFormField parent, PdfDictionary fieldDict)
	{
		
	}
	

	@Override
	protected void appendText(StringBuffer out, boolean includeNoValue)
			throws UnsupportedEncodingException
	{
	}

	@Override
	protected void writeDataNode(XmlNode value)
	{
		
	}

	@Override
	protected boolean isIncluded(boolean includeNoValue)
	{
		// Always false, whatever includeNoValue is, so button fields never add to text output.
		return false;
	}

	public boolean isImageField() {
		// Both node and valueNode are required, which keeps setImage from writing to a missing
		// node.
		if (node == null || valueNode == null)
			return false;

		// An image field is one whose ui child has an imageEdit child, the same test mergeFrom
		// applies to optionalValue.
		XmlNode uiNode = node.getChild("ui");
		if (uiNode == null || uiNode.getChild("imageEdit") == null)
			return false;

		return true;
	}

}
