package com.solvalio.android.pdf.content;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.filter.RunLengthDecodeStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfEndMarker;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfOperator;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.parser.ByteArrayBuffer;
import com.solvalio.android.pdf.parser.ContentBuilder;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdf.parser.PeekInputStream;
import com.solvalio.android.pdfViewer.colorspace.CmykColorSpace;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.GrayColorSpace;
import com.solvalio.android.pdfViewer.colorspace.PatternColorSpace;
import com.solvalio.android.pdfViewer.colorspace.RgbColorSpace;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.MarkedContentState;
import com.solvalio.android.pdfViewer.render.PageObject;
import com.solvalio.android.pdfViewer.render.ResourceMap;
import com.solvalio.android.pdfViewer.fonts.FontFactory;
import com.solvalio.android.pdfViewer.graphics.GraphicsState;
import com.solvalio.android.pdfViewer.images.BaseImage;
import com.solvalio.android.pdfViewer.pattern.Pattern;
import com.solvalio.android.pdfViewer.pattern.ShadingPattern;
import com.solvalio.android.pdfViewer.pattern.TilingPattern;
import com.solvalio.android.util.GraphicsUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Stack;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Processes a PDF content stream, parsing the operators and drawing each.
 */
public abstract class ContentStreamProcessor {

	protected ContentBuilder buffer = new ContentBuilder();

	public ResourceMap resources;

	public DocumentContext documentContext;

	protected GraphicsState graphicsState;
	/**
	 * q pushes onto this stack and Q pops from it.
	 */
	protected Stack<GraphicsState> stateStack;

	// object dictionary keys
	private static final String imageMaskKey = "ImageMask"; //$NON-NLS-1$
	/**
	 * Abbreviated inline-image keys; readInlineImage copies each one to its full name.
	 */
	private static final String imKey = "IM"; //$NON-NLS-1$
	private static final String decodeParmsKey = "DecodeParms"; //$NON-NLS-1$
	private static final String decodeKey = "Decode"; //$NON-NLS-1$
	private static final String decodeFlagKey = "D"; //$NON-NLS-1$
	private static final String filterKey = "F"; //$NON-NLS-1$
	private static final String colorSpaceKey = "CS"; //$NON-NLS-1$
	private static final String widthKey = "W"; //$NON-NLS-1$
	private static final String decodeParmsAbbrKey = "DP"; //$NON-NLS-1$
	private static final String heightKey = "H"; //$NON-NLS-1$
	private static final String bitsPerComponentKey = "BPC"; //$NON-NLS-1$

	protected MarkedContentState markedContent;

	/** The marked content state outside each open BMC or BDC, given back by its EMC. */
	private Stack<MarkedContentState> markedContentStack = new Stack<MarkedContentState>();

	/**
	 * Set for all operations that set color values.
	 */
	public static final HashSet colorOps = new HashSet();

	static {
		colorOps.add("cs"); //$NON-NLS-1$
		colorOps.add("CS"); //$NON-NLS-1$
		colorOps.add("sc"); //$NON-NLS-1$
		colorOps.add("scn"); //$NON-NLS-1$
		colorOps.add("SC"); //$NON-NLS-1$
		colorOps.add("SCN"); //$NON-NLS-1$
		colorOps.add("g"); //$NON-NLS-1$
		colorOps.add("G"); //$NON-NLS-1$
		colorOps.add("rg"); //$NON-NLS-1$
		colorOps.add("RG"); //$NON-NLS-1$
		colorOps.add("k"); //$NON-NLS-1$
		colorOps.add("K"); //$NON-NLS-1$
	}

	/**
	 * Set for all operations that paint objects.
	 */
	private static final HashSet paintOps = new HashSet();

	static {
		paintOps.add("S"); //$NON-NLS-1$
		paintOps.add("s"); //$NON-NLS-1$
		paintOps.add("F"); //$NON-NLS-1$
		paintOps.add("f"); //$NON-NLS-1$
		paintOps.add("f*"); //$NON-NLS-1$
		paintOps.add("B*"); //$NON-NLS-1$
		paintOps.add("b*"); //$NON-NLS-1$
		paintOps.add("B"); //$NON-NLS-1$
		paintOps.add("b"); //$NON-NLS-1$
		paintOps.add("n"); //$NON-NLS-1$
	}

	/**
	 * Set for all operations that manipulate the path.
	 */
	private static final HashSet pathOps = new HashSet();

	static {
		pathOps.add("m"); //$NON-NLS-1$
		pathOps.add("l"); //$NON-NLS-1$
		pathOps.add("c"); //$NON-NLS-1$
		pathOps.add("v"); //$NON-NLS-1$
		pathOps.add("y"); //$NON-NLS-1$
		pathOps.add("re"); //$NON-NLS-1$
		pathOps.add("h"); //$NON-NLS-1$
		pathOps.add("W"); //$NON-NLS-1$
		pathOps.add("W*"); //$NON-NLS-1$
	}

	private static final HashSet graphicsStateOps = new HashSet();

	static {
		graphicsStateOps.add("Q"); //$NON-NLS-1$
		graphicsStateOps.add("q"); //$NON-NLS-1$
		graphicsStateOps.add("cm"); //$NON-NLS-1$
		graphicsStateOps.add("w"); //$NON-NLS-1$
		graphicsStateOps.add("J"); //$NON-NLS-1$
		graphicsStateOps.add("j"); //$NON-NLS-1$
		graphicsStateOps.add("M"); //$NON-NLS-1$
		graphicsStateOps.add("d"); //$NON-NLS-1$
		graphicsStateOps.add("ri"); //$NON-NLS-1$
		graphicsStateOps.add("i"); //$NON-NLS-1$
		graphicsStateOps.add("gs"); //$NON-NLS-1$
	}

	/**
	 * This set also routes BX, EX and sh to processType3Operator.
	 */
	private static final HashSet type3Ops = new HashSet();

	static {
		type3Ops.add("d0"); //$NON-NLS-1$
		type3Ops.add("d1"); //$NON-NLS-1$
		type3Ops.add("BX"); //$NON-NLS-1$
		type3Ops.add("EX"); //$NON-NLS-1$
		type3Ops.add("sh"); //$NON-NLS-1$
	}

	private static final HashSet textOps = new HashSet();
	static {
		textOps.add("BT"); //$NON-NLS-1$
		textOps.add("ET"); //$NON-NLS-1$
		textOps.add("Td"); //$NON-NLS-1$
		textOps.add("TD"); //$NON-NLS-1$
		textOps.add("Tm"); //$NON-NLS-1$
		textOps.add("T*"); //$NON-NLS-1$
		textOps.add("Tc"); //$NON-NLS-1$
		textOps.add("Tw"); //$NON-NLS-1$
		textOps.add("Tz"); //$NON-NLS-1$
		textOps.add("TL"); //$NON-NLS-1$
		textOps.add("Tf"); //$NON-NLS-1$
		textOps.add("Tr"); //$NON-NLS-1$
		textOps.add("Ts"); //$NON-NLS-1$
		textOps.add("Tj"); //$NON-NLS-1$
		textOps.add("'"); //$NON-NLS-1$
		textOps.add("\""); //$NON-NLS-1$
		textOps.add("TJ"); //$NON-NLS-1$
	}

