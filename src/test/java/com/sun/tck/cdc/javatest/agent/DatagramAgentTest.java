/*
 * Runs the datagram agent pieces against each other on loopback inside this JVM. The pieces are
 * raw connection pairs from DatagramConnectionFactory, an active CDCAgentMain that contacts
 * DatagramAgentCommand, and a passive CDCAgent that AgentManager connects to. The tests check
 * results, output, argument mapping, tracing, observer events and argument errors. Each test
 * instance picks its own free UDP port, so agents left running by earlier tests never answer a
 * later one. After each test, the static harness announces that testing finished, which lets the
 * next command open a new shared factory. The 60-second rule bounds any test that would otherwise
 * hang waiting on a socket.
 */
package com.sun.tck.cdc.javatest.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.jck.lib.ExecJCKTestSameJVMCmd;
import com.sun.jck.lib.ExecJCKTestSameJVMCmdTest;
import com.sun.javatest.Harness;
import com.sun.javatest.Status;
import com.sun.javatest.agent.Agent;
import com.sun.javatest.agent.AgentManager;
import com.sun.javatest.agent.Connection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The agents run on loopback in daemon threads of this JVM, each knocking at or listening on a
 * port of its own. DatagramAgentCommand shares one factory per JVM: after each test the harness
 * announces that testing finished, so that the next test's command opens a new factory.
 */
public class DatagramAgentTest {
    private static final Harness harness = new Harness();
    static {
        // The factory class is given the harness once, in class initialization, before any test
        // makes a command or factory, so the @After announcement can reach it.
        DatagramConnectionFactory.setHarness(harness);
    }
    private static final String EXEC = ExecJCKTestSameJVMCmd.class.getName();
    private static final String V3 = ExecJCKTestSameJVMCmdTest.V3.class.getName();

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    private final StringWriter log = new StringWriter();
    private final StringWriter ref = new StringWriter();
    /**
     * Binding port 0 lets the system choose a free UDP port. The number is taken per test
     * instance, so agents and commands of different tests do not share one.
     */
    private final int port = freePort();

    @After
    public void finishTesting() {
        // Agent.tracing is static, and the -trace option evidently turns it on. Resetting it keeps
        // later tests from tracing to System.err.
        Agent.tracing = false;
        harness.notifyFinishedTesting();
    }

    interface AgentRun {
        void run() throws Exception;
    }

