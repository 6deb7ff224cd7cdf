/*
 * Records byte ranges to replace and rebuilds a byte array with them. addPatch queues each range,
 * and applyPatches sorts them by start offset and copies the input around them into a new buffer.
 * With no patches the input array itself is returned.
 */
package com.solvalio.android.pdfViewer.render;

import com.solvalio.android.pdf.parser.ByteArrayBuffer;

import java.util.Collections;
import java.util.Vector;

/**
 * Collects byte range replacements and applies them to a byte array.
 */
public class PatchedBytes {
	private Vector patches;
	
	/**
	 * Patches compare by start offset only, so two with equal starts rank as equal.
	 */
	private static class Patch implements Comparable {
		int start;
		int end;
		byte[] data;
		
		public Patch(int start, int end, byte[] data){
			this.start = start;
			this.end = end;
			this.data = data;
		}

		@Override
		public int compareTo(Object o){
			Patch p = (Patch)o;
			if (start > p.start)
				return 1;
			if (start < p.start)
				return -1;
			return 0;
		}
	}
	
	public void addPatch(int start, int end, byte[] data){
		if (patches == null)
			patches = new Vector();
		patches.add(new Patch(start, end, data));
	}
	
	/**
	 * Turns true on the first addPatch and stays true.
	 */
	public boolean hasPatches(){
		return patches != null;
	}
	
	public byte[] applyPatches(byte[] in){
		if (patches == null || patches.size() == 0)
			return in;
		
		// The single forward cursor p relies on ascending start order.
		Collections.sort(patches);
		
		ByteArrayBuffer b = new ByteArrayBuffer();
		int p = 0;
		for (int i=0; i<patches.size(); i++){
			Patch ph = (Patch)patches.get(i);
			b.append(in, p, ph.start - p + 1);
			b.append(ph.data);
			p = ph.end;
		}
		// Copies the input that follows the last patch's end.
		if (p < in.length){
			b.append(in, p, in.length - p);
		}
		
		in = b.toByteArray();
		
		return in;
	}
}