	private static final HashSet xObjectOps = new HashSet();

	static {
		xObjectOps.add("Do"); //$NON-NLS-1$
	}

	private static final HashSet markedContentOps = new HashSet();

	static {
		markedContentOps.add("BMC"); //$NON-NLS-1$
		markedContentOps.add("BDC"); //$NON-NLS-1$
		markedContentOps.add("EMC"); //$NON-NLS-1$
		markedContentOps.add("DP"); //$NON-NLS-1$
		markedContentOps.add("MP"); //$NON-NLS-1$
	}

	/**
	 * Set on each processStream call; selects how ca and CA are scaled.
	 */
	private boolean alphaFromState;

	public ContentStreamProcessor(ResourceMap resources, DocumentContext documentContext) {
		this.resources = resources;
		this.documentContext = documentContext;

		graphicsState = new GraphicsState(true);
		stateStack = new Stack<GraphicsState>();
	}

	public void nextLine() {
		graphicsState.textX = graphicsState.lineX;
		// Example: a line start at y 700 with leading 14 gives 686, and x returns to the line
		// start. The new position also becomes the new line start.
		graphicsState.textY = graphicsState.lineY - graphicsState.leading;
		graphicsState.lineX = graphicsState.textX;
		graphicsState.lineY = graphicsState.textY;
	}

	public void process(PeekInputStream stream) throws PDFException {
		processStream(stream, false);
	}

	/**
	 * The image's dictionary entries sit on the operand stack above the "<<" marker pushed for BI.
	 * The data bytes are read straight from the content stream, so the parser continues after
	 * them.
	 */
	private PdfStream readInlineImage(Stack<PdfObject> stack, PeekInputStream stream) throws PDFException {
		PdfDictionary dictionary = collectDictionary(stack);

		// Abbreviated keys are copied to their full names before anything below reads Filter,
		// Width, Height, ColorSpace or ImageMask. The short entries stay in the dictionary, and
		// when both forms are present the abbreviated value wins.
		copyDictEntry(dictionary, colorSpaceKey, "ColorSpace"); //$NON-NLS-1$
		copyDictEntry(dictionary, bitsPerComponentKey, "BitsPerComponent"); //$NON-NLS-1$
		copyDictEntry(dictionary, decodeFlagKey, decodeKey);
		copyDictEntry(dictionary, filterKey, "Filter"); //$NON-NLS-1$
		copyDictEntry(dictionary, heightKey, "Height"); //$NON-NLS-1$
		copyDictEntry(dictionary, imKey, imageMaskKey);
		copyDictEntry(dictionary, widthKey, "Width"); //$NON-NLS-1$
		copyDictEntry(dictionary, decodeParmsAbbrKey, decodeParmsKey);

		byte[] data = null;

		PdfObject o = dictionary.getDirect("Filter"); //$NON-NLS-1$

		if (o != null) {
			if (o instanceof PdfArray) {
				// Only the first filter of an array decides how the end of the data is found. An
				// empty array falls through to the plain "EI" scan.
				if (((PdfArray) o).size() > 0) {
					o = ((PdfArray) o).get(0);
				}
			}

			// Check filters to determine how to read the data
			if (o.isName("FlateDecode") || o.isName("Fl")) { //$NON-NLS-1$ //$NON-NLS-2$
				data = readFlateInlineData(stream);
			} else if (o.isName("RunLengthDecode") || o.isName("RL")) { //$NON-NLS-1$ //$NON-NLS-2$
				// Run-length data carries its own end marker, so the decoder decides where the
				// data ends, and the "EI" after it is left for the parser.
				data = readRunLengthInlineData(stream);
			} else if (o.isName("ASCII85Decode") || o.isName("A85")) { //$NON-NLS-1$ //$NON-NLS-2$
				// ASCII85 data ends at "~", and "EI" is matched only after that. White space is
				// dropped and ">" is added after the "~".
				data = readInlineDataUntil(stream, "EI", "~", true, true, true);
			} else if (o.isName("ASCIIHexDecode") || o.isName("AHx")) { //$NON-NLS-1$ //$NON-NLS-2$
				// ASCII hex data ends at ">", after which "EI" is matched. White space is dropped.
				data = readInlineDataUntil(stream, "EI", ">", true, true, false);
			} else {
				// Data for any other filter ends at the first "EI" that is followed by a separator
				// or by end of input.
				data = readInlineDataUntil(stream, "EI", null, true, false, false);
			}
		} else {
			data = readUnfilteredInlineData(dictionary, stream);
		}

		PdfStream strm = new PdfStream(dictionary);

		strm.setData(data);

		return strm;
	}

	private void processType3Operator(PdfOperator op, Stack operands) throws PDFException {
		if (op.matches("d0")) { //$NON-NLS-1$
			// Color glyph. Ignore color, it is defined in the stream.
			operands.pop();
			// d0 pops wy first and discards it. Only wx is used, and no bounds are given.
			setGlyphWidth(PdfNumbers.toFloat(operands.pop()), null);
		} else if (op.matches("d1")) { //$NON-NLS-1$
			// Uncolored glyph. Color is defined by the context, not this
			// stream.
			float ury = PdfNumbers.toFloat(operands.pop());
			float urx = PdfNumbers.toFloat(operands.pop());
			float lly = PdfNumbers.toFloat(operands.pop());
			float llx = PdfNumbers.toFloat(operands.pop());

			// d1 operands are written wx wy llx lly urx ury, so the box comes off first.
			operands.pop(); // wy
			float wx = PdfNumbers.toFloat(operands.pop());

			setGlyphWidth(wx, new RectF(llx, lly, urx, ury));
		} else if (op.matches("BX") || op.matches("EX")) { //$NON-NLS-1$ //$NON-NLS-2$
			// Ignore compatability sections.
		} else if (op.matches("sh")) { //$NON-NLS-1$
			// Shading
			PdfName shadingName = (PdfName) operands.pop();
			PdfDictionary dict = resources.getShading(shadingName.getName());

			if (dict == null)
				throw new PDFException("Missing Shading dictionary."); //$NON-NLS-1$

			Shader shader = ShadingPattern.createShader(dict, documentContext, resources);
			// A missing shading resource throws, and a shading that yields no shader draws
			// nothing.
			if (shader != null) {
				fillShading(shader);
			}

		} else {
			throw new PDFException("Unrecognized type 3 command: " + op.toString()); //$NON-NLS-1$
		}
	}

	/**
	 * Expects the inline image stream on top of the operand stack.
	 */
	private void processInlineImageEnd(PdfOperator operator, Stack operands) throws PDFException {
		if (!operator.matches("EI")) { //$NON-NLS-1$
			throw new PDFException("Unrecognized inline image command: " + operator); //$NON-NLS-1$
		}

		PdfStream str = (PdfStream) operands.pop();
		drawImage(documentContext.getImageFactory().createImage(str, resources, documentContext));
	}

	protected void setGlyphWidth(float glyphWidth, RectF bounds) {
		// For type3 fonts only.
	}

