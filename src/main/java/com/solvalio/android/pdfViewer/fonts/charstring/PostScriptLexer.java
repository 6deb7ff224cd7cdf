package com.solvalio.android.pdfViewer.fonts.charstring;

import com.solvalio.android.pdf.parser.PeekInputStream;
import com.solvalio.android.pdf.parser.PeekableInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** PostScriptLexer is a device independent class for parsing PostScript and PDF
 * data. A new instance is created for reading each stream. Call nextToken() to
 * read the next token. Calling getType() will return one of the
 * TYPE_xxx constants defining the type of data. Call the matching get method
 * to get the data.
 *
 */

public class PostScriptLexer {

	/**
	 * No token has been read
	 */
	public final static int TYPE_NONE = 0;

	/**
	 * EOF was read
	 */
	public final static int TYPE_EOF = -1;

	/**
	 * An error occured
	 */
	protected final static int TYPE_ERROR = -2;

	/**
	 * An array of bytes was found. Use getBytes() to retrieve the bytes.
	 */
	public final static int TYPE_BYTES = 1;

	/**
	 * An integer was found. Use getInt() to get the value.
	 */
	public final static int TYPE_INT = 2;

	/**
	 * A float was found. Use getFloat() to get the value.
	 */
	public final static int TYPE_FLOAT = 3;

	/**
	 * A name was found. Use getName() to get the name string.
	 */
	public final static int TYPE_NAME = 4;

	/**
	 * A string was found. Use getString() to get the string.
	 */
	public final static int TYPE_STRING = 5;

	/**
	 * Internal array of 10^-n values where n is the index.
	 */
	private static double[] POWERS_OF_TEN = { 1.0, 0.1, 0.01, 0.001, 0.0001,
			0.00001, 0.000001, 0.0000001, 0.00000001, 0.000000001, 0.0000000001 };

	/**
	 * Cache of single-character token strings, indexed by the character minus
	 * '!', so the same string object is reused for equal tokens.
	 */
	private static String[] NAME_CACHE = new String[95];

	/**
	 * Use a character flag table for quick access to character properties. We
	 * represent bits as follows: 0x0001 - token delimiter (white space or
	 * delimiter char) 0x0002 - white space 0x0004 - hex digit (0-9,a-f,A-F)
	 * 0x0008 - octal digit 0x0010 - end-of-line 0x0020 - sign or digit
	 * 0x0040 - start of a number 0x0080 - structural delimiter 0x0100 - name
	 * delimiter
	 */
	private static int[] CHAR_FLAGS;

	/**
	 * Value of the last integer token
	 */
	private int intValue;

	private int tokenLength; // length of current token
	private int bytesLength; // length of current byte buffer

	private float floatValue;
	private byte[] bytesValue;
	private String stringValue;
	private String nameValue;
	byte[] ENDSTREAM_BYTES = { 'e', 'n', 'd', 's', 't', 'r', 'e', 'a', 'm' };

