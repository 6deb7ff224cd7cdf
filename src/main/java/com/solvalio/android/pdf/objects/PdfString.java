package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.parser.PdfWriter;
import com.solvalio.android.pdf.security.PdfEncryption;
import com.solvalio.android.pdfViewer.fonts.encodings.GlyphEncoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A string: its bytes as in the file (decrypted), and whether it was written as a literal (...)
 * or as hex <...>. As text, the bytes are UTF-16BE after a byte order mark, else PDFDocEncoding.
 */
public class PdfString extends PdfObject
{
	public static final int LITERAL = 0;
	public static final int HEX = 1;

	private static final GlyphEncoding DOC_ENCODING = GlyphEncoding.findByName("PDFDocEncoding");
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	private byte[] bytes;
	private final int mode;

	public PdfString(byte[] raw)
	{
		this(raw, LITERAL);
	}

	public PdfString(byte[] raw, int mode)
	{
		bytes = raw;
		this.mode = mode;
	}

	/**
	 * A text string: PDFDocEncoding when every character has a code there, else UTF-16BE with
	 * a byte order mark.
	 */
	public PdfString(String text)
	{
		mode = LITERAL;
		// A null result means some character has no PDFDocEncoding code.
		byte[] b = DOC_ENCODING.encode(text, true);
		if (b == null) {
			byte[] utf = text.getBytes(StandardCharsets.UTF_16BE);
			b = new byte[utf.length + 2];
			// FE FF is the byte order mark getString looks for, so "中" becomes FE FF 4E 2D.
			b[0] = (byte) 0xfe;
			b[1] = (byte) 0xff;
			System.arraycopy(utf, 0, b, 2, utf.length);
		}
		bytes = b;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	/**
	 * Each byte as a character code 0 to 255, as fonts map them.
	 */
	public char[] getChars()
	{
		char[] c = new char[bytes.length];
		for (int i = 0; i < c.length; i++)
			c[i] = (char) (bytes[i] & 0xff);
		return c;
	}

	public String getString()
	{
		// Only a leading FE FF marks UTF-16BE; any other bytes are PDFDocEncoding.
		if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff)
			return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
		return new String(DOC_ENCODING.decodeBytes(bytes));
	}

	/**
	 * The string in PDF syntax, "(...)" or "<...>" as it was made (delimited), or its bare hex
	 * digits.
	 */
	public byte[] encode(boolean delimited)
	{
		// Output without delimiters is always hex, whatever the mode.
		if (!delimited || mode == HEX) {
			StringBuilder sb = new StringBuilder(bytes.length * 2 + 2);
			if (delimited)
				sb.append('<');
			for (byte b : bytes)
				sb.append(HEX_DIGITS[(b >> 4) & 15]).append(HEX_DIGITS[b & 15]);
			if (delimited)
				sb.append('>');
			return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
		}
		// ISO-8859-1 maps each byte to the char of the same value, so every byte survives. Octal
		// is off here, so other bytes stay raw.
		return escape(new String(bytes, StandardCharsets.ISO_8859_1), true, false).getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Escapes \ ( ) and line ends for a literal string; delimited adds the parentheses, octal
	 * writes every other byte outside 0x20 to 0x7E as \ddd.
	 */
	public static String escape(String s, boolean delimited, boolean octal)
	{
		StringBuilder sb = new StringBuilder(s.length() + 8);
		if (delimited)
			sb.append('(');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\':
			case '(':
			case ')':
				// These are escaped so that unbalanced parentheses cannot end the string early.
				sb.append('\\').append(c);
				break;
			case '\n':
				// Line ends are escaped because a reader turns a raw CR or CR LF in a literal into
				// one LF.
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			default:
				if (octal && (c < 0x20 || c > 0x7e))
					sb.append('\\').append(Integer.toOctalString(0x200 | (c & 0xff)).substring(1));
				else
					sb.append(c);
			}
		}
		if (delimited)
			sb.append(')');
		return sb.toString();
	}

	@Override
	public PdfObject copy()
	{
		// Cloned, so changes made through getBytes on one string do not show in the other.
		return new PdfString(bytes.clone(), mode);
	}

	@Override
	public void decrypt(PdfEncryption enc, int objNum, int gen) throws PDFException
	{
		try {
			// Each call decrypts the current bytes again, so it must run only once for a string
			// that was read.
			bytes = enc.getCryptFilter().decryptBytes(objNum, gen, bytes);
		} catch (IOException e) {
			throw new PDFException("Cannot decrypt string", e);
		}
	}

	/**
	 * An encrypted string is written as hex, since its bytes are binary.
	 */
	@Override
	public void write(PdfWriter out, PdfEncryption enc, int objNum, int gen) throws IOException
	{
		// With objNum -1, as for a direct object like the trailer, the string is written plain.
		if (enc != null && objNum >= 0) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			enc.getCryptFilter().writeCipherOutput(objNum, gen, bytes, os);
			out.write(new PdfString(os.toByteArray(), HEX).encode(true));
		} else {
			out.write(encode(true));
		}
	}

	@Override
	public String toString()
	{
		return getString();
	}
}
