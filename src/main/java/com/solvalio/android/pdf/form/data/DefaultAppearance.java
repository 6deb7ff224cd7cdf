package com.solvalio.android.pdf.form.data;

import android.graphics.Color;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfEndMarker;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfOperator;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.content.ContentParser;
import com.solvalio.android.pdf.content.ContentStreamProcessor;
import com.solvalio.android.pdf.parser.PeekableInputStream;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.CmykColorSpace;
import com.solvalio.android.pdfViewer.colorspace.GrayColorSpace;
import com.solvalio.android.pdfViewer.colorspace.RgbColorSpace;
import com.solvalio.android.pdfViewer.fonts.FontFactory;
import com.solvalio.android.pdfViewer.fonts.PdfFont;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.FontResourceMap;
import com.solvalio.android.pdfViewer.render.ResourceMap;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Stack;

/**
 * <p>
 * Contains string values for the fields default appearance.
 * </p> 
 */
public class DefaultAppearance{
	
	/**
	 * <p>
	 * String object that stores the font name.
	 * </p> 
	 */
	private String fontName;
	
	/**
	 * <p>
	 * Stores the font size.
	 * </p> 
	 */
	private float fontSize = 0f;
	
	/**
	 * <p>
	 * Create a new, empty instance of DefaultAppearance.
	 * </p> 
	 */
	public DefaultAppearance(){}
	
	/**
	 * <p>
	 * Always returns null.
	 * </p> 
	 */
	public static DefaultAppearance create(String data, Object defaultAppearanceMap,
			DocumentContext c) {
		
		return null;
	}
	
	/**
	 * <p>
	 * Create a new instance of DefaultAppearance.
	 * </p> 
	 * @throws PDFException 
	 */
	public DefaultAppearance (PdfDictionary fieldsDict, ResourceMap resources, DocumentContext context, String providedDefaultAppearance) throws PDFException{
		
		// The field's own DA entry wins over providedDefaultAppearance; a DA that is not a
		// PdfString fails the cast.
		PdfString das = (PdfString) fieldsDict.get("DA");

		if (das != null)
			defaultAppearance = das.getString();
		else
			defaultAppearance = providedDefaultAppearance;

		// Td is stripped before resolveFont parses the string, so neither the parsed state nor the
		// stored appearance carries a text move.
		defaultAppearance = removeTd(defaultAppearance);
		
		resolveFont(resources, context);
	}
	
	/**
	 * Each pass cuts from the space before the first of two space-separated operands through the
	 * character after Td; e.g. "0 g 5 7 Td /F1 9 Tf" becomes "0 g/F1 9 Tf".
	 */
	private String removeTd(String da) {
		// Iteratively removing each Td, the command to move text position,
		// together with its operands.
		
		if (da == null)
			return da;
		
		int i = da.indexOf("Td");
		int s = 0;
		while (i >= 0){
			int e = da.substring(0, i - 1).lastIndexOf(" ");
			if (e >= 0)
				s = Math.max(0, da.substring(0, e).lastIndexOf(" "));
			da = da.substring(0, s) + da.substring(Math.min(i + 3, da.length()));
			i = da.indexOf("Td");
		}
		
		return da;
	}
	
