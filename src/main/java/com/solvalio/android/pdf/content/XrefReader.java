/*
 * Builds a cross-reference table by scanning a whole stream for object headers. Each "number
 * number obj" sequence becomes an entry keyed by object number and generation, with a
 * SoftObjectCache pointed at the offset of the first number. The xref and startxref keywords
 * record offsets, and each trailer dictionary is parsed and merged. readToken and readObjectHeader
 * reuse one instance of each token class, so a token holds only until the next read. A null token
 * means an unrecognised token was skipped.
 */
package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.IndirectReference;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.parser.PeekInputStream;

import java.io.IOException;

public class XrefReader
{
	private static final byte[] objKeyword = "obj".getBytes(); // $NON-NLS-1$
	private static final byte[] xrefKeyword = "xref".getBytes(); // $NON-NLS-1$
	private static final byte[] trailerKeyword = "trailer".getBytes(); // $NON-NLS-1$
	private static final byte[] startxrefKeyword = "startxref".getBytes(); // $NON-NLS-1$
	
	private EofMarker EOF_MARKER = new EofMarker();
	private IntegerToken intToken = new IntegerToken();
	private KeywordToken keywordToken = new KeywordToken();
	private XrefEntryToken xrefEntryToken = new XrefEntryToken();
	
	private void copyEntry(PdfDictionary target, PdfDictionary src, String key) throws PDFException
	{
		// Keys that src lacks leave target unchanged.
		PdfObject value = src.getDirect(key);
		if (value != null) {
			if (value instanceof PdfStream)
				((PdfStream)value).takeDocumentOf(target);
			target.put(key, value);
		}
		
	}
	
	private void skipWhitespace(PeekInputStream in) throws IOException
	{
		// Skips the rest of the current token, up to the next whitespace character.
		for (int ch = in.read(); ch != -1; ch = in.read()) {
			// The whitespace byte that ends the loop is consumed as well.
			if (PdfCharacters.CHAR_CLASS[ch] == 1)
				break;
		}
	}
	
	private void mergeTrailer(XrefTable xref, PdfDictionary trailer) throws PDFException
	{		
		// The first trailer found is kept whole. Each later one overrides only Size, Root,
		// Encrypt, Info and ID, while any other keys of the first stay.
		if (xref.trailer == null) {
			xref.trailer = trailer;
		} else {
			copyEntry(xref.trailer, trailer, "Size");
			copyEntry(xref.trailer, trailer, "Root");
			copyEntry(xref.trailer, trailer, "Encrypt");
			copyEntry(xref.trailer, trailer, "Info");
			copyEntry(xref.trailer, trailer, "ID");
		}
	}
	
	private boolean matchKeyword(PeekInputStream in, byte[] keyword) throws IOException
	{
		// The caller has already consumed keyword[0], so comparison starts at index 1. For "xref"
		// after 'x', reading 'r', 'e' and 'f' brings i to 4 and matches. A mismatching byte is
		// consumed, and bytes after the keyword are not examined.
		boolean matches = true;
		int ch = in.read();
		
		if (ch < 0)
			return false;
		
		int i = 1;
		while ((byte)ch == keyword[i]) {
			i++;
			if (i >= keyword.length)
				break;
			ch = in.read();
		}
		
		if (i < keyword.length)
			matches = false;
		
		return matches;
	}
	
	/**
	 * Gives the decimal number after any whitespace and comments, as in "startxref 1234" giving
	 * 1234. It returns -1 if the stream ends first, if the token does not start with a digit, or
	 * if a non-digit appears before whitespace; in that last case the rest of the token is
	 * skipped.
	 */
	private long readNumber(PeekInputStream in) throws IOException
	{
		int ch = PdfCharacters.skipWhitespaceAndComments(in);
		if (ch == PdfCharacters.TOKEN_EOF)
			return -1;
		
		if (ch < '0' || ch > '9')
			return -1;
		
		long number = ch - '0';
		
		while (true) {
			ch = in.read();
			if (ch == -1)
				break;
			int ct = PdfCharacters.CHAR_CLASS[ch];
			if (ct == 1) {
				break;
			} else if (ch >= '0' && ch <= '9') {
				number = number * 10 + (ch - '0');
			} else {
				skipWhitespace(in);
				return -1;
			}
		}
		
		return number;
		
	}

