/*
 * Evaluates a sampled PDF function. Each input is clamped to Domain and mapped through Encode into
 * sample-grid coordinates. The 2^m surrounding grid samples are read from the packed stream data
 * and linearly interpolated. The result is mapped from 0..maxSampleValue through Decode and
 * clamped to Range, which must be present. Samples are stored with the first input varying
 * fastest, and all outputs of one grid point are adjacent.
 */
package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.parser.PdfNumbers;

public class SampledFunction extends PdfFunction {

	private static final String ENCODE_KEY = "Encode";
	private static final String ORDER_KEY = "Order";
	private static final String SIZE_KEY = "Size";
	private static final String DECODE_KEY = "Decode";
	private static final String BITS_PER_SAMPLE_KEY = "BitsPerSample";
	private byte[] data;
	private int[] sizes;
	private int bitsPerSample;
	private float[][] encodeRanges;
	private float[][] decodeRanges;
	private int maxSampleValue;
	private int order;

	public SampledFunction(PdfStream stream) throws PDFException {
		super(stream);
		data = stream.getStreamData();
		// Sizes
		PdfArray sizeArray = (PdfArray) stream.get(SIZE_KEY);
		sizes = new int[sizeArray.size()];
		for (int i = 0; i < sizeArray.size(); i++) {
			sizes[i] = PdfNumbers.toInt(sizeArray.get(i));
		}
		// Bits per sample
		bitsPerSample = PdfNumbers.toInt(stream.get(BITS_PER_SAMPLE_KEY));
		// Largest raw sample value; 8 bits give 255.
		maxSampleValue = (int) Math.pow(2, bitsPerSample) - 1;
		// Order
		if (stream.get(ORDER_KEY) != null) {
			order = PdfNumbers.toInt(stream.get(ORDER_KEY));
		} else {
			order = 1; // Use default
		}
		// Encode
		encodeRanges = parseRanges((PdfArray) stream.get(ENCODE_KEY));
		// The default Encode maps each domain onto grid indices 0..Size-1.
		if (encodeRanges == null) {
			encodeRanges = new float[sizes.length][2];
			for (int i = 0; i < sizes.length; i++) {
				encodeRanges[i][0] = 0;
				encodeRanges[i][1] = sizes[i] - 1;
			}
		}
		// Decode
		decodeRanges = parseRanges((PdfArray) stream.get(DECODE_KEY));
		if (decodeRanges == null) {
			// The default Decode is Range itself.
			decodeRanges = range;
		}
	}

	/**
	 * Reads one sample of bitsPerSample bits, most significant bit first, starting at bit
	 * startOffset of byte startIndex and crossing byte boundaries; bits beyond the data read as 0.
	 * Example: 4 bits at offset 4 of byte 0xA5 give 5.
	 */
	private long readSample(int startIndex, int startOffset) {
		long sample = 0;
		if (bitsPerSample == 8) {
			if (startIndex >= 0 && startIndex < data.length) {
				sample = data[startIndex] & 0xff;
			}
		} else {
			int mask = 0x80 >> startOffset;
			for (int j = 0; j < bitsPerSample; j++) {
				sample = (sample << 1);
				if (startIndex >= 0 && startIndex < data.length
						&& (data[startIndex] & mask) > 0) {
					sample += 1;
				}
				mask = mask >> 1;
				if (mask == 0) {
					mask = 0x80;
					startIndex++;
				}
			}
		}
		return sample;
	}

	/**
	 * Grid point sampleIndex starts at bit range.length * sampleIndex * bitsPerSample; for
	 * example, three 8-bit outputs at index 2 start at byte 6. Each output then moves the byte and
	 * bit offsets on by bitsPerSample.
	 */
	private long[] readSamples(int sampleIndex) {
		int tot = range.length * sampleIndex;
		int startIndex = (tot * bitsPerSample) / 8;
		int startOffset = (tot * bitsPerSample) % 8;

		long[] samples = new long[range.length];
		for (int sampleNum = 0; sampleNum < range.length; sampleNum++) {
			samples[sampleNum] = readSample(startIndex, startOffset);
			int offset = startOffset + bitsPerSample;
			startIndex += (offset / 8);
			startOffset = offset % 8;
		}
		return samples;
	}

	/**
	 * Flattens a grid point with the first input varying fastest: sizes {4,3} and point {1,2} give
	 * 1 + 2*4 = 9.
	 */
	private long[] readSamplesAt(int[] point) {
		int sampleIndex = point[0];
		int mult = 1;
		for (int i = 1; i < domain.length; i++) {
			mult = mult * sizes[i - 1];
			sampleIndex += (point[i] * mult);
		}
		return readSamples(sampleIndex);
	}

