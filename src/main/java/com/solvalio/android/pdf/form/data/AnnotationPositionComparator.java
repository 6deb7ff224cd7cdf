package com.solvalio.android.pdf.form.data;

import android.graphics.RectF;

import com.solvalio.android.pdf.annotations.widget.WidgetAnnotation;

import java.util.Comparator;

/**
 * Orders widgets by their position on the page. Objects that are not WidgetAnnotation compare as equal
 * to everything.
 */
public class AnnotationPositionComparator implements Comparator
{
	private static final double THRESHOLD_DISTANCE = 10.0;
	private static final double OVERLAP_RATIO = 0.3;
	private boolean sortVertically = true;

	/**
	 * Only "c", in any case, selects column order. Null or any other value keeps row order.
	 */
	public AnnotationPositionComparator(String sortMode) {
		if (sortMode != null && sortMode.equalsIgnoreCase("c")) //$NON-NLS-1$
			sortVertically = false;
	}

	/*
	 * Three-way comparison of two coordinates
	 */
	private int compareDoubles(double dbl1, double dbl2)
	{
		int iComparisonResult = 0;
		if (dbl1 < dbl2)
			iComparisonResult = -1;
		else if (dbl1 > dbl2)
			iComparisonResult = 1;
		return iComparisonResult;
	}
	
	/**
	 * Two spans count as overlapping when the shared part is at least 30% of either span and their
	 * start points differ by less than 10. For example, spans 0-20 and 5-25 share 15, which is
	 * 0.75 of both spans, and the starts differ by 5, so they overlap.
	 */
	private boolean isOverlapping(double coordin1, double coordin2, double otherCoord1, double otherCoord2, double size1, double size2) {
		double overlapS = Math.max(coordin1, otherCoord1);
		double overLapEnd = Math.min(coordin2, otherCoord2);
		
		if (overlapS < overLapEnd) {
			double ratio = Math.max((overLapEnd - overlapS) / size1, (overLapEnd - overlapS) / size2);
			
			return ratio >= OVERLAP_RATIO && Math.abs(coordin1 - otherCoord1) < THRESHOLD_DISTANCE;
		}
		
		return false;
	}



	public static boolean isValidSortMode(String sortMode) {
		return sortMode != null && (sortMode.equalsIgnoreCase("c") || sortMode.equalsIgnoreCase("r"));  //$NON-NLS-1$//$NON-NLS-2$
	}
	
	
	/*
	 * Compares widgets by their position on the page: by rows (top, then left when the rows overlap),
	 * or by columns in "c" mode (left, then top when the columns overlap)
	 */
	@Override
	public int compare(Object field1, Object field2)
	{
		int iComparisonResult = 0;

		RectF r1, r2;

		if (field1 instanceof WidgetAnnotation && field2 instanceof WidgetAnnotation) {
			r1 = ((WidgetAnnotation) field1).getRectangle();
			r2 = ((WidgetAnnotation) field2).getRectangle();

			if (sortVertically) {
				double yPos1 = r1.top;
				double yPos2 = r2.top;
				
				// Widgets that overlap on the same row are ordered left to right first. Widgets
				// that tie on left, or do not overlap, fall back to comparing tops.
				if (isOverlapping(yPos1, r1.bottom, yPos2, r2.bottom, r1.height(), r2.height())) {
					iComparisonResult = compareDoubles(r1.left, r2.left);
					if (iComparisonResult != 0)
						return iComparisonResult;
				}
				
				iComparisonResult = compareDoubles(yPos1, yPos2);
			} else { 
				double xPos1 = r1.left;
				double xPos2 = r2.left;
				
				if (isOverlapping(xPos1, r1.right, xPos2, r2.right, r1.width(), r2.width())) {
					// If the two rectangle overlap, then what's happening on the X axis doesn't matter. Arrange in natural reading order
					iComparisonResult = compareDoubles(r1.top, r2.top);
					if (iComparisonResult != 0)
						return iComparisonResult;
				}

				iComparisonResult = compareDoubles(xPos1, xPos2);
			}
		}

		return iComparisonResult;
	}
}
