/*
 * Runs one test class inside the current JVM: options are parsed first, then the named class is
 * loaded through the chosen class loader and wrapped in an adapter. The adapter is chosen by which
 * test interface the class implements or by whether it has a public run(String[], PrintStream)
 * method. StandardTest adapters create a new instance on every run and then delegate to execute,
 * while SimpleTest calls the run method reflectively and maps its integer result to a Status. The
 * adapters share lazily filled static Class fields that classForName resolves. Failures while
 * loading, instantiating or running the test become Status values, except ThreadDeath, which is
 * rethrown.
 */
package com.sun.jck.lib;

import com.sun.javatest.Command;
import com.sun.javatest.Status;
import com.sun.javatest.Test;
import com.sun.javatest.util.DirectoryClassLoader;
import com.sun.javatest.util.WriterStream;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
  * Execute a single JCK test in the same JVM. See {@link com.sun.javatest.Command Command}.
  */
public class ExecJCKTestSameJVMCmd extends Command {
    /**
     * Both writers are flushed before s.exit() is called, so buffered output is written first.
     */
    public static void main(String[] argv) {
        Command c = new ExecJCKTestSameJVMCmd();
        PrintWriter err = new PrintWriter(new OutputStreamWriter(System.err));
        PrintWriter out = new PrintWriter(new OutputStreamWriter(System.out));
        Status s = c.run(argv, err, out);
        err.flush();
        out.flush();
        s.exit();
    }

    /**
     * Options are matched case-insensitively, and only while arguments start with "-". The first
     * argument that is not an option is the class name, and everything after it goes to the test;
     * for example, {"-repeat","3","Foo","a","b"} gives 3 repetitions, class Foo and test arguments
     * {"a","b"}.
     */
    public Status run(String[] argv, PrintWriter err, PrintWriter out) {
        int i = 0;
        int repetitions = 1;
        boolean finalizeWhenDone = false;

        String[] testArgs = new String[0];
        // This may be null, in which case execute falls back to Class.forName.
        ClassLoader loader = getClassLoader();
        while (i < argv.length && argv[i].startsWith("-")) {
            // Options that take a value match only when a value follows, so a trailing "-loadDir"
            // or "-repeat" falls through to the final else and throws Error.
            if ("-loadDir".equalsIgnoreCase(argv[i]) && (i+1) < argv.length)
                loader = new DirectoryClassLoader(new File(argv[++i]));
            else if ("-repeat".equalsIgnoreCase(argv[i]) && (i+1) < argv.length) {
                try {
                    repetitions = Integer.parseInt(argv[++i]);
                    // A count of zero or below is rejected, so execute always receives a count of
                    // at least 1.
                    if (repetitions < 1)
                        return Status.error("Unexpected number of repetitions: " + repetitions);
                }
                catch (NumberFormatException e) {
                    return Status.error("Unrecognized number of repetitions: " + argv[i]);
                }
            }
            else if ("-finalizeWhenDone".equalsIgnoreCase(argv[i]))
                finalizeWhenDone = true;
            else
                throw new Error("unrecognized argument to " + getClass().getName() + ": " + argv[i]);
            // When an option's value was consumed by ++i above, this step moves past that value.
            i++;
        }
        if (i < argv.length) {
            String className = argv[i++];
            if (i < argv.length) {
                // For argv {"Foo","a"}, i is 1 here, so testArgs has length 1 and holds "a".
                testArgs = new String[argv.length - i];
                System.arraycopy(argv, i, testArgs, 0, testArgs.length);
            }
            try {
                return execute(loader, className, testArgs, err, out, repetitions);
            } finally {
                // This is in a finally block, so the collection and finalization requests happen
                // whether execute returns or throws.
                if (finalizeWhenDone) {
                    System.gc();
                    System.runFinalization();
                }
            }
        }
        else
            return Status.failed("No executeClass specified");
    }

