package com.solvalio.android.pdf.annotations.widget;

import android.graphics.PointF;

import com.solvalio.android.pdf.annotations.Vertices;

import java.util.Vector;

/**
 * A list of PointF vertices with a modified flag.
 */
public class VertexList implements Vertices {
	private final Vector<PointF> vertices;
	private boolean modified;

	public VertexList() {
		vertices = new Vector<PointF>();
	}

	/**
	 * Copies the Vector of PointF; the list starts unmodified.
	 */
	public VertexList(Vector vertices) {
		// The Vector is copied, but its PointF objects are shared with the caller.
		this.vertices = new Vector<PointF>(vertices);
	}

	public void addVertex(PointF vertex) {
		vertices.add(vertex);
		// Only addVertex sets the flag; moving a vertex obtained from getVertex does not.
		modified = true;
	}

	@Override
	public PointF getVertex(int i) {
		return vertices.get(i);
	}

	@Override
	public int getVertexCount() {
		return vertices.size();
	}

	@Override
	public boolean isModified() {
		return modified;
	}

	@Override
	public void setModified(boolean modified) {
		this.modified = modified;
	}
}
