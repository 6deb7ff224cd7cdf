package com.solvalio.android.pdf.annotations.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;

import com.solvalio.android.pdf.annotations.Circle;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfProcess.content.RenderContext;

/**
 * Ellipse inscribed in the annotation rectangle. The same four-curve path is written both to PDF
 * content and to an Android Picture, so the two outputs match.
 */
public class CircleAnnotation extends ShapeAnnotation implements Circle {
    public CircleAnnotation(float verticalPosition) {
        super(verticalPosition);
    }

    public CircleAnnotation(String subtype) {
        super(subtype);
        setSubtype("Circle");
    }

    @Override
    protected void drawContent(PageContentWriter contentWriter,
            RenderContext renderContext) {
        PDFPaint paint = getPdfPaint();

        // The path is inset by half the border width so a stroke centred on it stays inside the
        // rectangle. Example: width 100 gives mx ≈ 27.6 on either side of the top midpoint x = 50.
        final float b = getBorderWidth() / 2, w = getRectangle().width(), h = getRectangle().height();

        // Control points define the size of the tangent, affecting the
        // curvature/roundness of the portions of the curve between the points.
        // The tangent point m is defined as ratio of the diameter.
        // r = diameter/2
        // m = r*(4 * (Math.sqrt(2) - 1) / 3);
        final float mx = (float) (w * 0.5522847498 / 2.0), my = (float) (h * 0.5522847498 / 2.0), x = w / 2, y = h / 2;

        // Start midway left of bounds
        contentWriter.moveTo(b, y);

        // Draw the ellipse as four cubic curves
        contentWriter.curveTo(b, y - my + b, x - mx, b, x, b);
        contentWriter.curveTo(x + mx, b, w - b, y - my, w - b, y);
        contentWriter.curveTo(w - b, y + my, x + mx, h - b, x, h - b);
        contentWriter.curveTo(x - mx, h - b, b, y + my, b, y);

        // finish the shape by painting
        contentWriter.applyAndPaint(paint);
    }

    @Override
    public Picture getDrawingPicture() {
        // The picture is built once and then reused. Size, colour or border changes show only
        // after drawingPicture is set back to null.
        if (drawingPicture == null) {
            drawingPicture = new Picture();
            // Control points define the size of the tangent, affecting the
            // curvature/roundness of the portions of the curve between the
            // points. The tangent point m is defined as ratio of the diameter.
            // r = diameter/2
            // m = r*(4 * (Math.sqrt(2) - 1) / 3);
            final float b = getBorderWidth() / 2, w = getRectangle().width(), h = getRectangle().height();
            final float mx = (float) (w * 0.5522847498 / 2.0), my = (float) (h * 0.5522847498 / 2.0), x = w / 2, y = h / 2;

            // Start midway left of bounds
            Path p = new Path();
            p.moveTo(b, y);

            // Draw the ellipse as four cubic curves
            p.cubicTo(b, y - my + b, x - mx, b, x, b);
            p.cubicTo(x + mx, b, w - b, y - my, w - b, y);
            p.cubicTo(w - b, y + my, x + mx, h - b, x, h - b);
            p.cubicTo(x - mx, h - b, b, y + my, b, y);

            drawingPicture = new Picture();
            // The recording size is truncated to whole pixels, so a width of 99.7 records as 99.
            Canvas c = drawingPicture.beginRecording((int) w, (int) h);

            Paint paint = getPaint();
            paint.setAntiAlias(true);
            // Fill is drawn before the stroke so the border stays on top of the fill.
            if (hasFill()) {
                paint.setColor(getInternalColor());
                paint.setStyle(Paint.Style.FILL);
                c.drawPath(p, paint);
            }
            if (hasBorder()) {
                paint.setColor(getColor());
                paint.setStyle(Paint.Style.STROKE);
                c.drawPath(p, paint);
            }

            drawingPicture.endRecording();
        }

        return drawingPicture;
    }

    @Override
    public String getSubtype() {
        return "Circle";
    }

    @Override
    public String getTypeName() {
        return "Circle";
    }

    /**
     * The copy starts at vertical position 0 and takes the rest of its state from copyPropertiesTo.
     */
    public AnnotationBase duplicate() {
        CircleAnnotation cpy = new CircleAnnotation(0F);
        copyPropertiesTo(cpy);
        return cpy;
    }
}
