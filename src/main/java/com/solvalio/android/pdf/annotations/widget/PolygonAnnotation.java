package com.solvalio.android.pdf.annotations.widget;

/**
 * A Polygon (closed) or PolyLine (open) annotation; cloudy only when its /BE says so.
 */
public class PolygonAnnotation extends PolygonCloudAnnotation {
	public PolygonAnnotation(String subtype) {
		super(subtype);
		// Only the subtype "Polygon" is closed; any other subtype gives a PolyLine.
		setClosed("Polygon".equals(subtype));
	}

	@Override
	public String getSubtype() {
		return isClosed() ? "Polygon" : "PolyLine";
	}

	@Override
	public String getTypeName() {
		// The type name is spelled "Polyline", unlike the subtype "PolyLine".
		return isClosed() ? "Polygon" : "Polyline";
	}
}