	// Flag matching property/internal constants - for fast lookup
	static {
		// 257 entries: one per byte value plus 0x100, which flags() uses for end of stream.
		int[] flags = new int[257];
		// NUL is a delimiter, an end of line and a structural and name delimiter, so it ends
		// tokens and comments.
		flags['\0'] = 0x0191; // delimiter and end of line

		// White space is 0x0103: delimiter, white space and name delimiter. CR and LF add 0x10 so
		// comments stop there.
		flags['\t'] = 0x0103;
		flags['\r'] = 0x0113;
		flags['\n'] = 0x0113;
		flags['\f'] = 0x0103;
		flags[' '] = 0x0103;

		// Start PDF delimeter chars with 0x0080 Flag
		flags['('] = 0x0181;
		// 0x0181 marks a delimiter that is structural and also ends a name.
		flags[')'] = 0x0181;
		flags['['] = 0x0181;
		flags[']'] = 0x0181;
		flags['<'] = 0x0181;
		flags['>'] = 0x0181;
		flags['{'] = 0x0181;
		flags['}'] = 0x0181;

		// '/' and '%' end tokens and names but are not structural.
		flags['/'] = 0x0101;
		flags['%'] = 0x0101;
		// Without bit 0x01 '#' does not end a plain token. readName treats it as an escape.
		flags['#'] = 0x0100; // escape inside a name

		flags['+'] = 0x0060; // sign
		flags['-'] = 0x0060; // sign
		flags['.'] = 0x0040; // part of decimal number

		// 0x6C means hex, octal, sign or digit, and number start. '8' and '9' lack the octal bit.
		flags['0'] = 0x006C; // octal digit
		flags['1'] = 0x006C; // octal digit
		flags['2'] = 0x006C; // octal digit
		flags['3'] = 0x006C; // octal digit
		flags['4'] = 0x006C; // octal digit
		flags['5'] = 0x006C; // octal digit
		flags['6'] = 0x006C; // octal digit
		flags['7'] = 0x006C; // octal digit
		flags['8'] = 0x0064; // decimal digit
		flags['9'] = 0x0064; // decimal digit

		// Letters A to F only carry the hex bit, so they never start a number.
		flags['A'] = 0x0004;
		flags['B'] = 0x0004;
		flags['C'] = 0x0004;
		flags['D'] = 0x0004;
		flags['E'] = 0x0004;
		flags['F'] = 0x0004;
		flags['a'] = 0x0004;
		flags['b'] = 0x0004;
		flags['c'] = 0x0004;
		flags['d'] = 0x0004;
		flags['e'] = 0x0004;
		flags['f'] = 0x0004;

		// End of stream counts as delimiter, end of line and name delimiter, so token, comment and
		// name loops all stop there.
		flags[0x100] = 0x111; // EOF

		CHAR_FLAGS = flags;
	}

	/** The source where we read the data from. */
	private PeekInputStream source;
	private char[] tokenBuffer;
	private byte[] byteBuffer;
	
	int tokenType;
	
	/** Maintain a copy of the content string - save reallocations. */
	private String cachedString;

	/** Set true to allow PostScript syntax in input. Set false for PDF. */
	boolean extendedSyntax;

	/** Construct a lexer on an input stream. */
	public PostScriptLexer(InputStream source) throws IOException {
		// The default is PDF syntax: no nested parens in strings and no exponents.
		this(source, false, true);
	}

	public PostScriptLexer(InputStream source, boolean extendedSyntax,
			boolean flag) throws IOException {
		this.extendedSyntax = extendedSyntax;
		// Both buffers grow on demand, so 256 only sets the first allocation.
		tokenBuffer = new char[256]; // initial token length arbitrarily set.
		byteBuffer = new byte[256]; // .. this is completely arbitrary.
		tokenType = TYPE_NONE;
		cachedString = null;
		// The wrapper supplies the one-char lookahead used through peek().
		this.source = new PeekableInputStream(source);
	}

	/**
	 * Called when a '\' is followed by 0-7. '\' must already be read. Reads in
	 * up to three octal digits (in cases such as \378, only \37 is read).
	 * Returns the requested char (such as 0x07 for \7), or 0 if no octal digit
	 * follows.
	 */
	private char readOctalEscape() throws Exception {
		int n = 0;
		char result = 0;
		// At most three octal digits are read. Later digits stay in the string, e.g. \1234 gives
		// \123 then '4'. Three digits can exceed 255, e.g. \777 gives 511, and readLiteralString
		// keeps only the low 8 bits.
		while ((flags() & 0x8) != 0) {
			if (n++ >= 3) {
				break; // we've already read our 3 digits
			}
			result = (char) ((result << 3) + (source.read() - '0'));
		}
		return result;
	}

