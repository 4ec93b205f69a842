/*
 * Stand-in for the harness's com.sun.javatest.TestResult; this project only names the type.
 */
package com.sun.javatest;

public class TestResult {
}
