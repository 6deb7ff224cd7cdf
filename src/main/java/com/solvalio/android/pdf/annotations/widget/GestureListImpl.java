/*
 * Keeps an ordered list of gestures, each a Vertices, together with a modified flag. Adding or
 * removing a gesture sets the flag. isModified is also true when any gesture reports itself
 * modified, and setModified changes only the list's own flag.
 */
package com.solvalio.android.pdf.annotations.widget;

import com.solvalio.android.pdf.annotations.GestureList;
import com.solvalio.android.pdf.annotations.Vertices;

import java.util.Vector;

public class GestureListImpl implements GestureList
{
	private Vector gestures;
	private boolean modified;

	public GestureListImpl()
	{
		gestures = new Vector();
		modified = false;
	}

	public GestureListImpl(Vector gestures)
	{
		// Copies the given vector, so later adds and removes leave the caller's vector alone,
		// though the Vertices objects are shared.
		this.gestures = new Vector(gestures);

		modified = false;
	}

	@Override
	public Vertices addGesture()
	{
		Vertices vertices = new VertexList();
		gestures.add(vertices);
		modified = true;
		return vertices;
	}

	public void addGestureVertices(Vertices vertices)
	{
		gestures.add(vertices);
		modified = true;
	}

	@Override
	public Vertices getGesture(int i)
	{
		return (Vertices) gestures.get(i);
	}

	@Override
	public int getGestureCount()
	{
		return gestures.size();
	}

	@Override
	public boolean isModified()
	{
		if (!modified)
			for (int i = 0; i < gestures.size(); i++)
			{
				Vertices vertices = (Vertices) gestures.get(i);
				if (vertices.isModified())
					return true;
			}
		else
			return true;
		return false;
	}

	@Override
	public void removeGesture(int i)
	{
		gestures.remove(i);
		modified = true;
	}

	@Override
	public void setModified(boolean modified)
	{
		this.modified = modified;
	}
}// end of class
