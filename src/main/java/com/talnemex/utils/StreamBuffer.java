/*
 * Growable byte buffer on top of ByteArrayOutputStream. It adds bulk reading from an InputStream,
 * ASCII string writes and direct access to the backing array. Only the first size() bytes of
 * getBuffer() are valid.
 */
package com.talnemex.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamBuffer extends ByteArrayOutputStream {

    private static final int CB_CHUNK = 4096;
    private static final int CB_MAXALLOC = 256*1024;

    public StreamBuffer(int length) {
        // A length of zero or less falls back to 4096 bytes.
        super(length > 0 ? length : CB_CHUNK);
    }

    private void checkBufferSpace(int numBytes) {
        int dwFree = buf.length - count - numBytes;
        
        if (dwFree < 0) {
            dwFree = -dwFree;
            // Growth is the larger of the shortfall and the current length clamped to
            // 4096..262144. Example: length 10000, count 9990, 20 bytes needed gives a shortfall
            // of 10, so the array grows by 10000 to 20000.
            int dwGrow = buf.length < CB_CHUNK ? CB_CHUNK :
                ( buf.length > CB_MAXALLOC ? CB_MAXALLOC : buf.length );
            if (dwGrow < dwFree) dwGrow = dwFree;
            byte newBuf[] = new byte[buf.length + dwGrow];
            System.arraycopy(buf, 0, newBuf, 0, buf.length);
            buf = newBuf;
        }
    }
    
    public byte[] getBuffer() {
        return buf;
    }

    public int read(InputStream in) throws IOException {
        int cb;
        int total = 0;

        while(true) {
            // Guarantees at least one free byte, so read never gets a zero-length range. The loop
            // ends only at end of stream, and the return value is the number of bytes added by
            // this call.
            checkBufferSpace(1);
            if ((cb = in.read(buf, count, buf.length-count)) < 0) {
                return total;
            }
            total += cb;
            count += cb;
        }
    }

    public void writeASCII(String s) throws IOException {
        final int n = s.length();
        checkBufferSpace(n);
        // This String.getBytes overload keeps only the low 8 bits of each char, so non-ASCII text
        // is not encoded faithfully.
        s.getBytes(0, n, buf, count);
        count += n;
    }

}
