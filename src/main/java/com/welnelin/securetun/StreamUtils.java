package com.welnelin.securetun;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** Reads the tunnel's chunks: a hex length, CRLF, then exactly that many bytes. */
public class StreamUtils {

    /** The hex length up to CRLF, or -1 when the stream ends before any byte. */
    static int readChunkSize(InputStream is) throws IOException {
        StringBuilder hex = new StringBuilder();
        int c;
        // LF ends the size and every CR is dropped. Example: "1a\r\n" gives 26.
        while ((c = is.read()) != '\n') {
            if (c == -1) {
                // -1 only means a clean end between chunks. An end in the middle of a size line is
                // an error.
                if (hex.length() == 0) return -1;
                throw new EOFException("end of stream in a chunk size");
            }
            if (c != '\r') hex.append((char) c);
        }
        return Integer.parseInt(hex.toString(), 16);
    }

    static byte[] readFully(InputStream is, int size) throws IOException {
        byte[] buffer = new byte[size];
        int offset = 0;
        while (offset < size) {
            // read() may return fewer bytes than asked for, so the loop runs until size is
            // reached. A size of 0 reads nothing.
            int read = is.read(buffer, offset, size - offset);
            if (read == -1) throw new EOFException("end of stream in a chunk");
            offset += read;
        }
        return buffer;
    }
}
