/*
 * Stand-in for the harness's javasoft.sqe.javatest.Test, an older test interface with its own
 * Status.
 */
package javasoft.sqe.javatest;

import java.io.PrintWriter;

public interface Test {
    Status run(String[] args, PrintWriter log, PrintWriter ref);
}