	/** The flags of the next character; the end of the stream has the entry 0x100. */
	private int flags() throws IOException {
		int ch = source.peek();
		// End of stream (-1) is looked up at entry 0x100.
		return CHAR_FLAGS[ch < 0 ? 0x100 : ch];
	}

	/** Get the value of the HexDigit for the character. */
	public static int hexValue(int digit) {
		// The input must already be a hex digit. For example 'B' (0x42) - 0x37 and 'b' (0x62) -
		// 0x57 both give 11.
		return (digit < 'A' ? digit - '0' : // 0-9
				digit < 'a' ? digit - 0x37 : // A-F
						digit - 0x57); // a-f
	}

	/** Check we have a hex digit, 'a-fA-F0-9'. */
	public static boolean isHexDigit(int digit) {
		// Only -1 through 256 are valid inputs for the table.
		return digit >= 0 && (CHAR_FLAGS[digit] & 0x04) != 0;
	}

	private void readToken() throws Exception {
		tokenLength = 0;

		// If we find a < or a > it is either the beginning of a hex string, a
		// dictionary delimiter or the end of one. A doubled character (<< or
		// >>) is read as a single token.
		if ((source.peek() == '<') || (source.peek() == '>')) {
			// Both brackets are delimiters and would otherwise be one-char tokens. This keeps '<<'
			// and '>>' as single tokens.
			char first = (char) source.read();
			tokenBuffer[tokenLength++] = first;
			// Check if we have a duplicate character (< or >).
			// If so include it in the token.
			if (first == source.peek()) {
				tokenBuffer[tokenLength++] = (char) source.read();
			}
		} else {
			// Read until we reach any type of delimiter - whitespace or
			// otherwise
			while ((flags() & 0x01) == 0) {
				// Grow the buffer by 256 chars when a token outruns it
				if (tokenLength >= tokenBuffer.length) {
					// A long token grows the buffer by 256 chars at a time.
					char[] tmp = new char[tokenBuffer.length + 256];
					System.arraycopy(tokenBuffer, 0, tmp, 0, tokenBuffer.length);
					tokenBuffer = tmp;
				}
				tokenBuffer[tokenLength++] = (char) source.read();
			}

			// If there are no characters then we must be at the end of the
			// stream or at a delimiter character.
			if (tokenLength == 0) {
				// A lone delimiter such as '[' or '{' becomes a one-char token. End of stream here
				// throws instead of setting TYPE_EOF.
				if (source.peek() == -1) {
					throw new EOFException();
				}
				tokenBuffer[tokenLength++] = (char) source.read();
			}
		}
		// Try to convert a single token to a string object. Use a cached object
		// if available otherwise create a new one.
		if (tokenLength == 1) {
			// One-char tokens from '!' to '~' (95 chars) share cached strings, so repeated tokens
			// allocate nothing.
			int index = tokenBuffer[0] - '!';
			if (index >= 0 && index < 95) {
				if (NAME_CACHE[index] == null) {
					NAME_CACHE[index] = new String(tokenBuffer, 0, tokenLength);
				}
				setStringValue(NAME_CACHE[index]);
				return;
			}
		}
		setStringValue(new String(tokenBuffer, 0, tokenLength));
	}

	/**
	 * Read a literal string. The source is assumed to be pointing at an opening
	 * parenthesis. With extended "PostScript" syntax nested parens are counted
	 * and the string ends at the balancing paren; otherwise it ends at the
	 * first unescaped ')'. Backslash escapes are decoded by readChar.
	 */
	private void readLiteralString() throws Exception {
		// Eat the opening paren.
		source.read();
		// Without extended syntax the level never rises above 1, so the first unescaped ')' ends
		// the string.
		int nestLevel = 1;
		byte[] str = byteBuffer; // start with byte buffer
		bytesLength = 0; // reset this buffer

		// Read through string, finding balanced parens
		for (;;) {
			int ch = readChar();
			// Escaped parentheses come back from readChar with bit 0x20000 set, so they never
			// match here and do not change the level.
			if (extendedSyntax && ch == '(') {
				++nestLevel;
			} else if (ch == ')' && --nestLevel == 0) {
				break; // true only when last paren in balanced string is read
			}
			// Expand array by 256 bytes if needed - fill by char value
			if (bytesLength >= str.length) {
				byte[] tmp = new byte[str.length + 256];
				System.arraycopy(str, 0, tmp, 0, str.length);
				str = tmp;
			}
			// The byte cast keeps only the low 8 bits, which turns escaped chars back into the
			// plain char. An unterminated string ends with EOFException from readChar.
			str[bytesLength++] = (byte) ch;
		}
		// Create an exact size string and return the result.
		byte[] tmp = new byte[bytesLength];
		System.arraycopy(str, 0, tmp, 0, bytesLength);
		setBytesValue(tmp);
	}

