package com.solvalio.viewer.cache;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.controller.PdfViewController;

import java.util.Arrays;
import java.util.Vector;

/**
 * Class that contains the information for rendering a piece of text search
 * result highlighting on a given PDFPageView. Uses a Path to draw the
 * highlight. The Path is created from the result's page-space coordinates,
 * mapped as the PDFPage the result was found on is drawn.
 */
public class SearchHighlight {
	/**
	 * Shared by all highlights; MULTIPLY lets the page text stay visible beneath the fill colour.
	 */
	private static Paint fillPaint = new Paint(), strokePaint;
	static {
		// Set up the fill and stroke paints
		fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		fillPaint.setColor(Color.rgb(153, 204, 255));
		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint = new Paint();
		strokePaint.setColor(Color.rgb(51, 102, 255));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(1f);
	}

	private Path path;
	private int pageIndex;
	private boolean filled = false;

	/**
	 * Constructor.
	 * 
	 * @param position
	 *            the TextPosition (result from search) for the text.
	 * @param viewer
	 *            the PdfViewController.
	 * @param pageIndex
	 *            the zero-indexed page number of the result on the
	 *            PdfViewController
	 */
	public SearchHighlight(TextPosition position, PdfViewController viewer, int pageIndex) {
		path = createPath(position, viewer);
		this.pageIndex = pageIndex;
	}

	// Returns the radian measure of the angle between two points and the x axis
	// of a coordinate system with that point as the origin.
	private double angleBetween(PointF point, PointF vertex) {
		// atan2 gives -pi..pi; the loop folds it to 0..2pi so angles compare in one sweep.
		double theta = Math.atan2(vertex.y - point.y, vertex.x - point.x);

		while (theta < 0)
			theta += (2 * Math.PI);

		return theta;
	}

	// Returns the index of the PointF which is farthest away from the point
	// when measured in radians (with point used as origin)
	private int farthestIndex(PointF point, Vector<PointF> vertices) {
		int index = 0;
		double largestAngle = angleBetween(point, vertices.get(0));

		for (int i = 1; i < vertices.size(); i++) {
			double angle = angleBetween(point, vertices.get(i));

			if (angle > largestAngle) {
				largestAngle = angle;
				index = i;
			}
		}

		return index;
	}

	// Method for creating the Path of the highlighting
	private Path createPath(TextPosition position, PdfViewController viewer) {
		// Only the first quadrilateral is drawn, so a result spanning several lines highlights
		// just its first part.
		PointF[] qd = sortClockwise(position.getQuadrilaterals().get(0));
		PDFPage page = viewer.getDocument().getPage(position.getPageIndex());
		// The page-space vertices are mapped to view coordinates as the page is drawn (convPoint
		// maps the other way).
		Matrix toView = PdfNumbers.pageMatrix(page.getPageRotation(), page.getCropBox().width(), page.getCropBox().height()).matrix;
		toView.preTranslate(-page.getDisplayX(), -page.getDisplayY());
		float[] pnt = new float[8];
		for (int i = 0; i < 4; i++) {
			pnt[2 * i] = qd[i].x;
			pnt[2 * i + 1] = qd[i].y;
		}
		toView.mapPoints(pnt);
		Path path = new Path();
		path.moveTo(pnt[0], pnt[1]);

		for (int i = 1; i < 4; i++) {
			path.lineTo(pnt[2 * i], pnt[2 * i + 1]);
		}

		path.close();
		return path;
	}

	// Sorts the vertices by their angle around the center, so that the Path
	// can be created by passing the vertices in order.
	private PointF[] sortClockwise(PointF[] points) {
		PointF center = new PointF((points[0].x + points[1].x + points[2].x + points[3].x) / 4f,
				(points[0].y + points[1].y + points[2].y + points[3].y) / 4f);
		PointF[] pointArray = new PointF[points.length];
		Vector<PointF> pointList = new Vector<PointF>(Arrays.asList(points));
		int index = 0;

		while (pointList.size() > 0) {
			int current = farthestIndex(center, pointList);
			pointArray[index] = pointList.get(current);
			pointList.removeElementAt(current);
			index++;
		}

		return pointArray;
	}

	/**
	 * Get method for the Path of the highlighting. Used for area invalidation.
	 * 
	 * @return the Path created of the highligthing.
	 */
	public Path getPath() {
		return path;
	}

	/**
	 * Draws the highlighting on the provided Canvas.
	 * 
	 * @param canvas
	 *            the Canvas to draw the path.
	 */
	public void draw(Canvas canvas) {
		// Only the selected result is filled; every result always gets the outline.
		if (filled)
			canvas.drawPath(path, fillPaint);

		canvas.drawPath(path, strokePaint);
	}

	/**
	 * Method to set whether the highlighting should be color filled (used when
	 * highlighted).
	 * 
	 * @param isFilled
	 *            true if the Path should be color filled.
	 */
	public void setFilled(boolean isFilled) {
		filled = isFilled;
	}

	/**
	 * Get method for the zero-indexed page number of this result.
	 * 
	 * @return the zero-index page number of this result.
	 */
	public int getPageIndex() {
		return pageIndex;
	}
	
}