	private float[] interpolate(float sample[]) {
		float[] interpolated;
		// With one input, the two neighbouring samples are blended linearly; position 2.25 between
		// samples 100 and 200 gives 125. At an integer position floor equals ceil, and that sample
		// is returned unchanged.
		if (domain.length == 1) {
			long[] rangePt1 = readSamples((int) Math.floor(sample[0]));
			long[] rangePt2 = readSamples((int) Math.ceil(sample[0]));
			float diff = (float) (sample[0] - Math.floor(sample[0]));
			interpolated = new float[range.length];
			for (int i = 0; i < range.length; i++) {
				interpolated[i] = rangePt1[i] + (rangePt2[i] - rangePt1[i])
						* diff;
			}
		} else if (domain.length == 2) {
			// read all four samples
			int[] pt1 = { (int) Math.floor(sample[0]),
					(int) Math.floor(sample[1]) };
			int[] pt2 = { (int) Math.floor(sample[0]),
					(int) Math.ceil(sample[1]) };
			int[] pt3 = { (int) Math.ceil(sample[0]),
					(int) Math.floor(sample[1]) };
			int[] pt4 = { (int) Math.ceil(sample[0]),
					(int) Math.ceil(sample[1]) };

			// read these samples
			long[] p1 = readSamplesAt(pt1);
			long[] p2 = readSamplesAt(pt2);
			long[] p3 = readSamplesAt(pt3);
			long[] p4 = readSamplesAt(pt4);
			// d1 and d2 are distances to the upper neighbour, so each corner is weighted by the
			// area opposite it. When both positions are integers, the four corners coincide and p4
			// carries all the weight.
			float d1 = (float) (Math.ceil(sample[0]) - sample[0]);
			float d2 = (float) (Math.ceil(sample[1]) - sample[1]);
			float p1mult = d1 * d2;
			float p2mult = d1 * (1 - d2);
			float p3mult = (1 - d1) * d2;
			float p4mult = (1 - d2) * (1 - d1);

			interpolated = new float[range.length];
			for (int i = 0; i < range.length; i++) {
				interpolated[i] = p1[i] * p1mult + p2[i] * p2mult
						+ p3[i] * p3mult + p4[i] * p4mult;
			}

		} else {
			// Three or more inputs use cornerIndices and cornerWeights and read all 2^m corners.
			int n = (int) Math.pow(2, domain.length);
			long[][] pts = new long[n][];
			int[][] indexes = cornerIndices(sample);
			for (int p = 0; p < n; p++) {
				pts[p] = readSamplesAt(indexes[p]);
			}
			float[] weights = cornerWeights(sample);
			interpolated = new float[range.length];
			for (int i = 0; i < range.length; i++) {
				for (int p = 0; p < n; p++) {
					interpolated[i] += pts[p][i] * weights[p];
				}
			}
		}

		return interpolated;
	}

	/**
	 * Maps x from [x0, x1] onto [y0, y1] linearly, without clamping.
	 */
	protected float lerp(float x, float x0, float x1, float y0, float y1) {
		return (x - x0) * (y1 - y0) / (x1 - x0) + y0;
	}

	public int getOrder() {
		return order;
	}

	@Override
	public float[] evaluate(float[] sample) {
		float[] evalSample = new float[domain.length];
		// clamp to the domain and map through Encode into sample space
		for (int i = 0; i < domain.length; i++) {
			evalSample[i] = Math.min(Math.max(sample[i], domain[i][0]),
					domain[i][1]);
			evalSample[i] = lerp(evalSample[i], domain[i][0], domain[i][1],
					encodeRanges[i][0], encodeRanges[i][1]);
			// Example: Domain 0..1, Size 5 and the default Encode take 0.5 to grid position 2.0;
			// this clamp keeps the corner indices inside the grid.
			evalSample[i] = Math.min(Math.max(evalSample[i], 0), sizes[i] - 1);
		}

		// interpolate between the 2^m samples around the input
		float[] interpolated = interpolate(evalSample);

		// map through Decode and clamp to the range
		float[] output = new float[range.length];
		for (int i = 0; i < range.length; i++) {
			// With 8 bits and Decode 0..1, a raw value of 255 maps to 1.0.
			float value = lerp(interpolated[i], 0, maxSampleValue,
					decodeRanges[i][0], decodeRanges[i][1]);
			value = Math.min(Math.max(value, range[i][0]), range[i][1]);
			output[i] = value;
		}

		return output;

	}

	/**
	 * Corner i takes the ceiling in dimension j when bit j of i is set and the floor otherwise, so
	 * corner 0 is all floors and corner 2^m-1 is all ceilings.
	 */
	int[][] cornerIndices(float[] sample) {
		int n = (int) Math.pow(2, sample.length);
		int[][] result = new int[n][];
		for (int i = 0; i < n; i++) {
			result[i] = new int[sample.length];
			for (int j = 0; j < sample.length; j++) {
				if (((1 << j) & i) != 0) {
					result[i][j] = (int) Math.ceil(sample[j]);
				} else {
					result[i][j] = (int) Math.floor(sample[j]);
				}
			}
		}
		return result;
	}

	/**
	 * Corner i's weight is the product, over dimensions, of frac or 1-frac under the same bit
	 * rule, so the weights sum to 1. For {1.25, 0.5}, corner 0 gets 0.75*0.5 = 0.375 and corner 1
	 * gets 0.25*0.5 = 0.125.
	 */
	float[] cornerWeights(float[] sample) {
		float[] diffs = new float[sample.length];
		for (int i = 0; i < sample.length; i++) {
			diffs[i] = (float) (sample[i] - Math.floor(sample[i]));
		}
		int n = (int) Math.pow(2, sample.length);
		float[] result = new float[n];
		for (int i = 0; i < n; i++) {
			result[i] = 1;
			for (int j = 0; j < sample.length; j++) {
				if (((1 << j) & i) != 0) {
					result[i] *= diffs[j];
				} else {
					result[i] *= (1 - diffs[j]);
				}
			}
		}
		return result;
	}
}
