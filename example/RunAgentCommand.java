/*
 * Plays the harness's part for the agents, as a single-file program:
 *   java -cp target/cdc-agent-1.0.jar example/RunAgentCommand.java DATAGRAM-AGENT-COMMAND-ARGS...
 * runs DatagramAgentCommand, which waits for an active agent (CDCAgentMain) on its port;
 *   java -cp target/cdc-agent-1.0.jar example/RunAgentCommand.java -passive HOST PORT COMMAND ARGS...
 * connects to a listening agent (CDCAgent) and runs COMMAND there.
 * Either way the Status is printed on the last line and is the exit code.
 */
import com.sun.javatest.Status;
import com.sun.javatest.agent.AgentManager;
import com.sun.tck.cdc.javatest.agent.DatagramAgentCommand;
import com.sun.tck.cdc.javatest.agent.DatagramConnectionFactory;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Arrays;

public class RunAgentCommand {
    public static void main(String[] args) throws Exception {
        PrintWriter log = new PrintWriter(System.err, true);
        PrintWriter ref = new PrintWriter(System.out, true);
        Status s;
        if (args.length >= 4 && args[0].equals("-passive")) {
            AgentManager.Task task = AgentManager.access().connect(new DatagramConnectionFactory(1)
                    .newConnection(InetAddress.getByName(args[1]), Integer.parseInt(args[2])));
            s = task.executeCommand(args[3], args[3], Arrays.copyOfRange(args, 4, args.length), false, log, ref);
        } else {
            s = new DatagramAgentCommand().run(args, log, ref);
        }
        s.exit();
    }
}