	/**
	 * Read a single hex digit after skipping white space. Throws EOFException
	 * at end of stream and FontSyntaxException if no hex digit is found.
	 */
	private int readHexDigit() throws Exception {
		skipWhitespace();

		int ch = source.peek();
		int result;
		if (ch >= '0' && ch <= '9') {
			result = source.read() - '0';
		} else if (ch >= 'A' && ch <= 'F') {
			result = source.read() - 0x37;
		} else if (ch >= 'a' && ch <= 'f') {
			result = source.read() - 0x57;
		} else {
			if (ch == -1) {
				throw new EOFException();
			}
			throw new FontSyntaxException();
		}
		return result;
	}

	/**
	 * Read a name token. The source is at the slash. Reads until a delimiter
	 * is found or 127 characters have been read, decoding #xx sequences.
	 */
	private void readName() throws Exception {
		tokenLength = 0;

		source.read(); // skip slash
		// Maximum length of a name object is 127
		while (tokenLength < 127) {

			// Default - just copy one char
			if ((flags() & 0x0100) == 0) {
				// Chars without the name delimiter bit are copied as is. After 127 chars the name
				// is cut, and the rest stays in the stream as the next token.
				tokenBuffer[tokenLength++] = (char) source.read();
				continue;
			}
			// Any name delimiter other than '#', including end of stream, ends the name.
			if (source.peek() != '#') {
				break;
			}

			// Mapping char for #xx sequence. A 0x00 value is rejected.
			source.read();
			// White space may precede either digit because readHexDigit skips it. For example #41
			// gives 'A'.
			char c = (char) ((readHexDigit() << 4) + readHexDigit());
			if (c == '\0') {
				throw new FontSyntaxException();
			}
			tokenBuffer[tokenLength++] = c;
		}
		setNameValue(new String(tokenBuffer, 0, tokenLength));
	}

	/**
	 * Read a character from a string. Used by readLiteralString. Accepts
	 * following escaped characters: \b, \f, \n, \r, \t, \digit\digit\digit,
	 * and '\' followed by a linebreak (CR, LF or CR LF), in which case the
	 * backslash and the linebreak are skipped. Any other escaped character is
	 * returned with bit 0x20000 set.
	 */
	private int readChar() throws Exception {
		int ch;
		for (;;) {
			// Check we have found a backslash of some sort
			ch = source.read();
			if (ch == -1) {
				throw new EOFException();
			}
			if (ch != '\\') {
				return ch;
			}
			// A backslash before a line break is a continuation. Both are dropped and the loop
			// reads on.
			if (!skipLineBreak()) {
				return readEscape();
			}
		}
	}

	/**
	 * Skip over a line break. The source is assumed to be poised at what should
	 * be the first character of a line break.
	 */
	private boolean skipLineBreak() throws Exception {
		boolean result = false;

		// CR, LF and CR LF each count as one break. For LF CR only the LF is consumed.
		if (source.peek() == '\r') {
			source.read();
			result = true;
		}
		if (source.peek() == '\n') {
			source.read();
			result = true;
		}
		return result;
	}