    /**
     * The class is loaded through the given loader, or through Class.forName when the loader is
     * null. It is then wrapped in the first adapter that accepts it and run repetitions times.
     */
    private Status execute(ClassLoader loader, String className, String[] args, PrintWriter err, PrintWriter out, int repetitions) {
        Class<?> testClass;
        try {
            if (loader == null)
                testClass = Class.forName(className);
            else
                testClass = loader.loadClass(className);
        }

        // Catch and repackage most exceptions thrown while loading the test class.
        catch (ClassNotFoundException e) {
            // A class that cannot be found counts as a test failure, not a harness error.
            return Status.failed("Can't load test: " + e);
        }
        catch (VerifyError e) {
            // VerifyError is a subclass of LinkageError, so it must be caught first to get its own
            // message.
            return Status.failed("Class verification error while trying to load test class \"" + className + "\": " + e);
        }
        catch (LinkageError e) {
            return Status.failed("Class linking error while trying to load test class \"" + className + "\": " + e);
        }
        catch (ThreadDeath e) {
            // rethrow with a refreshed stack trace
            throw (ThreadDeath)e.fillInStackTrace();
        }
        catch (Throwable t) {
            // The Throwable is classified only for the wording of the message.
            String name = (t instanceof Exception ? "exception" : t instanceof Error ? "error" : "throwable");
            // The stack trace goes to err through a temporary PrintStream layered over a
            // WriterStream.
            PrintStream ps = Deprecated.createPrintStream(new WriterStream(err));
            t.printStackTrace(ps);
            ps.close();
            return Status.error("Unexpected " + name + " trying to load test class \"" + className + "\": " + t);
        }

        Test test;
        // The order of these checks decides the adapter when a class matches more than one. Each
        // accepts call resolves its interface through classForName, which throws
        // NoClassDefFoundError if that interface cannot be found.
        if (Version2Test.accepts(testClass))
            test = new Version2Test(testClass);
        else if (Version1Test.accepts(testClass))
            test = new Version1Test(testClass);
        else if (SimpleTest.accepts(testClass))
            test = new SimpleTest(testClass);
        else if (Version3Test.accepts(testClass))
            test = new Version3Test(testClass);
        else
            return Status.error("Test class not recognized: \"" + className + "\"");

        // s holds the previous iteration's status. Because repetitions is at least 1, s is
        // non-null on return.
        Status s = null;
        for (int i = 0; i < repetitions; i++) {
            if (repetitions > 1) err.println("iteration: " + (i + 1));
            Status ps = test.run(args, err, out);
            if (repetitions > 1) err.println("   " + ps);
            // Every iteration must end with the same status type; for example, pass, pass, fail
            // over 3 repetitions gives an error naming repetition 3.
            if (s != null && ps.getType() != s.getType())
                ps = Status.error("Return status type changed at repetition: " + (i + 1));
            // An error status, including one produced by a type change, stops the loop at once.
            if (ps.isError())
                return ps;
            s = ps;
        }
        return s;
    }

    /**
     * Adapts tests that implement javasoft.sqe.harness.Test, which take PrintStreams instead of
     * PrintWriters.
     */
    private static class Version1Test extends StandardTest {
        static boolean accepts(Class<?> testClass) {
            // The interface is resolved on first use and cached in the shared static field.
            if (harnessTestClass == null)
                harnessTestClass = classForName("javasoft.sqe.harness.Test");
            return harnessTestClass.isAssignableFrom(testClass);
        }

        Version1Test(Class<?> c) {
            super(c);
        }

        Status execute(String[] args, PrintWriter err, PrintWriter out) {
            javasoft.sqe.harness.Status s =
                    ((javasoft.sqe.harness.Test)testObject).run(args,
                                        Deprecated.createPrintStream(new WriterStream(err)),
                                        Deprecated.createPrintStream(new WriterStream(out)));
            // The type and reason of the returned status are copied into a
            // com.sun.javatest.Status.
            return new Status(s.getType(), s.getReason());
        }
    }

