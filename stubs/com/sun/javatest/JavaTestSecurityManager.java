/*
 * Stand-in for the harness's com.sun.javatest.JavaTestSecurityManager. It installs nothing: the
 * JVM's SecurityManager is deprecated for removal, and this project's programs run without one.
 */
package com.sun.javatest;

public class JavaTestSecurityManager {
    public static void install() {
    }
}
