package com.solvalio.android.pdf.form.data;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.ResourceMap;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text field (/FT /Tx). Its value is a text string. A date or time format is taken from the
 * AFDate_Format and AFTime_Format calls of its format action (/AA /F), without running the script.
 */
public class TextFormField extends AbstractFormField implements TextField {
	public static final String TEXT_TYPE = "Text";
	/** Ff bit 13, counted from 1: Multiline. */
	public static final int MULTILINE_FLAG = 1 << 12;

	/** The formats of AFDate_Format(n) and AFTime_Format(n), by n. */
	private static final String[] DATE_FORMATS = { "m/d", "m/d/yy", "mm/dd/yy", "mm/yy", "d-mmm", "d-mmm-yy",
			"dd-mmm-yy", "yy-mm-dd", "mmm-yy", "mmmm-yy", "mmm d, yyyy", "mmmm d, yyyy", "m/d/yy h:MM tt",
			"m/d/yy HH:MM" };
	private static final String[] TIME_FORMATS = { "HH:MM", "h:MM tt", "HH:MM:ss", "h:MM:ss tt" };
	/**
	 * Matches AFDate_Format or AFTime_Format, with or without Ex, whose argument is a
	 * double-quoted pattern (group 3), a single-quoted one (group 4) or a table index (group 5).
	 */
	private static final Pattern FORMAT_CALL = Pattern
			.compile("AF(Date|Time)_Format(Ex)?\\s*\\(\\s*(?:\"([^\"]*)\"|'([^']*)'|(\\d+))\\s*\\)");

	private FormatType formatType;
	/** The SimpleDateFormat pattern of a date or time field. */
	private String datePattern;
	private int maxLength;

	protected TextFormField(FormBuilder builder, AbstractFormField parent, PdfDictionary dict, ResourceMap res,
			DocumentContext ctx, int pageIndex, int flags, Destinations dests) throws PDFException {
		super(builder, parent, dict, res, ctx, pageIndex, flags, dests);
	}

	@Override
	protected void readValue(AbstractFormField parent, PdfDictionary fieldDict) throws PDFException {
		// setValue treats 0 or less as no length limit.
		maxLength = PdfNumbers.toInt(getInherited("MaxLen"));
		formatType = FormatType.NONE;

		PdfDictionary aa = (PdfDictionary) fieldDict.get("AA");
		PdfDictionary format = aa != null ? (PdfDictionary) aa.get("F") : null;
		PdfObject js = format != null ? format.get("JS") : null;
		// A stream script is read as ISO-8859-1, one char per byte, so every byte reaches the
		// pattern.
		String script = js instanceof PdfStream ? new String(((PdfStream) js).getStreamData(), StandardCharsets.ISO_8859_1)
				: js != null ? js.getStringValue() : null;
		Matcher m = script != null ? FORMAT_CALL.matcher(script) : null;
		// Only the first format call in the script counts.
		if (m != null && m.find()) {
			boolean date = m.group(1).equals("Date");
			String acroPattern = m.group(3) != null ? m.group(3) : m.group(4);
			if (acroPattern == null) {
				String[] table = date ? DATE_FORMATS : TIME_FORMATS;
				int index = Integer.parseInt(m.group(5));
				// An index past the table's end takes its last entry, e.g. AFTime_Format(9) gives
				// "h:MM:ss tt".
				acroPattern = table[Math.min(index, table.length - 1)];
			}
			datePattern = toDatePattern(acroPattern);
			// A date format with an hour or minute letter is a date-time, e.g. "m/d/yy h:MM tt";
			// "mmm-yy" stays a date, as lower m is the month.
			formatType = !date ? FormatType.TIME
					: acroPattern.matches(".*[HhM].*") ? FormatType.DATETIME : FormatType.DATE;
		}
	}

	/**
	 * Turns a format of the AF functions (m month, M minute, tt am/pm) into a SimpleDateFormat
	 * pattern; other letters are quoted.
	 */
	private static String toDatePattern(String acroPattern) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < acroPattern.length(); i++) {
			char c = acroPattern.charAt(i);
			// Example: "m/d/yy h:MM tt" becomes "M/d/yy h:mm a".
			if (c == 'm')
				sb.append('M');
			else if (c == 'M')
				sb.append('m');
			else if (c == 't') {
				// "tt" and a lone "t" both become one 'a'.
				if (i + 1 < acroPattern.length() && acroPattern.charAt(i + 1) == 't')
					i++;
				sb.append('a');
			} else if ("dyHhs".indexOf(c) >= 0)
				sb.append(c);
			else if (Character.isLetter(c))
				sb.append('\'').append(c).append('\'');
			else if (c == '\'')
				sb.append("''");
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Sets the text; a text longer than /MaxLen is cut to it.
	 */
	@Override
	public void setValue(String value) throws PDFException {
		// Example: with /MaxLen 5, "abcdefg" is stored as "abcde". A null value is passed on as
		// is.
		if (value != null && maxLength > 0 && value.length() > maxLength)
			value = value.substring(0, maxLength);
		super.setValue(value);
	}

	@Override
	protected void reset() throws PDFException {
		setValue(getDefaultValue());
	}

	public FormatType getFormatType() {
		return formatType;
	}

	/**
	 * Returns the value read with the field's date format, or null when it is empty or does not
	 * parse.
	 */
	public Calendar getDateValue() {
		String value = getValue();
		// A null pattern means no format call was found.
		if (datePattern == null || PdfNumbers.isEmpty(value))
			return null;
		try {
			Calendar cal = Calendar.getInstance();
			// Parsed in the default locale and time zone. SimpleDateFormat is lenient by default
			// and stops at the end of a matching prefix, so some odd inputs still give a date.
			cal.setTime(new SimpleDateFormat(datePattern).parse(value));
			return cal;
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Sets the value from a picker: a date field takes the date, a time field the time and a
	 * date-time field both; the rest comes from the current value (or now). The month counts from
	 * 0.
	 */
	public void setDateTime(int day, int month, int year, int hour, int minute, int second) throws PDFException {
		Calendar cal = getDateValue();
		if (cal == null)
			cal = Calendar.getInstance();
		// NONE and DATETIME fields take both the date and the time.
		if (formatType != FormatType.TIME)
			cal.set(year, month, day);
		if (formatType != FormatType.DATE) {
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
			cal.set(Calendar.SECOND, second);
		}
		// Without a date format the fallback pattern shows no seconds, so the second argument is
		// lost.
		setValue(new SimpleDateFormat(datePattern != null ? datePattern : "yyyy-MM-dd HH:mm").format(cal.getTime()));
	}

	@Override
	public boolean isMultiLine() {
		return (getFlags() & MULTILINE_FLAG) != 0;
	}

	@Override
	public String getFieldTypeDesc() {
		return TEXT_TYPE;
	}

	@Override
	public boolean isEmpty() {
		return isValueEmpty();
	}
}