	/**
	 * Read a hex string from the source (opening angle bracket already read
	 * from source). Reads up to two digits at a time. If only one digit is
	 * found before the closing '>', it is treated as the first digit of a
	 * two-char sequence, with the second digit set to zero. Throws if
	 * end-of-file or a non-hex char is found which is neither white space nor
	 * '>'.
	 */
	private byte[] readHexString() throws Exception {
		byte[] bytes = byteBuffer;
		bytesLength = 0;
		boolean endOfString = false;

		while (!endOfString) {
			// White space is allowed before every digit.
			skipWhitespace();
			if (source.peek() == '>') {
				source.read();
				break;
			}

			// Read a single hex digit - shift to upper nibble
			int firstHex = (readHexDigit()) << 4;
			skipWhitespace();
			// Read a single hex digit - separate from first hex digit
			int secondHex = 0;
			// An odd digit count pads the last digit with 0, e.g. <ABC> gives 0xAB 0xC0.
			if (source.peek() == '>') {
				source.read();
				endOfString = true;
			} else {
				secondHex = readHexDigit();
			}

			// Growth replaces only the local array, so byteBuffer stays at its original size for
			// later reads.
			if (bytesLength == bytes.length) {
				byte[] tmp = new byte[bytes.length + 1024];
				System.arraycopy(bytes, 0, tmp, 0, bytes.length);
				bytes = tmp;
			}

			bytes[bytesLength++] = (byte) (firstHex + secondHex);
		}
		// Create an exact size string and return the result.
		byte[] bytesSrc = bytes;
		bytes = new byte[bytesLength];
		System.arraycopy(bytesSrc, 0, bytes, 0, bytesLength);

		return bytes;
	}

	/**
	 * Read an object from the source. The initial white space should already be
	 * flushed so this method just calls the reader dictated by the next
	 * character: numbers (+,-,.,0-9), literal strings, names, hex strings or
	 * '<<', and other tokens.
	 */
	private void readObject() throws Exception {
		// Read a number
		if ((flags() & 0x40) != 0) {
			readNumber();
		} else {

			switch (source.peek()) {
			case '<':
				// Watch out for '<<' token
				readAngleBracket();
				break;
			case '(':
				readLiteralString();
				break;
			case '/':
				readName();
				break;
			case -1:
				// End of stream sets the type only, so the value fields keep the previous token's
				// data.
				tokenType = TYPE_EOF;
				break;
			default:
				readToken();
				break;
			}
		}
	}

	/**
	 * Called after a '\' was read and it is known that the next character is
	 * not a line break character (the source is positioned at the character
	 * after the '\'). Decodes the character if it is one of 'bfnrt' (see
	 * readChar), or an octal sequence of 1,2 or 3 octals; any other character
	 * is returned with bit 0x20000 set.
	 */
	private int readEscape() throws Exception {
		int result;

		if ((flags() & 0x08) != 0) {
			result = readOctalEscape();
		} else {
			int escapeChar = source.read();
			switch (escapeChar) {
			case -1:
				throw new EOFException();
			case 'b':
				result = 8;
				break;
			case 'f':
				result = 12;
				break;
			case 'n':
				result = 10;
				break;
			case 'r':
				result = 13;
				break;
			case 't':
				result = 9;
				break;
			default:
				// Other escapes such as \( \) \\ keep the char with bit 0x20000 set, so callers
				// can tell them from unescaped chars.
				result = 0x20000 | escapeChar;
			}
		}
		return result;
	}

	/**
	 * Read from an opening angle bracket. The source is assumed to be at '<'.
	 * A second consecutive '<' forms the '<<' delimiter, otherwise a hex
	 * string is read.
	 */
	private void readAngleBracket() throws Exception {
		source.read(); // skip opening <

		// Check if we are at '<<' delimiter.
		if (source.peek() == '<') {
			source.read();
			setStringValue("<<");
		} else {
			setBytesValue(readHexString());
		}
	}

