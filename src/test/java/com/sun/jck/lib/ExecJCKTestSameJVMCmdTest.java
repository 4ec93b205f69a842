/*
 * Runs ExecJCKTestSameJVMCmd in this JVM on small test classes and checks the Status it returns
 * and the text that reaches the log and ref writers. The classes cover each supported entry point:
 * the two older Test interfaces (one writing to PrintStreams), com.sun.javatest.Test, and a class
 * with a static run(String[], PrintStream) method. Most of them pass with no argument and fail
 * with one, so a test picks the outcome by adding "fail". The tests also cover the -loadDir and
 * -repeat options and classes that cannot be run. DatagramAgentTest reuses V3 and
 * compileOnlyThere.
 */
package com.sun.jck.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.javatest.Status;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;
import org.junit.Test;

public class ExecJCKTestSameJVMCmdTest {
    /**
     * JUnit makes a new instance for each test method, so log and ref start empty in each test but
     * collect the output of every run within it.
     */
    private final StringWriter log = new StringWriter();
    private final StringWriter ref = new StringWriter();

    /** Runs the command; the test classes below fail when they are given any argument. */
    private Status run(String... args) {
        return new ExecJCKTestSameJVMCmd().run(args, new PrintWriter(log, true), new PrintWriter(ref, true));
    }

    public static class V1 implements javasoft.sqe.harness.Test {
        public javasoft.sqe.harness.Status run(String[] args, PrintStream log, PrintStream ref) {
            log.println("v1 log");
            ref.println("v1 ref");
            // The type is the argument count: no argument gives 0, passed, and "fail" gives 1,
            // failed. Passing leaves the reason empty, which is why the test expects plain
            // "Passed.".
            return new javasoft.sqe.harness.Status(args.length, args.length == 0 ? "" : "v1 fails");
        }
    }

    public static class V2 implements javasoft.sqe.javatest.Test {
        public javasoft.sqe.javatest.Status run(String[] args, PrintWriter log, PrintWriter ref) {
            log.println("v2 log");
            ref.println("v2 ref");
            // Same rule as V1: the status type equals args.length.
            return new javasoft.sqe.javatest.Status(args.length, "v2");
        }
    }

    public static class V3 implements com.sun.javatest.Test {
        public Status run(String[] args, PrintWriter log, PrintWriter ref) {
            log.println("v3 log");
            ref.println("v3 ref");
            return new Status(args.length, "v3");
        }
    }

    public static class Simple {
        public static int run(String[] args, PrintStream log) {
            log.println("simple log");
            // No argument returns exit code 0 and any argument returns 2, which the test expects
            // the command to report as FAILED.
            return args.length == 0 ? 0 : 2;
        }
    }

    /** Passes on its first run and fails on every later one. */
    public static class Flaky implements com.sun.javatest.Test {
        /**
         * Static, so the count carries over between runs and between tests; the repeat test sets
         * it to 0 before use.
         */
        static int runs;
        public Status run(String[] args, PrintWriter log, PrintWriter ref) {
            // The first call sees 0 and passes, and every later call fails. Under -repeat 3, run 1
            // passes and run 2 fails, which is the repetition the expected message names.
            return new Status(runs++ == 0 ? Status.PASSED : Status.FAILED, "");
        }
    }

    /** Compiles a test class OnlyThere, which prints "there" and passes, into a new folder. */
    public static File compileOnlyThere() throws Exception {
        // A fresh temporary folder keeps OnlyThere off the test class path, so only an explicit
        // load from this folder can find it.
        File dir = Files.createTempDirectory("classes").toFile();
        String src = "public class OnlyThere { public static int run(String[] a, java.io.PrintStream log) { log.println(\"there\"); return 0; } }";
        // The URI must end in OnlyThere.java, because javac requires a public class to sit in a
        // file of the same name.
        JavaFileObject file = new SimpleJavaFileObject(URI.create("string:///OnlyThere.java"), JavaFileObject.Kind.SOURCE) {
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return src;
            }
        };
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // call() returns true only when compilation succeeds, so a compile error fails the calling
        // test here rather than later at load time.
        assertTrue(javac.getTask(null, null, null, List.of("-d", dir.getPath()), null,
                                 Collections.singletonList(file)).call());
        return dir;
    }

    @Test
    public void runsATestClassAndReportsItsStatus() {
        Status s = run(V3.class.getName());
        assertEquals(Status.PASSED, s.getType());
        assertEquals("Passed. v3", s.toString());
        assertEquals("v3 ref", ref.toString().trim());
    }

    @Test
    public void javatestAdapterPassesAndFails() {
        assertEquals(Status.PASSED, run(V2.class.getName()).getType());
        assertEquals(Status.FAILED, run(V2.class.getName(), "fail").getType());
        // Both runs write to the same log. Trimming drops the final newline, so the expectation
        // leaves no room for any other log lines between the two runs.
        assertEquals("v2 log\nv2 log", log.toString().trim());
        assertTrue(ref.toString().contains("v2 ref"));
    }

    @Test
    public void harnessAdapterPassesAndFailsThroughPrintStreams() {
        assertEquals("Passed.", run(V1.class.getName()).toString());
        // With an argument, the reason "v1 fails" follows the word for the failed type.
        assertEquals("Failed. v1 fails", run(V1.class.getName(), "fail").toString());
        assertTrue(log.toString().startsWith("v1 log"));
        assertTrue(ref.toString().startsWith("v1 ref"));
    }

    @Test
    public void sunJavatestAdapterFails() {
        assertEquals(Status.FAILED, run(V3.class.getName(), "fail").getType());
        assertTrue(log.toString().contains("v3 log"));
    }

    @Test
    public void simpleRunMethodMapsItsExitCode() {
        assertEquals(Status.PASSED, run(Simple.class.getName()).getType());
        assertEquals(Status.FAILED, run(Simple.class.getName(), "fail").getType());
        assertTrue(log.toString().contains("simple log"));
    }

    @Test
    public void loadDirLoadsAClassOnlyThatFolderHolds() throws Exception {
        File dir = compileOnlyThere();
        // Without -loadDir the class cannot be found and the run fails; with the folder given, the
        // same name loads and passes.
        assertEquals(Status.FAILED, run("OnlyThere").getType());
        assertEquals(Status.PASSED, run("-loadDir", dir.getPath(), "OnlyThere").getType());
        assertTrue(log.toString().contains("there"));
    }

    @Test
    public void repeatChecksItsCountAndTheStatusType() {
        Flaky.runs = 0;
        Status s = run("-repeat", "3", Flaky.class.getName());
        assertEquals("Error. Return status type changed at repetition: 2", s.toString());
        assertEquals(Status.PASSED, run("-repeat", "2", V3.class.getName()).getType());
        // A count of 0 and a count that is not a number are refused with separate errors before
        // the class "X" is ever looked up.
        assertEquals("Error. Unexpected number of repetitions: 0", run("-repeat", "0", "X").toString());
        assertEquals("Error. Unrecognized number of repetitions: x", run("-repeat", "x", "X").toString());
    }

    @Test
    public void classesThatCannotBeRunAreReported() {
        assertTrue(run("NoSuchTest").toString().startsWith("Failed. Can't load test"));
        // String is neither a Test nor a class with a suitable run method, so the run is an error
        // rather than a failure. A run with no arguments at all is reported as failed.
        assertEquals("Error. Test class not recognized: \"java.lang.String\"", run("java.lang.String").toString());
        assertEquals("Failed. No executeClass specified", run().toString());
    }
}
