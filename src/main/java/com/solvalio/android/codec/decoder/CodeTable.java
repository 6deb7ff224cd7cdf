package com.solvalio.android.codec.decoder;

/**
 * The codes of a Huffman table, in table order; with an end marker the last code ends the data.
 */
public class CodeTable {
	/**
	 * This tells whether the last entry of codes ends the data instead of giving a value.
	 */
	public boolean hasEndMarker;
	public CodeDef[] codes;

	public CodeTable(boolean hasEndMarker, CodeDef[] codes) {
		this.hasEndMarker = hasEndMarker;
		this.codes = codes;
	}
}
