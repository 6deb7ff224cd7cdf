package com.solvalio.android.pdf.form.data;

import com.solvalio.android.pdf.parser.PdfNumbers;

/**
 * Converts measurement strings to millimetres.
 */
public class MeasurementUnits extends FormObject {
	/** Unit suffixes. */
	static public String mmUnit = "mm";
	static public String inUnit = "in";
	static public String cmUnit = "cm";
	static public String ptUnit = "pt";

	/**
	 * Parses a number with an optional unit suffix and returns its value in millimetres.
	 * A value without a recognised unit is taken as inches.
	 */
	public static double toMillimeters(String str) {		
		if (str == null)
			return 0.0;
		
		int i;
		// Scans leading digits and dots only, so a sign or a leading space gives 0, while "12.5cm"
		// stops at index 4.
		for (i = 0; i < str.length() && (Character.isDigit(str.charAt(i)) || str.charAt(i) == '.'); i++);
		
		if (i > 0) {
			double dim = PdfNumbers.parseDouble(str.substring(0, i));
			
			if (i < str.length()) {
				String unitstr = str.substring(i);
				// The mm check is case-insensitive. For example, "2pt" gives about 0.706, and an
				// unknown suffix such as "2px" is read as inches, giving 50.8.
				if (unitstr.toLowerCase().startsWith(mmUnit))
					return dim;
				else if (str.indexOf(cmUnit) > 0)
					return dim * 10;
				else if (str.indexOf(ptUnit) > 0)
					return dim * 25.4/72.0;
			}
			
			return dim * 25.4;
		}

		return 0;
	}
}