	private Object readObjectHeader(PeekInputStream in) throws IOException
	{
		// Expects an integer, an integer and then the obj keyword. Any other token in one of those
		// places is returned, which is how keywords and EOF_MARKER reach parseXref, and a skipped
		// token restarts the search. For "12 0 obj", the entry holds number 12, generation 0 and
		// the offset of the '1'.
		while (true) {
			// object number
			Object token = readToken(in);
			if (token == null)
				continue;
			if (!(token instanceof IntegerToken))
				return token;
			
			// These are copied out now because the next readToken overwrites the shared intToken.
			int objectNumber = ((IntegerToken)token).value;
			long objectOffset = ((IntegerToken)token).offset;
			
			// object generation
			token = readToken(in);
			if (token == null)
				continue;
			if (!(token instanceof IntegerToken))
				return token;
			
			int objectGeneration = ((IntegerToken)token).value;

			token = readToken(in);
			if (token == null)
				continue;
			
			if (!(token instanceof KeywordToken))
				return token;
			
			KeywordToken kw = (KeywordToken)token;
			if (kw.keyword != objKeyword)
				return kw;
			
			xrefEntryToken.objectNumber = objectNumber;
			xrefEntryToken.generation = objectGeneration;
			xrefEntryToken.offset = objectOffset;
			
			return xrefEntryToken;
		}
	}
	
	private Object readToken(PeekInputStream in) throws IOException
	{
		int ch = PdfCharacters.skipWhitespaceAndComments(in);
		
		if (ch == PdfCharacters.TOKEN_EOF)
			return EOF_MARKER;
		
		// numbers
		long tokenOffset = in.getPosition() - 1; 
		// tokenOffset is where the token's first byte sits, since skipWhitespaceAndComments has
		// already consumed it. An %%EOF comment arrives as EOF_FOUND, matches none of the cases
		// below, and is skipped, so scanning continues past it.
		if (ch >= '0' && ch <= '9') {
			intToken.offset = tokenOffset;
			intToken.value = ch - '0';
			
			while (true) {
				ch = in.read();
				if (ch == -1)
					break;
				int ct = PdfCharacters.CHAR_CLASS[ch];
				if (ct == 1) {
					break;
				} else if (ch >= '0' && ch <= '9') {
					intToken.value = intToken.value * 10 + (ch - '0');
				} else {
					skipWhitespace(in);
					return null;
				}
			}
			
			return intToken;
		} else if (ch == 'x') {
			if (matchKeyword(in, xrefKeyword)) {
				keywordToken.keyword = xrefKeyword;
				keywordToken.offset = tokenOffset;
				return keywordToken;
			}
		} else if (ch == 't') {
			if (matchKeyword(in, trailerKeyword)) {
				keywordToken.keyword = trailerKeyword;
				keywordToken.offset = tokenOffset;
				return keywordToken;
			}
		} else if (ch == 'o') {
			if (matchKeyword(in, objKeyword)) {
				keywordToken.keyword = objKeyword;
				keywordToken.offset = tokenOffset;
				return keywordToken;
			}
		} else if (ch == 's') {
			// For startxref, the offset stored is the number that follows the keyword, not the
			// keyword's own position.
			if (matchKeyword(in, startxrefKeyword)) {
				long startxrefOffset = readNumber(in);
				if (startxrefOffset != -1) {
					keywordToken.keyword = startxrefKeyword;
					keywordToken.offset = startxrefOffset;
				}
				return keywordToken;
			}
		}
		
		skipWhitespace(in);
		
		return null;
	}
	
	/**
	 * The whole stream is read up to its end. maxObjectNumber tracks the highest object number
	 * seen. A later xref or startxref overwrites the offset from an earlier one.
	 */
	public synchronized XrefTable parseXref(PDFObjectStore document, PeekInputStream in) throws IOException, PDFException
	{		
		XrefTable xref = new XrefTable();
		
		while (true) {
			Object token = readObjectHeader(in);
			if (token instanceof EofMarker)
				break;
			
			if (token instanceof XrefEntryToken) {
				XrefEntryToken et = (XrefEntryToken)token;
				xref.entries.put(new IndirectReference(document, et.objectNumber, et.generation), new SoftObjectCache(et.offset));
				xref.maxObjectNumber = et.objectNumber > xref.maxObjectNumber ? et.objectNumber : xref.maxObjectNumber; 
			} else if (token instanceof KeywordToken) {
				KeywordToken kt = (KeywordToken)token;
				if (kt.keyword == xrefKeyword) {
					xref.xrefOffset = kt.offset;
				} else if (kt.keyword == trailerKeyword) {
					// The dictionary is parsed from the position just after the trailer keyword; a
					// result that is not a dictionary is ignored.
					PdfObject trailer = ContentParser.parseStandaloneObject(in, document);
					if (trailer instanceof PdfDictionary)
						mergeTrailer(xref, (PdfDictionary)trailer);
				} else if (kt.keyword == startxrefKeyword) {
					xref.startXrefOffset = kt.offset;
				}
			}
		}
		
		return xref;
	}
	
	private class KeywordToken
	{
		private byte[] keyword;
		private long offset;
	}
	
	private class IntegerToken
	{
		private int value;
		private long offset;
	}
	
	private class XrefEntryToken
	{
		private int objectNumber;
		private int generation;
		private long offset;
	};
	
	/**
	 * Returned at the end of the stream, as a distinct object, because null already means a
	 * skipped token.
	 */
	private class EofMarker
	{
		
	}
}
