/*
 * Stand-in for the harness's com.sun.javatest.util.WriterStream: an OutputStream onto a Writer.
 * Bytes are decoded with the platform charset as they come; close() flushes the writer but leaves
 * it open, since callers go on writing to it.
 */
package com.sun.javatest.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class WriterStream extends OutputStream {
    private final Writer writer;

    public WriterStream(Writer writer) {
        this.writer = writer;
    }

    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        writer.write(new String(b, off, len));
    }

    public void flush() throws IOException {
        writer.flush();
    }

    public void close() throws IOException {
        flush();
    }
}