    /**
     * Agent threads are daemons and are never stopped, so they cannot keep the JVM from exiting.
     * An exception only ends that thread, and the test sees it as a missing or wrong result.
     */
    private static void startAgent(AgentRun agent) {
        Thread t = new Thread(() -> {
            try {
                agent.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private void startActiveAgent(String... options) {
        // The active agent is pointed at this test's port on localhost, where the command made by
        // command() waits for it.
        List<String> args = new ArrayList<>(List.of("-activeHost", "localhost", "-activePort", "" + port));
        Collections.addAll(args, options);
        startAgent(() -> new CDCAgentMain().run(args.toArray(new String[0])));
    }

    private static int freePort() {
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        } catch (SocketException e) {
            throw new RuntimeException(e);
        }
    }

    private Status command(String... args) {
        // "-port" is put first, so every command waits on this test's port; the caller's options,
        // the command class and its arguments follow.
        List<String> all = new ArrayList<>(List.of("-port", "" + port));
        Collections.addAll(all, args);
        return new DatagramAgentCommand().run(all.toArray(new String[0]), new PrintWriter(log), new PrintWriter(ref));
    }

    public static class Big implements com.sun.javatest.Test {
        public Status run(String[] args, PrintWriter log, PrintWriter ref) {
            StringBuilder b = new StringBuilder();
            // The loop writes 10000 characters cycling a to z. The last index, 9999, gives 9999 %
            // 26 = 15, so the text ends in 'p', the tail that the long-output test checks.
            for (int i = 0; i < 10000; i++)
                b.append((char) ('a' + i % 26));
            ref.print(b);
            return Status.passed("wrote " + b.length());
        }
    }

    public static class RecordingObserver implements Agent.Observer {
        /**
         * The agent is given only the class name, so the test can reach what was recorded only
         * through a static. The list is synchronized because agent worker threads add to it while
         * the test thread reads it.
         */
        static final List<String> events = Collections.synchronizedList(new ArrayList<>());
        public void started(Agent agent) {
        }
        public void errorOpeningConnection(Agent agent, Exception e) {
        }
        public void openedConnection(Agent agent, Connection c) {
            events.add("opened");
        }
        public void execTest(Agent agent, Connection c, String id, String testClass, String[] testArgs) {
        }
        public void execCommand(Agent agent, Connection c, String id, String command, String[] commandArgs) {
            events.add("command " + id);
        }
        public void execMain(Agent agent, Connection c, String id, String mainClass, String[] mainArgs) {
        }
        public void result(Agent agent, Connection c, Status status) {
            events.add("result " + status);
        }
        public void exception(Agent agent, Connection c, Throwable t) {
            events.add("exception " + t);
        }
        public void completed(Agent agent, Connection c) {
            events.add("completed");
        }
        public void finished(Agent agent) {
        }
    }

    /** Opens a connection from a new factory to one listening on port; the listener's end is [1]. */
    private Connection[] connectionPair() throws Exception {
        DatagramConnectionFactory listener = new DatagramConnectionFactory(port, 2);
        // nextConnection blocks until a peer connects, so it runs on another thread while this one
        // opens the connecting end; accepted.get() then waits for the accepted end.
        CompletableFuture<Connection> accepted = CompletableFuture.supplyAsync(() -> {
            try {
                return listener.nextConnection();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Connection c = new DatagramConnectionFactory(2).newConnection(InetAddress.getLoopbackAddress(), port);
        return new Connection[] { c, accepted.get() };
    }

    @Test
    public void theLastDataThatThePeerSentBeforeClosingIsRead() throws Exception {
        // The sender closes right after writing. The reader must still get all 5 bytes, the same
        // loss that Agent.serve guards against by waiting for the harness to close first.
        Connection[] pair = connectionPair();
        pair[0].getOutputStream().write("hello".getBytes());
        pair[0].getOutputStream().flush();
        pair[0].close();
        byte[] b = new byte[5];
        new DataInputStream(pair[1].getInputStream()).readFully(b);
        assertEquals("hello", new String(b));
    }

    @Test
    public void writingMoreThanOnePacketToAClosedPeerReturns() throws Exception {
        Connection[] pair = connectionPair();
        pair[1].close();
        // The write of 3000 bytes after the peer has closed must return without throwing;
        // otherwise the exception or the 60-second timeout fails the test.
        pair[0].getOutputStream().write(new byte[3000]);
    }

    @Test
    public void activeAgentRunsTheCommandFromItsClassPath() throws Exception {
        File classes = ExecJCKTestSameJVMCmdTest.compileOnlyThere();
        startActiveAgent("-concurrency", "2");
        // OnlyThere exists only in the temporary folder given with -cp, so "Passed." shows that
        // the agent loaded it from that class path.
        Status s = command("-cp", classes.getPath(), EXEC, "OnlyThere");
        assertEquals("Passed.", s.toString());
        // The log begins with the command's own "Executing command via " line, and the test's own
        // output ("there") follows.
        assertTrue(log.toString().startsWith("Executing command via "));
        assertTrue(log.toString().contains("there"));
    }

    @Test
    public void passiveAgentServesAConnectionThatTheHarnessOpens() throws Exception {
        startAgent(() -> new CDCAgent().run(new String[] { "-port", "" + port }));
        for (String arg : new String[] { "", "fail" }) {
            // Each AgentManager task closes its connection after one command, so every round opens
            // a new one to the listening agent.
            Connection c = new DatagramConnectionFactory(2).newConnection(InetAddress.getLoopbackAddress(), port);
            String[] args = arg.isEmpty() ? new String[] { V3 } : new String[] { V3, arg };
            Status s = AgentManager.access().connect(c).executeCommand("t", EXEC, args, false,
                                                                   new PrintWriter(log), new PrintWriter(ref));
            // The expected type is the argument count minus the class name: [V3] gives 0, passed,
            // and [V3, "fail"] gives 1, failed.
            assertEquals(args.length - 1, s.getType());
        }
        // ref receives V3's line once for each of the two runs.
        assertEquals("v3 ref\nv3 ref\n", ref.toString());
    }

    @Test
    public void outputLongerThanOnePacketArrivesWhole() {
        startActiveAgent();
        Status s = command("-datalen", "4000", EXEC, Big.class.getName());
        assertEquals("Passed. wrote 10000", s.toString());
        assertEquals(10000, ref.toString().length());
        // All 10000 characters must arrive in order; the checked tail comes from the cycle that
        // Big writes.
        assertTrue(ref.toString().endsWith("uvwxyzabcdefghijklmnop"));
    }

    @Test
    public void mapTranslatesTheArgumentsOfACommandSentWithMapArgs() throws Exception {
        File map = File.createTempFile("agent", ".map");
        // The map file holds a comment line, then a line mapping ALIAS to V3's class name.
        Files.writeString(map.toPath(), "# test\nALIAS " + V3 + "\n");
        startActiveAgent("-map", map.getPath());
        assertEquals("Passed. v3", command("-mapArgs", EXEC, "ALIAS").toString());
        // Without -mapArgs the agent passes ALIAS unchanged, so loading it fails and the reason
        // names ClassNotFoundException: ALIAS.
        assertTrue(command(EXEC, "ALIAS").getReason().contains("ClassNotFoundException: ALIAS"));
    }

    @Test
    public void finishedTestingClosesTheSharedFactoryAndTheNextCommandOpensANewOne() throws Exception {
        startActiveAgent();
        assertEquals(Status.PASSED, command(EXEC, V3).getType());
        // The bind must fail here, which shows that the shared factory still holds the port after
        // the command finished.
        try (DatagramSocket s = new DatagramSocket(port)) {
            fail("the factory's socket is not open");
        } catch (SocketException expected) {
        }
        harness.notifyFinishedTesting();
        // After the announcement the port can be bound again, so the factory has released it. The
        // next command's FAILED type shows that it reached an agent through a new factory.
        new DatagramSocket(port).close();
        assertEquals(Status.FAILED, command(EXEC, V3, "fail").getType());
    }

    @Test
    public void traceAndObserverHearOfEachStep() throws InterruptedException {
        PrintStream err = System.err;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        // Trace lines go to System.err when printed, so stderr is redirected only while the agent
        // starts and the command runs; later trace lines go to the real stream.
        System.setErr(new PrintStream(trace, true));
        try {
            startActiveAgent("-trace", "-observer", RecordingObserver.class.getName());
            command("-tag", "mytag", EXEC, V3);
        } finally {
            System.setErr(err);
        }
        assertTrue(trace.toString().contains("DatagramConnectionFactory(): locaddr="));
        assertTrue(trace.toString().contains("execCommand mytag: " + EXEC + " " + V3));
        // The agent waits for the harness end to close before reporting completed, so "completed"
        // can arrive after the command returns; the loop polls for up to 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!RecordingObserver.events.contains("completed") && System.currentTimeMillis() < end)
            Thread.sleep(50);
        // The expected order matches how the agent reports one request: opened, then the request
        // with its tag, then the result, then completed.
        assertEquals(List.of("opened", "command mytag", "result Passed. v3", "completed"), RecordingObserver.events);
    }

    private static void assertBadArgs(String message, AgentRun run) throws Exception {
        try {
            run.run();
            // fail throws an AssertionError, which the catch below does not catch, so a missing
            // BadArgs fails the test.
            fail("no BadArgs: " + message);
        } catch (CDCAgentMain.BadArgs | CDCAgent.BadArgs e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void agentsRefuseBadArguments() throws Exception {
        // Concurrency values of 0 and 101 are both refused.
        assertBadArgs("Bad value for concurrency: 0",
                      () -> new CDCAgentMain().run(new String[] { "-activeHost", "h", "-concurrency", "0" }));
        assertBadArgs("Bad value for concurrency: 101",
                      () -> new CDCAgentMain().run(new String[] { "-activeHost", "h", "-concurrency", "101" }));
        // -activePort and -passivePort together are refused as conflicting.
        assertBadArgs("conflicting options for connection to JavaTest",
                      () -> new CDCAgentMain().run(new String[] { "-activePort", "1", "-passivePort", "2" }));
        assertBadArgs("Missing argument for -activeHost",
                      () -> new CDCAgentMain().run(new String[] { "-activeHost" }));
        // A port without an active host is refused.
        assertBadArgs("no active host specified",
                      () -> new CDCAgentMain().run(new String[] { "-activePort", "5" }));
        assertBadArgs("Bad value for concurrency: 0",
                      () -> new CDCAgent().run(new String[] { "-concurrency", "0" }));
        assertBadArgs("Number expected: x",
                      () -> new CDCAgent().run(new String[] { "-port", "x" }));
    }

    @Test
    public void datagramAgentCommandRefusesBadArguments() {
        // Options with no command after them give an error. A port that is not a number is refused
        // before anything is run.
        assertEquals("Error. No command specified", command("-tag", "t").toString());
        assertEquals("Error. bad port number: x", command("-port", "x", EXEC).toString());
    }
}