	/**
	 * Compressed bytes may themselves contain "EI" followed by white space. Each such candidate is
	 * checked by test-inflating the data read so far, and the scan ends only once the deflate
	 * stream is complete or input runs out.
	 */
	private byte[] readFlateInlineData(PeekInputStream stream) throws PDFException {
		int ch;

		try {
			boolean usedCR = skipLineBreak(stream);

			// If no line break was skipped, skip a single separator character
			// instead.
			ch = stream.peek();

			if (ch >= 0 && PdfCharacters.CHAR_CLASS[ch] == 1 && !usedCR) {
				stream.read();
			}

			// Read the contents of the inline image stream

			ByteArrayBuffer buffer = new ByteArrayBuffer(512);

			int dataInflated = 0;
			Inflater inf = new Inflater();

			ch = stream.read();

			int state = 0;

			while (ch != -1) {
				buffer.append((byte) ch);

				if (ch == "EI".charAt(state)) { //$NON-NLS-1$
					state++;

					if (state == "EI".length()) { //$NON-NLS-1$
						// Now check if the next char is not part of data.
						int next = stream.peek();

						// A NUL byte counts as data here, not as a separator, so "EI" followed by
						// NUL keeps the scan going.
						if (next >= 0 && PdfCharacters.CHAR_CLASS[next] == 1 && next != 0) {

							// Test whether the data read so far completes the
							// compressed stream.
							byte[] d = buffer.copyRange(dataInflated, buffer.size() - "EI".length() - 1);

							// A candidate that does not complete the compressed stream was part of
							// the data, so matching starts over.
							if (isFlateComplete(d, inf)) {
								break;
							}

							dataInflated += d.length;

							state = 0;
						} else if (ch == "EI".charAt(0)) { //$NON-NLS-1$
							state = 1;
						} else {
							state = 0;
						}
					}
				} else {
					if (ch == "EI".charAt(0)) { //$NON-NLS-1$
						state = 1;
					} else {
						state = 0;
					}
				}

				ch = stream.read();
			}

			byte[] data;
			// remove the EI from the array.
			int end = buffer.size() - "EI".length(); //$NON-NLS-1$

			// Drops the trailing "EI". When nothing but those bytes was read, the image data is
			// empty.
			if (end <= 0) {
				data = new byte[0];
			} else {
				data = buffer.toByteArray(end);
			}

			return data;
		} catch (IOException ex) {
			throw new PDFException("Error reading file."); //$NON-NLS-1$
		}
	}

	/**
	 * The inflated output is thrown away; only whether the inflater reached the end matters. True
	 * means it finished or stopped for a preset dictionary. False means it needs more input.
	 * Corrupt data throws, which ends processing of the stream.
	 */
	private boolean isFlateComplete(byte[] d, Inflater inf) throws PDFException {
		inf.setInput(d);

		byte[] buf = new byte[4096];
		boolean stop = false;

		try {
			while (!stop) {
				int len = inf.inflate(buf, 0, buf.length);

				if (len < 0) {
					stop = true;
				} else if (len == 0) {
					stop = true;
					if (inf.finished() || inf.needsDictionary()) {
						return true;
					}
				}
			}
		} catch (DataFormatException ex) {
			throw new PDFException("Data format exception during test inflate", ex); //$NON-NLS-1$
		}

		return false;
	}

	/**
	 * Without a filter the data length is computed from the image size instead of scanning, since
	 * raw samples can contain "EI".
	 */
	private byte[] readUnfilteredInlineData(PdfDictionary dict, PeekInputStream str) throws PDFException {
		byte[] data;

		int width = PdfNumbers.toInt(dict.get("Width")); //$NON-NLS-1$
		int height = PdfNumbers.toInt(dict.get("Height")); //$NON-NLS-1$

		// When both sizes are zero no length can be computed, so the data is found by scanning for
		// "EI" instead.
		if (width == 0 && height == 0) {
			data = readInlineDataUntil(str, "EI", null, true, false, false);
		} else {
			int bpc = PdfNumbers.toIntOrDefault(dict.get("BitsPerComponent"), 8); //$NON-NLS-1$

			// With neither ColorSpace nor ImageMask, three RGB components are assumed.
			ColorSpace colorSpace = RgbColorSpace.getInstance();

			PdfObject csObj = dict.get("ColorSpace"); //$NON-NLS-1$

			if (csObj != null) {
				colorSpace = documentContext.getColorSpaceFactory().getColorSpace(csObj, resources, documentContext);
			} else if (PdfNumbers.toBooleanOrDefault(dict.get(imageMaskKey), false)) {
				// An image mask without a color space is one 1-bit gray component, whatever
				// BitsPerComponent says.
				colorSpace = GrayColorSpace.getInstance();
				bpc = 1;
			}

			if (width < 0 || height < 0 || bpc < 0) {
				throw new PDFException("Invalid inline image dimensions."); //$NON-NLS-1$
			}

			// bits per row = number of comps * width * bits per component.
			long rowBits = (long) width * bpc;

			// Width times bits is bounded before the multiply by the component count, so the long
			// product cannot overflow.
			if (rowBits > Integer.MAX_VALUE) {
				throw new PDFException("Invalid inline image dimensions."); //$NON-NLS-1$
			}

			rowBits *= colorSpace.getNumComponents();

			// Round up to the byte size.
			rowBits += 7;

			// Read whole bytes
			long byteLen = rowBits / 8;
			// Example: width 10, 8 bits and 3 components give 240 bits, 247 after rounding, so 30
			// bytes per row, and height 5 gives 150 bytes. With 1 bit and one component, width 10
			// gives 17 bits, so 2 bytes per row.
			long dataLen = byteLen * height;

			// Rejects a byte length that would not fit an int-sized array.
			if (byteLen < 0 || dataLen < 0 || dataLen > Integer.MAX_VALUE) {
				throw new PDFException("Invalid inline image dimensions."); //$NON-NLS-1$
			}

			try {
				boolean usedCR = skipLineBreak(str);

				// If no line break was skipped, skip a single separator
				// character instead.
				int ch = str.peek();

				if (!usedCR && ch >= 0 && PdfCharacters.CHAR_CLASS[ch] == 1) {
					str.read();
				}

				// allocate enough room for the data
				data = new byte[(int) dataLen];

				// Read the contents of the inline image stream
				str.read(data);

				// Consumes everything up to and including the next "EI", without checking what
				// follows it, so the parser resumes after the image.
				skipInlineImageData(str);

			} catch (IOException ex) {
				throw new PDFException("Error reading inline image", ex); //$NON-NLS-1$
			}
		}
		return data;
	}

	private byte[] readInlineDataUntil(PeekInputStream stream, String endOp, String breakString, boolean trailEndOfLine, boolean skipWhiteSpace, boolean writeTerminator) throws PDFException {
		int ch;

		try {
			boolean usedCR = skipLineBreak(stream);

			// If no line break was skipped, skip a single separator character
			// instead.
			ch = stream.peek();

			if (trailEndOfLine && ch >= 0 && PdfCharacters.CHAR_CLASS[ch] == 1 && !usedCR) {
				stream.read();
			}

			// Read the contents of the inline image stream

			byte[] data;

			ByteArrayBuffer buffer = readInlineUntilEi(stream, endOp, breakString, skipWhiteSpace, writeTerminator);

			// Example: "AB\r\nEI" gives end 4, and the CR LF before "EI" is removed too, leaving
			// "AB". At most one line break is removed.
			int end = buffer.size() - endOp.length();

			if (end <= 0) {
				data = new byte[0];
			} else {
				// make sure we remove any degenerate characters (<CR> trailing
				// <LF>)
				byte ch1 = buffer.byteAt(end - 1);

				if (ch1 == '\n') {
					if (end > 1 && (buffer.byteAt(end - 2) == '\r')) {
						data = buffer.toByteArray(end - 2);
					} else {
						data = buffer.toByteArray(end - 1);
					}
				} else if (ch1 == '\r') {
					// remove just the <CR>
					data = buffer.toByteArray(end - 1);
				} else {
					data = buffer.toByteArray(end);
				}
			}
			return data;
		} catch (IOException ex) {
			throw new PDFException("Error reading file."); //$NON-NLS-1$
		}
	}

