/*
 * Turns a vector of text runs into plain text, line positions, word positions or cleaned tokens.
 * Each public entry point sorts the shared runs vector in place by the runs' own ordering, then
 * merges neighbouring runs through TextRun.mergeRuns before reading their text. Full text and line
 * positions keep signed gaps between runs, while words merge with absolute gaps and are then
 * sliced at delimiter characters. Tokens are split from the assembled full text and lose trailing
 * periods and surrounding quotes.
 */
package com.solvalio.android.pdf.text;

import java.util.Collections;
import java.util.StringTokenizer;
import java.util.Vector;

public class TextAssembler {
	/**
	 * Appended after every merged line, so non-empty output always ends with one separator.
	 */
	private static final String lineSeparator = System.getProperty("line.separator"); //$NON-NLS-1$
	/**
	 * Characters that end a word in getWords and getTokens; a delimiter is never kept inside a
	 * word or token.
	 */
	private String wordDelimiters = " ,/;\n><():?&"; //$NON-NLS-1$

	/**
	 * The straight double quote is in both lists, so it is stripped from either end of a token.
	 */
	private char[] openingQuotes = new char[] { '"', '\u201C', '\u2018', '\u201A' };
	private char[] closingQuotes = new char[] { '"', '\u201D', '\u2019', '\u201B' };
	private String periodSuffix = "."; //$NON-NLS-1$

	/**
	 * Raw vector of TextRun objects; it is sorted in place, and mergeRuns changes the runs it
	 * merges into.
	 */
	private Vector runs;

	public TextAssembler(Vector runs) {
		this.runs = runs;
	}

	/**
	 * Linear scan over the small quote arrays.
	 */
	private boolean containsChar(char[] charAr, char theChar) {
		boolean result = false;
		for (int i = 0; i < charAr.length; i++) {
			if (charAr[i] == theChar) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	public String toText() {
		StringBuffer sb = new StringBuffer();
		if (runs != null) {
			Collections.sort(runs);
			appendText(runs, sb);
		}
		return sb.toString();
	}

	public void appendText(Vector lines, StringBuffer s) {
		// With preserveSpaces true a negative gap stays negative and so is always small enough to
		// join; lines here therefore absorb runs that start before the previous one ends.
		Vector mergedLines = TextRun.mergeRuns(lines, true);
		for (int i = 0; i < mergedLines.size(); ++i) {
			s.append(((TextRun) mergedLines.get(i)).getText());
			s.append(lineSeparator);
		}
	}

	public Vector getRunTexts() {
		Vector result = new Vector();
		if (runs != null) {
			Collections.sort(runs);
			
			Vector lines = TextRun.mergeRuns(runs, true);
			for (int i = 0; i < lines.size(); ++i) {
				result.add(((TextRun) lines.get(i)).toPosition());
			}
		}
		return result;
	}
	
	/**
	 * Uses absolute gaps when merging, then slices each merged run at delimiters. Example: "a, b"
	 * hits delimiters at 1 and 2, producing slices (0,1) "a" and (3,4) "b"; consecutive delimiters
	 * give no empty word.
	 */
	public Vector getWords() {
		Vector result = new Vector();
		
		if (runs != null) {
			Collections.sort(runs);

			Vector mergedRuns = TextRun.mergeRuns(runs, false);
			for (int i = 0; i < mergedRuns.size(); i++) {
				TextRun tr = (TextRun) mergedRuns.get(i);
				String text = tr.getText();
				int start = 0;
				int index = 0;
				while (index < text.length()) {
					if (wordDelimiters.indexOf(text.charAt(index)) != -1) {
						if (index != start)
							result.add(tr.slice(start, index).toPosition());
						start = ++index;
					} else {
						++index;
					}
				}
				if (index != start)
					result.add(tr.slice(start, index).toPosition());
			}
		}
		return result;
	}
	
	public Vector getTokens() {
		Vector result = new Vector();
		
		if (runs != null) {
			Collections.sort(runs);

			StringBuffer sb = new StringBuffer();
			appendText(runs, sb);
			
			StringTokenizer st = new StringTokenizer(sb.toString(), wordDelimiters, false);
			while (st.hasMoreElements()) {
				String nextToken = st.nextElement().toString();
				// Example: "end.." loses both periods; a token made only of periods, quotes or
				// both becomes empty and is skipped below.
				while (nextToken.length() > 0 && nextToken.endsWith(periodSuffix)) {
					nextToken = nextToken.substring(0, nextToken.length() - 1);
				}
				while (nextToken.length() > 0 && containsChar(openingQuotes, nextToken.charAt(0))) {
					nextToken = nextToken.substring(1);
				}
				while (nextToken.length() > 0 && containsChar(closingQuotes, nextToken.charAt(nextToken.length() - 1))) {
					nextToken = nextToken.substring(0, nextToken.length() - 1);
				}
				if (nextToken.length() >= 1) {
					result.add(nextToken);
				}
			}
		}
		return result;
	}

}
