/*
 * Streams the bytes from offset up to offset+len-1 of a byte array, reading the array in place.
 */
package com.solvalio.android.pdfViewer.fonts.charstring;

import java.io.IOException;
import java.io.InputStream;

public class ByteRangeInputStream extends InputStream{

    private byte[] data;
    private int position, limit;

    public ByteRangeInputStream (byte[] data, int offset, int len) {
        this.data = data;
        position = offset;
        limit = offset+len;
    }

    @Override
    public int available() throws IOException {
        return limit - position;
    }

    @Override
    public int read() throws IOException {
        // Masking turns byte 0xFF into 255, so it cannot be mistaken for the -1 end marker.
        return (position < limit ? (data[position++]&0xFF) : -1);
    }
}