	/**
	 * Matches the break string first, then the end operator. Only the end operator must be
	 * followed by a non-NUL separator or end of input, so an "EI" inside ASCII data before its
	 * terminator never ends the image. The returned buffer includes the matched end operator.
	 */
	private ByteArrayBuffer readInlineUntilEi(PeekInputStream stream, String endOp, String breakString, boolean skipWhiteSpace, boolean writeTerminator) throws IOException {
		int ch;
		int state = 0;

		// Set once the break string has been matched and the end operator is
		// being searched for.
		boolean matchingEndOp = false;

		// If there's no break string, then we can use the end operator as the
		// break string. (This will occur, for instance, when there is not
		// AHxEncode or ASCII85 Encode filters.)
		if (breakString == null) {
			matchingEndOp = true;
			breakString = endOp;
		}

		ByteArrayBuffer buffer = new ByteArrayBuffer(512);

		ch = stream.read();

		while (ch != -1) {
			// Discard white space in ascii streams
			if (skipWhiteSpace && ch >= 0 && PdfCharacters.CHAR_CLASS[ch] == 1) {
				ch = stream.read();
				continue;
			}

			buffer.append((byte) ch);

			if (ch == breakString.charAt(state)) {
				state++;

				// Have we matched the breakString?
				if (state == breakString.length()) {
					// Ascii 85 will write the ~> sequence.
					if (writeTerminator) {
						// Consumes the ">" of "~>" when present and always appends one, so the
						// data always ends in "~>".
						if (stream.peek() == '>') {
							stream.read();
						}

						buffer.append((byte) '>');
						writeTerminator = false;
					}

					if (matchingEndOp) {
						// Now check if the next char is not part of data.
						int ch2 = stream.peek();
						boolean separator = ch2 >= 0 && PdfCharacters.CHAR_CLASS[ch2] == 1 && ch2 != 0;

						if (ch2 == -1 || separator) {
							return buffer;
						}

						if (ch == breakString.charAt(0)) {
							state = 1;
						} else {
							state = 0;
						}
					} else {
						// The break string was found, now look for the end
						// operator.
						state = 0;
						matchingEndOp = true;
						breakString = endOp;
					}
				}
			} else {
				if (ch == breakString.charAt(0)) {
					state = 1;
				} else {
					state = 0;
				}
			}

			ch = stream.read();
		}

		return buffer;
	}

	private byte[] readRunLengthInlineData(PeekInputStream stream) throws PDFException {
		try {
			boolean usedCR = skipLineBreak(stream);
			int ch = stream.peek();

			// If no line break was skipped, skip a single separator character
			// instead.
			if (!usedCR && ch >= 0 && PdfCharacters.CHAR_CLASS[ch] == 1) {
				stream.read();
			}

			RunLengthDecodeStream is = new RunLengthDecodeStream(stream, true);
			while (is.read() != -1) {
			}

			return is.getCapturedBytes();
		} catch (IOException ex) {
			throw new PDFException("Error reading inline RL image", ex); //$NON-NLS-1$
		}
	}

	private void skipInlineImageData(PeekInputStream stream) throws IOException {
		int ch = stream.read();

		int state = 0;
		while (ch != -1) {
			if (ch == "EI".charAt(state)) { //$NON-NLS-1$
				state++;

				// have we matched the "EI"?
				if (state == "EI".length()) { //$NON-NLS-1$
					break;
				}
			} else {
				if (ch == "EI".charAt(0)) { //$NON-NLS-1$
					state = 1;
				} else {
					state = 0;
				}
			}

			ch = stream.read();
		}
	}

	/**
	 * Applies the matrix of a "cm" operator to the current graphics state.
	 *
	 * @param matrix
	 */
	abstract protected void applyMatrix(Matrix matrix);

	/**
	 * Routes by the first set that holds the name; the sets are disjoint. Any other operator
	 * except "%%EOF" throws, which stops the whole stream.
	 */
	private void dispatchOperator(PdfOperator operator, Stack operands) throws PDFException {
		String op = operator.getName();

		if (graphicsStateOps.contains(op)) {
			processGraphicsOperator(operator, operands);
		} else if (pathOps.contains(op)) {
			processPathOperator(operator, operands);
		} else if (paintOps.contains(op)) {
			processPaintOperator(operator, operands);
		} else if (colorOps.contains(op)) {
			processColorOperator(operator, operands);
		} else if (textOps.contains(op)) {
			processTextOperator(operator, operands);
		} else if (xObjectOps.contains(op)) {
			processXObjectOperator(operator, operands);
		} else if (type3Ops.contains(op)) {
			processType3Operator(operator, operands);
		} else if (markedContentOps.contains(op)) {
			processMarkedContentOperator(operator, operands);
		} else if (!operator.matches("%%EOF")) { //$NON-NLS-1$
			throw new PDFException("Unrecognized command: " + operator.getName()); //$NON-NLS-1$
		}
	}

	private void processMarkedContentOperator(PdfOperator operator, Stack operands) throws PDFException {
		if (operator.matches("BMC")) { //$NON-NLS-1$
			// Begin marked-content
			// tag BMC
			PdfName name = (PdfName) operands.pop();
			// The outer state is pushed even for BMC, which leaves markedContent as it is, so each
			// EMC pops exactly one entry.
			markedContentStack.push(markedContent);
			if (name != null) {
				beginMarkedContent(name.toString());
			}
		} else if (operator.matches("BDC")) { //$NON-NLS-1$
			// Begin marked content with properties
			// tag properties BDC
			PdfObject props = (PdfObject) operands.pop();
			PdfObject tag = (PdfObject) operands.pop();
			markedContentStack.push(markedContent);

			// Only an OC tag changes the state. Its properties come inline or by name from the
			// resources, and an unresolved name keeps the outer state.
			if (tag.isName("OC")) { //$NON-NLS-1$
				PdfDictionary d = null;

				if (props instanceof PdfDictionary) {
					d = (PdfDictionary) props;
				} else if (props instanceof PdfName) {
					d = resources.getProperties(((PdfName) props).getName());
				}

				if (d != null) {
					markedContent = new MarkedContentState(d, documentContext.getOptionalContent());
				}
			}
		} else if (operator.matches("EMC")) { //$NON-NLS-1$
			// End marked content: the state outside it applies again
			markedContent = markedContentStack.isEmpty() ? null : markedContentStack.pop();

			// Called for every EMC, whether it closes a BMC or a BDC. An EMC with nothing open
			// leaves the state null.
			endMarkedContent();
		} else if (operator.matches("DP")) { //$NON-NLS-1$
			// Marked Content Point
			// tag properties DP
			operands.pop(); // props
			operands.pop(); // tag
		} else if (operator.matches("MP")) { //$NON-NLS-1$
			// Marked Content Point
			// tag
			operands.pop();
		} else {
			throw new PDFException("Unrecognized marked content command: " + operator.getName()); //$NON-NLS-1$
		}
	}

