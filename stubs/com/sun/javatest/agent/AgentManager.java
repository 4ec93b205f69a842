/*
 * Stand-in for the harness's com.sun.javatest.agent.AgentManager, the harness's side of an agent:
 * it sends a request over a Connection to an Agent and reads back what the command wrote and its
 * Status.
 */
package com.sun.javatest.agent;

import com.sun.javatest.Status;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class AgentManager {
    private static AgentManager instance;

    /** The one AgentManager of this process. */
    public static synchronized AgentManager access() {
        if (instance == null)
            instance = new AgentManager();
        return instance;
    }

    public Task connect(Connection c) {
        return new Task(c);
    }

    /** One command run through one connection. */
    public static class Task {
        private final Connection connection;
        private String classPath = "";

        Task(Connection connection) {
            this.connection = connection;
        }

        /** The class path from which the agent loads the command. */
        public void setClassPath(String classPath) {
            this.classPath = classPath;
        }

        public Connection getConnection() {
            return connection;
        }

        public Status executeCommand(String tag, String command, String[] args, boolean mapArgs,
                                     PrintWriter log, PrintWriter ref) throws IOException {
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            Agent.writeString(out, tag);
            Agent.writeString(out, command);
            out.writeInt(args.length);
            for (String a : args)
                Agent.writeString(out, a);
            out.writeBoolean(mapArgs);
            Agent.writeString(out, classPath);
            out.flush();

            DataInputStream in = new DataInputStream(connection.getInputStream());
            log.write(Agent.readString(in));
            ref.write(Agent.readString(in));
            Status s = new Status(in.readInt(), Agent.readString(in));
            log.flush();
            ref.flush();
            connection.close();
            return s;
        }
    }
}
