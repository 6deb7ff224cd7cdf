package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.parser.PdfAppearance;
import com.solvalio.android.pdf.security.PdfEncryption;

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

	/**
	 * PDFDocEncoding where it differs from ISO Latin-1: the codes 0x18 to 0x1F and 0x80 to 0xA0
	 * (0x9F and 0xAD are undefined).
	 */
	private static final String DOC_18 = "\u02d8\u02c7\u02c6\u02d9\u02dd\u02db\u02da\u02dc";
	private static final String DOC_80 = "\u2022\u2020\u2021\u2026\u2014\u2013\u0192\u2044\u2039\u203a\u2212\u2030\u201e\u201c\u201d\u2018"
			+ "\u2019\u201a\u2122\ufb01\ufb02\u0141\u0152\u0160\u0178\u017d\u0131\u0142\u0153\u0161\u017e\ufffd\u20ac";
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
		byte[] b = new byte[text.length()];
		for (int i = 0; i < text.length(); i++) {
			int code = docCode(text.charAt(i));
			if (code < 0) {
				byte[] utf = text.getBytes(StandardCharsets.UTF_16BE);
				b = new byte[utf.length + 2];
				b[0] = (byte) 0xfe;
				b[1] = (byte) 0xff;
				System.arraycopy(utf, 0, b, 2, utf.length);
				break;
			}
			b[i] = (byte) code;
		}
		bytes = b;
	}

	private static int docCode(char c)
	{
		if (c < 0x18 || (c >= 0x20 && c < 0x7f) || (c > 0xa0 && c <= 0xff && c != 0xad))
			return c;
		int i = DOC_18.indexOf(c);
		if (i >= 0)
			return 0x18 + i;
		i = DOC_80.indexOf(c);
		return i >= 0 && c != '\ufffd' ? 0x80 + i : -1;
	}

	private static char docChar(int b)
	{
		if (b >= 0x18 && b < 0x20)
			return DOC_18.charAt(b - 0x18);
		if (b >= 0x80 && b <= 0xa0)
			return DOC_80.charAt(b - 0x80);
		return (char) b;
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
		if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff)
			return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
		StringBuilder sb = new StringBuilder(bytes.length);
		for (byte b : bytes)
			sb.append(docChar(b & 0xff));
		return sb.toString();
	}

	/**
	 * The string in PDF syntax, "(...)" or "<...>" as it was made (delimited), or its bare hex
	 * digits.
	 */
	public byte[] encode(boolean delimited)
	{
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
				sb.append('\\').append(c);
				break;
			case '\n':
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
		return new PdfString(bytes.clone(), mode);
	}

	@Override
	public void decrypt(PdfEncryption env, int objNum, int gen) throws PDFException
	{
		try {
			bytes = env.getCryptFilter().decryptBytes(objNum, gen, bytes);
		} catch (IOException e) {
			throw new PDFException("Cannot decrypt string", e);
		}
	}

	/**
	 * An encrypted string is written as hex, since its bytes are binary.
	 */
	@Override
	public void write(PdfAppearance out, PdfEncryption enc, int objNum, int gen) throws IOException
	{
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