	private void processGraphicsOperator(PdfOperator operator, Stack operands) throws PDFException {
		if (operator.matches("q")) { //$NON-NLS-1$
			saveState();
		} else if (operator.matches("Q")) { //$NON-NLS-1$
			restoreState();
		} else if (operator.matches("cm")) { //$NON-NLS-1$
			// Operands come off in reverse order, so f, written last, is popped first.
			float f = PdfNumbers.toFloat(operands.pop());
			float e = PdfNumbers.toFloat(operands.pop());
			float d = PdfNumbers.toFloat(operands.pop());
			float c = PdfNumbers.toFloat(operands.pop());
			float b = PdfNumbers.toFloat(operands.pop());
			float a = PdfNumbers.toFloat(operands.pop());

			Matrix m = new Matrix();

			float[] v = GraphicsUtil.buildMatrix(a, b, c, d, e, f);

			m.setValues(v);

			applyMatrix(m);
		} else if (operator.matches("w")) { //$NON-NLS-1$
			setLineWidth(PdfNumbers.toFloat(operands.pop()));
		} else if (operator.matches("J")) { //$NON-NLS-1$
			setLineCap(PdfNumbers.toInt(operands.pop()));
		} else if (operator.matches("j")) { //$NON-NLS-1$
			setLineJoin(PdfNumbers.toInt(operands.pop()));
		} else if (operator.matches("M")) { //$NON-NLS-1$
			setMiterLimit(PdfNumbers.toFloat(operands.pop()));
		} else if (operator.matches("d")) { //$NON-NLS-1$
			float phase = PdfNumbers.toFloat(operands.pop());
			PdfArray array = (PdfArray) operands.pop();

			setDashPattern(phase, array);
		} else if (operator.matches("gs")) { //$NON-NLS-1$
			processExtGState(operator, operands);
		} else if (operator.matches("ri")) { //$NON-NLS-1$
			// Rendering intent and flatness are popped and ignored.
			operands.pop();
		} else if (operator.matches("i")) { //$NON-NLS-1$
			operands.pop();
		} else {
			throw new PDFException("Unrecognized command: " + operator.getName()); //$NON-NLS-1$
		}
	}

