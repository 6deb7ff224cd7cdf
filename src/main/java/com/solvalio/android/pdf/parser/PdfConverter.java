package com.solvalio.android.pdf.parser;

import android.graphics.RectF;

import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfString;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Conversions between Java values and PDF dates (D:YYYYMMDDHHmmSS+HH'mm') and rectangles.
 */
public class PdfConverter {

	public static PdfString convert(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		// The zone and daylight offsets at that instant, in minutes. For example, 120 is written
		// +02'00' and -330 is written -05'30'.
		int offset = (c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / 60000;
		StringBuilder sb = new StringBuilder("D:");
		// MONTH counts from 0, hence the +1.
		sb.append(String.format("%04d%02d%02d%02d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
		if (offset == 0) {
			sb.append('Z');
		} else {
			sb.append(offset > 0 ? '+' : '-');
			offset = Math.abs(offset);
			sb.append(String.format("%02d'%02d'", offset / 60, offset % 60));
		}
		return new PdfString(sb.toString());
	}

	/**
	 * Parses a PDF date; every field after the year is optional, as is the "D:" prefix. Null when
	 * the text is not a date.
	 */
	public static Date convert(String pdfDate) {
		if (pdfDate == null) {
			return null;
		}
		String s = pdfDate.trim();
		if (s.startsWith("D:")) {
			s = s.substring(2);
		}
		// Defaults for the fields the text leaves out: month 1, day 1 and time 0.
		int[] fields = { 0, 1, 1, 0, 0, 0 };
		int[] widths = { 4, 2, 2, 2, 2, 2 };
		int pos = 0;
		for (int i = 0; i < fields.length && pos + widths[i] <= s.length(); i++) {
			String part = s.substring(pos, pos + widths[i]);
			// A field that is not all digits ends the parse, and the fields before it stand.
			if (!part.matches("\\d+")) {
				break;
			}
			fields[i] = Integer.parseInt(part);
			pos += widths[i];
		}
		// Without a four-digit year there is no date.
		if (pos < 4) {
			return null;
		}
		// Without a zone suffix the text is read as local time.
		TimeZone zone = TimeZone.getDefault();
		if (pos < s.length()) {
			char sign = s.charAt(pos);
			if (sign == 'Z') {
				zone = TimeZone.getTimeZone("UTC");
			} else if (sign == '+' || sign == '-') {
				// Quotes and other separators are dropped: +05'30' gives the digits 0530, an
				// offset of 330 minutes.
				String digits = s.substring(pos + 1).replaceAll("[^0-9]", "");
				int hours = digits.length() >= 2 ? Integer.parseInt(digits.substring(0, 2)) : 0;
				int minutes = digits.length() >= 4 ? Integer.parseInt(digits.substring(2, 4)) : 0;
				int millis = (hours * 60 + minutes) * 60000;
				zone = new SimpleTimeZone(sign == '+' ? millis : -millis, "PDF");
			}
		}
		Calendar c = new GregorianCalendar(zone);
		// set leaves milliseconds alone, and clear drops those of the current time.
		c.clear();
		// The calendar is lenient by default, so out-of-range fields roll over instead of failing.
		c.set(fields[0], fields[1] - 1, fields[2], fields[3], fields[4], fields[5]);
		return c.getTime();
	}

	/**
	 * The rectangle as [left top right bottom], in the RectF's own coordinates.
	 */
	public static PdfArray convert(RectF r) {
		PdfArray a = new PdfArray();
		a.add(new PdfNumber(r.left));
		a.add(new PdfNumber(r.top));
		a.add(new PdfNumber(r.right));
		a.add(new PdfNumber(r.bottom));
		return a;
	}

	/**
	 * The rectangle grown by half the line width on each side, so that a border stroked along it
	 * lies inside.
	 */
	public static PdfArray convert(RectF r, float lineWidth) {
		// A line width of 2 adds 1 on each side.
		float half = lineWidth / 2;
		return convert(new RectF(r.left - half, r.top - half, r.right + half, r.bottom + half));
	}
}
