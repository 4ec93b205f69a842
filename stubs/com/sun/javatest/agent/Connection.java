/*
 * Stand-in for the harness's com.sun.javatest.agent.Connection: a two-way byte stream between the
 * harness and an agent.
 */
package com.sun.javatest.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Connection {
    String getName();
    InputStream getInputStream() throws IOException;
    OutputStream getOutputStream() throws IOException;
    void close() throws IOException;
    boolean isClosed();

    /**
     * Blocks until the other end closes the connection or the timeout, in milliseconds, expires.
     */
    void waitUntilClosed(int timeout) throws InterruptedException;
}
