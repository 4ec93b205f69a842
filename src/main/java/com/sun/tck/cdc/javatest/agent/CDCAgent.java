/*
 * Starts a JavaTest agent that talks over datagram connections. main hands the command line to
 * run. run fills the port, map file and concurrency fields from options and checks the concurrency
 * range. It then builds a DatagramConnectionFactory and an Agent, loads an optional map, applies
 * an optional retry delay, installs the JavaTest security manager and runs the agent with an
 * observer that reports connection errors. Bad options surface as BadArgs and setup failures as
 * Fault; main prints their messages and exits with status 1 or 2.
 */
package com.sun.tck.cdc.javatest.agent;

import com.sun.javatest.JavaTestSecurityManager;
import com.sun.javatest.Status;
import com.sun.javatest.agent.Agent;
import com.sun.javatest.agent.Connection;
import com.sun.javatest.agent.Map;

import java.io.IOException;
import java.io.PrintStream;
import java.net.UnknownHostException;

public class CDCAgent {

    /**
     * A BadArgs prints its messages, then the usage text, and exits with 1; a Fault prints only
     * its messages and exits with 2. When run returns normally, including after -help, main simply
     * returns.
     */
    public static void main(String[] args) {
        CDCAgent a = new CDCAgent();
        try {
            a.run(args);
        }
        catch (BadArgs e) {
            System.err.println("Error: Bad arguments");
            String[] msgs = e.getMessages();
            for (int i = 0; i < msgs.length; i++)
                System.err.println(msgs[i]);
            System.err.println();
            usage(System.err);
            System.exit(1);
        }
        catch (Fault e) {
            String[] msgs = e.getMessages();
            for (int i = 0; i < msgs.length; i++)
                System.err.println(msgs[i]);
            System.exit(2);
        }

    }

    boolean helpRequested = false;
    /**
     * Port for datagram connections unless -port replaces it.
     */
    int port = 1908; // default
    String mapFile = null;
    /**
     * Must end up between 1 and 100, which is checked only after all options are read.
     */
    int concurrency = 1;



    public void run(String[] args) throws BadArgs, Fault {

        // Options match case-insensitively; those taking a value read args[++i], so the loop skips
        // the value on its next pass. A value-taking option at the end raises
        // ArrayIndexOutOfBoundsException, reported against the last argument; since i already
        // points at the value, a non-numeric value is reported as that value, e.g. "Number
        // expected: abc".
        for (int i = 0; i < args.length; i++) {
            try {
                if (args[i].equalsIgnoreCase("-port")) {
                    port = Integer.parseInt(args[++i]);
                }
                else if (args[i].equalsIgnoreCase("-concurrency")) {
                    concurrency = Integer.parseInt(args[++i]);
                }
                else if (args[i].equalsIgnoreCase("-map")) {
                    mapFile = args[++i];
                }
                else if (args[i].equalsIgnoreCase("-trace")) {
                    Agent.tracing = true;
                }
                else if (args[i].equalsIgnoreCase("-help") ||
                         args[i].equalsIgnoreCase("-usage")) {
                    // Help prints usage and returns before any connection is created, so later
                    // options are never examined.
                    usage(System.err);
                    return;
                }
                else {
                    throw new BadArgs("Unrecognised option: " + args[i]);
                }
            }
            catch (ArrayIndexOutOfBoundsException e) {
                throw new BadArgs("Missing argument for " + args[args.length - 1]);
            }
            catch (NumberFormatException e) {
                throw new BadArgs("Number expected: " + args[i]);
            }
        } // for


        if (concurrency <= 0 || concurrency > 100) {
            throw new BadArgs("Bad value for concurrency: " + concurrency);
        }


        DatagramConnectionFactory dgf = null;

        try {
            // The factory gets one more slot than the agent's concurrency, e.g. -concurrency 4
            // gives 5; an IOException here becomes a Fault naming the port.
            dgf = new DatagramConnectionFactory(port, concurrency + 1);
        }
        catch (IOException e) {
            throw new Fault("Cannot create connection on port " + port);
        }


        Agent agent = new Agent(dgf, concurrency);


        if (mapFile != null) {
            try {
                // Read only when -map was given; a read failure yields a two-line Fault carrying
                // the exception text.
                agent.setMap(Map.readFileOrURL(mapFile));
            }
            catch (IOException e) {
                throw new Fault(new String[] { "Problem reading map file", e.toString() });
            }
        }

        //generic delay for retriable connection errors
        Integer delay = Integer.getInteger("agent.retry.delay");
        // The agent.retry.delay system property overrides the agent's retry delay when it parses
        // as an integer; if it is absent or not a number, getInteger gives null and the agent
        // keeps its own delay.
        if (delay != null) {
            agent.setRetryDelay(delay);
        }

        // The security manager is installed after the map file and properties have been read, and
        // the error observer is attached before the agent starts.
        JavaTestSecurityManager.install();
        agent.addObserver(new ErrorObserver());
        agent.run();

    }