    /**
     * Adapts javasoft.sqe.javatest.Test, which takes the writers directly but returns its own
     * Status type.
     */
    private static class Version2Test extends StandardTest {
        static boolean accepts(Class<?> testClass) {
            if (javatestTestClass == null)
                javatestTestClass = classForName("javasoft.sqe.javatest.Test");
            return javatestTestClass.isAssignableFrom(testClass);
        }

        Version2Test(Class<?> c) {
            super(c);
        }

        Status execute(String[] args, PrintWriter err, PrintWriter out) {
            javasoft.sqe.javatest.Status s = ((javasoft.sqe.javatest.Test)testObject).run(args, err, out);
            return new Status(s.getType(), s.getReason());
        }
    }

    /**
     * Adapts com.sun.javatest.Test, whose result needs no conversion.
     */
    private static class Version3Test extends StandardTest {
        static boolean accepts(Class<?> testClass) {
            if (sunJavatestTestClass == null)
                sunJavatestTestClass = classForName("com.sun.javatest.Test");
            return sunJavatestTestClass.isAssignableFrom(testClass);
        }

        Version3Test(Class<?> c) {
            super(c);
        }

        Status execute(String[] args, PrintWriter err, PrintWriter out) {
            // testObject was set by StandardTest.run just before this call.
            return ((com.sun.javatest.Test)testObject).run(args, err, out);
        }
    }

    /**
     * Adapts classes that have a public run(String[], PrintStream) method, which is invoked with a
     * null receiver, so it must be static.
     */
    private static class SimpleTest implements Test {
        static boolean accepts(Class<?> c) {
            try {
                // getMethod finds public methods only, including inherited ones. Any failure,
                // including NoSuchMethodException, means the class is not accepted.
                c.getMethod("run", runParamTypes);
                return true;
            } catch (Throwable t) {
                return false;
            }
        }

        SimpleTest(Class<?> c) {
            testClass = c;
            try {
                runMethod = c.getMethod("run", runParamTypes);
            }
            catch (Throwable t) {
                // execute builds a SimpleTest only after accepts returned true, so this is reached
                // only when the method has disappeared in between.
                throw new IllegalArgumentException();
            }
        }

        public Status run(String[] args, PrintWriter err, PrintWriter out) {
            try {
                // Only err is passed to the test; out is never written.
                Object[] params = new Object[] { args, Deprecated.createPrintStream(new WriterStream(err)) };
                Object r = runMethod.invoke(null, params);
                // Exit code 0 passes, 2 fails, and any other code fails with that code; a return
                // of 1 gives "Unexpected exit code: 1". A null return, such as from a void method,
                // fails on unboxing and is reported through the Throwable branch as an error.
                switch ((Integer)r) {
                    case 0:
                        return Status.passed("");
                    case 2:
                        return Status.failed("");
                    default:
                        return Status.failed("Unexpected exit code: " + r);
                }
            }
            catch (ClassCastException e) {
                // A non-Integer return value fails the cast here.
                return Status.failed("\"run\" method did not return an integer result");
            }
            catch (IllegalAccessException e) {
                return Status.failed("Illegal access to test: " + e);
            }
            catch (InvocationTargetException e) {
                // This exception comes from the test's own code, so its cause is printed and the
                // result is failed, not error.
                PrintStream ps = Deprecated.createPrintStream(new WriterStream(err));
                e.getTargetException().printStackTrace(ps);
                ps.close();
                return Status.failed("Exception thrown from \"run\" method: " + e.getTargetException());
            }
            catch (ThreadDeath e) {
                // rethrow with a refreshed stack trace
                throw (ThreadDeath)e.fillInStackTrace();
            }
            catch (Throwable t) {
                String name = (t instanceof Exception ? "exception" : t instanceof Error ? "error" : "throwable");
                PrintStream ps = Deprecated.createPrintStream(new WriterStream(err));
                t.printStackTrace(ps);
                ps.close();
                return Status.error("Unexpected " + name + " trying to invoke \"run\" method in \"" + testClass.getName() + "\": " + t);
            }
        }

