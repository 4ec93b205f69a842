/*
 * Stand-in for the harness's javasoft.sqe.harness.Test, an older test interface that writes to
 * PrintStreams.
 */
package javasoft.sqe.harness;

import java.io.PrintStream;

public interface Test {
    Status run(String[] args, PrintStream log, PrintStream ref);
}