    public static void usage(PrintStream out) {
        String prog = CDCAgent.class.getName();
        out.println("Usage:");
        out.println("    java " + prog + " [options]");

        out.println("        -help             print this message");
        out.println("        -usage            print this message");

        out.println("        -port port        set the port for datagram connections (implies -datagram)");
        out.println("        -map file         map file for translating arguments of incoming requests");
        out.println("        -concurrency num  set the maximum number of simultaneous connections");
        out.println("        -trace            trace the execution of the agent");
    }

    /**
     * Used only to put a lower bound on the observer's message interval.
     */
    private final static int max(int a, int b) {
        return (a > b ? a : b);
    }

    /**
     * Observer that acts only on failures to open a connection; every other callback is empty.
     */
    static class ErrorObserver implements Agent.Observer
    {
        public void started(Agent agent) {
        }

        /**
         * Time of the last "host not responding" line; starting at 0 lets the first such error
         * print.
         */
        private long lastNotRespondMsgTime = 0;

        // minimum time between two "host not responding" messages
        private int lastNotRespondMsgInterval =
            max(Integer.getInteger("notResponding.message.interval", 60), 10 ) * 1000;

        /**
         * UnknownHostException is tested first because it is itself an IOException. Other
         * IOExceptions are throttled by notResponding.message.interval in seconds (default 60,
         * raised to at least 10): an error at t=0 prints, one at t=30s is dropped, and one at
         * t=61s prints and resets the timer.
         */
        public void errorOpeningConnection(Agent agent, Exception e) {
            if (e instanceof UnknownHostException)
                System.err.println("unknown host: " + e.getMessage());
            else if (e instanceof IOException) {
                long now = System.currentTimeMillis();
                if (lastNotRespondMsgTime + lastNotRespondMsgInterval < now) {
                    System.err.println("host not responding: " + e.getMessage());
                    lastNotRespondMsgTime = now;
                }
            }
            else
                System.err.println("error connecting to host: " + e);
        }

        public void openedConnection(Agent agent, Connection c) {
        }

        public void execTest(Agent agent, Connection c,
                             String id, String testClass, String[] testArgs) {
        }

        public void execCommand(Agent agent, Connection c,
                                String id, String command, String[] commandArgs) {
        }

        public void execMain(Agent agent, Connection c,
                             String id, String mainClass, String[] mainArgs) {
        }

        public void result(Agent agent, Connection c, Status status) {
        }

        public void exception(Agent agent, Connection c, Throwable t) {
        }

        public void completed(Agent agent, Connection c) {
        }

        public void finished(Agent agent) {
        }
    }

    /**
     * Holds one or more message lines; the first becomes the exception message, so the array needs
     * at least one element.
     */
    public static class Fault extends Exception {
        public Fault(String msg) {
            this(new String[] { msg });
        }

        public Fault(String[] msgs) {
            super(msgs[0]);
            this.msgs = msgs;
        }

        public String[] getMessages() {
            return msgs;
        }

        private String[] msgs;
    }

    /**
     * Same layout as Fault, but main also prints usage after its messages.
     */
    public static class BadArgs extends Exception {
        public BadArgs(String msg) {
            this(new String[] { msg });
        }

        public BadArgs(String[] msgs) {
            super(msgs[0]);
            this.msgs = msgs;
        }

        public String[] getMessages() {
            return msgs;
        }

        private String[] msgs;
    }

}