	/**
	 * Consumes one color operator's operands from the stack; any operator in
	 * ContentStreamProcessor.colorOps without a branch here throws PDFException.
	 */
	private void parseColorOperator(PdfOperator op, Stack stack, ResourceMap resources, DocumentContext context) throws PDFException {
		int rgb;
		float r;
		float g;
		float b;
		
		// Blue comes off the stack first; each component is clamped to 0..1 and truncated after
		// scaling, e.g. 1.2 gives 255 and 0.5 gives 127.
		if (op.matches("rg") || op.matches("RG")) {
			b = Math.max(0, Math.min(1, PdfNumbers.toFloat(stack.pop())));
			g = Math.max(0, Math.min(1, PdfNumbers.toFloat(stack.pop())));
			r = Math.max(0, Math.min(1, PdfNumbers.toFloat(stack.pop())));
			rgb = Color.rgb((int) (r * 255), (int) (g * 255), (int) (b * 255));
			if (op.matches("rg")) {
				setFillColor(rgb);
				setFillColorSpace(RgbColorSpace.getInstance());
			} else {
				setStrokeColor(rgb);
				setStrokeColorSpace(RgbColorSpace.getInstance());
			}
		} else if (op.matches("k") || op.matches("K")) {
			float cc, yy, mm, kk;
			
			cc = PdfNumbers.toFloat(stack.pop());
			yy = PdfNumbers.toFloat(stack.pop());
			mm = PdfNumbers.toFloat(stack.pop());
			kk = PdfNumbers.toFloat(stack.pop());

			// kk holds the first written operand and cc the last, so the array passes the four
			// operands in the order they were written.
			rgb = CmykColorSpace.getInstance().toRgb(new float[] {kk, mm, yy, cc});
			if (op.matches("k")) {
				setFillColor(rgb);
				setFillColorSpace(CmykColorSpace.getInstance());
			} else {
				setStrokeColor(rgb);
				setStrokeColorSpace(CmykColorSpace.getInstance());
			}
		} else if (op.matches("g") || op.matches("G")) {
			int gray = (int) (PdfNumbers.toFloat(stack.pop()) * 255);
			rgb = Color.rgb(gray, gray, gray);
			if (op.matches("g")) {
				setFillColor(rgb);
				setFillColorSpace(GrayColorSpace.getInstance());
			} else {
				setStrokeColor(rgb);
				setStrokeColorSpace(GrayColorSpace.getInstance());
			}
		} else if (op.matches("sc") || op.matches("SC") || op.matches("scn") || op.matches("SCN")) {
			ColorSpace cs;
			PdfName patternName = null;
			
			if (op.matches("sc") || op.matches("scn"))
				cs = getFillColorSpace();
			else 
				cs = getStrokeColorSpace();
			
			if (op.matches("scn") || op.matches("SCN")) {
				// A trailing pattern name is popped first, and any pattern yields black.
				if (stack.peek() instanceof PdfName)
					patternName = (PdfName) stack.pop();
			}
			
			// Every entry still on the stack becomes a component, including operands left by
			// earlier unhandled operators, and the stack is emptied afterwards.
			float[] comps = new float[stack.size()];
			for (int i = 0; i < stack.size(); i++) {
				comps[i] = PdfNumbers.toFloat(stack.elementAt(i));
			}
			stack.clear();
			
			if (patternName != null) {
				rgb = Color.BLACK;
			} else
				rgb = cs.toRgb(comps);

			if (op.matches("sc") || op.matches("scn"))
				setFillColor(rgb);
			else
				setStrokeColor(rgb);
		}  else if (op.matches("CS") || op.matches("cs")) {
			// Set color space
			PdfObject cs = (PdfObject) stack.pop();
			ColorSpace colorSpace = context.getColorSpaceFactory().getColorSpace(cs, resources, context);
			if (op.matches("CS"))
				setStrokeColorSpace(colorSpace);
			else
				setFillColorSpace(colorSpace);
		}  else 
			throw new PDFException("Unsupported color operation: " + op);
	
	}

