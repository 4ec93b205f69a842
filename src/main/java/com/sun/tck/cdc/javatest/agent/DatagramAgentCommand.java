/*
 * Runs a JavaTest command on a remote agent reached through a datagram connection. run parses
 * leading dash options into a classpath, tag, port, datalen and map flag. It takes the next
 * argument as the command and the rest as its arguments. It then connects through
 * connectToActiveDatagramAgent and has the resulting task execute the command, returning that
 * Status. Parsing and connection problems come back as an error Status rather than as an
 * exception.
 */
package com.sun.tck.cdc.javatest.agent;

import com.sun.javatest.Command;
import com.sun.javatest.JavaTestSecurityManager;
import com.sun.javatest.Status;
import com.sun.javatest.agent.AgentManager;

import java.io.PrintWriter;

public class DatagramAgentCommand extends Command {

    public Status run(String[] argv, PrintWriter log, PrintWriter ref) {
        String cp = null;
        String host = null;
        int port = 1908; // default port
        String tag = null;
        boolean mapArgs = false;
        // process options
        int i = 0;
        // Options end at the first argument without a leading dash. Value-taking forms match only
        // when a value follows, so a trailing -port falls to the unrecognised branch. For example,
        // -p 2000 -t t1 run a b gives port 2000, tag t1, command run and arguments [a, b].
        while (i < argv.length && argv[i].startsWith("-")) {
            if ((argv[i].equals("-cp") || argv[i].equals("-classpath")) && ((i + 1) < argv.length))
                cp = argv[++i];

            else if ((argv[i].equals("-h") || argv[i].equals("-host")) && ((i + 1) < argv.length))
                host = argv[++i];

            else if (argv[i].equals("-m") || argv[i].equals("-mapArgs"))
                mapArgs = true;

            else if ((argv[i].equals("-p") || argv[i].equals("-port")) && ((i + 1) < argv.length)) {
                try {
                    port = Integer.parseInt(argv[++i]);
                }
                catch (NumberFormatException e) {
                    return Status.error("bad port number: " + argv[i]);
                }
            }

            else if ((argv[i].equals("-t") || argv[i].equals("-tag")) && ((i + 1) < argv.length))
                tag = argv[++i];

            else if (argv[i].equals("-datalen") && ((i + 1) < argv.length)) {
                try {
                    // Stored in a field because connectToActiveDatagramAgent reads it when
                    // creating the factory.
                    datalen = Integer.parseInt(argv[++i]);
                }
                catch (NumberFormatException e) {
                    return Status.error("Bad datalen: " + argv[i]);
                }
            }
            else
                return Status.error("Unrecognized option: " + argv[i]);

            i++;
        }

        if (i == argv.length)
            return Status.error("No command specified");

        String command = argv[i++];
        String[] argv_copy = new String[argv.length - i];
        System.arraycopy(argv, i, argv_copy, 0, argv_copy.length);

        // Without -tag the command name serves as the tag.
        if (tag == null)
            tag = command;

        Status status;

        try {
            JavaTestSecurityManager.install();
            AgentManager.Task task = connectToActiveDatagramAgent(port);

            if (cp != null)
                task.setClassPath(cp);

            log.println("Executing command via " + task.getConnection().getName());

            status = task.executeCommand(tag, command, argv_copy, mapArgs, log, ref);
        }
        catch (Exception e) {
            // Any failure yields an error Status; an interrupt is not echoed to standard error.
            status = Status.error("Error accessing agent: " + e);
            if (!(e instanceof InterruptedException))
                System.err.println("Error accessing agent: " + e);
        }

        return status;
    }


    /**
     * Gets the shared AgentManager and a DatagramConnectionFactory for the port, allowing at most
     * 100 connections and using the current datalen. The manager is then connected to one of the
     * factory's available connections, and the factory is kept in fact.
     */
    public AgentManager.Task connectToActiveDatagramAgent(int port) throws Exception { // may throw on several errors

        AgentManager am = AgentManager.access();
        fact = DatagramConnectionFactory.access(port, MAX_CONNECTION, datalen);
        return am.connect(fact.getAvailableConnection());
    }

    private DatagramConnectionFactory fact;
    private final static int MAX_CONNECTION = 100;
    private int datalen = 1400; // default
}