	/**
	 * Only LW, LC, LJ, ML, BM, CA and ca change anything. All other keys, known or not, are
	 * ignored.
	 */
	private void processExtGState(PdfOperator operator, Stack operands) throws PDFException {
		PdfName name = (PdfName) operands.pop();

		PdfDictionary dict = resources.getExtGState(name.getName());

		if (dict == null) {
			throw new PDFException("Missing Extended Graphic State Dictionary: " + name.getName()); //$NON-NLS-1$
		}

		Enumeration keys = dict.keys();

		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();

			if (PdfNumbers.keyEquals("LW", key)) { //$NON-NLS-1$
				setLineWidth(PdfNumbers.toFloat(dict.getDirect(key)));
			} else if (PdfNumbers.keyEquals("LC", key)) { //$NON-NLS-1$
				setLineCap(PdfNumbers.toInt(dict.getDirect(key)));
			} else if (PdfNumbers.keyEquals("LJ", key)) { //$NON-NLS-1$
				setLineJoin(PdfNumbers.toInt(dict.getDirect(key)));
			} else if (PdfNumbers.keyEquals("ML", key)) { //$NON-NLS-1$
				setMiterLimit(PdfNumbers.toFloat(dict.getDirect(key)));
			} else if (PdfNumbers.keyEquals("D", key)) { //$NON-NLS-1$
			} else if (PdfNumbers.keyEquals("RI", key)) { //$NON-NLS-1$
			} else if (PdfNumbers.keyEquals("OP", key)) { //$NON-NLS-1$
			} else if (PdfNumbers.keyEquals("op", key)) { //$NON-NLS-1$
			} else if (PdfNumbers.keyEquals("OPM", key)) { //$NON-NLS-1$
			} else if (PdfNumbers.keyEquals("Font", key)) { //$NON-NLS-1$
			} else if (PdfNumbers.keyEquals("BG", key)) { //$NON-NLS-1$
			} else if (PdfNumbers.keyEquals("BG2", key)) { //$NON-NLS-1$
			} else if (PdfNumbers.keyEquals("UCR", key)) { //$NON-NLS-1$
			} else if (PdfNumbers.keyEquals("UCR2", key)) { //$NON-NLS-1$
			} else if (PdfNumbers.keyEquals("TR", key)) { //$NON-NLS-1$
			} else if (PdfNumbers.keyEquals("TR2", key)) { //$NON-NLS-1$
			} else if (PdfNumbers.keyEquals("HT", key)) { //$NON-NLS-1$
			} else if (PdfNumbers.keyEquals("HT2", key)) { //$NON-NLS-1$
			} else if (PdfNumbers.keyEquals("FL", key)) { //$NON-NLS-1$
			} else if (PdfNumbers.keyEquals("SM", key)) { //$NON-NLS-1$
			} else if (PdfNumbers.keyEquals("SA", key)) { //$NON-NLS-1$
			} else if (PdfNumbers.keyEquals("BM", key)) { //$NON-NLS-1$
				PdfObject o = dict.getDirect(key);

				if (o instanceof PdfName) {
					// Only Multiply is applied, and only to the fill paint. Any other blend mode
					// leaves the current transfer mode in place.
					if (((PdfName) o).getName().equals("Multiply")) { //$NON-NLS-1$
						graphicsState.getFillPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
					}
				}
			} else if (PdfNumbers.keyEquals("CA", key)) { //$NON-NLS-1$
				float a = PdfNumbers.toFloat(dict.getDirect(key));
				// Stroke alpha is replaced, not combined with the current alpha. The base used
				// depends on alphaFromState.
				if (alphaFromState)
					graphicsState.getStrokePaint().setAlpha((int) (a * graphicsState.strokeAlphaBase));
				else
					graphicsState.getStrokePaint().setAlpha((int) (a * 255));
			} else if (PdfNumbers.keyEquals("ca", key)) { //$NON-NLS-1$
				float a = PdfNumbers.toFloat(dict.getDirect(key));
				// Example: ca 0.5 gives alpha 127 (0.5 × 255, truncated). With alphaFromState and
				// a base of 128, it gives 64.
				if (alphaFromState)
					graphicsState.getFillPaint().setAlpha((int) (a * graphicsState.fillAlphaBase));
				else
					graphicsState.getFillPaint().setAlpha((int) (a * 255));

			} else if (PdfNumbers.keyEquals("AIS", key)) { //$NON-NLS-1$
			} else if (PdfNumbers.keyEquals("TK", key)) { //$NON-NLS-1$
			} else if (PdfNumbers.keyEquals("Type", key)) { //$NON-NLS-1$
			} else if (PdfNumbers.keyEquals("Name", key)) { //$NON-NLS-1$
			}
		}
	}

	private void processColorOperator(PdfOperator operator, Stack operands) throws PDFException {
		if (operator.matches("rg") || operator.matches("RG")) { //$NON-NLS-1$ //$NON-NLS-2$
			// Components are clamped to 0..1 and scaled, so 0.5 becomes 127. Blue pops first
			// because operands come off last to first.
			float b = Math.max(0.0f, Math.min(1.0f, PdfNumbers.toFloat(operands.pop()))) * 255;
			float g = Math.max(0.0f, Math.min(1.0f, PdfNumbers.toFloat(operands.pop()))) * 255;
			float r = Math.max(0.0f, Math.min(1.0f, PdfNumbers.toFloat(operands.pop()))) * 255;

			int color;

			if (operator.matches("rg")) { //$NON-NLS-1$
				// The current alpha goes into the new color, so an alpha set earlier by ca or CA
				// survives a color change.
				color = Color.argb(graphicsState.getFillPaint().getAlpha(), (int) r, (int) g, (int) b);

				graphicsState.fillColorSpace = RgbColorSpace.getInstance();
				graphicsState.getFillPaint().setColor(color);
				// A plain color replaces any pattern set before.
				graphicsState.fillPattern = null;
			} else {
				color = Color.argb(graphicsState.getStrokePaint().getAlpha(), (int) r, (int) g, (int) b);

				graphicsState.strokeColorSpace = RgbColorSpace.getInstance();
				graphicsState.getStrokePaint().setColor(color);
				graphicsState.strokePattern = null;
			}
		} else if (operator.matches("k") || operator.matches("K")) { //$NON-NLS-1$ //$NON-NLS-2$
			float k = PdfNumbers.toFloat(operands.pop());
			float y = PdfNumbers.toFloat(operands.pop());
			float m = PdfNumbers.toFloat(operands.pop());
			float c = PdfNumbers.toFloat(operands.pop());

			float[] cmyk = new float[] { c, m, y, k };
			// CMYK values are not clamped here. Alpha is saved and put back because setColor
			// replaces it.
			int color = CmykColorSpace.getInstance().toRgb(cmyk);

			if (operator.matches("k")) { //$NON-NLS-1$
				graphicsState.fillColorSpace = CmykColorSpace.getInstance();
				int a = graphicsState.getFillPaint().getAlpha();
				graphicsState.getFillPaint().setColor(color);
				graphicsState.getFillPaint().setAlpha(a);
				graphicsState.fillPattern = null;
			} else {
				graphicsState.strokeColorSpace = CmykColorSpace.getInstance();
				int a = graphicsState.getStrokePaint().getAlpha();
				graphicsState.getStrokePaint().setColor(color);
				graphicsState.getStrokePaint().setAlpha(a);
				graphicsState.strokePattern = null;
			}
		} else if (operator.matches("g") || operator.matches("G")) { //$NON-NLS-1$ //$NON-NLS-2$
			int gray = (int) (Math.max(0.0f, Math.min(1.0f, PdfNumbers.toFloat(operands.pop()))) * 255);

			if (operator.matches("g")) { //$NON-NLS-1$
				int color = Color.argb(graphicsState.getFillPaint().getAlpha(), gray, gray, gray);
				graphicsState.fillColorSpace = GrayColorSpace.getInstance();
				graphicsState.getFillPaint().setColor(color);
				graphicsState.fillPattern = null;
			} else {
				int color = Color.argb(graphicsState.getStrokePaint().getAlpha(), gray, gray, gray);
				graphicsState.strokeColorSpace = GrayColorSpace.getInstance();
				graphicsState.getStrokePaint().setColor(color);
				graphicsState.strokePattern = null;
			}
		} else if (operator.matches("sc") || operator.matches("SC")//$NON-NLS-1$ //$NON-NLS-2$
				|| operator.matches("scn") || operator.matches("SCN")) //$NON-NLS-1$ //$NON-NLS-2$
		{
			ColorSpace cs;

			if (operator.matches("sc") || operator.matches("scn")) { //$NON-NLS-1$ //$NON-NLS-2$
				cs = graphicsState.fillColorSpace;
			} else {
				cs = graphicsState.strokeColorSpace;
			}

			PdfName name = null;
			// If present, read pattern name
			if ((operator.matches("scn") || operator.matches("SCN")) && operands.peek() instanceof PdfName) {//$NON-NLS-1$ //$NON-NLS-2$
				// For scn and SCN, a name on top selects a pattern. The numbers below it are
				// components for an uncolored tiling pattern.
				name = (PdfName) operands.pop();
			}
			// Every operand left on the stack is taken as a component and the stack is cleared.
			// This relies on the stack holding only this operator's operands.
			float[] rgb = new float[operands.size()];

			for (int i = 0; i < operands.size(); i++) {
				rgb[i] = PdfNumbers.toFloat(operands.elementAt(i));
			}
			operands.clear();

			if (name != null) {
				// Look up the pattern in the resource dictionary
				PdfDictionary patDict = resources.getPattern(name.getName());
				// An unknown pattern name leaves the paint unchanged.
				if (patDict != null) {
					// Found it, parse the pattern dictionary
					Pattern pat = documentContext.getPatternFactory().getPattern(patDict, documentContext, resources);

					// Components are applied only when the current color space is a pattern space
					// and the pattern is tiling.
					if (rgb.length > 0 && pat instanceof TilingPattern && cs instanceof PatternColorSpace) {
						((TilingPattern) pat).setColor(cs.toRgb(rgb));
					}

					if (pat != null) {
						if (operator.matches("sc") || operator.matches("scn")) { //$NON-NLS-1$ //$NON-NLS-2$
							graphicsState.fillPattern = pat;
						} else {
							graphicsState.strokePattern = pat;
						}
					}
				}

			} else {
				int a;

				if (operator.matches("sc") || operator.matches("scn")) { //$NON-NLS-1$ //$NON-NLS-2$
					// Alpha is kept across the color change, as for rg.
					a = graphicsState.getFillPaint().getAlpha();
					graphicsState.getFillPaint().setColor(cs.toRgb(rgb));
					graphicsState.getFillPaint().setAlpha(a);
					graphicsState.fillPattern = null;
				} else {
					a = graphicsState.getStrokePaint().getAlpha();
					graphicsState.getStrokePaint().setColor(cs.toRgb(rgb));
					graphicsState.getStrokePaint().setAlpha(a);
					graphicsState.strokePattern = null;
				}
			}
		} else if (operator.matches("CS") || operator.matches("cs")) { //$NON-NLS-1$ //$NON-NLS-2$
			PdfObject colorSpaceObject = (PdfObject) operands.pop();

			ColorSpace colorSpace = documentContext.getColorSpaceFactory().getColorSpace(colorSpaceObject, resources, documentContext);

			if (operator.matches("CS")) { //$NON-NLS-1$
				graphicsState.strokeColorSpace = colorSpace;
			} else {
				graphicsState.fillColorSpace = colorSpace;
			}
		} else {
			throw new PDFException("Unsupported color operation: " + operator); //$NON-NLS-1$
		}
	}

	private void processXObjectOperator(PdfOperator operator, Stack<PdfObject> operands) throws PDFException {
		PdfName name = (PdfName) operands.pop();

		PdfDictionary xobj = resources.getXObject(name.getName());

		if (xobj == null) {
			throw new PDFException("Missing Resource: " + name.getName()); //$NON-NLS-1$
		}

		// Subtype picks how the object is drawn. PS XObjects are skipped; other types throw only
		// in debug builds and are skipped otherwise.
		if (xobj.get("Subtype").isName("Image")) { //$NON-NLS-1$ //$NON-NLS-2$
			drawImage(documentContext.getImageFactory().createImage((PdfStream) xobj, resources, documentContext));
		} else if (xobj.get("Subtype").isName("Form")) { //$NON-NLS-1$ //$NON-NLS-2$
			drawObject(documentContext.getFormFactory().createForm((PdfStream) xobj, documentContext, resources, null));
		} else if (xobj.get("Subtype").isName("PS")) { //$NON-NLS-1$ //$NON-NLS-2$
		} else if (DebugFlags.isDebug()) {
			throw new PDFException("Unsupported XObject type: " + xobj.get("Subtype")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	abstract protected void processPathOperator(PdfOperator operator, Stack operands) throws PDFException;

	abstract protected void processPaintOperator(PdfOperator operator, Stack operands) throws PDFException;

	private void processTextOperator(PdfOperator operator, Stack operands) throws PDFException {
		if (operator.matches("BT")) { //$NON-NLS-1$
			// Begin text
			graphicsState.textMatrix = new Matrix();

			// BT starts with an identity text matrix and puts the line origin at 0,0.
			resetTextMatrix();
		} else if (operator.matches("ET")) { //$NON-NLS-1$
		} else if (operator.matches("Td")) { //$NON-NLS-1$
			// x y Td
			double ty = PdfNumbers.toDouble(operands.pop());
			double tx = PdfNumbers.toDouble(operands.pop());

			moveTextPosition(tx, ty);
		} else if (operator.matches("TD")) { //$NON-NLS-1$
			double ty = PdfNumbers.toDouble(operands.pop());
			double tx = PdfNumbers.toDouble(operands.pop());

			// Leading becomes -ty, so "0 -14 TD" gives leading 14, and a later T* moves down 14
			// more.
			graphicsState.leading = -ty;

			moveTextPosition(tx, ty);
		} else if (operator.matches("Tc")) { //$NON-NLS-1$
			// charSpace Tc
			graphicsState.charSpacing = PdfNumbers.toDouble(operands.pop());
		} else if (operator.matches("Tw")) { //$NON-NLS-1$
			// wordSpace Tw
			graphicsState.wordSpacing = PdfNumbers.toDouble(operands.pop());
		} else if (operator.matches("Tz")) { //$NON-NLS-1$
			// scale Tz
			graphicsState.horizontalScale = PdfNumbers.toDouble(operands.pop()) / 100;
		} else if (operator.matches("TL")) { //$NON-NLS-1$
			// leading TL
			graphicsState.leading = PdfNumbers.toDouble(operands.pop());
		} else if (operator.matches("Tf")) { //$NON-NLS-1$
			// font size Tf
			setFont(operator, operands);
		} else if (operator.matches("Tr")) { //$NON-NLS-1$
			// render Tr
			graphicsState.renderMode = PdfNumbers.toInt(operands.pop());
		} else if (operator.matches("Ts")) { //$NON-NLS-1$
			// rise Ts
			graphicsState.textRise = PdfNumbers.toDouble(operands.pop());
		} else if (operator.matches("Tj")) { //$NON-NLS-1$
			// string Tj
			if (!operands.isEmpty()) {
				// Tj with an empty stack shows nothing.
				PdfString str = (PdfString) operands.pop();
				showText(str.getChars());
			}
		} else if (operator.matches("\'")) { //$NON-NLS-1$
			// string '
			PdfString str = (PdfString) operands.pop();

			// Moves to the next line before showing the text, as T* does.
			nextLine();
			showText(str.getChars());
		} else if (operator.matches("\"")) { //$NON-NLS-1$
			// wordSpace charSpace string "
			PdfString str = (PdfString) operands.pop();

			// The " operator is written wordSpace charSpace string, so charSpace pops before
			// wordSpace. Both stay set for later text.
			double charSpace = PdfNumbers.toDouble(operands.pop());
			double wordSpace = PdfNumbers.toDouble(operands.pop());

			graphicsState.wordSpacing = wordSpace;
			graphicsState.charSpacing = charSpace;

			nextLine();
			showText(str.getChars());
		} else if (operator.matches("TJ")) { //$NON-NLS-1$
			// array TJ
			PdfArray array = (PdfArray) operands.pop();

			showTextArray(array);
		} else if (operator.matches("Tm")) { //$NON-NLS-1$
			// a b c d e f Tm
			float f = PdfNumbers.toFloat(operands.pop());
			float e = PdfNumbers.toFloat(operands.pop());
			float d = PdfNumbers.toFloat(operands.pop());
			float c = PdfNumbers.toFloat(operands.pop());
			float b = PdfNumbers.toFloat(operands.pop());
			float a = PdfNumbers.toFloat(operands.pop());

			float[] values = GraphicsUtil.buildMatrix(a, b, c, d, e, f);

			// Tm replaces the text matrix rather than concatenating with it, and positions reset
			// to its origin.
			graphicsState.textMatrix.setValues(values);

			resetTextMatrix();
		} else if (operator.matches("T*")) { //$NON-NLS-1$
			// Move to next line
			nextLine();
		} else {
			throw new PDFException("Unrecognized text command: " + operator); //$NON-NLS-1$
		}
	}

	/**
	 * Reset the text positioning values to zero.
	 */
	private void resetTextMatrix() {
		graphicsState.textX = 0;
		graphicsState.textY = 0;
		graphicsState.lineX = 0;
		graphicsState.lineY = 0;
	}

	private void setFont(PdfOperator operator, Stack operands) throws PDFException {
		float size = PdfNumbers.toFloat(operands.pop());
		PdfName name = (PdfName) operands.pop();

		PdfDictionary dict = resources.getFont(name.getName());

		if (dict == null) {
			graphicsState.font = FontFactory.createFallbackFont(size, "Missing Font: " + name); //$NON-NLS-1$
		} else {
			graphicsState.font = documentContext.getFontFactory().createFont(dict, size, documentContext, resources);
		}
	}

	abstract protected void showTextArray(PdfArray array) throws PDFException;

	/**
	 * @param chars
	 */
	abstract protected void showText(char[] chars);

	/**
	 * @param object the form object to draw.
	 * @throws PDFException
	 */
	abstract protected void drawObject(PageObject object) throws PDFException;

	/**
	 * @param renderableImage
	 */
	abstract protected void drawImage(BaseImage renderableImage);

	/**
	 * Paints a shading ("sh") over the current clip; the shader is in user space.
	 */
	abstract protected void fillShading(Shader shader);

	/**
	 * Skips a <CR>, <LF> or <CR><LF> line break.
	 *
	 * @return true if a line break was skipped.
	 */
	private boolean skipLineBreak(PeekInputStream str) throws IOException {
		// Callers skip one more white-space byte only when this returns false. So "ID\n" loses the
		// LF, and "ID " loses the space.
		boolean foundBreak = true;
		boolean foundCR;
		int ch = str.peek();

		if (ch == '\r') {
			// skip the <CR> and check for <LF>
			str.read();
			ch = str.peek();
			foundCR = true;
		} else {
			foundCR = false;
		}

		if (ch == '\n') {
			// skip this too.
			str.read();
		} else {
			foundBreak = foundCR;
		}

		return foundBreak;
	}

	private void copyDictEntry(PdfDictionary dict, String fromKey, String toKey) throws PDFException {
		if (dict.get(fromKey) != null) {
			dict.put(toKey, dict.get(fromKey));
		}
	}

	/**
	 * Pops the value first, then the key, so entries come off last to first. For a repeated key,
	 * the last one in the stream is kept. Stops at the "<<" marker and consumes it. Example: "<<
	 * /W 4 /H 2" pops 2, /H, 4 and /W, then "<<".
	 */
	private PdfDictionary collectDictionary(Stack operands) throws PDFException {
		PdfDictionary d = new PdfDictionary();

		// Collect pairs of entries.
		boolean done = false;

		while (!done && operands.size() > 0) {
			PdfObject value = (PdfObject) operands.pop();

			if (value.matches("<<")) { //$NON-NLS-1$
				// We've reached the beginning of the dictionary
				done = true;
				continue;
			}

			PdfObject key = (PdfObject) operands.pop();

			if (key instanceof PdfName) {
				if (d.getDirect(((PdfName) key).getName()) == null) {
					d.put(((PdfName) key).getName(), value);
				}
			} else if (key.matches("<<")) { //$NON-NLS-1$
				// With an odd number of entries, "<<" turns up in key position and the unpaired
				// value is dropped.
				done = true;
				continue;
			} else {
				// Oops this is not a valid dictionary
				throw new PDFException("Invalid dictionary entry."); //$NON-NLS-1$
			}
		}

		return d;
	}

	/**
	 * Pops back to "[" and inserts at the front, so the written order is kept. Without a "[", the
	 * whole stack becomes the array.
	 */
	private PdfArray collectOperands(Stack operands) {
		// operands are accumulated into a list.
		PdfArray array = new PdfArray();
		// Pop values till the begin of the array
		boolean done = false;

		while (!done && operands.size() > 0) {
			PdfObject o = (PdfObject) operands.pop();

			if (o.matches("[")) { //$NON-NLS-1$
				// Reached the beginning of the array
				done = true;
			} else {
				array.insert(o, 0);
			}
		}
		return array;
	}

	/**
	 * A Q without a matching q is ignored, and the current state is kept.
	 */
	protected void restoreState() {
		if (stateStack.size() > 0) {
			graphicsState = stateStack.pop();
		}
	}

	protected void saveState() {
		stateStack.push(graphicsState);

		// The saved object goes on the stack and drawing continues with a copy, so changes after q
		// never reach the saved state.
		graphicsState = graphicsState.copy();
	}

	/**
	 * Example: a line start at 72,700 with "10 -14 Td" gives 82,686, which also becomes the new
	 * line start.
	 */
	private void moveTextPosition(double tx, double ty) {
		// Td moves from the start of the current line, not from the end of the text shown on it.
		graphicsState.textX = graphicsState.lineX + tx;
		graphicsState.textY = graphicsState.lineY + ty;
		graphicsState.lineX = graphicsState.textX;
		graphicsState.lineY = graphicsState.textY;
	}

	private void setLineWidth(float lineWidth) {
		graphicsState.getStrokePaint().setStrokeWidth(lineWidth);
	}

	private void setLineCap(int lineCap) {
		if (lineCap == 0) {
			graphicsState.getStrokePaint().setStrokeCap(Paint.Cap.BUTT);
		} else if (lineCap == 1) {
			graphicsState.getStrokePaint().setStrokeCap(Paint.Cap.ROUND);
		} else {
			// Any value other than 0 or 1, including out-of-range ones, gives square caps.
			graphicsState.getStrokePaint().setStrokeCap(Paint.Cap.SQUARE);
		}
	}

	private void setLineJoin(int lineJoin) {
		if (lineJoin == 0) {
			graphicsState.getStrokePaint().setStrokeJoin(Paint.Join.MITER);
		} else if (lineJoin == 1) {
			graphicsState.getStrokePaint().setStrokeJoin(Paint.Join.ROUND);
		} else {
			// Any value other than 0 or 1 gives bevel joins.
			graphicsState.getStrokePaint().setStrokeJoin(Paint.Join.BEVEL);
		}
	}

	private void setMiterLimit(float miterLimit) {
		graphicsState.getStrokePaint().setStrokeMiter(miterLimit);
	}

	private void setDashPattern(float phase, PdfArray array) throws PDFException {
		// An empty dash array means a solid line, so any earlier dash effect is removed.
		if (array.size() > 0) {
			DashPathEffect cpe = new DashPathEffect(GraphicsUtil.readFloats(array), phase);
			graphicsState.getStrokePaint().setPathEffect(cpe);
		} else {
			graphicsState.getStrokePaint().setPathEffect(null);
		}
	}

	/**
	 * Operands pile up on one stack and each operator pops only what it uses; leftovers are not
	 * cleared between operators. useAlphaFromState decides how ca and CA from an ExtGState are
	 * scaled.
	 */
	public void processStream(PeekInputStream stream, boolean useAlphaFromState) throws PDFException {
		alphaFromState = useAlphaFromState;

		Stack<PdfObject> operands = new Stack<PdfObject>();

		PdfObject o = ContentParser.parseNextObject(stream);

		while (!(o instanceof PdfEndMarker)) {
			if (o instanceof PdfOperator) {
				// Ok, it could be an array operator or a command operator,
				// otherwise just push the object on the stack.
				if (o.matches("[") || o.matches("<<")) { //$NON-NLS-1$ //$NON-NLS-2$
					// "[" and "<<" stay on the stack as markers until the matching "]" or ">>"
					// collapses them.
					operands.push(o);
				} else if (o.matches("]")) { //$NON-NLS-1$
					// This could be an array or a text object
					operands.push(collectOperands(operands));
				} else if (o.matches(">>")) { //$NON-NLS-1$
					// Nesting works because inner arrays and dictionaries are collapsed into
					// single objects before the outer close is seen.
					operands.push(collectDictionary(operands));
				} else if (o.matches("BI")) { //$NON-NLS-1$
					// Inline image start
					operands.push(new PdfOperator("<<")); //$NON-NLS-1$
				} else if (o.matches("ID")) { //$NON-NLS-1$
					// Inline image data; the operands hold the image
					// dictionary entries
					PdfStream str = readInlineImage(operands, stream);
					// The image is drawn here, not at EI. A later "EI" operator, such as the one
					// left after run-length data, is ignored.
					drawImage(documentContext.getImageFactory().createImage(str, resources, documentContext));
				} else if (o.matches("EI")) { //$NON-NLS-1$
				} else {
					// OK, this should be a command operator.
					dispatchOperator((PdfOperator) o, operands);
				}
			} else {
				operands.push(o);
			}

			// Read the next object
			o = ContentParser.parseNextObject(stream);
		}
	}

	abstract protected Matrix currentMatrix();

	/**
	 * Marks the beginning of marked content context
	 *
	 * @param name
	 */
	abstract protected void beginMarkedContent(String name);

	/**
	 * marks the end of marked content context
	 */
	abstract protected void endMarkedContent();
}
