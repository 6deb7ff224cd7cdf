package com.solvalio.android.pdf.annotations.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.geom.GeometryUtils;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Polygon;
import com.solvalio.android.pdf.annotations.Vertices;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfProcess.content.RenderContext;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.ResourceMap;

import java.util.Vector;

/**
 * Polygon with a cloudy border. Vertices are in page space, as /Vertices holds them.
 */
public class PolygonCloudAnnotation extends ShapeAnnotation implements
		Polygon {
	
	private boolean closed = false;
	private String intent = "PolygonCloud";
	private VertexList vertexList;

	public PolygonCloudAnnotation(float verticalPosition) {
		super(verticalPosition);
		// Every constructor writes a cloud border effect of intensity 2 into BE.
		setBorderEffect("C", 2);
		this.vertexList = new VertexList();
	}
	
	public PolygonCloudAnnotation(String subType) {
		super(subType);
		setBorderEffect("C", 2);
		this.vertexList = new VertexList();
	}
	
	/**
	 * Inits the instance with a list of vertex
	 * @param subType a sub Type of the annotation
	 * @param vertex a vector of PointF objects
	 */
	public PolygonCloudAnnotation(String subType, Vector vertex) {
		super(subType);
		setBorderEffect("C", 2);
		if(vertex != null && vertex.size() > 0)
			this.vertexList = new VertexList(vertex);
		else
			this.vertexList = new VertexList();
		
		// Bounds follow the vertices with a 10-unit margin.
		this.revalidateRectangle();
	}
	
    private double distance(double x1, double x2, double y1, double y2) {
        return Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }
    
	/**
	 * Appends scalloped arcs from (x0,y0) to (x1,y1) onto p. midX and midY are offsets added to
	 * the segment midpoint for the inside test. Unless preferStraight is set, the step is
	 * stretched so a whole number of arcs fits. Example: d = 100 gives 7 arcs of about 14.29 each.
	 * A segment shorter than 7.5 rounds to 0 arcs and draws nothing.
	 */
	private void appendCloudArcs(float x0, float x1, float y0, float y1, Path p, float midX, float midY,
			boolean preferStraight) {
        // Step 1: Determine number of steps
        double d = distance(x0, x1, y0, y1);
        double step = 15.0;
        if (!preferStraight) {
        	step = d / Math.round(d / 15.0);
        }
        
        // Step 2: Determine step slope
        // Our step value is the magnitude of a translation we need to do on X
        // and Y.
        // These values depend on the slope of the line as well as the step size
        // (length).
        // Basically,
        // we want to solve for addX and addY where slope = addY/addX where
        // sqrt(addX^2+addY^2) = step.
        // These values differ for horizontal/vertical vs. angled lines.
        double addX, addY;
        // Also compute controlTangentX and controlTangentY, the offsets of
        // the curve control points.
        double controlTangentX, controlTangentY;
        double s1 = step;
        // Axis-aligned segments take their own branches because a vertical segment has no slope.
        if (x1 - x0 == 0) {
            // Vertical Line
            addX = 0;
            if (y1 - y0 > 0) {
                addY = s1;
                controlTangentX = 9.0;
                controlTangentY = 0;
            } else {
                addY = -s1;
                controlTangentX = -9.0;
                controlTangentY = 0;
            }
        } else {
            double slope = (double) (y1 - y0) / (x1 - x0);
            if (y1 - y0 == 0) {
                // Horizontal Line
                addY = 0;
                if (x1 - x0 > 0) {
                    addX = s1;
                    controlTangentX = 0;
                    controlTangentY = -9.0;
                } else {
                    addX = -s1;
                    controlTangentX = 0;
                    controlTangentY = 9.0;
                }
            } else {
                // Line with slope

                double theta = -1 * Math.atan(slope);

                // addX and addY split one step along the segment; the control offset is 9 units
                // across it. Example: slope 1 and step 15 give addX = addY ≈ 10.61.
                addX = Math.sqrt((s1 * s1) / (slope * slope + 1));
                addY = Math.abs(slope * addX);

                controlTangentX = 9.0 * Math.abs(Math.sin(theta));
                controlTangentY = Math.abs(Math.cos(theta)) * 9.0;

                if (x1 - x0 < 0) {
                    addX *= -1;
                }
                if (y1 - y0 < 0) {
                    controlTangentX = -1 * controlTangentX;
                    addY *= -1;
                }
                if (x1 - x0 > 0) {
                    controlTangentY *= -1;
                }
            }
        }

        // Step 7: Fix the direction of the arc.
        // Based on where the midpoint is calculated, the arcs should point in a
        // consistent direction.
        // With our point, project a ray going to the right (increasing X value)
        // of our point.
        // Count the number of hits with other lines and if its even, the arcs
        // must be drawn inwards.
        // If we have an odd number, then they must be pushed outwards if not
        // vertical
        boolean up = isInsideRightRay(x0, x1, y0, y1, midX, midY);
        // For segments running upward, the side is flipped so the arcs bulge the same way relative
        // to the direction of travel.
        if (y1 - y0 < 0) {
            if (up) {
                up = false;
            } else {
                up = true;
            }
        }

        // If we have a horizontal line, ray casting will fail, must take special care
        if (Math.abs(y1 - y0) < 1d) {
        	// We have a horizontal line, cast a vertical ray instead
        	// and decide based on intersections if we should draw down or up.
        	up = isInsideVerticalRay(x0, x1, y0, y1, midX, midY);
        	if (x1-x0 < 0) {
        		// Reverse our results
        		up=!up;
        	}

        }

        // Step 8: Draw the arcs with a timed count
        double x = x0;
        double y = y0;

        // The count is floored, so any remainder shorter than one step is not drawn and the path
        // can stop short of (x1,y1).
        int numSteps = (int) Math.floor(distance(x, x1, y, y1) / step);

        PointF cp1 = new PointF(x0, y0);
        PointF cp2 = new PointF(x0, y0);

        for (int i = 0; i < numSteps; i++) {
            x += addX;
            y += addY;

            if (up) {
                cp1.set((float) (cp1.x - controlTangentX), (float) (cp1.y - controlTangentY));
                cp2.set((float) (x - controlTangentX), (float) (y - controlTangentY));
                p.cubicTo(cp1.x, cp1.y, cp2.x, cp2.y, (float) x, (float) y);
            } else {
                cp1.set((float) (cp1.x + controlTangentX), (float) (cp1.y + controlTangentY));
                cp2.set((float) (x + controlTangentX), (float) (y + controlTangentY));
                p.cubicTo(cp1.x, cp1.y, cp2.x, cp2.y, (float) x, (float) y);
            }
            // The next arc's first control point starts from the end of this arc.
            cp1.set((float) x, (float) y);
            cp2.set((float) x, (float) y);
        }
    }

    /**
     * Casts a vertical ray toward smaller y from the offset midpoint; an odd number of crossings
     * means inside. At least 3 vertices are required, and only consecutive vertex pairs are
     * tested, not the last-to-first edge.
     */
    private boolean isInsideVerticalRay(double x0, double x1, double y0, double y1, double midX,
			double midY) {
        midX = (x1 + x0) / 2d + midX;
        midY = (y1 + y0) / 2d + midY;

        if (getVertices().getVertexCount() >= 3) {
            int count = 0;
            for (int i = 0; i < getVertices().getVertexCount() - 1; i++) {
                // For each line, intersect it with the vertical ray from the
                // midpoint
                double cX = getVertices().getVertex(i).x;
                double cY = getVertices().getVertex(i).y;
                double nX = getVertices().getVertex(i + 1).x;
                double nY = getVertices().getVertex(i + 1).y;

                double lineMidX = (cX + nX) / 2d;
                double lineMidY = (cY + nY) / 2d;

                // Skip the line whose midpoint is our own midpoint
                if (Math.abs(lineMidX - midX) < 1 && Math.abs(lineMidY - midY) < 1) {
                    continue;
                }

				// Integer.MAX_VALUE serves as the ray length.
				if (GeometryUtils.linesIntersect(getVertices().getVertex(i).x,
						getVertices().getVertex(i).y,
						getVertices().getVertex(i + 1).x,
						getVertices().getVertex(i + 1).y, midX, midY, midX, midY - Integer.MAX_VALUE)) {
                    count++;
                }
            }

            // An odd number of hits means the point is inside
            if ((count & 1) != 0) {
                return true;
            }

            return false;
        }
        return false;
    }

	/**
	 * Sees if our mid point is inside or outside of our polygon
	 * @return True if the ray hits the outline an odd number of times, false otherwise
	 */
	private boolean isInsideRightRay(double x0, double x1, double y0, double y1,
			double midX, double midY) {
		midX = (x1 + x0) / 2 + midX;
		midY = (y1 + y0) / 2 + midY;

		if (getVertices().getVertexCount() >= 3) {
			int count = 0;
			for (int i = 0; i < getVertices().getVertexCount() - 1; i++) {
				// For each line, intersect it with the ray going right from the midpoint
				double cX = getVertices().getVertex(i).x;
				double cY = getVertices().getVertex(i).y;
				double nX = getVertices().getVertex(i + 1).x;
				double nY = getVertices().getVertex(i + 1).y;

				double lineMidX = (nX + cX) / 2;
				double lineMidY = (nY + cY) / 2;

				// Skip the line whose midpoint is our own midpoint
				if (lineMidX - 1 < midX && lineMidX + 1 > midX
						&& lineMidY - 1 < midY && lineMidY + 1 > midY) {
					continue;
				}

				if (GeometryUtils.linesIntersect(getVertices().getVertex(i).x,
						getVertices().getVertex(i).y,
						getVertices().getVertex(i + 1).x,
						getVertices().getVertex(i + 1).y, midX, midY, midX + Integer.MAX_VALUE, midY)) {
					count++;
				}

				// Hitting a vertice
				if (midY == cY && cX > midX) {
					// Each vertex at exactly the ray's y and to its right reduces the count,
					// offsetting crossings made through a vertex.
					count--;
				}
			}

			// An odd number of hits means the point is inside
			if ((count & 1) != 0) {
				return true;
			}

			return false;
		}
		return false;
	}

	@Override
	public void drawCanvas(Canvas canvas, boolean selected) {
		// The picture is only drawn when one has been set; getDrawingPicture here never builds
		// one.
		if (getDrawingPicture() != null) {
			canvas.drawPicture(getDrawingPicture());
		}		
	}
	
	@Override
	public void saveToDictionary(PdfDictionary adict) throws PDFException{
		super.saveToDictionary(adict);
		
		if (intent != null)
			dictionary.put("IT", new PdfName(intent));
		// Vertices are written only when modified, and the flag is cleared after writing.
		if(vertexList.isModified()){
			PdfArray arr = new PdfArray();
			PointF pt;
			for(int i = 0 ; i < vertexList.getVertexCount() ; i++){
				pt = vertexList.getVertex(i);
				arr.add(new PdfNumber(pt.x)); // x
				arr.add(new PdfNumber(pt.y)); //y
			}
			dictionary.put("Vertices", arr);
			vertexList.setModified(false);
			return;
		}
	}
	
	/**
	 * Traces the outline in page coordinates: cloud arcs along each edge when the border effect
	 * is cloudy (/BE /S /C), straight edges otherwise; a Polygon is closed, a PolyLine is not.
	 */
	private void tracePath(Path p) {
		int n = vertexList.getVertexCount();
		if (n == 0) {
			return;
		}
		boolean cloudy = false;
		try {
			PdfDictionary be = (PdfDictionary) dictionary.get("BE");
			cloudy = be != null && be.get("S") != null && be.get("S").isName("C");
		} catch (PDFException e) {
			DebugFlags.report(e);
		}
		boolean close = "Polygon".equals(getSubtype());
		PointF a = vertexList.getVertex(0);
		p.moveTo(a.x, a.y);
		int edges = close ? n : n - 1;
		for (int i = 0; i < edges; i++) {
			a = vertexList.getVertex(i);
			PointF b = vertexList.getVertex((i + 1) % n);
			if (cloudy) {
				appendCloudArcs(a.x, b.x, a.y, b.y, p, 0, 0, false);
			} else {
				p.lineTo(b.x, b.y);
			}
		}
		if (close) {
			p.close();
		}
	}

	@Override
	protected void drawContent(PageContentWriter contentWriter,		RenderContext renderContext) {
		final PageContentWriter w = contentWriter;
		// The outline is traced into a Path that writes each segment to the content stream, in
		// picture coordinates; a straight edge is a cubic with both controls at its end.
		tracePath(new Path() {
			@Override
			public void moveTo(float x, float y) {
				w.moveTo(pictureX(x), pictureY(y));
			}

			@Override
			public void lineTo(float x, float y) {
				w.curveTo(pictureX(x), pictureY(y), pictureX(x), pictureY(y), pictureX(x), pictureY(y));
			}

			@Override
			public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
				w.curveTo(pictureX(x1), pictureY(y1), pictureX(x2), pictureY(y2), pictureX(x3), pictureY(y3));
			}

			@Override
			public void close() {
				w.writeString("h\n");
			}
		});
		if (vertexList.getVertexCount() > 0) {
			contentWriter.applyAndPaint(getPdfPaint());
		}
	}

	public AnnotationBase duplicatePolygon() {
		// The copy is set open before copyPropertiesTo, which may overwrite that.
		PolygonCloudAnnotation copy = new PolygonCloudAnnotation(0F);
		copy.setClosed(false);
		copyPropertiesTo(copy);
		return copy;
	}
	
	@Override
	protected void loadFromDictionary(PdfDictionary adict, DocumentContext ctx, ResourceMap resources, Destinations dests,
			float pageheight) throws PDFException {

		PdfArray arr = (PdfArray) adict.get("Vertices");
		Vector<PointF> vects = new Vector<PointF>();
		// Entries are read as x, y pairs.
		if(arr != null){
			// add the points
			for(int i = 0 ; i < arr.size() ; i+=2)
				vects.add(new PointF(PdfNumbers.toFloat(arr.get(i)), 
						PdfNumbers.toFloat(arr.get(i + 1))));
		}
		
		this.vertexList = new VertexList(vects);
		PdfName it = (PdfName) adict.get("IT");
		intent = it == null ? null : it.getName();
		super.loadFromDictionary(adict, ctx, resources, dests, pageheight);
	}

	/**
	 * @return the closed
	 */
	public boolean isClosed() {
		return closed;
	}

	/**
	 * @param closed the closed to set
	 */
	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	@Override
	public Picture getDrawingPicture() {
		if (drawingPicture == null) {
			Path p = new Path();
			tracePath(p);
			drawingPicture = new Picture();
			Canvas c = drawingPicture.beginRecording((int) bounds.width(), (int) bounds.height());
			// page space to picture coordinates: y turned down from the rectangle's upper edge
			c.translate(-bounds.left, bounds.bottom);
			c.scale(1, -1);
			drawShape(c, p);
			drawingPicture.endRecording();
		}
		return drawingPicture;
	}

	/**
	 * @return the intent
	 */
	@Override
	public String getIntent() {
		return intent;
	}

	@Override
	public String getSubtype() {
		return "Polygon";
	}

	@Override
	public Vertices  getVertices() {
		return vertexList;
	}
	
	@Override
	public boolean isIntentDimension() {
		return false;
	}

	/**
	 * @see AnnotationBase#getTypeName()
	 */
	@Override
	public String getTypeName() {
		return "Cloud";
	}

	public void drawOutline(Canvas canvas) {
		float x = bounds.left, y = bounds.top;  

	    // At least one vertex is needed. Draws an open polyline relative to the bounds origin,
	    // with no closing segment.
	    PointF pt1 = new PointF(vertexList.getVertex(0).x, vertexList.getVertex(0).y);
	    PointF pt2;
	    Paint paint = new Paint();

	    for (int i = 1; i < vertexList.getVertexCount(); i++) {
	    	pt2 = new PointF(
    			vertexList.getVertex(i).x, vertexList.getVertex(i).y); 
	    	canvas.drawLine(pt1.x - x, pt1.y - y, pt2.x - x, pt2.y - y, paint);
	    	pt1 = pt2;
	    }
	}	
	
    @Override
    public void revalidateRectangle() {
		// An empty list gives bounds (-10, -10, 20, 20). Example: vertices (0,0) and (100,50) give
		// (-10, -10, 120, 70).
		float minX = 0, minY = 0, maxX = 0, maxY = 0;
		
		if (vertexList.getVertexCount() > 0) {
			PointF p = vertexList.getVertex(0);
			minY = maxY = p.y;
			minX = maxX = p.x;

			for (int i = 0; i < vertexList.getVertexCount(); i++) {
				p = vertexList.getVertex(i);
				minX = Math.min(minX, p.x);
				minY = Math.min(minY, p.y);
				maxX = Math.max(maxX, p.x);
				maxY = Math.max(maxY, p.y);
			}
		}

		setBounds(minX - 10, minY - 10, maxX - minX + 20, maxY - minY + 20);
	}	
    
	@Override
	public void setBorderEffect(String borderEffect, int intensity) {
		PdfDictionary bedic = AppearanceBuilder.createBorderEffect(borderEffect, intensity);
		
		dictionary.put("BE",bedic);
	}
	
	@Override
	public void shiftRectangle(float tx, float ty ){
		// Vertices move with the rectangle so the outline stays inside the bounds; they move
		// first and are flagged, so the save in shiftRectangle writes them.
		for( int i=0; i < vertexList.getVertexCount(); i++ ){
			PointF v = vertexList.getVertex(i);
			v.set(v.x +tx, v.y + ty );
		}
		vertexList.setModified(true);
		super.shiftRectangle(tx, ty);
	}
}
