package com.solvalio.android.pdf.text;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.Shape;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.TextSelection;

import java.util.Vector;

/**
 * A selection built from text positions: one quadrilateral per position, and the texts joined by
 * newlines in the same order.
 */
public class SelectedText implements TextSelection {
	private PathShape selectionShape;

	private Vector<PointF[]> quadrilaterals;

	private String text;

	public SelectedText(Vector<TextPosition> positions) {
		quadrilaterals = collectQuadrilaterals(positions);
		text = joinText(positions);
		selectionShape = buildSelectionShape(positions);
	}
	
	/**
	 * Adds each position's outline to one path. The shape's size is the bounds of all outlines
	 * together.
	 */
	private PathShape buildSelectionShape(Vector<TextPosition> positions) {
		Path path = new Path();
		for (int i = 0; i < positions.size(); ++i) {
			// Around the quadrilateral: bottom left, bottom right, top right, top left
			PointF[] quad = positions.get(i).getQuadrilateral();
			path.moveTo(quad[2].x, quad[2].y);
			path.lineTo(quad[3].x, quad[3].y);
			path.lineTo(quad[1].x, quad[1].y);
			path.lineTo(quad[0].x, quad[0].y);
			path.close();
		}
		
		RectF pathBounds = new RectF();
		path.computeBounds(pathBounds, false);
		
		return new PathShape(path, pathBounds.width(), pathBounds.height());
	}

	private String joinText(Vector<TextPosition> positions) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < positions.size(); ++i) {
			// The newline goes only between positions. "a", "b", "c" give "a\nb\nc" with no
			// trailing newline, and no positions give "".
			if (i > 0)
				sb.append('\n');
			sb.append(positions.get(i).getText());
		}
		return sb.toString();
	}
	
	private Vector<PointF[]> collectQuadrilaterals(Vector<TextPosition> positions) {
		Vector<PointF[]> result = new Vector<PointF[]>();
		for (TextPosition position : positions) {
			result.add(position.getQuadrilateral());
		}
		
		return result;
	}
	
	/**
	 * Returns the collection of quadrilaterals representing the selected
	 * text.  Each quadrilateral represents the position of one or more
	 * adjacent characters.  The points
	 * of each quadrilateral always go in the following ordering:<br/><br/>
	 * 
	 * <li>0 (Top Left)</li>
	 * <li>1 (Top Right)</li>
	 * <li>2 (Bottom Left)</li>
	 * <li>3 (Bottom Right)</li>
	 * 
	 * @return The collection of quadrilaterals.
	 */
	@Override
	public Vector<PointF[]> getQuadrilaterals() {
		// Returns the internal vector itself, so changes made by the caller show up in this
		// selection.
		return quadrilaterals;
	}

	/* (non-Javadoc)
	 * @see com.solvalio.android.pdf.TextSelection#getSelectionShape()
	 */
	@Override
	public Shape getSelectionShape() {
		return selectionShape;
	}

	/* (non-Javadoc)
	 * @see com.solvalio.android.pdf.TextSelection#getText()
	 */
	@Override
	public String getText() {
		return text;
	}

}
