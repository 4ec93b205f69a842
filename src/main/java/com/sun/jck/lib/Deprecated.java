/*
 * Wraps an OutputStream in a PrintStream while keeping the deprecation warning suppression
 * confined to one method.
 */
package com.sun.jck.lib;

import java.io.OutputStream;
import java.io.PrintStream;

/**
  * Define utility methods which hide the use of deprecated APIs.
  */
class Deprecated {
    @SuppressWarnings("deprecation")
    static PrintStream createPrintStream(OutputStream out) {
        return new PrintStream(out);
    }
}
