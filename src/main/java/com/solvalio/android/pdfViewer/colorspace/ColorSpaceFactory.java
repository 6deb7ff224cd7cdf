/*
 * Turns PDF color space descriptions into ColorSpace converters. getColorSpace is the entry point.
 * A name goes to createColorSpaceByName, which handles the device families and Pattern directly
 * and otherwise looks the name up in the resource map. An array goes to createColorSpace, which
 * dispatches on its first element and calls getColorSpace again for nested base or alternate
 * spaces. Spaces built from arrays are cached per factory instance, keyed by the array object.
 * Indexed spaces get their palette precomputed into packed colors by buildLookupTable.
 */
package com.solvalio.android.pdfViewer.colorspace;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfViewer.function.PdfFunction;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.ResourceMap;

import java.util.Hashtable;

public class ColorSpaceFactory {
	/**
	 * Filled only for array descriptions; named lookups are resolved again on each call.
	 */
	private Hashtable<PdfObject, ColorSpace> cache = new Hashtable<PdfObject, ColorSpace>();
	
	private static final String ICC_BASED = "ICCBased";
	private static final String ALTERNATE = "Alternate";
	private static final String CAL_RGB = "CalRGB";
	private static final String WHITE_POINT_KEY = "WhitePoint";
	private static final String BLACK_POINT_KEY = "BlackPoint";
	private static final String GAMMA_KEY = "Gamma";
	private static final String MATRIX_KEY = "Matrix";
	private static final String RANGE_KEY = "Range";
	private static final String CAL_CMYK = "CalCMYK";
	private static final String RGB_SHORT = "RGB";
	private static final String DEVICE_RGB = "DeviceRGB";
	private static final String INDEXED = "Indexed";
	private static final String INDEXED_SHORT = "I";
	private static final String LAB = "Lab";
	private static final String DEVICE_GRAY = "DeviceGray";
	private static final String GRAY_SHORT = "G";
	private static final String DEVICE_CMYK = "DeviceCMYK";
	private static final String CMYK_SHORT = "CMYK";
	private static final String SEPARATION = "Separation";
	private static final String PATTERN = "Pattern";
	private static final String CAL_GRAY = "CalGray";
	private static final String DEVICE_N = "DeviceN";

