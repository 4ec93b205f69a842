/*
 * Starts a JavaTest agent that connects out over datagrams to a named host. main passes the
 * command line to run, which records a connection mode and its settings in fields and rejects any
 * mix of modes. For active mode, run builds a DatagramConnectionFactory and an Agent, adds an
 * optional observer class, loads an optional map and applies an optional retry delay. It then
 * installs the JavaTest security manager, publishes the host as a system property and runs the
 * agent. BadArgs and Fault carry the messages main prints before exiting with 1 or 2.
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

public class CDCAgentMain {

    /**
     * Bad arguments end with usage printed after the messages and exit status 1; setup failures
     * exit with 2. A normal return from run, including after help or with no mode option, lets
     * main simply return.
     */
    public static void main(String[] args)
    {
        CDCAgentMain a = new CDCAgentMain();
        try
        {
            a.run(args);
        }
        catch (BadArgs e)
        {
            System.err.println("Error: Bad arguments");
            String[] msgs = e.getMessages();
            for (int i = 0; i < msgs.length; i++)
                System.err.println(msgs[i]);
            System.err.println();
            usage(System.err);
            System.exit(1);
        }
        catch (Fault e)
        {
            String[] msgs = e.getMessages();
            for (int i = 0; i < msgs.length; i++)
                System.err.println(msgs[i]);
            System.exit(2);
        }

    }
    /**
     * Mode codes double as bit positions in modeCheck: ACTIVE sets the value 2, PASSIVE 4 and
     * SERIAL 8.
     */
    private static final int ACTIVE = 1;
    private static final int PASSIVE = 2;
    private static final int SERIAL = 3;
    private boolean helpRequested = false;
    /**
     * Last mode named on the command line; 0 means no mode option appeared.
     */
    private int mode = 0;
    /**
     * Bitmask of every mode any option implied, compared with mode after parsing to detect
     * conflicts.
     */
    private int modeCheck = 0;
    private String activeHost = null;
    /**
     * Port for the active connection unless -activePort replaces it.
     */
    private int activePort = 1907;
    private int passivePort = 1908;
    private String serialPort = null;
    /**
     * Must end up between 1 and 100, which is checked after parsing.
     */
    private int concurrency = 1;
    private String mapFile = null;

    public void run(String[] args) throws BadArgs, Fault
    {

        // Class name given with -observer; stays null until then, and a second -observer is
        // rejected.
        String observerName = null;

        // Option names match case-insensitively. Each host or port option also sets the mode it
        // implies, so -activeHost h alone selects active mode. Value-taking options advance i past
        // their value with args[++i].
        for (int i = 0; i < args.length; i++)
        {
            try
            {
                if (args[i].equalsIgnoreCase("-active"))
                {
                    mode = ACTIVE;
                    modeCheck |= (1 << mode);
                }
                else if (args[i].equalsIgnoreCase("-passive"))
                {
                    mode = PASSIVE;
                    modeCheck |= (1 << mode);
                }
                else if (args[i].equalsIgnoreCase("-activeHost"))
                {
                    mode = ACTIVE;
                    modeCheck |= (1 << mode);
                    activeHost = args[++i];
                }
                else if (args[i].equalsIgnoreCase("-activePort"))
                {
                    mode = ACTIVE;
                    modeCheck |= (1 << mode);
                    activePort = Integer.parseInt(args[++i]);
                }
                else if (args[i].equalsIgnoreCase("-passivePort"))
                {
                    mode = PASSIVE;
                    modeCheck |= (1 << mode);
                    passivePort = Integer.parseInt(args[++i]);
                }
                else if (args[i].equalsIgnoreCase("-serialPort"))
                {
                    // Serial mode can be selected here but has no case in the switch below, so it
                    // ends in BadArgs at the default case.
                    mode = SERIAL;
                    modeCheck |= (1 << mode);
                    serialPort = args[++i];
                }
                else if (args[i].equalsIgnoreCase("-concurrency"))
                {
                    concurrency = Integer.parseInt(args[++i]);
                }
                else if (args[i].equalsIgnoreCase("-map"))
                {
                    mapFile = args[++i];
                }
                else if (args[i].equalsIgnoreCase("-trace"))
                {
                    Agent.tracing = true;
                }
                else if ("-observer".equalsIgnoreCase(args[i]) && i < args.length - 1)
                {
                    // The branch guard requires a following argument, so a trailing -observer
                    // falls through to the unrecognised-option error instead of an index
                    // exception.
                    if (observerName != null)
                        throw new BadArgs("duplicate use of -observer");
                    observerName = args[++i];
                }
                else if (args[i].equalsIgnoreCase("-help") ||
                         args[i].equalsIgnoreCase("-usage"))
                {
                    usage(System.err);
                    return;
                }
                else
                {
                    throw new BadArgs("Unrecognised option: " + args[i]);
                }
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
                // A value-taking option at the end raises ArrayIndexOutOfBoundsException from
                // args[++i] and is reported against the last argument. A bad number is reported as
                // the value itself, because i already points at it.
                throw new BadArgs("Missing argument for " + args[args.length - 1]);
            }
            catch (NumberFormatException e)
            {
                throw new BadArgs("Number expected: " + args[i]);
            }
        }

        // With no mode option at all, usage is printed and run returns without error, so main
        // exits normally.
        if (modeCheck == 0)
        {
            usage(System.err);
            return;
        }

        // Exactly one mode bit may be set, and it must belong to the last mode seen. For example,
        // -active -passivePort 9 gives modeCheck 2|4 = 6 and mode 2; 6 differs from 1<<2 = 4, so
        // the options conflict. -activeHost h -activePort 9 gives 2 == 1<<1 and passes.
        if (modeCheck != (1 << mode))
        {
            throw new BadArgs("conflicting options for connection to JavaTest");
        }

        if (concurrency <= 0 || concurrency > 100)
        {
            throw new BadArgs("Bad value for concurrency: " + concurrency);
        }


        Agent agent;
        // Only ACTIVE has a case here; a consistent passive selection passes the checks above and
        // still reaches the default.
        switch (mode)
        {

        case ACTIVE:
            // Active mode needs a host; -active or -activePort without -activeHost leaves
            // activeHost null and stops here.
            if (activeHost == null)
                throw new BadArgs("no active host specified");
            DatagramConnectionFactory dgf;

            try
            {
                // The factory gets one more than the agent's concurrency, e.g. 3 for -concurrency
                // 2. Any exception while creating it becomes a two-line Fault with the exception
                // text.
                dgf = new DatagramConnectionFactory(activeHost, activePort, concurrency + 1);
            }
            catch (Exception e)
            {
                throw new Fault(new String[] { "Error occurred while trying to access Server",
                                               e.toString() });
            }

            agent = new Agent(dgf, concurrency);

            if (observerName != null)
            {
                Agent.Observer observer;
                try
                {
                    // The observer class is loaded by name and built with its no-argument
                    // constructor. A class that does not implement Agent.Observer shows up as a
                    // ClassCastException from the cast, and each failure kind becomes BadArgs. The
                    // observer is added before ErrorObserver.
                    observer = (Agent.Observer) Class.forName(observerName).newInstance();
                }
                catch (ClassCastException x)
                {
                    throw new BadArgs("observer is not of type " +
                                      Agent.Observer.class.getName() + ": " +
                                      observerName);
                }
                catch (ClassNotFoundException x)
                {
                    throw new BadArgs("cannot find observer class: " +
                                      observerName);
                }
                catch (IllegalAccessException x)
                {
                    throw new BadArgs("problem instantiating observer: " + x);
                }
                catch (InstantiationException x)
                {
                    throw new BadArgs("problem instantiating observer: " + x);
                }
                agent.addObserver(observer);
            }

            if (mapFile != null)
            {
                try
                {
                    // Read only when -map was given; a read failure becomes a two-line Fault.
                    agent.setMap(Map.readFileOrURL(mapFile));
                }
                catch (IOException e)
                {
                    throw new Fault(new String[] { "Problem reading map file", e.toString() });
                }
            }

            //generic delay for retriable connection errors
            Integer delay = Integer.getInteger("agent.retry.delay");
            // The agent.retry.delay system property replaces the agent's retry delay when it
            // parses as an integer; otherwise getInteger returns null and the agent keeps its own
            // delay.
            if (delay != null)
            {
                agent.setRetryDelay(delay.intValue());
            }

            // The property is set after the security manager is installed, so the manager may
            // refuse it. A refusal only prints a warning, and the agent still runs.
            JavaTestSecurityManager.install();

            try
            {
                System.setProperty("javatest.activeAgent.host", activeHost);
            }
            catch (SecurityException ignore)
            {
                System.err.println("Warning: Cannot set system property javatest.activeAgent.host");
            }

            // ErrorObserver is added last, after any observer named with -observer.
            agent.addObserver(new ErrorObserver());
            agent.run();
            break;


        default:
            throw new BadArgs("unexpected mode");
        }
    }

    /**
     * Prints the help text to out, covering the active-mode options together with -map,
     * -concurrency, -trace and -observer.
     */
    public static void usage(PrintStream out)
    {
        String prog = CDCAgentMain.class.getName();

        out.println("Usage:");
        out.println("    java " + prog + " [options]");

        out.println("        -help             print this message");
        out.println("        -usage            print this message");

        out.println("        -active           set mode to be active");
        out.println("        -activeHost host  set the host for active connections (implies -active)");
        out.println("        -activePort port  set the port for active connections (implies -active)");
        out.println("        -map file         map file for translating arguments of incoming requests");

        out.println("        -concurrency num  set the maximum number of simultaneous connections");
        out.println("        -trace            trace the execution of the agent");
        out.println("        -observer class   add an observer to the agent");
    }

    /**
     * Lower-bound helper for the message interval in ErrorObserver.
     */
    private final static int max(int a, int b)
    {
        return (a > b ? a : b);
    }

    /**
     * Prints a line for each failure to open a connection; every other callback does nothing.
     */
    private static class ErrorObserver implements Agent.Observer
    {
        public void started(Agent agent)
        {
        }

        private long lastNotRespondMsgTime = 0;

        /**
         * Spacing in milliseconds, taken from the notResponding.message.interval property in
         * seconds (default 60) and raised to at least 10, so a value of 5 gives 10000.
         */
        private int lastNotRespondMsgInterval
            = max(Integer.getInteger("notResponding.message.interval", 60), 10 ) * 1000;

        public void errorOpeningConnection(Agent agent, Exception e)
        {
            // UnknownHostException gets its own short message; any other exception is printed with
            // its full toString.
            if (e instanceof UnknownHostException)
                System.err.println("unknown host: " + e.getMessage());
            else
                System.err.println("error connecting to host: " + e);
        }

        public void openedConnection(Agent agent, Connection c)
        {
        }

        public void execTest(Agent agent, Connection c, String id,
                             String testClass, String[] testArgs)
        {
        }

        public void execCommand(Agent agent, Connection c,
                                String id, String command, String[] commandArgs)
        {
        }

        public void execMain(Agent agent, Connection c, String id,
                             String mainClass, String[] mainArgs)
        {
        }

        public void result(Agent agent, Connection c, Status status)
        {
        }

        public void exception(Agent agent, Connection c, Throwable t)
        {
        }

        public void completed(Agent agent, Connection c)
        {
        }

        public void finished(Agent agent)
        {
        }
    }

    /**
     * Setup failure holding one or more message lines; the first becomes the exception message, so
     * the array needs at least one element.
     */
    public static class Fault extends Exception
    {
        public Fault(String msg)
        {
            this(new String[] { msg });
        }

        public Fault(String[] msgs)
        {
            super(msgs[0]);
            this.msgs = msgs;
        }

        public String[] getMessages()
        {
            return msgs;
        }

        private String[] msgs;
    }

    /**
     * Argument error with the same message layout as Fault; main prints usage after its messages.
     */
    public static class BadArgs extends Exception
    {
        public BadArgs(String msg)
        {
            this(new String[] { msg });
        }

        public BadArgs(String[] msgs)
        {
            super(msgs[0]);
            this.msgs = msgs;
        }

        public String[] getMessages()
        {
            return msgs;
        }

        private String[] msgs;
    }

}