	/**
	 * Read a number, storing it as an integer or a float depending on whether
	 * a period (or, with extended syntax, an exponent) is found. The source is
	 * at a digit, a period or a sign. "-|" is read as a string token.
	 */
	private void readNumber() throws Exception {
		boolean realFlag = false; // set true if object was read as real number
		boolean negative = false;
		boolean positiveExponent = true;
		// Keeps track of current digit
		int dotIndex = 0;
		// intPart is an int, so digit strings beyond its range wrap around.
		int intPart = 0;
		int realPart = 0;

		// A lone sign with no digits reads as the integer 0, and a lone '.' as the float 0.
		if (source.peek() == '-') {
			source.read(); // skip sign character

			// check if we have a -| token
			if (source.peek() == '|') {
				source.read(); // skip end
				setStringValue("-|");
				return;
			}

			// set flag so rest of number is inverted
			negative = true;
		} else if (source.peek() == '+') {
			source.read();
		}

		// The effect is to read an integer but continue multiplying by 10 and
		// increasing the dotIndex once a dot has been found
		while (true) {
			if (source.peek() >= '0' && source.peek() <= '9') {
				int digitValue = source.read() - '0';
				// Only the first 9 fraction digits are kept; later ones are read and dropped, so
				// dotIndex stays within POWERS_OF_TEN. For example "1.25" gives 1 + 25 * 0.01.
				if (realFlag) {
					// set maximum size of dot portion
					if (++dotIndex < 10) {
						realPart = (realPart * 10) + digitValue;
					} else {
						--dotIndex;
					}
				} else {
					intPart = (intPart * 10) + digitValue;
				}
				continue;
			}

			// A second dot ends the number and stays in the stream.
			if (source.peek() == '.') {
				// The first dot switches to reading the fraction.
				if (!realFlag) {
					source.read();
					realFlag = true;
					continue;
				}
			} else if (extendedSyntax && (source.peek() == 'E' || source.peek() == 'e')) {
				// scientific notation
				double exp = 0;
				// The exponent applies to the whole mantissa, e.g. "1.5e2" gives 1.5 * 100 = 150,
				// and the result is always a float.
				source.read();
				if (source.peek() == '-') {
					source.read();
					positiveExponent = false;
				} else if (source.peek() == '+') {
					source.read();
				}
				while (source.peek() >= '0' && source.peek() <= '9') {
					exp = exp * 10 + (source.peek() - '0');
					source.read();
				}
				exp = Math.pow(10.0, positiveExponent ? exp : -exp);
				double value = intPart + realPart * POWERS_OF_TEN[dotIndex];
				setFloatValue((float) ((negative ? -value : value) * exp));
				return;
			}

			if (realFlag) {
				double value = intPart + realPart * POWERS_OF_TEN[dotIndex];
				setFloatValue((float) (negative ? -value : value));
			} else {
				setIntValue(negative ? -intPart : intPart);
			}
			return;
		}
	}

	/**
	 * Read the next token from the stream.
	 */
	public void nextToken() throws Exception {
		// This clears the cached string so getString reflects the new token.
		cachedString = null;
		skipWhitespace();
		readObject();
	}

	/** Set value of float. */
	protected void setFloatValue(float value) {
		tokenType = TYPE_FLOAT;
		floatValue = value;
	}

	/** Set value of string. */
	protected void setStringValue(String value) {
		tokenType = TYPE_STRING;
		stringValue = value;
	}

	/** Set value of bytes. */
	protected void setBytesValue(byte[] value) {
		tokenType = TYPE_BYTES;
		bytesValue = value;
	}

