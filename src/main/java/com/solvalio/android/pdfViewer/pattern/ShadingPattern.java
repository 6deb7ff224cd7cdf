/*
 * Turns shading dictionaries into Android shaders and paints them over the current clip.
 * createShading reads the pattern matrix, defaulting to identity, and hands it with the shading
 * dictionary to createShadingWithMatrix, which pairs it with the shader from createShader. Only
 * axial shadings get a shader, a LinearGradient sampled from the shading function. fill undoes the
 * current transform and applies the pattern matrix before painting.
 */
package com.solvalio.android.pdfViewer.pattern;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.solvalio.android.util.GraphicsUtil;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.function.PdfFunction;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.ResourceMap;

/**
 * A shading pattern: a shader in pattern space, which the pattern matrix maps to the page's
 * default space. Only axial shadings (type 2) build a shader; others paint nothing.
 */
public class ShadingPattern implements Pattern {
    private static final String BACKGROUND_KEY = "Background";
    protected static final String COLOR_SPACE_KEY = "ColorSpace";
    protected static final int SHADING_TYPE_AXIAL = 2;
    protected static final int SHADING_TYPE_FREE_FORM = 4;
    protected static final int SHADING_TYPE_FUNCTION_BASED = 1;
    protected static final int SHADING_TYPE_RADIAL = 3;
    protected static final int SHADING_TYPE_LATTICE = 5;

    protected static final int SHADING_TYPE_COONS = 6;
    protected static final int SHADING_TYPE_TENSOR = 7;

    protected static final String SHADING_TYPE_KEY = "ShadingType";

    private Shader shader;
    private Matrix matrix;

    private ShadingPattern(Shader shader, Matrix matrix) {
        this.shader = shader;
        this.matrix = matrix;
    }

    public static Pattern createShading(PdfDictionary patternDict, DocumentContext dc, ResourceMap rm) throws PDFException {
        PdfDictionary shadingDict = (PdfDictionary) patternDict.get("Shading");
        Matrix m = new Matrix();

        PdfArray mArray = (PdfArray) patternDict.get("Matrix");
        // Without a Matrix entry the new Matrix stays identity, so pattern space equals the space
        // before the current transform.
        if (mArray != null) {
            float[] matrix = GraphicsUtil.buildMatrix(PdfNumbers.toFloat(mArray.get(0)),
                    PdfNumbers.toFloat(mArray.get(1)), PdfNumbers.toFloat(mArray.get(2)),
                    PdfNumbers.toFloat(mArray.get(3)), PdfNumbers.toFloat(mArray.get(4)),
                    PdfNumbers.toFloat(mArray.get(5)));
            m.setValues(matrix);
        }
        return createShadingWithMatrix(shadingDict, dc, rm, m);
    }

    public static Pattern createShadingWithMatrix(PdfDictionary shadingDict, DocumentContext dc,
            ResourceMap rm, Matrix baseMatrix) throws PDFException {
        return new ShadingPattern(createShader(shadingDict, dc, rm), baseMatrix);
    }

    /**
     * Builds the shader of a shading dictionary, in the shading's own space, or null when its type
     * has no shader.
     */
    public static Shader createShader(PdfDictionary shadingDict, DocumentContext dc, ResourceMap rm) throws PDFException {
        // The shading's own Resources are layered over the caller's, and the color space is
        // resolved against that combined map.
        ResourceMap resources = new ResourceMap(rm, (PdfDictionary) shadingDict.get("Resources"));
        int shadingType = PdfNumbers.toInt(shadingDict.get(SHADING_TYPE_KEY));

        PdfObject colorSpaceObj = shadingDict.get(COLOR_SPACE_KEY);
        ColorSpace colorSpace = dc.getColorSpaceFactory().getColorSpace(colorSpaceObj, resources, dc);

        PdfArray background = (PdfArray) shadingDict.get(BACKGROUND_KEY);
        float[] backgroundArray = null;
        if (background != null) {
            backgroundArray = new float[background.size()];
            for (int x = 0; x < background.size(); x++) {
                backgroundArray[x] = PdfNumbers.toFloat(background.get(x));
            }
        }

				if (shadingType == SHADING_TYPE_AXIAL) {
					int[] colors = null;
					float[] coords = null;

					PdfArray array = (PdfArray) shadingDict.get("Coords"); //$NON-NLS-1$

					// Coords holds the axis as x0, y0, x1, y1 in shading space, which become the
					// gradient's start and end points.
					coords = new float[] { PdfNumbers.toFloat(array.get(0)), PdfNumbers.toFloat(array.get(1)), PdfNumbers.toFloat(array.get(2)), PdfNumbers.toFloat(array.get(3)) };

					LinearGradient gradient = null;

					PdfFunction function = dc.getFunctionFactory().getFunction(shadingDict.get("Function")); //$NON-NLS-1$

					float dmax = 1.0f;
					float dmin = 0.0f;
					array = (PdfArray) shadingDict.get("Domain"); //$NON-NLS-1$

					// Without a Domain entry the function is sampled over 0 to 1.
					if (array != null) {
						dmin = PdfNumbers.toFloat(array.get(0));
						dmax = PdfNumbers.toFloat(array.get(1));
					}
					float range = dmax - dmin;

					int numColors = 20;
					colors = new int[numColors];

					// With the default domain, sample 1 is at 1/19 ≈ 0.053 and sample 19 at
					// exactly 1.0, so the last color comes from dmax.
					for (int i = 0; i < numColors; i++) {
						// the colours spread evenly from dmin to dmax, both ends included
						float dval = i * range / (numColors - 1) + dmin;

						float[] cvals = function.evaluate(new float[] { dval });

						// The color space turns the function output into RGB, and OR-ing
						// 0xFF000000 makes each color fully opaque.
						colors[i] = colorSpace.toRgb(cvals) | 0xFF000000;
					}

					// Null positions spread the 20 colors evenly along the axis, and CLAMP repeats
					// the end colors beyond both endpoints.
					gradient = new LinearGradient(coords[0], coords[1], coords[2], coords[3], colors, null, Shader.TileMode.CLAMP);

					return gradient;
				}
		// Every other shading type yields null, which makes fill draw nothing.
		return null;
    }

    /**
     * Paints the shading over the canvas's clip. ctm is the user space the clip was set in; the
     * pattern matrix starts from the space before it.
     */
    public void fill(Canvas canvas, Matrix ctm, Paint paint) {
        if (shader == null) {
            return;
        }
        // Undoing ctm returns the canvas to the space before it, and concatenating the pattern
        // matrix afterwards makes shader coordinates pass through the pattern matrix first; the
        // canvas matrix stays changed after return.
        Matrix inverse = new Matrix();
        ctm.invert(inverse);
        canvas.concat(inverse);
        canvas.concat(matrix);
        // A copy keeps the caller's paint unchanged; fill style and no path effect let drawPaint
        // cover the whole clip with the shader.
        Paint shaded = new Paint(paint);
        shaded.setStyle(Paint.Style.FILL);
        shaded.setPathEffect(null);
        shaded.setShader(shader);
        canvas.drawPaint(shaded);
    }
}