	/**
	 * Element 0 must be a PdfName naming the family. The remaining elements are read according to
	 * that family, and a family not handled here raises PDFException.
	 */
	private ColorSpace createColorSpace(PdfArray colorSpaceArray, ResourceMap resources, DocumentContext documentContext) throws PDFException {
		ColorSpace colorSpace = null;
		
		String colorSpaceName = ((PdfName)colorSpaceArray.get(0)).getName();

		if(PdfNumbers.keyEquals(colorSpaceName, CAL_GRAY)) {
			
			// CalGray and CalRGB read their parameters from the dictionary in element 1; absent
			// keys arrive as null and take the defaults set by the color space constructors.
			PdfDictionary calGrayDict = (PdfDictionary)colorSpaceArray.get(1);
			
			PdfArray wp = (PdfArray)calGrayDict.get(WHITE_POINT_KEY);
			PdfArray bp = (PdfArray)calGrayDict.get(BLACK_POINT_KEY);
			PdfObject gamma = calGrayDict.get(GAMMA_KEY);
			colorSpace = new CalGrayColorSpace(wp, bp, gamma);
			
		} else if (PdfNumbers.keyEquals(colorSpaceName, CAL_RGB)) {
			
			PdfDictionary calRgbDict = (PdfDictionary)colorSpaceArray.get(1);
			PdfArray wp, bp, ge, mt;
		    wp = (PdfArray)calRgbDict.get(WHITE_POINT_KEY);
		    bp = (PdfArray)calRgbDict.get(BLACK_POINT_KEY);
		    ge = (PdfArray)calRgbDict.get(GAMMA_KEY);
		    mt = (PdfArray)calRgbDict.get(MATRIX_KEY);
			colorSpace = new CalRgbColorSpace(wp, bp, ge, mt);
			
		} else if (PdfNumbers.keyEquals(colorSpaceName, LAB)) {

			PdfDictionary labDict = (PdfDictionary)colorSpaceArray.get(1);
			PdfArray wpArray, bpArray, rangeArray;
			float[] wPoint = null, bPoint = null, aRange = null, bRange = null;
			
			// Lab requires a WhitePoint, while BlackPoint and Range stay null when absent. Range
			// holds four numbers, split into the a* pair and the b* pair.
			wpArray = (PdfArray)labDict.get(WHITE_POINT_KEY);
			if (wpArray == null) {
				throw new PDFException("Missing white point in Lab color space.");
			}
			wPoint = PdfNumbers.toFloatArray(wpArray);
			bpArray = (PdfArray)labDict.get(BLACK_POINT_KEY);
			if (bpArray != null) {
				bPoint = PdfNumbers.toFloatArray(bpArray);
			}
			rangeArray = (PdfArray)labDict.get(RANGE_KEY);
			if (rangeArray != null) {
				aRange = new float[2];
				aRange[0] = PdfNumbers.toFloat(rangeArray.get(0));
				aRange[1] = PdfNumbers.toFloat(rangeArray.get(1));
				
				bRange = new float[2];
				bRange[0] = PdfNumbers.toFloat(rangeArray.get(2));
				bRange[1] = PdfNumbers.toFloat(rangeArray.get(3));
			}
			
			colorSpace = new LabColorSpace(wPoint, bPoint, aRange, bRange);
			
		} else if (PdfNumbers.keyEquals(colorSpaceName, CAL_CMYK)) {
			
			throw new PDFException("Unsupported color space: " + colorSpaceName);
			
		} else if (PdfNumbers.keyEquals(colorSpaceName, PATTERN)) {
			
			// When a second element is present, it is the underlying space for uncolored patterns;
			// a bare Pattern array falls back to RGB.
			ColorSpace base = null;
			if(colorSpaceArray.size() > 1) {
				base = getColorSpace(colorSpaceArray.get(1), resources, documentContext);
			} else {
				base = RgbColorSpace.getInstance();
			}
			colorSpace = new PatternColorSpace(base);

		} else if (PdfNumbers.keyEquals(colorSpaceName, SEPARATION)) {

			// The Separation layout is [/Separation name alternateSpace tintTransform], and the
			// function is built by the document's function factory.
			String colorant = ((PdfName)colorSpaceArray.get(1)).getName();
			ColorSpace nonTintBase = getColorSpace(colorSpaceArray.get(2), resources, documentContext);
			PdfFunction function = documentContext.getFunctionFactory().getFunction(colorSpaceArray.get(3));
			
			colorSpace = new SeparationColorSpace(colorant, nonTintBase, function);
		} else if (PdfNumbers.keyEquals(colorSpaceName, DEVICE_N)) {

			// DeviceN uses the same layout, with an array of colorant names in place of the single
			// name.
			PdfArray colorants = (PdfArray)colorSpaceArray.get(1);
			ColorSpace nonTintBase = getColorSpace(colorSpaceArray.get(2), resources, documentContext);
			PdfFunction function = documentContext.getFunctionFactory().getFunction(colorSpaceArray.get(3));
			
			colorSpace = new DeviceNColorSpace(colorants, nonTintBase, function);

		} else if (PdfNumbers.keyEquals(colorSpaceName, INDEXED) || PdfNumbers.keyEquals(colorSpaceName, INDEXED_SHORT)) {

			// The Indexed layout is [/Indexed base hival lookup]. The lookup is converted to
			// packed colors here, so the resulting space needs only the table.
			ColorSpace base = getColorSpace(colorSpaceArray.get(1), resources, documentContext);
			int hival = PdfNumbers.toInt(colorSpaceArray.get(2));
			int[] lookup = buildLookupTable(base, colorSpaceArray.get(3), hival); 
			colorSpace = new IndexedColorSpace(lookup);
			
		} else if (PdfNumbers.keyEquals(colorSpaceName, ICC_BASED)) {

			
			PdfStream iccStream = (PdfStream) colorSpaceArray.get(1);
			// N gives the component count. Without an Alternate, N selects Gray, RGB or CMYK, and
			// any other count is an error. With an Alternate, that space is used and the embedded
			// profile is not read.
			int numberOfComponents = PdfNumbers.toInt(iccStream.get("N"));
			PdfObject altObj = iccStream.get(ALTERNATE);
			if (altObj == null) { // no alternate color space defined
				if (numberOfComponents == 1) {
					colorSpace = GrayColorSpace.getInstance();
				} else if (numberOfComponents == 3) {
					colorSpace = RgbColorSpace.getInstance();
				} else if (numberOfComponents == 4) {
					colorSpace = CmykColorSpace.getInstance();
				} else {
					throw new PDFException("Invalid ICC based color space.");
				}
				
			} else {
				colorSpace = getColorSpace(altObj, resources, documentContext);
			}
		} else if (PdfNumbers.keyEquals(colorSpaceName, DEVICE_RGB) || PdfNumbers.keyEquals(colorSpaceName, RGB_SHORT)) {
			// Device RGB and Gray may also arrive wrapped in an array.
			colorSpace = RgbColorSpace.getInstance();
		} else if (PdfNumbers.keyEquals(colorSpaceName, DEVICE_GRAY) || PdfNumbers.keyEquals(colorSpaceName, GRAY_SHORT)) {
			colorSpace = GrayColorSpace.getInstance();
		} else if (PdfNumbers.keyEquals(colorSpaceName, DEVICE_CMYK) || PdfNumbers.keyEquals(colorSpaceName, CMYK_SHORT)) {
			throw new PDFException("Unsupported color space: " + colorSpaceName);
		} else {
			throw new PDFException("Unsupported color space: " + colorSpaceName);
		}
		
		return colorSpace;
	}
	
