package com.solvalio.android.pdfViewer.fonts.charstring;

/**
 * The font-wide values that charstrings use, one entry per Private DICT (a CID-keyed CFF font has
 * one per font DICT, other fonts one).
 */
public class FontParams {
    /** Number of multiple-master axes, 0 for ordinary fonts. */
    public int axisCount;
    /** Multiple-master weights, 16.16. */
    public int[] blendWeights = new int[0];
    /**
     * Each array is indexed by font DICT number. The one-entry defaults serve a font with a single
     * Private DICT.
     */
    public int[] nominalWidths = { 0 };
    public int[] defaultWidths = { 0 };
    public int[] startXs = { 0 };
    public int[][] blendStores = { new int[0], new int[0], new int[0] };
    public CffIndex[] localSubrs = { null };
    public CffIndex globalSubrs;
    /** Leading bytes to skip in each subroutine: lenIV for Type 1, 0 for CFF. */
    public int[] lenIVs = { 0 };
    /** Size of the transient array. */
    public int transientSize = 32;
}
