/*
 * Interprets Type 1 and Type 2 glyph charstrings and turns their drawing operators into an Android
 * Path, returning the glyph's advance width. decodeGlyph wraps the glyph's byte range in a stream
 * and hands it to interpret, which pushes operands onto an ExecState stack and dispatches each
 * operator byte; escape operators go to runEscapeOp and othersubr calls to runOtherSubr.
 * Subroutine calls run interpret again on another stream with the same ExecState, so the operand
 * stack, current point, hint count and width carry across calls. fontParams supplies per-font-dict
 * widths, subroutine indexes and blend weights, with fontDictIndex choosing the entry.
 */
package com.solvalio.android.pdfViewer.fonts.charstring;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;

import com.solvalio.android.pdfViewer.fonts.encodings.GlyphEncoding;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class CharStringInterpreter {
	/**
	 * Byte array holding the charstring; offset and length mark the one glyph that decodeGlyph
	 * runs.
	 */
	private byte[] data;
	private int offset;
	private int length;
	/**
	 * Used by readNumber and callSubr; interpret and the escape handlers use the fontType passed
	 * to decodeGlyph instead.
	 */
	private int fontType;
	private int fontDictIndex;
	private FontParams fontParams;
	private GlyphProvider glyphProvider;
	/**
	 * Shared by every instance and created on first use by pushRandom.
	 */
	private static Random random;
	// Subroutine nesting limit given by the Type 1 and Type 2 charstring formats
	private static final int MAX_SUBR_DEPTH = 10;

	/**
	 * Keeps references to the arguments; nothing is parsed until decodeGlyph runs.
	 */
	public CharStringInterpreter(byte[] data, int offset, int length,
			int fontType, int fontDictIndex, FontParams fontParams,
			GlyphProvider glyphProvider) {
		this.data = data;
		this.offset = offset;
		this.length = length;
		this.fontType = fontType;
		this.fontDictIndex = fontDictIndex;
		this.fontParams = fontParams;
		this.glyphProvider = glyphProvider;
	}

	/**
	 * Decodes an operand whose first byte b0 is at least 32, the only case interpret passes in.
	 * 32–246 give b0-139, that is -107..107. 247–250 give (b0-247)*256 + next byte + 108, so 247,0
	 * is 108. 251–254 give the negative mirror, down to -1131. 255 reads four more bytes.
	 */
	private int readNumber(InputStream in, int b0) throws IOException {
		int x;
		if (b0 <= 246) {
			x = b0 - 139;
		} else if (b0 <= 250) {
			x = in.read() + ((b0 - 247) << 8) + 108;
		} else if (b0 <= 254) {
			x = -((b0 - 251) << 8) - in.read() - 108;
		} else {
			int b1 = in.read();
			int b2 = in.read();
			int b3 = in.read();
			int b4 = in.read();
			if (fontType == 2) {
				// 16.16 fixed number: only the integer part is kept
				x = (b1 << 8) + b2;
				if ((b1 & 0x80) != 0) {
					x = x | 0xffff0000;
				}
			} else {
				x = (b1 << 24) + (b2 << 16) + (b3 << 8) + b4;
			}
		}
		return x;
	}

	/**
	 * Runs othersubr number op with argCount operands. Numbers 0–2 drive flex: 1 starts collecting
	 * points, 2 records the current point, and 0 draws two curves from the points collected.
	 */
	private void runOtherSubr(int op, int argCount, Path path, ExecState state) {
		switch (op) {
		case 0:
			path.cubicTo(state.points[1].x, state.points[1].y,
					state.points[2].x, state.points[2].y, state.points[3].x,
					state.points[3].y);
			path.cubicTo(state.points[4].x, state.points[4].y,
					state.points[5].x, state.points[5].y, state.points[6].x,
					state.points[6].y);
			// Clearing pathOpen lets later moveto operators start new subpaths again.
			state.pathOpen = false;
			break;
		case 1:
			state.pointIndex = 0;
			// While pathOpen is true, the moveto operators only move the current point, so the
			// flex reference points do not become subpaths.
			state.pathOpen = true;
			break;
		case 2:
			// Only seven points fit; further calls still advance the index but store nothing.
			if (state.pointIndex < 7) {
				state.points[state.pointIndex].x = state.currentX;
				state.points[state.pointIndex].y = state.currentY;
			}
			state.pointIndex++;
			break;
		case 12:
		case 13:
			state.stackTop -= argCount;
			break;
		case 18:
			// Turns 18 into 19 so the count below becomes six instead of five; 14–17 give one to
			// four arguments.
			op = op + 1;
			// fall through
		case 14:
		case 15:
		case 16:
		case 17: {
			int numArgs = (op - 14) + 1;

			if (fontParams.axisCount != 0) {
				blendStack(numArgs, state);

				// blendStack leaves numArgs results at the bottom of the operand group; this drops
				// the per-axis deltas above them.
				state.stackTop -= numArgs * (fontParams.axisCount - 1);
			}
			break;
		}
		case 19: {
			int j = state.pop();
			// Copies the blend weights into the transient store starting at slot j, only when the
			// whole run fits.
			if (j >= 0 && fontParams.blendWeights.length + j <= state.transientStore.length) {
				for (int k = 0; k < fontParams.blendWeights.length; k++)
					state.transientStore[j + k] = fontParams.blendWeights[k];
			}
			break;
		}
		case 20: {
			int number2 = state.stack[state.stackTop - 1];
			int number1 = state.stack[state.stackTop - 2];
			state.stack[state.stackTop - 2] = (number2 + number1);
			state.stackTop--;
			break;
		}
		case 21: {
			int number2 = state.stack[state.stackTop - 1];
			int number1 = state.stack[state.stackTop - 2];
			state.stack[state.stackTop - 2] = (number1 - number2);
			state.stackTop--;
			break;
		}
		case 22: {
			int number2 = state.stack[state.stackTop - 1];
			int number1 = state.stack[state.stackTop - 2];
			// Operands are 16.16 fixed values, so the product is rescaled: 1.5 (0x18000) times 2.0
			// (0x20000) gives 0x30000, which is 3.0.
			state.stack[state.stackTop - 2] = (int) ((double) number2 * number1 / 65536.0D);

			state.stackTop--;
			break;
		}
		case 23: {
			int number2 = state.stack[state.stackTop - 1];
			int number1 = state.stack[state.stackTop - 2];
			state.stack[state.stackTop - 2] = (int) ((double) number1 / number2 * 65536.0D);
			state.stackTop--;
			break;
		}
		case 24:
		case 26: {
			// The top operand is the slot and the one below it is the value.
			int i = state.stack[--state.stackTop];
			int n = state.stack[--state.stackTop];
			storeTransient(n, i, state);
			break;
		}
		case 25: {
			int i2 = state.pop();
			state.push(getTransient(i2, state));
			break;
		}
		case 27: {
			int h = state.pop();
			int g = state.pop();
			int f = state.pop();
			int e = state.pop();

			// Operands are popped as h, g, f, e; f is kept when g > h, otherwise e.
			if (g > h)
				state.push(f);
			else
				state.push(e);
			break;
		}
		case 28:
			pushRandom(state);
			break;
		case 29:
			state.stack[state.stackTop] = state.stack[(state.stackTop - 1)];
			state.stackTop += 1;
			break;
		case 30: {
			int topValue = state.stack[(state.stackTop - 1)];
			state.stack[(state.stackTop - 1)] = state.stack[(state.stackTop - 2)];
			state.stack[(state.stackTop - 2)] = topValue;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Slots outside the store are ignored without error.
	 */
	private void storeTransient(int value, int slot, ExecState state) {
		if (slot >= 0 && slot < state.transientStore.length) {
			state.transientStore[slot] = value;
		}
	}

	/**
	 * Expects numArgs base values followed by numArgs*(axisCount-1) deltas, grouped per argument.
	 * Each result is base*w0 plus (base+delta_j)*w_j for each further axis, using 16.16 weights,
	 * then rounded by adding 0.5 and shifting. With two axes, weights 0x8000 each, base 100 and
	 * delta 20, it gives (100+120)*32768 = 7208960, and (7208960+32768)>>16 = 110.
	 */
	private void blendStack(int numArgs, ExecState state) {
		if (fontParams.axisCount == 4) {
			int m = (state.stackTop - (numArgs << 2));
			int n = m + numArgs;
			int x = fontParams.blendWeights[0];
			int y = fontParams.blendWeights[1];
			int z = fontParams.blendWeights[2];
			int t = fontParams.blendWeights[3];

			for (int i = 0; i < numArgs; i++) {
				int baseValue = state.stack[(m + i)];
				int blendValue = baseValue * x + (baseValue + state.stack[(n++)])
						* y;
				blendValue += (baseValue + state.stack[(n++)]) * z;
				blendValue += (baseValue + state.stack[(n++)]) * t;

				// Adding 32768 before the shift rounds the 16.16 sum to the nearest integer.
				state.stack[(m + i)] = (blendValue + 32768 >> 16);
			}
		} else {
			int blendStackIndex = (state.stackTop - fontParams.axisCount
					* numArgs);
			int blendValue2_1 = blendStackIndex + numArgs;
			for (int i = 0; i < numArgs; i++) {
				int blendValue = state.stack[(blendStackIndex + i)]
						* fontParams.blendWeights[0];
				for (int j = 1; j < fontParams.axisCount; j++) {
					int blendValue2 = state.stack[(blendStackIndex + i)];
					int temp = blendValue2 + state.stack[(blendValue2_1++)];
					temp *= fontParams.blendWeights[j];
					blendValue += temp;
				}
				state.stack[(blendStackIndex + i)] = (blendValue + 32768 >> 16);
			}
		}
	}

	// In Type 2 charstrings the width may come as an extra first operand
	private void applyWidth(int n, ExecState state, int charType) {
		// n is the operand count the operator takes. Exactly one extra operand in Type 2 is the
		// width, taken relative to the font dict's nominal width. An rmoveto with 3 operands sets
		// width to stack[0]+nominal and shifts the two coordinates down. Only the first width
		// found is kept.
		if ((state.stackTop == n + 1) && (charType == 2)) {
			if (!state.widthSet)
				state.width = (state.stack[0] + fontParams.nominalWidths[fontDictIndex]);
			for (int i = 0; i < state.stackTop - 1; i++)
				state.stack[i] = state.stack[(i + 1)];
			state.stackTop -= 1;
			state.widthSet = true;
		}
	}

	private void runEscapeOp(int op, ExecState state, InputStream stm,
			int fontType, Path path) throws Exception {
		// -1 means the escape byte ended a subroutine, so callSubr passes the caller's stream and
		// the operator byte is read from there.
		if (op == -1) {
			op = stm.read();
		}

		switch (op) {

		case 0 /* DOTSECTION */: {
			state.stackTop = 0;
			break;
		}
		case 1 /* VSTEM3 */: {
			state.stem1 = state.stack[0];
			state.stem2 = state.stack[1];
			state.stem3 = state.stack[2];
			state.stem4 = state.stack[3];
			state.stem5 = state.stack[4];
			state.stem6 = state.stack[5];
			state.stackTop = 0;
			break;
		}
		case 2 /* HSTEM3 */: {
			state.hintX0 = state.stack[0];
			state.hintY0 = state.stack[1];
			state.hintX1 = state.stack[2];
			state.hintY1 = state.stack[3];
			state.hintX2 = state.stack[4];
			state.hintY2 = state.stack[5];
			state.stackTop = 0;
			break;
		}
		case 3 /* AND */: {
			int i1 = state.pop();
			int i2 = state.pop();
			if (i2 == 0 || i1 == 0)
				state.push(0);
			else
				state.push(1);
			break;
		}
		case 4 /* OR */: {
			int i1 = state.pop();
			int i2 = state.pop();
			if (i2 != 0 || i1 != 0)
				state.push(1);
			else
				state.push(0);
			break;
		}
		case 5 /* NOT */: {
			int i1 = state.pop();
			if (i1 == 0)
				state.push(1);
			else
				state.push(0);
			break;
		}
		// Type 2 endchar supplies four operands; the Type 1 form has an extra first operand that
		// is skipped here. Character codes are mapped through the standard encoding before the
		// glyph provider draws them.
		case 6 /* SEAC */: {
			// Accented character: base glyph plus accent moved by (dx2, dy2)
			int dx2;
			int dy2;
			int index1;
			int index2;
			if (fontType == 2 && state.stackTop == 4) {
				dx2 = state.stack[0];
				dy2 = state.stack[1];
				index1 = state.stack[2];
				index2 = state.stack[3];
			} else {
				dx2 = state.stack[1];
				dy2 = state.stack[2];
				index1 = state.stack[3];
				index2 = state.stack[4];
			}
			GlyphEncoding encoding = GlyphEncoding.findByName("StandardEncoding");
			char glyph1 = encoding.charAt((char) index1);
			char glyph2 = encoding.charAt((char) index2);

			state.stackTop = 0;

			Path tmp1 = new Path();
			glyphProvider.drawGlyph(glyph1, tmp1);
			Path tmp2 = new Path();
			glyphProvider.drawGlyph(glyph2, tmp2);
			Matrix mt = new Matrix();
			// Only the accent glyph is moved; the base glyph keeps its own origin.
			mt.preTranslate(dx2, dy2);
			tmp2.transform(mt);
			tmp1.addPath(tmp2);
			path.addPath(tmp1);
			break;
		}
		case 7 /* SBW */: {
			// Sets the width from stack[2] and puts the start point and current point at the side
			// bearing (stack[0], stack[1]); stack[3] is not read.
			state.widthSet = true;
			state.width = state.stack[2];
			state.currentY = state.startY = state.stack[1];
			state.currentX = state.startX = state.stack[0];
			state.startX = state.currentX;
			state.startY = state.currentY;
			state.stackTop = 0;
			break;
		}
		case 8 /* PUT to blend store */: {
			// Pops count, source, target and map, top first. Any index out of range makes the
			// operator do nothing, but its operands are still consumed.
			int count = state.pop();
			int sourceIndex = state.pop();
			int targetIndex = state.pop();
			int targetMap = state.pop();
			if (targetMap < 0 || targetMap >= 3 || sourceIndex < 0
					|| sourceIndex + count > state.transientStore.length
					|| targetIndex < 0
					|| targetIndex + count > fontParams.blendStores[targetMap].length)
				break;
			for (int i = 0; i < count; i++) {
				fontParams.blendStores[targetMap][targetIndex + i] = state.transientStore[sourceIndex
						+ i];
			}
			break;
		}
		case 0x9 /* ABS */: {
			int i1 = state.pop();
			state.push(Math.abs(i1));
			break;
		}
		case 0xa /* ADD */: {
			int i1 = state.pop();
			int i2 = state.pop();
			state.push(i1 + i2);
			break;
		}
		case 0xb /* SUB */: {
			int i1 = state.pop();
			int i2 = state.pop();
			// The operand below the top minus the top one.
			state.push(i2 - i1);
			break;
		}
		case 0xc /* DIV */:
		case 0x19: {
			int i1 = state.pop();
			int i2 = state.pop();
			// Integer division truncates toward zero; a zero divisor throws ArithmeticException.
			state.push(i2 / i1);
			break;
		}
		case 0xd /* LOAD */: {
			int count = state.pop();
			int targetIndex = state.pop();
			int sourceMap = state.pop();
			// Copies count entries from the start of the chosen blend store into the transient
			// store at targetIndex, if both ranges fit.
			if (sourceMap < 0 || sourceMap >= 3 || targetIndex < 0
					|| targetIndex + count > state.transientStore.length
					|| count > fontParams.blendStores[sourceMap].length)
				break;
			for (int i = 0; i < count; i++) {
				state.transientStore[targetIndex + i] = fontParams.blendStores[sourceMap][i];
			}
			break;
		}
		case 0xe /* NEG */: {
			int no1 = state.pop();
			state.push(-no1);
			break;
		}
		case 0xf /* EQ */: {
			int i1 = state.pop();
			int i2 = state.pop();
			if (i1 == i2) {
				state.push(1);
			} else {
				state.push(0);
			}
			break;
		}
		case 0x10 /* CALLOTHERSUBR */: {
			// Java evaluates arguments left to right, so the top operand is the othersubr number
			// and the next one is the argument count.
			runOtherSubr(state.pop(), state.pop(), path, state);
			break;
		}
		case 0x12 /* DROP */: {
			state.stackTop--;
			break;
		}
		case 0x13:
		case 0x14 /* PUT */: {
			// The top operand is the slot and the one below it is the value stored.
			int slot = state.pop();
			storeTransient(state.pop(), slot, state);
			break;
		}
		case 0x15 /* GET */: {
			state.push(getTransient(state.pop(), state));
			break;
		}
		case 0x16 /* IFELSE */: {
			// Pops v2, v1, s2, s1 in that order and pushes s1 when v1 <= v2, otherwise s2.
			int no3 = state.pop();
			int no2 = state.pop();
			int no1 = state.pop();
			int i1 = state.pop();
			if (no2 <= no3)
				state.push(i1);
			else {
				state.push(no1);
			}
			break;
		}
		case 0x17 /* RANDOM */: {
			pushRandom(state);
			break;
		}
		case 0x18 /* MUL */: {
			int i1 = state.pop();
			int i2 = state.pop();
			state.push(i1 * i2);
			break;
		}
		case 0x1a /* SQRT */: {
			int i1 = state.pop();
			// Truncates toward zero; a negative operand gives NaN, which the cast turns into 0.
			state.push((int) Math.sqrt(i1));
			break;
		}
		case 0x1b /* DUP */:
			state.push(state.stack[(state.stackTop - 1)]);
			break;
		case 0x1c /* EXCH */: {
			// Exchanges the top two numbers on the stack
			int topValue = state.stack[(state.stackTop - 1)];
			state.stack[(state.stackTop - 1)] = state.stack[(state.stackTop - 2)];
			state.stack[(state.stackTop - 2)] = topValue;
			break;
		}
		case 0x1d /* INDEX */: {
			// Replaces the top index i with a copy of the element i places below it; stack a b c 1
			// becomes a b c b, and a negative index acts as 0.
			int idx = state.stack[(state.stackTop - 1)];
			if (idx < 0)
				idx = 0;
			state.stack[(state.stackTop - 1)] = state.stack[(state.stackTop - 2 - idx)];
			break;
		}
		case 0x1e /* ROLL */: {
			int shift = state.pop();
			int count = state.pop();

			// Example: a b c with count 3 and shift 1 becomes c a b, and shift -1 gives step 2 and
			// b c a. A count of zero throws ArithmeticException from the remainder.
			int start = state.stackTop - count;
			int[] saved = new int[count];
			System.arraycopy(state.stack, start, saved, 0, count);
			int step = shift % count;
			if (step < 0)
				step += count;
			// A positive shift moves each element up, towards the top of the stack
			for (int i = 0; i < count; i++)
				state.stack[start + (i + step) % count] = saved[i];
			break;
		}
		case 0x21 /* SETCURRENTPOINT */: {
			int y = state.pop();
			int x = state.pop();
			state.currentY = y;
			state.currentX = x;
			state.stackTop = 0;
			break;
		}
		case 0x22 /* HFLEX */: {
			// Seven operands; the middle points share height y2, and the curve ends back at the
			// starting y.
			int x1 = state.stack[0] + state.currentX;
			int y1 = state.currentY;
			int x2 = state.stack[1] + x1;
			int y2 = state.stack[2] + state.currentY;
			int x3 = state.stack[3] + x2;
			int y3 = y2;
			int x4 = state.stack[4] + x3;
			int y4 = y2;
			int x5 = state.stack[5] + x4;
			int y5 = state.currentY;
			int x6 = state.stack[6] + x5;
			int y6 = state.currentY;
			state.stackTop = 0;
			path.cubicTo(x1, y1, x2, y2, x3, y3);
			path.cubicTo(x4, y4, x5, y5, x6, y6);
			state.hasSegments = true;
			state.currentX = x6;
			state.currentY = y6;
			state.pathOpen = false;
			break;
		}
		case 0x23 /* FLEX */: {
			// The thirteenth operand is popped and not used; the other twelve are six relative
			// point pairs.
			state.pop();
			int x1 = state.stack[0] + state.currentX;
			int y1 = state.stack[1] + state.currentY;
			int x2 = state.stack[2] + x1;
			int y2 = state.stack[3] + y1;
			int x3 = state.stack[4] + x2;
			int y3 = state.stack[5] + y2;
			int x4 = state.stack[6] + x3;
			int y4 = state.stack[7] + y3;
			int x5 = state.stack[8] + x4;
			int y5 = state.stack[9] + y4;
			int x6 = state.stack[10] + x5;
			int y6 = state.stack[11] + y5;
			state.stackTop = 0;
			path.cubicTo(x1, y1, x2, y2, x3, y3);
			path.cubicTo(x4, y4, x5, y5, x6, y6);
			state.hasSegments = true;
			state.currentX = x6;
			state.currentY = y6;
			state.pathOpen = false;
			break;
		}
		case 0x24 /* HFLEX1 */: {
			// Nine operands; the second curve ends at the starting y.
			int x1 = state.stack[0] + state.currentX;
			int y1 = state.currentY + state.stack[1];
			int x2 = state.stack[2] + x1;
			int y2 = state.stack[3] + y1;
			int x3 = state.stack[4] + x2;
			int y3 = y2;
			int x4 = state.stack[5] + x3;
			int y4 = y2;
			int x5 = state.stack[6] + x4;
			int y5 = state.stack[7] + y2;
			int x6 = state.stack[8] + x5;
			int y6 = state.currentY;
			state.stackTop = 0;
			path.cubicTo(x1, y1, x2, y2, x3, y3);
			path.cubicTo(x4, y4, x5, y5, x6, y6);
			state.hasSegments = true;
			state.currentX = x6;
			state.currentY = y6;
			state.pathOpen = false;
			break;
		}
		case 0x25 /* FLEX1 */: {
			int last = state.pop();
			int x1 = state.currentX + state.stack[0];
			int y1 = state.currentY + state.stack[1];

			int x2 = state.stack[2] + x1;
			int y2 = state.stack[3] + y1;

			int x3 = state.stack[4] + x2;
			int y3 = state.stack[5] + y2;

			int x4 = state.stack[6] + x3;
			int y4 = state.stack[7] + y3;

			int x5 = state.stack[8] + x4;
			int y5 = state.stack[9] + y4;

			// The last operand moves along the axis with the larger total
			// displacement
			int x6;
			int y6;
			// Example: if the first five pairs add up to dx 50 and dy 10, the end point is
			// x5+last, back at the starting y.
			if (Math.abs(x5 - state.currentX) > Math.abs(y5 - state.currentY)) {
				y6 = state.currentY;
				x6 = x5 + last;
			} else {
				x6 = state.currentX;
				y6 = last + y5;
			}

			state.stackTop = 0;

			path.cubicTo(x1, y1, x2, y2, x3, y3);
			path.cubicTo(x4, y4, x5, y5, x6, y6);

			state.hasSegments = true;
			state.currentX = x6;
			state.currentY = y6;
			state.pathOpen = false;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Values are masked to the low 16 bits, so they range from 0 to 65535.
	 */
	private void pushRandom(ExecState state) {

		if (random == null) {
			random = new Random();
		}
		state.push(random.nextInt() & 0xFFFF);

	}

	/**
	 * Reads bytes until the stream ends: bytes from 32 up are operands and lower bytes are
	 * operators. Returns false only after endchar, and true on return, at end of stream, or when
	 * an escape byte is the last byte. Both callers ignore the result.
	 */
	private boolean interpret(Path path, ExecState state, InputStream stm,
			int fontType) throws Exception {
		int ch;

		while ((ch = stm.read()) != -1) {
			if (ch >= 32) {
				state.push(readNumber(stm, ch));
				continue;
			}
			switch (ch) {

			case 1 /* HSTEM */:
			case 18 /* HSTEMHM */: {
				// Rounding the count down to even means an odd count leaves one extra operand,
				// which is the width. With five operands, n is 4 and stack[0] becomes the width.
				// The hint count then adds the two remaining pairs.
				applyWidth(state.stackTop / 2 * 2, state, fontType);
				// Only the first stem pair is recorded.
				state.hintY0 = state.stack[1];
				state.hintX0 = state.stack[0];
				state.hintCount += state.stackTop / 2;
				state.stackTop = 0;
				break;
			}
			case 3 /* VSTEM */:
			case 23 /* VSTEMHM */: {
				applyWidth(state.stackTop / 2 * 2, state, fontType);
				state.stem2 = state.stack[1];
				state.stem1 = state.stack[0];
				state.hintCount += state.stackTop / 2;
				state.stackTop = 0;
				break;
			}
			case 4 /* VMOVETO */: {
				applyWidth(1, state, fontType);
				state.currentY += state.stack[0];
				state.stackTop = 0;
				// Segments drawn before the move are closed first, so each moveto starts a fresh
				// subpath; during flex only the current point changes.
				if (!state.pathOpen) {
					if (state.hasSegments) {
						path.close();
						state.hasSegments = false;
					}
					path.moveTo(state.currentX, state.currentY);
				}

				break;
			}
			case 5 /* RLINETO */: {
				int i = 0;
				while (i < state.stackTop) {
					state.currentX += state.stack[i++];
					state.currentY += state.stack[i++];
					path.lineTo(state.currentX, state.currentY);
				}
				state.stackTop = 0;
				state.hasSegments = true;
				break;
			}
			case 6 /* HLINETO */:
			case 7 /* VLINETO */: {
				int i = 0;

				// Direction alternates after each operand: hlineto 10 20 30 moves x by 10, then y
				// by 20, then x by 30.
				boolean horiz = ch == 6;
				while (i < state.stackTop) {
					if (horiz) {
						state.currentX += state.stack[i++];
						path.lineTo(state.currentX, state.currentY);
					} else {
						state.currentY += state.stack[i++];
						path.lineTo(state.currentX, state.currentY);
					}

					int horizBit = horiz ? 1 : 0;
					horizBit ^= 1;
					horiz = (horizBit == 1);
				}

				state.stackTop = 0;
				state.hasSegments = true;
				break;
			}
			case 25 /* RLINECURVE */: {
				// Lines first, the last six operands form the closing curve
				int top = state.stackTop;
				// With eight operands, one line uses the first pair and the last six are moved to
				// the bottom of the stack for the curve code below.
				for (int i = 0; i < top - 6; i += 2) {
					state.currentX += state.stack[i];
					state.currentY += state.stack[(i + 1)];
					path.lineTo(state.currentX, state.currentY);
				}

				for (int i = 0; i < 6; i++) {
					state.stack[i] = state.stack[(i + top - 6)];
				}
				state.stackTop = 6;
			}
				// fall through
			case 8 /* RRCURVETO */:
			case 24: {
				int top = state.stackTop;
				int i = 0;
				// Deltas are turned into absolute coordinates in place, each one building on the
				// point before it.
				while (i <= top - 6) {
					state.stack[i] += state.currentX;
					state.stack[i + 1] += state.currentY;

					state.stack[i + 2] += state.stack[i];
					state.stack[i + 3] += state.stack[i + 1];
					state.stack[i + 4] += state.stack[i + 2];
					state.stack[i + 5] += state.stack[i + 3];

					state.currentX = state.stack[i + 4];
					state.currentY = state.stack[i + 5];
					path.cubicTo(state.stack[i], state.stack[i + 1],
							state.stack[i + 2], state.stack[i + 3],
							state.stack[i + 4], state.stack[i + 5]);
					// Exactly two operands after a curve form a final line, so eight operands give
					// one curve and then one line.
					if (state.stackTop == i + 8) {
						// Two trailing operands make a final line
						state.currentX += state.stack[i + 6];
						state.currentY += state.stack[i + 7];
						path.lineTo(state.currentX, state.currentY);
					}
					i += 6;
				}

				state.stackTop = 0;
				state.hasSegments = true;
				break;
			}

			case 9 /* CLOSEPATH */: {
				if (state.hasSegments) {
					path.close();
					state.hasSegments = false;
				}
				state.stackTop = 0;
				break;
			}
			case 10 /* CALLSUBR */: {
				// The subroutine number is the top operand, passed to the index as it stands.
				int subrNo = state.stack[--state.stackTop];
				if (!callSubr(state, path, stm, subrNo,
						fontParams.localSubrs[fontDictIndex]))
					return false;
				break;
			}
			case 11 /* RETURN */: {
				return true;
			}
			case 12 /* ESCAPE */: {
				// The operator byte belongs to the calling stream, so streamEnded tells callSubr
				// to read it there.
				if (stm.available() == 0) {
					state.streamEnded = true;
					return true;
				}
				ch = stm.read();

				runEscapeOp(ch, state, stm, fontType, path);
				break;
			}
			case 13 /* HSBW */: {
				// Sets the width and side bearing; the vertical start is always 0.
				state.width = state.stack[1];
				state.currentX = state.startX = state.stack[0];
				state.startY = 0;
				state.currentY = 0;
				state.stackTop = 0;
				break;
			}
			case 14 /* ENDCHAR */: {
				if (fontType == 2) {
					// Four operands are accent data without a width; five mean the first one is
					// the width, which applyWidth strips before the accent is drawn.
					if (state.stackTop > 1) {
						if (state.stackTop == 4) {
							if (!state.widthSet) {
								state.width = fontParams.defaultWidths[fontDictIndex];
								state.startX = fontParams.startXs[fontDictIndex];
								state.startY = 0;
							}
						} else {
							applyWidth(state.stackTop - 1, state, fontType);
						}
						// Remaining operands describe an accented character
						runEscapeOp(6, state, stm, fontType, path);
					} else if (state.stackTop == 0) {
						if (!state.widthSet)
							state.width = fontParams.defaultWidths[fontDictIndex];
					} else {
						// A lone operand is taken as the width.
						applyWidth(0, state, fontType);
					}
				}
				if (state.hasSegments) {
					path.close();
					state.hasSegments = false;
				}
				state.stackTop = 0;
				return false;
			}
			case 16 /* BLEND */: {
				int numArgs = state.pop();
				blendStack(numArgs, state);
				state.stackTop -= numArgs * (fontParams.axisCount - 1);
				break;
			}
			case 19 /* HINTMASK */: {
				// Stem operands before the mask count as hints too. The mask holds one bit per
				// hint, rounded up to whole bytes, so 10 hints skip 2 bytes.
				state.hintCount += state.stackTop / 2;
				state.stackTop = 0;
				stm.skip((state.hintCount + 7) / 8);
				break;
			}
			case 20 /* CNTRMASK */: {
				state.hintCount += state.stackTop / 2;
				if (state.stackTop != 0 && fontType == 2) {
					// An odd count means a width delta comes first. It is passed to sbw with all
					// other operands 0, which also moves the current point to the origin.
					if ((state.stackTop & 1) != 0) {
						state.stack[2] = state.stack[0] + fontParams.nominalWidths[fontDictIndex];
						state.stack[0] = 0;
						state.stack[1] = 0;
						state.stack[3] = 0;
						state.stackTop = 4;
						runEscapeOp(7, state, stm, fontType, path);
					} else if (!state.widthSet) {
						state.stack[2] = fontParams.defaultWidths[fontDictIndex];
						state.stack[0] = 0;
						state.stack[1] = 0;
						state.stack[3] = 0;
						state.stackTop = 4;
						runEscapeOp(7, state, stm, fontType, path);
					}
				}
				state.stackTop = 0;
				stm.skip((state.hintCount + 7) / 8);
				break;
			}
			case 21 /* RMOVETO */: {
				applyWidth(2, state, fontType);
				state.currentY += state.stack[1];
				state.currentX += state.stack[0];
				state.stackTop = 0;
				if (!state.pathOpen) {
					if (state.hasSegments) {
						path.close();
						state.hasSegments = false;
					}
					path.moveTo(state.currentX, state.currentY);
				}
				break;
			}
			case 22 /* HMOVETO */: {
				applyWidth(1, state, fontType);
				state.currentX += state.stack[0];
				state.stackTop = 0;
				if (!state.pathOpen) {
					if (state.hasSegments) {
						path.close();
						state.hasSegments = false;
					}
					path.moveTo(state.currentX, state.currentY);
				}
				break;
			}
			case 26 /* VVCURVETO */: {
				int top = state.stackTop;
				int i = 0;
				while (i < top) {
					int x1, x2, x3, y1, y2, y3;
					// The parity of the operands left decides whether this curve has a leading dx.
					// With 9 operands, the first curve takes five and the next takes four.
					if ((top - i & 0x1) != 0) {
						x1 = state.stack[i] + state.currentX;
						y1 = state.stack[(i + 1)] + state.currentY;
						x2 = state.stack[(i + 2)] + x1;
						y2 = state.stack[(i + 3)] + y1;
						x3 = x2;
						y3 = state.stack[(i + 4)] + y2;
					} else {
						x1 = state.currentX;
						y1 = state.stack[i] + state.currentY;
						x2 = state.stack[(i + 1)] + x1;
						y2 = state.stack[(i + 2)] + y1;
						x3 = x2;
						y3 = state.stack[(i + 3)] + y2;
					}
					state.currentX = x3;
					state.currentY = y3;
					path.cubicTo(x1, y1, x2, y2, x3, y3);
					if ((top - i & 0x1) != 0) {
						i += 5;
					} else {
						i += 4;
					}
				}
				state.stackTop = 0;
				state.hasSegments = true;

				break;
			}
			case 27 /* HHCURVETO */: {
				int hhTop = state.stackTop;

				for (int i = 0; i < hhTop; i += 4) {
					int y1;
					// Only the first curve can have a leading dy, taken from stack[0]; i++ skips
					// it so later curves use groups of four.
					if ((hhTop - i & 0x1) != 0) {
						y1 = state.stack[0] + state.currentY;
						i++;
					} else {
						y1 = state.currentY;
					}
					int x1 = state.stack[i] + state.currentX;
					int x2 = state.stack[(i + 1)] + x1;
					int y2 = state.stack[(i + 2)] + y1;
					int x3 = state.currentX = state.stack[(i + 3)] + x2;
					state.currentY = y2;
					path.cubicTo(x1, y1, x2, y2, x3, y2);
				}

				state.stackTop = 0;
				state.hasSegments = true;
				break;
			}
			case 28 /* SHORTINT */: {
				// Two bytes are read big-endian as a signed 16-bit value: 0xFF 0x38 gives -200.
				state.push((short) (stm.read() << 8 & 0xff00 | stm.read()));
				break;
			}
			case 29 /* CALLGSUBR */: {
				int subrNo = state.stack[--state.stackTop];
				if (!callSubr(state, path, stm, subrNo,
						fontParams.globalSubrs))
					return false;
				break;
			}
			case 30 /* VHCURVETO */:
			case 31 /* HVCURVETO */: {
				// Each curve switches the start direction for the next one. A fifth operand on the
				// last curve (i+5 == top) supplies the final coordinate that would otherwise equal
				// the previous one.
				boolean vert = ch == 30;
				int top = state.stackTop;
				for (int i = 0; i <= top - 4; i += 4) {
					int x1, x2, x3, y1, y2, y3;
					if (!vert) {
						// Horizontal start
						x1 = state.stack[i] + state.currentX;
						y1 = state.currentY;
						x2 = state.stack[i + 1] + x1;
						y2 = state.stack[i + 2] + y1;
						y3 = state.stack[i + 3] + y2;
						x3 = (i + 5 == top) ? state.stack[i + 4] + x2 : x2;
						vert = true;
					} else {
						// Vertical start
						x1 = state.currentX;
						y1 = state.stack[i] + state.currentY;
						x2 = state.stack[i + 1] + x1;
						y2 = state.stack[i + 2] + y1;
						x3 = state.stack[i + 3] + x2;
						y3 = (i + 5 == top) ? state.stack[i + 4] + y2 : y2;
						vert = false;
					}
					state.currentX = x3;
					state.currentY = y3;
					path.cubicTo(x1, y1, x2, y2, x3, y3);
				}
				state.stackTop = 0;
				state.hasSegments = true;
				break;
			}
			default:
				break;
			}
		}
		return true;
	}

	private boolean callSubr(ExecState state, Path path, InputStream stm,
			int subrNo, CffIndex subrs) throws Exception {
		// A null index or depth over MAX_SUBR_DEPTH skips the call silently. Either way the method
		// returns true, so the caller keeps reading its own stream.
		if (subrs != null && state.subrDepth < MAX_SUBR_DEPTH) {
			state.subrDepth++;
			try {
				// Cleared so a flag left by an earlier subroutine is not mistaken for this one's.
				state.streamEnded = false;
				InputStream subrStream = subrs.getCharString(subrNo,
						fontParams.lenIVs[fontDictIndex]);
				interpret(path, state, subrStream, fontType);
				if (state.streamEnded)
					runEscapeOp(-1, state, stm, fontType, path);
			} finally {
				// Runs even if the subroutine throws, so the depth stays correct.
				state.subrDepth--;
			}
		}
		return true;
	}

	private int getTransient(int i, ExecState state) {

		// Reads outside the store give 0.
		return (i >= 0 && i < state.transientStore.length) ? state.transientStore[i] : 0;
	}

	public int decodeGlyph(Path p, int fontType) throws Exception {
		// Each glyph starts from a fresh state. Width stays 0 unless a width operator or endchar
		// sets it.
		ExecState state = new ExecState(fontParams.transientSize);
		InputStream charStr = new ByteRangeInputStream(data, offset, length);
		interpret(p, state, charStr, fontType);
		return state.width;
	}

	/**
	 * Mutable state for one glyph run, shared by every nested subroutine call.
	 */
	private class ExecState {
		public ExecState(int transientSize) {
			transientStore = new int[transientSize];
			// Seven flex points, filled by othersubr 2 and drawn by othersubr 0.
			points = new Point[7];
			for (int i = 0; i < 7; i++) {
				points[i] = new Point();
			}
		}

		int pointIndex;

		int subrDepth = 0;

		/**
		 * Popping an empty stack throws ArrayIndexOutOfBoundsException.
		 */
		public int pop() {
			return stack[--stackTop];
		}

		public void push(int no) {
			// Fails with ArrayIndexOutOfBoundsException once the 64-entry stack is full.
			stack[stackTop++] = no;

		}

		/**
		 * Stem hints declared so far; it sets how many mask bytes hintmask and cntrmask skip.
		 */
		int hintCount;

		// Values recorded by the stem hint operators
		int hintX0 = 0;
		int hintY0 = 0;
		int hintX1 = 0;
		int hintY1 = 0;
		int hintX2 = 0;
		int hintY2 = 0;
		int stem1 = 0;
		int stem2 = 0;
		int stem3 = 0;
		int stem4 = 0;
		int stem5 = 0;
		int stem6 = 0;
		int currentX = 0;
		int currentY = 0;
		int startX = 0;
		int startY = 0;
		/**
		 * True once segments are drawn after the last close, so closing an empty subpath is
		 * avoided.
		 */
		boolean hasSegments = false;
		boolean widthSet = false;
		private int width = 0;
		/**
		 * Set when an escape byte ends a subroutine stream.
		 */
		boolean streamEnded = false;
		int[] stack = new int[64];
		int stackTop = 0;
		/**
		 * True between othersubr 1 and 0, during flex.
		 */
		boolean pathOpen = false;
		int[] transientStore;
		Point[] points;
	}
}
