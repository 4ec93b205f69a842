/*
 * Stand-in for the harness's com.sun.javatest.Parameters, a test run's settings; this project only
 * names the type.
 */
package com.sun.javatest;

public interface Parameters {
}
