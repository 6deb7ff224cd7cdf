/*
 * Turns PDF object syntax into PdfObject values. parseNextObject reads one token at a time:
 * numbers, literal and hex strings, names, the keywords true, false and null, and everything else
 * as a PdfOperator, including the delimiters [, ], << and >>. parseValue builds composite values
 * from those tokens, recognising n g R references, dictionaries, streams that follow a dictionary,
 * and arrays, recursing through parseArray and parseDictionary. Lookahead tokens that turn out not
 * to belong to a reference or stream are pushed onto a shared token queue, and readToken drains
 * that queue before reading the input again.
 */
package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.parser.PeekInputStream;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdf.objects.IndirectReference;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfEndMarker;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNull;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfOperator;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.objects.StreamPosition;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Vector;

public class ContentParser {
	/**
	 * Reads a name after its '/' has been consumed, stopping at end of input or at the first
	 * character whose class is not 0. A '#' followed by two hex digits becomes one character, so
	 * #41 yields (4 << 4) + 1 = 65. A '#' with no hex digit after it is kept as is. With one hex
	 * digit, both the '#' and that digit are kept and the next character is read normally.
	 */
	private static PdfName parseName(PeekInputStream pis) throws IOException,
			PDFException {
		StringBuffer sb = new StringBuffer();

		int ch = pis.peek();
		while ((ch != -1) && (PdfCharacters.CHAR_CLASS[ch] == 0)) {
			pis.read(); // Swallow character
			if (ch == '#') {
				int hex1 = pis.peek();
				if (!PdfNumbers.isHexDigit(hex1)) {
					sb.append('#');
				} else {
					pis.read(); // Swallow character
					int hex2 = pis.peek();
					if (!PdfNumbers.isHexDigit(hex2)) {
						sb.append('#');
						sb.append((char) hex1);
					} else {
						pis.read(); // Swallow character
						char unencodedChar = (char) ((PdfNumbers
								.hexValue(hex1) << 4) + PdfNumbers
								.hexValue(hex2));
						sb.append(unencodedChar);
					}
				}
			} else
				sb.append((char) ch);

			ch = pis.peek();
		}

		return new PdfName(sb.toString());
	}

	/**
	 * Reads an indirect object definition: object number, generation, the obj keyword, then its
	 * value. Returns null as soon as the header does not fit that form; the two numbers are read
	 * only to be checked and are not kept.
	 */
	public static PdfObject parseObject(PeekInputStream pis, PDFObjectStore doc) throws PDFException {
		
		PdfObject object = parseNextObject(pis);
		
		if (!(object instanceof PdfInteger)) {
			return null;
		}
		
	 	object = parseNextObject(pis);
		if (!(object instanceof PdfInteger)) {
			return null;
		}
		
		object = parseNextObject(pis);
		if (!object.matches("obj")) {
			return null;
		}
				
		LinkedList<PdfObject> q = new LinkedList<PdfObject>();
		return parseValue(pis, q, doc);
	}

	/**
	 * Pushed-back tokens come first, so lookahead done by parseValue is replayed before the input
	 * is read again.
	 */
	private static PdfObject readToken(PeekInputStream pis,
			LinkedList<PdfObject> tokenQueue) throws PDFException {
		if ((tokenQueue != null) && (tokenQueue.size() > 0))
			return tokenQueue.removeFirst();
		else
			return parseNextObject(pis);
	}

	private static PdfObject parseValue(PeekInputStream pis,
			LinkedList<PdfObject> tokenQueue, PDFObjectStore doc) throws PDFException {
		
		PdfObject value = readToken(pis, tokenQueue);
		
		// An integer may begin a reference, so up to two more tokens are read. 12 0 R becomes a
		// reference to object 12, generation 0, while 12 0 followed by anything else pushes the
		// two extra tokens back and returns the plain integer 12.
		if (value instanceof PdfInteger) {
			PdfObject nextToken1 = readToken(pis, tokenQueue);
			if (nextToken1 instanceof PdfInteger) {
				PdfObject nextToken2 = readToken(pis, tokenQueue);
				if (nextToken2.matches("R")) {
					value = new IndirectReference(doc, value.intValue(),
							nextToken1.intValue());
				} else {
					tokenQueue.add(nextToken1);
					tokenQueue.add(nextToken2);
				}
			} else
				tokenQueue.add(nextToken1);
		} else if (value.matches("<<")) {
			value = parseDictionary(pis, tokenQueue, doc);

			// A dictionary immediately followed by the stream keyword becomes a stream whose data
			// position is where the input stands after that keyword; otherwise the token is pushed
			// back.
			PdfObject nextToken3 = readToken(pis, tokenQueue);
			if (nextToken3.matches("stream")) {
				StreamPosition pos = new StreamPosition(doc.getDocumentId(), pis.getPosition());
				value = new PdfStream((PdfDictionary) value, pos);
			} else {
				tokenQueue.add(nextToken3);
			}
		} else if (value.matches("[")) { // Create an Array
			value = parseArray(pis, tokenQueue, doc);
		}
		// Other tokens, including names, strings and closing delimiters, are returned unchanged
		// for the caller to interpret.
		return value;
	}

