package com.solvalio.android.pdf.annotations.support;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.solvalio.android.util.GraphicsUtil;

/**
 * Icon built from static paths in icon units; draw translates to the target point, fills first,
 * then strokes over the fill.
 */
public class NoteIcon {

	private Path strokePath;
	private Path fillPath;

	private int width;
	private int height;

	/**
	 * Outline of a page with a folded bottom-right corner, spanning 1..17 by 1..20.
	 */
	private static Path pageOutline = new Path();

	static {
		pageOutline.moveTo(1, 1); // set path starting point
		pageOutline.lineTo(17, 1); // create a line from the current point to x,y
		pageOutline.lineTo(17, 15);
		pageOutline.lineTo(12, 20);
		pageOutline.lineTo(1, 20);
		pageOutline.lineTo(1, 1);
	}

	private static Path linedPage;
	static {
		// Starts as a copy of the outline, so the stroke path repeats the page edge and adds three
		// text lines and the fold crease.
		linedPage = new Path(pageOutline);

		linedPage.moveTo(4, 5); // set path starting point
		linedPage.lineTo(13, 5); // create a line from the current point to x,y

		linedPage.moveTo(4, 9); // set path starting point
		linedPage.lineTo(13, 9); // create a line from the current point to x,y

		linedPage.moveTo(4, 13); // set path starting point
		linedPage.lineTo(10, 13); // create a line from the current point to x,y

		linedPage.moveTo(17, 15);
		linedPage.lineTo(12, 15);
		linedPage.lineTo(12, 20);
	}

	// a base line with a curved peak at its middle, 10 units wide
	private static Path curvePath;
	static {
		curvePath = new Path();
		curvePath.moveTo(0, 10);
		curvePath.lineTo(10, 10);

		// The two curves go up from the right end to the peak at (5, 0) and back down to the left
		// start.
		curvePath.cubicTo(5, 10, 5, 0, 5, 0);
		curvePath.cubicTo(5, 0, 5, 10, 0, 10);
	}

	private NoteIcon(Path fill, Path stroke) {
		fillPath = fill;
		strokePath = stroke;

		RectF fillbounds = new RectF();
		// Both bounds are taken from strokePath, so a null stroke throws here and the fill's own
		// size is not used.
		strokePath.computeBounds(fillbounds, true);

		RectF strokebounds = new RectF();
		strokePath.computeBounds(strokebounds, true);

		// Which bounds feed width and height is chosen by which argument is null.
		if (fill == null) {
			width = (int) fillbounds.width();
			height = (int) fillbounds.height();
		} else if (stroke == null) {
			width = (int) strokebounds.width();
			height = (int) strokebounds.height();
		} else {
			width = (int) Math.max(strokebounds.width(), fillbounds.width());
			height = (int) Math.max(strokebounds.height(), fillbounds.height());
		}
	}
	
	private NoteIcon(Path fill) {
		strokePath = null;
		fillPath = fill;
		
		RectF fillbounds = new RectF();
		fillPath.computeBounds(fillbounds, true);
		
		width = (int) fillbounds.width();
		height = (int) fillbounds.height();
	}

	public static NoteIcon scaled(float desiredSize) {
		Matrix matrix = new Matrix();
		// curvePath is 10 units wide, so scale makes it desiredSize wide; desiredSize 20 gives
		// scale 2 and a 20 by 20 icon.
		float scale = desiredSize / 10;
		matrix.setScale(scale, scale);
		
		Path path = new Path(curvePath);
		path.transform(matrix);
		return new NoteIcon(path);
	}
	
	public static final NoteIcon DEFAULT = new NoteIcon(pageOutline, linedPage);

	/**
	 * Shared template; the short draw overload copies it, so a caller's changes never reach this
	 * instance.
	 */
	private static final Paint defaultPaint = GraphicsUtil.createStrokePaint(0.75f, Paint.Cap.ROUND, Paint.Join.ROUND);

	public int getWidth() {
		return width;
	}
	
	public void draw(Canvas c, int x, int y, int strokeColor, int fillColor, boolean wasOpen) {
		draw(c, x, y, strokeColor, fillColor, wasOpen, new Paint(defaultPaint));
	}

	/**
	 * The given paint is changed in place: anti-aliasing, color and style stay set after the call.
	 */
	public void draw(Canvas c, int x, int y, int strokeColor, int fillColor, boolean wasOpen, Paint p) {
		p.setAntiAlias(true);
		c.translate(x, y);

		// when not open, the fill and stroke colors trade places
		if (!wasOpen) {
			int t = fillColor;
			fillColor = strokeColor;
			strokeColor = t;
		}

		if (fillPath != null) {
			p.setColor(fillColor);
			p.setStyle(Paint.Style.FILL);
			c.drawPath(fillPath, p);
		}

		if (strokePath != null) {
			p.setColor(strokeColor);
			p.setStyle(Paint.Style.STROKE);
			c.drawPath(strokePath, p);
		}
		
		// Undoes the translation so the canvas ends with the matrix it had on entry.
		c.translate(-x, -y);
	}

	public int getHeight() {
		return height;
	}

}
