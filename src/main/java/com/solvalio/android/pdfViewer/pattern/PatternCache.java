/*
 * Builds pattern objects from pattern dictionaries and keeps each one so later lookups of the same
 * dictionary reuse it. getPattern checks the table first and only on a miss calls createPattern,
 * which reads PatternType and builds either a tiling pattern from a stream or a shading pattern
 * through ShadingPattern.
 */
package com.solvalio.android.pdfViewer.pattern;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.ResourceMap;

import java.util.Hashtable;

public class PatternCache {
    protected static final int PATTERN_TYPE_TILING = 1;
    protected static final int PATTERN_TYPE_SHADING = 2;
    protected static final String PATTERN_TYPE_KEY = "PatternType";
    protected static final String RESOURCES_KEY = "Resources";
    protected static final int PAINT_TYPE_COLORED = 1;
    protected static final int PAINT_TYPE_UNCOLORED = 2;
    protected static final int TILING_TYPE_NO_DISTORTION = 2;
    protected static final String Y_STEP_KEY = "YStep";
    protected static final String BBOX_KEY = "BBox";
    protected static final String PAINT_TYPE_KEY = "PaintType";
    protected static final String MATRIX_KEY = "Matrix";
    protected static final String X_STEP_KEY = "XStep";
    protected static final String TILING_TYPE_KEY = "TilingType";
    /**
     * Keyed by the dictionary object; it holds only non-null patterns, since createPattern either
     * returns one or throws.
     */
    private Hashtable patternsByDict;

    public PatternCache() {
        patternsByDict = new Hashtable();
    }

    private Pattern createPattern(PdfDictionary patternDict, DocumentContext dc, ResourceMap resources) throws PDFException {
        Pattern pattern;
        int type = PdfNumbers.toInt(patternDict.get(PATTERN_TYPE_KEY));

        // Type 1 must be a stream because its tile content comes from the stream data; type 2 may
        // be any dictionary; other types throw.
        if (type == PATTERN_TYPE_TILING) {
            if (patternDict instanceof PdfStream) {
                pattern = new TilingPattern((PdfStream) patternDict, resources);
            } else
                throw new PDFException("Invalid pattern object.");
        } else if (type == PATTERN_TYPE_SHADING) {
            pattern = ShadingPattern.createShading(patternDict, dc, resources);
        } else
            throw new PDFException("Unknown pattern type: " + type);

        return pattern;
    }

    public Pattern getPattern(PdfDictionary pDict, DocumentContext dc, ResourceMap resources) throws PDFException {
        // A cached pattern is returned as is, even when this call passes a different context or
        // resources than the first one.
        Pattern pattern = (Pattern) patternsByDict.get(pDict);
        if (pattern == null) {
            // If creation throws, nothing is stored, so the next call tries again.
            pattern = createPattern(pDict, dc, resources);
            patternsByDict.put(pDict, pattern);
        }

        return pattern;
    }

}
