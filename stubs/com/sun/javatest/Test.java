/*
 * Stand-in for the harness's com.sun.javatest.Test interface.
 */
package com.sun.javatest;

import java.io.PrintWriter;

public interface Test {
    Status run(String[] args, PrintWriter log, PrintWriter ref);
}
