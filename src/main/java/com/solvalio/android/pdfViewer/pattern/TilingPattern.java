/*
 * Draws a tiling pattern by recording its content stream once into a Picture and stamping that
 * picture across the area a path covers. The constructor reads the bounding box, the absolute step
 * sizes, the pattern matrix and layered resources. drawTiled maps the path into pattern space,
 * picks a first tile at or before the path's bounds and steps by XStep and YStep until those
 * bounds are covered, reusing the one recorded tile for every stamp.
 */
package com.solvalio.android.pdfViewer.pattern;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.solvalio.android.util.GraphicsUtil;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdf.parser.PeekableInputStream;
import com.solvalio.android.pdf.parser.RectangleParser;
import com.solvalio.android.pdf.content.CanvasContentRenderer;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.ResourceMap;

import java.util.Vector;

public class TilingPattern implements Pattern {
    protected Matrix matrix;
    private RectF bounds;
    protected double xStep;
    protected double yStep;
    protected Vector elements;
    private PdfStream dict;
    private ResourceMap resources;
    private Picture cachedPicture;
    private int color;
    private boolean colorSet;

    public TilingPattern(PdfStream patternDict, ResourceMap resources) throws PDFException {
        bounds = RectangleParser.toRectF((PdfArray) patternDict.get(PatternCache.BBOX_KEY));
        // Steps are made non-negative; a zero step tiles only along the other axis.
        xStep = Math.abs(PdfNumbers.toDouble(patternDict.get(PatternCache.X_STEP_KEY)));
        yStep = Math.abs(PdfNumbers.toDouble(patternDict.get(PatternCache.Y_STEP_KEY)));
        dict = patternDict;
        matrix = new Matrix();
        if (patternDict.get(PatternCache.MATRIX_KEY) != null) {
            PdfArray mat = (PdfArray) patternDict.get(PatternCache.MATRIX_KEY);
            float[] m = GraphicsUtil.buildMatrix(PdfNumbers.toFloat(mat.get(0)), PdfNumbers.toFloat(mat.get(1)), PdfNumbers.toFloat(mat.get(2)),
                    PdfNumbers.toFloat(mat.get(3)), PdfNumbers.toFloat(mat.get(4)), PdfNumbers.toFloat(mat.get(5)));
            matrix.setValues(m);
        }
        // The pattern's own Resources are layered over those passed in by the caller.
        this.resources = new ResourceMap(resources, (PdfDictionary) patternDict.get(PatternCache.RESOURCES_KEY));
    }

    private Picture getTile() {
        // Recording happens only once, into a picture sized from the bounding box truncated to
        // whole units.
        if (cachedPicture == null) {
            cachedPicture = new Picture();
            Canvas pictureCanvas = cachedPicture.beginRecording((int) bounds.width(), (int) bounds.height());
            try {
                CanvasContentRenderer ops = new CanvasContentRenderer(resources, new DocumentContext(), pictureCanvas);
                ops.process(new PeekableInputStream(dict.getStreamData()));
            } catch (Exception e) {
                Log.e("", Log.getStackTraceString(e));
            }
        }
        return cachedPicture;
    }

    public void setColor(int color) {
        this.color = color;
        colorSet = true;
    }

    public void drawTiled(Path path, Canvas canvas, Matrix ctm, Paint paint) {
        Rect clipBounds = canvas.getClipBounds();
        RectF r = new RectF();
        path.computeBounds(r, false);
        Rect pathRect = new Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
        // Check to see if any of the path intersects with the clip rect
        if (Rect.intersects(clipBounds, pathRect)) {

            int save = canvas.save();

            RectF clipBox = new RectF();
            Matrix patternInverse = new Matrix();
            Matrix ctmInverse = new Matrix();
            matrix.invert(patternInverse);
            ctm.invert(ctmInverse);

            Path tempPath = new Path(path);
            // 2: Transform clipping path into pattern space
            tempPath.transform(ctm);
            tempPath.transform(patternInverse);

            // 3: Intersects clipping box(path bounds) with tile extents in
            // pattern space
            // Find first tile
            tempPath.computeBounds(clipBox, true);
            // The canvas drops ctm and takes the pattern matrix, so tile coordinates line up with
            // clipBox.
            canvas.concat(ctmInverse);
            // 4: Transform drawing context into pattern space
            canvas.concat(matrix);
            // Snaps down to a step multiple, e.g. clipBox.left 25 with xStep 10 gives sx 20.
            double sx = xStep == 0.0 ? 0.0 : Math.floor(clipBox.left / xStep) * xStep;
            double sy = yStep == 0.0 ? 0.0 : Math.floor(clipBox.top / yStep) * yStep;

            // Steps back while the previous tile still reaches past the clip's left edge: with
            // bounds.right 20, sx 20 gives 10 + 20 = 30 > 25, so sx becomes 10; then 0 + 20 = 20
            // ends the loop.
            if (xStep != 0.0) {
                while (sx - xStep + bounds.right > clipBox.left)
                    sx -= xStep;
            }

            if (yStep != 0.0) {
                while (sy - yStep + bounds.bottom > clipBox.top)
                    sy -= yStep;
            }

            canvas.translate((float) sx, (float) sy);

            // 5: Repeat tiles
            if (xStep > 0.0 && yStep > 0.0) {
                // A column is drawn while its tile's left edge, sx + bounds.left, lies left of the
                // clip's right edge; each column walks down by yStep, then the saved matrix is
                // restored before shifting right by xStep.
                for (; sx < clipBox.right - bounds.left; sx += xStep) {

                    Matrix mat = canvas.getMatrix();
                    for (double sy1 = sy; sy1 < clipBox.bottom - bounds.top; sy1 += yStep) {

                        canvas.drawPicture(getTile());
                        canvas.translate(0, (float) yStep);
                    }
                    canvas.setMatrix(mat);
                    canvas.translate((float) xStep, 0);

                }
            } else if (xStep > 0.0) {
                // With only xStep set a single row is drawn; with only yStep, a single column.
                for (; sx < clipBox.right; sx += xStep) {

                    canvas.drawPicture(getTile());
                    canvas.translate((float) xStep, 0);
                }
            } else if (yStep > 0) {
                for (; sy < clipBox.bottom; sy += yStep) {

                    canvas.drawPicture(getTile());
                    canvas.translate(0, (float) yStep);
                }
            } else {
                // With both steps zero, one tile is drawn at the pattern origin.
                canvas.drawPicture(getTile());
            }
            // Drops the transforms made since the save, so the canvas leaves in the state it came
            // in.
            canvas.restoreToCount(save);
        }
    }
}