        private Class<?> testClass;
        private Method runMethod;
        /**
         * Class initialization fills the shared caches if they are still empty.
         * "[Ljava.lang.String;" is the binary name of String[].
         */
        private static Class<?>[] runParamTypes = { stringArrayClass == null ? stringArrayClass = classForName("[Ljava.lang.String;") : stringArrayClass,
                                                    printStreamClass  == null ? printStreamClass  = classForName("java.io.PrintStream")    : printStreamClass};
    }

    /**
     * These shared caches stay null until an accepts method or the SimpleTest initializer first
     * needs them.
     */
    static Class<?> stringArrayClass;
    static Class<?> printStreamClass;
    static Class<?> harnessTestClass;
    static Class<?> javatestTestClass;
    static Class<?> sunJavatestTestClass;

    /**
     * ClassNotFoundException is rethrown as the unchecked NoClassDefFoundError, so callers such as
     * static initializers need not declare it.
     */
    static Class<?> classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Each run first creates a new instance through the no-argument constructor and then calls
     * execute, which casts testObject to the matching interface.
     */
    private static abstract class StandardTest implements Test {
        StandardTest(Class<?> c) {
            testClass = c;
        }

        public Status run(String[] args, PrintWriter err, PrintWriter out) {
            try {
                // Class.newInstance can also propagate undeclared checked exceptions from the
                // constructor, and the Throwable branch below catches those.
                testObject = testClass.newInstance();
            }
            catch (InstantiationException e) {
                return Status.error("Can't instantiate test: " + e);
            }
            catch (IllegalAccessException e) {
                return Status.error("Illegal access to test: " + e);
            }
            catch (ThreadDeath e) {
                // rethrow with a refreshed stack trace
                throw (ThreadDeath)e.fillInStackTrace();
            }
            catch (VerifyError e) {
                // VerifyError is caught ahead of its superclass LinkageError.
                return Status.failed("Class verification error trying to instantiate test class \""
                           + testClass.getName() + "\"" + ": " + e);
            }
            catch (LinkageError e) {
                return Status.failed("Class linking error trying to instantiate test class \""
                           + testClass.getName() + "\"" + ": " + e);
            }
            catch (Throwable t) {
                String name = (t instanceof Exception ? "exception" : t instanceof Error ? "error" : "throwable");
                PrintStream ps = Deprecated.createPrintStream(new WriterStream(err));
                t.printStackTrace(ps);
                ps.close();
                return Status.error("Unexpected " + name + " trying to instantiate test class \""
                           + testClass.getName() + "\"" + ": " + t);
            }

            // From here on, failures come from the test's own code rather than from creating the
            // test object.
            try {
                return execute(args, err, out);
            }
            catch (ThreadDeath e) {
                // rethrow with a refreshed stack trace
                throw (ThreadDeath)e.fillInStackTrace();
            }
            catch (VerifyError e) {
                return Status.failed("Class verification error trying to execute test class \""
                           + testClass.getName() + "\"" + ": " + e);
            }
            catch (LinkageError e) {
                return Status.failed("Class linking error trying to execute test class \""
                           + testClass.getName() + "\"" + ": " + e);
            }
            catch (Throwable t) {
                String name = (t instanceof Exception ? "exception" : t instanceof Error ? "error" : "throwable");
                PrintStream ps = Deprecated.createPrintStream(new WriterStream(err));
                t.printStackTrace(ps);
                ps.close();
                return Status.error("Unexpected " + name + " trying to execute test class \""
                           + testClass.getName() + "\"" + ": " + t);
            }
        }

        /**
         * Implementations call the test through testObject and return the result as a
         * com.sun.javatest.Status.
         */
        abstract Status execute(String[] args, PrintWriter err, PrintWriter out);

        protected Class<?> testClass;
        /**
         * Each call to run replaces this value before execute reads it.
         */
        protected Object testObject;
    }
}