	/**
	 * Device names and their short forms map to shared singletons, and Pattern without a base gets
	 * a new PatternColorSpace. Any other name must be a resource entry, whose object is resolved
	 * through getColorSpace, so a resource holding an array is cached there.
	 */
	private ColorSpace createColorSpaceByName(String name, ResourceMap resources, DocumentContext documentContext) throws PDFException {
		
		ColorSpace colorSpace = null;
		
		if (PdfNumbers.keyEquals(name, DEVICE_RGB) || PdfNumbers.keyEquals(name, RGB_SHORT)) {
			colorSpace = RgbColorSpace.getInstance();
		} else if (PdfNumbers.keyEquals(name, DEVICE_GRAY) || PdfNumbers.keyEquals(name, GRAY_SHORT)) {
			colorSpace = GrayColorSpace.getInstance();
		} else if (PdfNumbers.keyEquals(name, DEVICE_CMYK) || PdfNumbers.keyEquals(name, CMYK_SHORT)) {
			colorSpace = CmykColorSpace.getInstance();
		} else if (PdfNumbers.keyEquals(name, PATTERN)) {
			colorSpace = new PatternColorSpace(null);
		} else {
			// Without a resource map or a matching entry, the name cannot be resolved and
			// PDFException is raised.
			if(resources == null) {
				throw new PDFException("Missing color space: " + name);
			}
			PdfObject obj = resources.getResource(name);
			if(obj == null) {
				throw new PDFException("Missing color space: " + name);
			}
			colorSpace = getColorSpace(obj, resources, documentContext);
		}
		return colorSpace;
		
	}
	
	/**
	 * Returns count doubles read from arr, or count copies of dflt when arr is null; for example,
	 * readDoubleArray(null, 3, 1.0) gives {1.0, 1.0, 1.0}.
	 */
	public static double[] readDoubleArray(PdfArray arr, int count, double dflt) throws PDFException {

		double[] res = new double[count];
		
		for(int i = 0; i < count; i++) {
			if(arr == null) {
				res[i] = dflt;
			} else {
				res[i] = PdfNumbers.toDouble(arr.get(i));
			}
		}
		
		return res;
	}
	
	/**
	 * hival is the highest palette index and must lie in 0..255. The table needs (hival + 1) times
	 * the base component count in bytes; hival 1 with a three-component base needs 6 bytes. Extra
	 * bytes are ignored, and too few raise PDFException.
	 */
	private static int[] buildLookupTable(ColorSpace base, PdfObject obj, int hival) throws PDFException {
		if (hival < 0 || hival > 255) {
			throw new PDFException("Invalid hival in indexed color space.");
		}
		int tableSize = (hival + 1) * base.getNumComponents();
		byte[] data;
		// A stream supplies its stream data, while a string is checked for length and then copied
		// up to tableSize bytes.
		if(obj instanceof PdfStream) {
			data = ((PdfStream)obj).getStreamData();
		} else if(obj instanceof PdfString) {
			PdfString strObj = (PdfString)obj;
			byte[] strBytes = strObj.getBytes();
			if (strBytes == null || strBytes.length < tableSize) {
				throw new PDFException("Invalid lookup table in indexed color space.");
			}
			data = new byte[tableSize];
			for (int i = 0; i < tableSize; i++) {
				data[i] = strBytes[i];				
			}
		} else { 
			throw new PDFException("Invalid lookup table in indexed color space.");
		}
		if (data == null || data.length < tableSize) {
			throw new PDFException("Invalid lookup table in indexed color space.");
		}
		int[] lookup = new int[hival + 1];
		int[] components = new int[base.getNumComponents()];
		// Each palette entry takes the next group of component bytes, masked to 0..255, and stores
		// base.toRgb of them. With an RGB base, the bytes 255,0,0,0,0,255 fill entry 0 from
		// 255,0,0 and entry 1 from 0,0,255.
		for (int i = 0; i < hival + 1; i++) {
			for(int j = 0; j < base.getNumComponents(); j++) {
				components[j] = data[base.getNumComponents() * i + j] & 0xff;
			}
			lookup[i] = base.toRgb(components);
		}
		return lookup;
	}
		
	/**
	 * Only names and arrays describe a color space; any other object type raises PDFException.
	 */
	public ColorSpace getColorSpace(PdfObject obj, ResourceMap resources, DocumentContext documentContext) throws PDFException{
		
		ColorSpace colorSpace;
		
		if (obj instanceof PdfName) {
			colorSpace = createColorSpaceByName(((PdfName)obj).getName(), resources, documentContext);
		} else if(obj instanceof PdfArray) {
			// A cached entry is returned even when resources or documentContext differ from those
			// of the first call.
			colorSpace = cache.get(obj);
			if(colorSpace == null) {
				colorSpace = createColorSpace((PdfArray)obj, resources, documentContext);
				if (colorSpace != null) {
					cache.put(obj, colorSpace);
				}
			}
		} else {
			throw new PDFException("Unsupported Color Space.");
		}
		return colorSpace;
	}		
}