	/**
	 * Parse a string from the input stream. Assumes that the leading '('
	 * delimiter has already been consumed.
	 */
	private static PdfString parseLiteralString(int firstChar, PeekInputStream pis) throws IOException, PDFException {

		ByteArrayOutputStream bs = new ByteArrayOutputStream();

		boolean done = false;
		// depth counts unescaped parentheses, so balanced inner pairs are kept: (a(b)c) gives the
		// bytes a(b)c, and only the ')' that brings depth to 0 ends the string.
		int depth = 1;
		do {
			int ch = pis.read();
			switch (ch) {
			case -1:
				throw new PDFException("Unterminated string");

			case '(':
				depth++;
				break;

			case ')':
				depth--;
				if (depth == 0) {
					// End of the string; the closing ')' is not written.
					done = true;
					ch = -1;
				}
				break;

			// After a backslash, n, r, t, b and f become control characters, a backslash or a
			// parenthesis stands for itself, and any other character is kept without its
			// backslash.
			case '\\':
				ch = pis.read();
				switch (ch) {
				case -1:
					throw new PDFException("Unterminated string");

				case 'n':
					ch = '\n';
					break;
				case 'r':
					ch = '\r';
					break;
				case 't':
					ch = '\t';
					break;
				case 'b':
					ch = '\b';
					break;
				case 'f':
					ch = '\f';
					break;
				case '\\':
					break;
				case ')':
					// An escaped ')' still closes one nesting level when inside an inner pair, but
					// can never end the string.
					if (depth > 1)
						depth--;
					break;
				case '(':
					// Note: depth doesn't increase here.
					// An unmatched open parentheses that
					// is escaped looses its special meaning.
					break;

				// A backslash before an end of line joins the lines: nothing is written, and \r\n
				// counts as one end of line.
				case '\r':
					if (pis.peek() == '\n') {
						pis.read(); // Swallow '\n'
					}
					ch = -1;
					break;

				case '\n':
					ch = -1;
					break;

				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7': {
					// Up to three octal digits form one byte: \101 goes 1, then 1*8+0 = 8, then
					// 8*8+1 = 65. ByteArrayOutputStream.write keeps only the low eight bits of
					// larger values.
					ch -= '0';

					int peek = pis.peek();
					if (peek >= '0' && peek <= '7') {
						pis.read();
						ch = (ch << 3) + (peek - '0');

						peek = pis.peek();
						if (peek >= '0' && peek <= '7') {
							pis.read();
							ch = (ch << 3) + (peek - '0');
						}
					}

					ch = (char) ch;
				}
					break;

				default:
					break;
				}
				break;

			default:
				break;
			}

			// ch is -1 for the closing parenthesis and for line continuations, which therefore
			// write nothing.
			if (ch != -1)
				bs.write(ch);
		} while (!done);
		return new PdfString(bs.toByteArray());
	}

	/**
	 * Checks that an object header starts with the object and generation numbers of ref, throwing
	 * on a non-integer or a mismatch. Only those two tokens are read; the obj keyword after them
	 * stays in the input.
	 */
	public static void verifyObjectHeader(PeekInputStream sis,
			IndirectReference ref) throws PDFException {
		LinkedList<PdfObject> tokenQueue = new LinkedList<PdfObject>();
		PdfObject objNumObj = readToken(sis, tokenQueue);
		if (!(objNumObj instanceof PdfInteger))
			throw new PDFException("Object Header: Invalid");

		int objNum = ((PdfInteger) objNumObj).intValue();

		if (ref.getObjectNumber() != objNum)
			throw new PDFException("Object Header: Object Number Mismatch");

		PdfObject objGenObj = readToken(sis, tokenQueue);
		if (!(objGenObj instanceof PdfInteger))
			throw new PDFException("Object Header: Invalid");

		int objGen = ((PdfInteger) objGenObj).intValue();
		if (ref.getGeneration() != objGen) {
			throw new PDFException("Object Header: Generation Number Mismatch");
		}
	}

	/**
	 * Collects values until parseValue returns an operator token, normally ']', which is dropped.
	 * Nested arrays and dictionaries come back whole from parseValue, so their closing delimiters
	 * never end this array. Reaching end of input throws.
	 */
	private static PdfArray parseArray(PeekInputStream pis,
			LinkedList tokenQueue, PDFObjectStore doc) throws PDFException {
		PdfArray array = new PdfArray();
		while (true) {
			PdfObject nextValue = parseValue(pis, tokenQueue, doc);
			if (nextValue instanceof PdfEndMarker)
				throw new PDFException(
						"Unexpected end of file reading dictionary.");

			if (nextValue instanceof PdfOperator) {
				break;
			}

			array.add(nextValue);
		}

		return array;
	}

	public static PdfObject parseNextObject(PeekInputStream pis) throws PDFException {
		try {
			// Skip whitespace
			int ch = PdfCharacters.skipWhitespaceAndComments(pis);
			if (ch == PdfCharacters.TOKEN_EOF)
				return new PdfEndMarker(false);

			if (ch == PdfCharacters.EOF_FOUND)
				return new PdfEndMarker(true);

			// Parse the next token
			if (((ch >= '0') && (ch <= '9')) || (ch == '-') || (ch == '.')) { // Parse number

				// A '-' or '.' can also start a number; parseNumber decides between integer and
				// real.
				return parseNumber(ch, pis);

			} else if (ch == '(') { // Parse String
				return parseLiteralString(ch, pis);

			} else if (ch == '/') { // parse Name
				return parseName(pis);
			} else if (ch == '[') { // Creating an array
				// Brackets are returned as bare tokens; parseValue and parseArray build the
				// nesting from them.
				return new PdfOperator("[");
			} else if (ch == ']') { // Closing an array
				return new PdfOperator("]");
			} else if (ch == '<') { // Dictionary or HexString

				// One more character decides between << and a hex string.
				int ch1 = pis.read();
				if (ch1 == '<') {
					return new PdfOperator("<<");
				} else {
					// Not a dictionary: ch1 is the first character of the hex string.
					return parseHexString(ch1, pis);
				}
			} else if (ch == '>') { // Close of Dictionary
				int ch1 = pis.read();
				if (ch1 == '>')
					return (new PdfOperator(">>"));
				else
					throw new PDFException("Illegal character '>'");
			} else if (ch == ')') { // Illegal
				throw new PDFException("Illegal character '" + ch + "'");
			} else { // Unknown data type
				// Anything else is read as a keyword.
				return parseKeyword(ch, pis);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new PDFException("Error reading file.");
		}
	}

	/**
	 * Parses one value with a fresh token queue, without the n g obj header that parseObject
	 * expects.
	 */
	public static PdfObject parseStandaloneObject(PeekInputStream pis, PDFObjectStore doc) throws PDFException {
		LinkedList<PdfObject> q = new LinkedList<PdfObject>();
		return parseValue(pis, q, doc);
	}

	private static PdfString parseHexString(int ch, PeekInputStream is) throws IOException,
			PDFException {
		// Digits are packed two per byte, with accum holding the high nibble until count reaches
		// 2, and characters of class 1 are skipped. An odd digit count pads the last nibble with
		// zero, so <ABC> gives the bytes 0xAB and 0xC0.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int accum = 0;
		int count = 0;
		while (ch != '>') {
			// The -1 check comes first because -1 cannot index CHAR_CLASS.
			if (ch == -1)
				throw new PDFException("Unterminated hex string");

			if (PdfCharacters.CHAR_CLASS[ch] != 1) {
				accum <<= 4;
				if (PdfNumbers.isHexDigit(ch)) {
					accum += PdfNumbers.hexValue(ch);
				} else
					throw new PDFException("Illegal character " + ch + " in hex string.");

				count++;
				if (count == 2) {
					bytes.write(accum);
					accum = 0;
					count = 0;
				}
			}
			ch = is.read();
		}

		if (count == 1) {
			accum <<= 4;
			bytes.write(accum);
		}

		return new PdfString(bytes.toByteArray(), 1);
	}

	/**
	 * 
	 * @param pis    Input Stream
	 * @param tokenQueue    Current tokens
	 */
	private static PdfDictionary parseDictionary(PeekInputStream pis, LinkedList tokenQueue, PDFObjectStore doc) throws PDFException {
		
		// All values up to the closing operator, normally >>, are gathered first and then paired
		// as key and value.
		Vector items = new Vector();

		// Read Items in vector
		while (true) {
			PdfObject nextValue = parseValue(pis, tokenQueue, doc);
			if (nextValue instanceof PdfEndMarker) { // Error
				throw new PDFException("Unexpected end of file reading dictionary.");
				}
			
			if (nextValue instanceof PdfOperator) { // End of Dictionary
				break;
			}

			items.add(nextValue);
		}

		PdfDictionary dict = new PdfDictionary();
		dict.setDocument(doc);

		if (items.size() > 0) {
			int index = 0;

			// Pairing stops at the first key that is not a name, and an odd item left at the end
			// is dropped, so << /A 1 /B >> holds only A.
			while (((index + 1) < items.size())) {
				PdfObject name = (PdfObject) items.get(index++);

				if (!(name instanceof PdfName))
					break; // Missing name?

				PdfObject value = (PdfObject) items.get(index++);

				dict.put(name.toString(), value); // Add Key-Value pair
			}
		}

		return dict;
	}

	/**
	 * Reads an integer or real whose first character ch has been consumed. Digits accumulate into
	 * wholePart, and a following '.' hands over to parseReal, so -12.5 gives 12, then 12.5, then
	 * -12.5. A leading '.' goes straight to parseReal with a whole part of 0, and -.5 reaches
	 * parseReal through the '.' check with the sign set.
	 */
	private static PdfObject parseNumber(int ch, PeekInputStream pis) throws IOException {

		boolean isNegativeNumber = false;
		int wholePart = 0;

		if (ch == '-') { // If starts with a '-'
			
			isNegativeNumber = true;

		} else if (ch == '.') { // If it's a real number
			
			return parseReal(pis, 0, false);
			
		} else {
			
			wholePart = ch - '0'; // Start building the whole part
		}

		// Parse the whole part of the number.
		while (PdfNumbers.isDigit(ch = pis.peek())) {
			pis.read();
			wholePart = (10 * wholePart) + (ch - '0');
		}

		if (ch == '.') { // If real number
			pis.read();
			return parseReal(pis, wholePart, isNegativeNumber);
		} else { // Integer
			
			if (isNegativeNumber) // If negative
				wholePart = -wholePart;

			return new PdfInteger(wholePart);
		}
	}

	/**
	 * Adds each fractional digit at a weight that shrinks tenfold: 3.25 gives 3 + 2*0.1 + 5*0.01.
	 * The sign is applied last, to whole and fraction together.
	 */
	private static PdfNumber parseReal(PeekInputStream pis, int wholeNum, boolean isNegativeNumber) throws IOException {
		double whole = wholeNum;
		double digit = 0.1;

		int ch;
		while (PdfNumbers.isDigit(ch = pis.peek())) {
			pis.read(); // COnsume it
			int n = ch - '0';
			whole += (n * digit); // Update the digits
			digit *= 0.1;
		}

		if (isNegativeNumber)
			whole = -whole;

		return new PdfNumber(whole);
	}

	/**
	 * Collects the characters of class 0 that follow ch. A keyword that starts with true, false or
	 * null becomes that value; any other text becomes a PdfOperator carrying it.
	 */
	private static PdfObject parseKeyword(int ch, PeekInputStream pis) throws IOException, PDFException {
		StringBuffer keyword = new StringBuffer();
		keyword.append((char) ch);

		ch = pis.peek();
		while ((ch != -1) && PdfCharacters.CHAR_CLASS[ch] == 0) {
			pis.read(); // Swallow character
			keyword.append((char) ch);

			ch = pis.peek();
		}
		String kw = keyword.toString();

		PdfObject value;
		if (kw.startsWith("true"))
			value = new PdfBoolean(true);
		else if (kw.startsWith("false"))
			value = new PdfBoolean(false);
		else if (kw.startsWith("null"))
			value = new PdfNull();
		else
			value = new PdfOperator(kw);

		return value;
	}

}
