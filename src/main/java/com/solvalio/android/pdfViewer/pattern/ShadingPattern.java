package com.solvalio.android.pdfViewer.pattern;

import android.graphics.Matrix;

import com.solvalio.android.util.GraphicsUtil;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.ResourceMap;

public abstract class ShadingPattern {
    private static final String BACKGROUND_KEY = "Background";
    protected static final String COLOR_SPACE_KEY = "ColorSpace";
    protected static final int SHADING_TYPE_FUNCTION = 2;
    protected static final int SHADING_TYPE_AXIAL = 4;
    protected static final int SHADING_TYPE_SAMPLED = 1;
    protected static final int SHADING_TYPE_EXPONENTIAL = 3;
    protected static final int SHADING_TYPE_LATTICE = 5;

    protected static final int SHADING_TYPE_MESH = 6;
    protected static final int SHADING_TYPE_FREE_FORM = 7;

    protected static final String SHADING_TYPE_KEY = "ShadingType";

    public static Pattern2 createShading(PdfDictionary patternDict, DocumentContext dc, ResourceMap rm) throws PDFException {
        PdfDictionary shadingDict = (PdfDictionary) patternDict.get("Shading");
        Matrix m = new Matrix();

        PdfArray mArray = (PdfArray) patternDict.get("Matrix");
        if (mArray != null) {
            float[] matrix = GraphicsUtil.buildMatrix(PdfNumbers.toFloat(mArray.get(0)),
                    PdfNumbers.toFloat(mArray.get(1)), PdfNumbers.toFloat(mArray.get(2)),
                    PdfNumbers.toFloat(mArray.get(3)), PdfNumbers.toFloat(mArray.get(4)),
                    PdfNumbers.toFloat(mArray.get(5)));
            m.setValues(matrix);
        }
        return createShadingWithMatrix(shadingDict, dc, rm, m);
    }

    public static Pattern2 createShadingWithMatrix(PdfDictionary shadingDict, DocumentContext dc,
            ResourceMap rm, Matrix baseMatrix) throws PDFException {
        ResourceMap resources = new ResourceMap(rm, (PdfDictionary) shadingDict.get("Resources"));
        PdfNumbers.toInt(shadingDict.get(SHADING_TYPE_KEY));

        PdfObject colorSpaceObj = shadingDict.get(COLOR_SPACE_KEY);
        dc.getColorSpaceFactory().createColorSpace(colorSpaceObj, resources, dc);

        PdfArray background = (PdfArray) shadingDict.get(BACKGROUND_KEY);
        float[] backgroundArray = null;
        if (background != null) {
            backgroundArray = new float[background.size()];
            for (int x = 0; x < background.size(); x++) {
                backgroundArray[x] = PdfNumbers.toFloat(background.get(x));
            }
        }
        return null;
    }
}