	/** Get the type of the current token. */
	public int getType() {
		return tokenType;
	}
	
	
	/** Read until a token with a specified String is read, or until EOF. */
	public void seekToken(String tokenText) throws Exception {
		// On end of stream it returns with type TYPE_EOF, so callers must check getType. Integers
		// and floats never match.
		for (;;) {
			nextToken();
			switch (getType()) {
			case TYPE_EOF:
				return;
			case TYPE_BYTES:
				// Byte tokens are compared through getString.
				if (getString().equals(tokenText)) {
					return;
				}
				break;
			case TYPE_NAME:
				if (getName().equals(tokenText)) {
					return;
				}
				break;
			case TYPE_STRING:
				if (getStringValue().equals(tokenText)) {
					return;
				}
				break;
			default:
				break;
			}
		}
	}

	/** Read until endstream tag is found. */
	public void skipToEndstream() throws Exception {
		// The source ends up just past "endstream", or at end of stream if it never appears.
		int ch = source.read();
		int matched = 0;

		while (ch != -1) {
			if (ch == ENDSTREAM_BYTES[matched]) {
				if (++matched == ENDSTREAM_BYTES.length) {
					break;
				}
			} else {
				matched = ch == ENDSTREAM_BYTES[0] ? 1 : 0;
			}
			ch = source.read();
		}
	}

	/** Set the value of an integer. */
	protected void setIntValue(int value) {
		tokenType = TYPE_INT;
		intValue = value;
	}

	/** Set the value of a name. */
	protected void setNameValue(String value) {
		tokenType = TYPE_NAME;
		nameValue = value;
	}

	/** Get the buffer containing the token as a String. */
	public String getString() {
		// Cached until the next nextToken. TYPE_NONE and TYPE_EOF give null. Bytes are converted
		// with the platform default charset.
		if (cachedString == null) {
			switch (tokenType) {
			case TYPE_BYTES:
				cachedString = new String(bytesValue);
				break;
			case TYPE_INT:
				cachedString = Integer.toString(intValue, 10);
				break;
			case TYPE_FLOAT:
				cachedString = Float.toString(floatValue);
				break;
			case TYPE_NAME:
				// The slash is added only here. getName and seekToken's name match use the name
				// without it.
				cachedString = "/" + nameValue;
				break;
			case TYPE_STRING:
				cachedString = stringValue;
				break;
			}
		}
		return cachedString;
	}

	/** Get the name read from the buffer. */
	public String getName() {
		return nameValue;
	}

	/** Always returns true. */
	public boolean isReady() {
		return true;
	}

	/** Close the underlying source. */
	public void close() throws IOException {
		source.close();
	}

	/** Get the source of the lexer. */
	public PeekInputStream getSource() {
		return source;
	}

	/** Get the last number read as a float. */
	public float getNumber() {
		// Any type other than TYPE_INT returns floatValue, which may come from an earlier token.
		return (tokenType == TYPE_INT ? intValue : floatValue);
	}

	/** Get last string as a String. */
	public String getStringValue() {
		return stringValue;
	}

	/** Skip any white space and comments before the next token. */
	public void skipWhitespace() throws Exception {
		while (true) {
			if ((flags() & 0x02) != 0) {
				source.read();
			} else if (source.peek() == '%') {
				source.read(); // skip percent
				// skip to end of line
				while ((flags() & 0x10) == 0) {
					// A comment runs to CR, LF, NUL or end of stream. The break itself is left for
					// the white space branch.
					source.read();
				}
			} else {
				break;
			}
		}
	}

	/** Skip white space and delimiter characters. */
	public void skipToken() throws Exception {
		// Bits 0x0111 include '#' and end of stream, so the explicit -1 check is what stops the
		// loop at the end.
		while (((flags() & 0x0111) != 0)
				&& source.peek() != -1) {
			source.read();
		}
	}

	/** Get last bytes read. */
	public byte[] getBytes() {
		return bytesValue;
	}

	/** Get the last integer read. */
	public int getInt() {
		// Floats are rounded, e.g. 2.5 gives 3. Non-numeric types return the last integer read.
		return (tokenType == TYPE_FLOAT ? Math.round(floatValue) : intValue);
	}
}