	/**
	 * <p>
	 * Returns the color space of the fill color operators.
	 * </p> 
	 * @return 
	 * 		<p>The fill color space</p>
	 */
	public ColorSpace getFillColorSpace() {
		return fillColorSpace;
	}

	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}
	
	/**
	 * <p>
	 * Sets the color used to stroke shapes.
	 * </p> 
	 * @param color 
	 * 		<p>The stroke color as an integer.</p>
	 */
	public void setStrokeColor(int color) {
		strokeColor = color;
	}

	public void setFillColorSpace(ColorSpace cs) {
		fillColorSpace = cs;
	}
	
	/**
	 * Operands are pushed until Tf or a color operator consumes them. The font is then looked up
	 * by the Tf name in the resource fonts, then in FontFactory, then the first resource font,
	 * then the default font.
	 */
	public void resolveFont(ResourceMap resources, DocumentContext context) throws PDFException{
		PdfDictionary fontDict = null;
		PdfFont defFont;
		String theRealFontName;
		
		theRealFontName = null;
		
		if (defaultAppearance != null) {
			PeekableInputStream pin = new PeekableInputStream(new ByteArrayInputStream(defaultAppearance.getBytes()));
			PdfObject obj = ContentParser.parseNextObject(pin);
			Stack stack = new Stack();
			String tfFontName = null;
			while (!(obj instanceof PdfEndMarker)) {

				// Size is popped first, then the name as a name or string; the last Tf wins, and
				// fewer than two operands throws EmptyStackException.
				if (obj.matches("Tf")) {
					// Set font
					setFontSize((float) ((PdfObject) stack.pop()).toFloat());
					if (stack.peek() instanceof PdfName) {
						tfFontName = ((PdfName) stack.pop()).getName();
					} else if (stack.peek() instanceof PdfString) {
						tfFontName = ((PdfString) stack.pop()).toString();
					}
					
					setFontName(tfFontName);
					
				} else if (obj instanceof PdfOperator && ContentStreamProcessor.colorOps.contains(((PdfOperator)obj).getName())) {
					parseColorOperator((PdfOperator) obj, stack, resources, context);
				} else {
					stack.push(obj);
				}
				obj = ContentParser.parseNextObject(pin);
			}

			theRealFontName = tfFontName;
		}
		
		defFont =FontFactory.getDefaultFont();
		
		if (theRealFontName != null) {
			if (resources != null) {
				fontDict = resources.getFont(theRealFontName);
			}
			if (fontDict == null) {
				defFont =FontFactory.getFont(theRealFontName, getFontSize());
				if (defFont == null) {
					if (resources != null) {
						FontResourceMap fontMap = resources.getFontResources();
						Enumeration keys = fontMap.keys();
						if (keys == null || !keys.hasMoreElements()) {
							defFont = FontFactory.getDefaultFont();
							// replaceAll treats the font name as a regular expression and rewrites
							// every occurrence, keeping the stored string in step with the
							// substituted font.
							defaultAppearance = defaultAppearance.replaceAll(theRealFontName, defFont.getName());
							setFontName(defFont.getName());
						} else {
							// Which font is picked depends on the enumeration order of the font
							// resource map.
							String fontName = PdfNumbers.toText(keys.nextElement());
							fontDict = fontMap.getDictionary(fontName);
							defFont = context.getFontFactory().createFont(fontDict, getFontSize(), context, resources);
							defaultAppearance = defaultAppearance.replaceAll(theRealFontName, fontName);
							setFontName(fontName);
						}
					} else {
						defFont = FontFactory.getDefaultFont();
						defaultAppearance = defaultAppearance.replaceAll(theRealFontName, defFont.getName());
						setFontName(defFont.getName());
					}
				}
			} else {
				try {
					defFont = context.getFontFactory().createFont(fontDict, getFontSize(), context, resources);
				} catch (Throwable th) {
					defFont = FontFactory.getDefaultFont();
					defaultAppearance = defaultAppearance.replaceAll(theRealFontName, defFont.getName());
					setFontName(defFont.getName());
					DebugFlags.report(th);
				}
			}
		} else {
			// Without a Tf the name comes from the default font and fontSize is left unchanged.
			setFontName(defFont.getName());
		}
		
		setFont(defFont);
		
	}
	
	private PdfFont font;

	/**
	 * <p>
	 * Stores the default appearance string for this field.
	 * </p> 
	 */
	private String defaultAppearance;
	
	/**
	 * <p>
	 * String object that stores the fonts name.
	 * </p> 
	 * @param name 
	 * 		<p>String object that stores the fonts name.</p> 
	 */
	public void setFontName(String name) {
		fontName = name;
	}
	
	private int fillColor = Color.BLACK;

	public void setFont(PdfFont defFont) {
		font = defFont;
	}
	
	public PdfFont getFont() {
		return font;
	}
	
	/**
	 * <p>
	 * Sets the color used to fill shapes.
	 * </p> 
	 * @param color 
	 * 		<p>The fill color as an integer.</p>
	 */
	public void setFillColor(int color) {
		// Only this setter raises fillSet, so stroke-only operators leave isFillSet false.
		fillSet = true;
		fillColor = color;
	}
	
	/**
	 * <p>
	 * The stroke color for the formfield.
	 * </p> 
	 */
	private int strokeColor = Color.BLACK;
	
	private ColorSpace fillColorSpace = RgbColorSpace.getInstance();

	private ColorSpace strokeColorSpace = RgbColorSpace.getInstance();
	
	public void setStrokeColorSpace(ColorSpace strokeColorSpace) {
		this.strokeColorSpace = strokeColorSpace;
	}

	/**
	 * <p>
	 * Returns the color used to fill shapes in the fields apperance.
	 * </p> 
	 * @return 
	 * 		<p>The fill color as an integer</p>
	 */
	public int getFillColor() {
		return fillColor;
	}

	public ColorSpace getStrokeColorSpace() {
		return strokeColorSpace;
	}

	/**
	 * <p>
	 * String object that returns the fonts name.
	 * </p> 
	 * @return 
	 * 		<p>String object that returns the fonts name.</p> 
	 */
	public String getFontName() {
		return fontName;
	}
	
	/**
	 * <p>
	 * When true the fill has been set by the form field 
	 * otherwise default values should be used.
	 * </p>
	 */
	private boolean fillSet = false;
	
	/**
	 * <p>
	 * When true the fill has been set by the form field 
	 * otherwise default values should be used.
	 * </p> 
	 * @return 
	 * 		<p>True if the field has overridden the fill color.</p> 
	 */
	public boolean isFillSet() {
		return fillSet;
	}
	
	/**
	 * <p>
	 * Returns the font size.
	 * </p> 
	 * @return 
	 * 		<p>The font size.</p> 
	 */
	public float getFontSize() {
		return fontSize;
	}
	
	/**
	 * Gets the default appearance for this field.
	 * @return
	 * 		The default appearance string containing the 
	 * 		fonts name, size and color.
	 */
	public String getDefaultAppearance() {
		return defaultAppearance;
	}
	
	/**
	 * Always returns null.
	 * @return
	 * 		null
	 */
	public byte [] getBytes() {
		return null;
	}

	/**
	 * <p>
	 * Returns the color used to stroke shapes.
	 * </p> 
	 * @return 
	 * 		<p>The stroke color as an integer</p>
	 */
	public int getStrokeColor() {
		return strokeColor;
	}
	
	
	
	
	
}
