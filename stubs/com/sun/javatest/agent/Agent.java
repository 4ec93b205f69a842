/*
 * Stand-in for the harness's agent core, com.sun.javatest.agent.Agent: it takes connections from
 * a ConnectionFactory, reads one request from each, runs the command it names and sends back what
 * the command wrote and its Status. AgentManager is the other end.
 */
package com.sun.javatest.agent;

import com.sun.javatest.Command;
import com.sun.javatest.Status;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts `concurrency` worker threads, and `run` returns only after each one ends. Each worker
 * takes a connection from the factory, reads one request, optionally rewrites the arguments
 * through the map, and runs the named Command, loading it through the given class path if there is
 * one. It then writes back the log, the ref and the Status, and waits for the other end to close.
 * Observers hear of each step. A fatal factory Fault or an interrupt ends a worker; any other
 * Fault is retried after `retryDelay` seconds.
 */
public class Agent {
    /** When set, the agent prints a line to System.err for each step. */
    public static boolean tracing = false;

    /** How long the agent waits, in milliseconds, for the harness to close a finished connection. */
    static final int CLOSE_TIMEOUT = 30000;

    public interface Observer {
        void started(Agent agent);
        void errorOpeningConnection(Agent agent, Exception e);
        void openedConnection(Agent agent, Connection c);
        void execTest(Agent agent, Connection c, String tag, String className, String[] args);
        void execCommand(Agent agent, Connection c, String tag, String className, String[] args);
        void execMain(Agent agent, Connection c, String tag, String className, String[] args);
        void result(Agent agent, Connection c, Status status);
        void exception(Agent agent, Connection c, Throwable t);
        void completed(Agent agent, Connection c);
        void finished(Agent agent);
    }

    private final ConnectionFactory factory;
    private final int concurrency;
    private final List<Observer> observers = new ArrayList<>();
    private Map map;
    private int retryDelay = 5;

    public Agent(ConnectionFactory factory, int concurrency) {
        this.factory = factory;
        this.concurrency = concurrency;
    }

    public void setMap(Map map) {
        this.map = map;
    }

    /** Seconds to wait before trying again after a connection could not be had. */
    public void setRetryDelay(int seconds) {
        retryDelay = seconds;
    }

    public synchronized void addObserver(Observer o) {
        observers.add(o);
    }

    private synchronized Observer[] observers() {
        return observers.toArray(new Observer[0]);
    }

    static void traceln(String s) {
        if (tracing)
            System.err.println("Agent: " + s);
    }

    /** Runs the workers until every one of them has stopped. */
    public void run() {
        for (Observer o : observers())
            o.started(this);
        Thread[] workers = new Thread[concurrency];
        for (int i = 0; i < workers.length; i++) {
            workers[i] = new Thread(this::work, "Agent worker " + i);
            workers[i].start();
        }
        for (Thread t : workers) {
            try {
                t.join();
            } catch (InterruptedException e) {
                break;
            }
        }
        for (Observer o : observers())
            o.finished(this);
    }

    private void work() {
        while (true) {
            Connection c;
            try {
                traceln("waiting for a connection");
                c = factory.nextConnection();
            } catch (ConnectionFactory.Fault f) {
                traceln("cannot open a connection: " + f.getException());
                for (Observer o : observers())
                    o.errorOpeningConnection(this, f.getException());
                if (f.isFatal())
                    return;
                try {
                    Thread.sleep(retryDelay * 1000L);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            traceln("opened connection " + c.getName());
            for (Observer o : observers())
                o.openedConnection(this, c);
            try {
                serve(c);
            } catch (Exception e) {
                traceln("exception on " + c.getName() + ": " + e);
                for (Observer o : observers())
                    o.exception(this, c, e);
            }
            for (Observer o : observers())
                o.completed(this, c);
        }
    }

    /**
     * Every request is read and run as a command, so this stub never calls `execTest` or
     * `execMain`, unlike the harness's Agent, which also runs tests and main programs.
     */
    private void serve(Connection c) throws IOException, InterruptedException {
        DataInputStream in = new DataInputStream(c.getInputStream());
        String tag = readString(in);
        String className = readString(in);
        String[] args = new String[in.readInt()];
        for (int i = 0; i < args.length; i++)
            args[i] = readString(in);
        boolean mapArgs = in.readBoolean();
        String classPath = readString(in);

        traceln("execCommand " + tag + ": " + className + " " + String.join(" ", args));
        for (Observer o : observers())
            o.execCommand(this, c, tag, className, args);
        if (mapArgs && map != null)
            args = map.map(args);

        StringWriter log = new StringWriter();
        StringWriter ref = new StringWriter();
        Status s = execCommand(className, args, classPath, new PrintWriter(log), new PrintWriter(ref));
        traceln("result " + tag + ": " + s);
        for (Observer o : observers())
            o.result(this, c, s);

        DataOutputStream out = new DataOutputStream(c.getOutputStream());
        writeString(out, log.toString());
        writeString(out, ref.toString());
        out.writeInt(s.getType());
        writeString(out, s.getReason() == null ? "" : s.getReason());
        out.flush();
        // the datagram connection loses data still in flight when its sender closes first
        c.waitUntilClosed(CLOSE_TIMEOUT);
        c.close();
        traceln("closed connection " + c.getName());
    }

    private Status execCommand(String className, String[] args, String classPath,
                               PrintWriter log, PrintWriter ref) {
        try {
            ClassLoader loader = Agent.class.getClassLoader();
            if (!classPath.isEmpty()) {
                String[] paths = classPath.split(File.pathSeparator);
                URL[] urls = new URL[paths.length];
                for (int i = 0; i < paths.length; i++)
                    urls[i] = new File(paths[i]).toURI().toURL();
                loader = new URLClassLoader(urls, loader);
            }
            Object o = loader.loadClass(className).getDeclaredConstructor().newInstance();
            if (!(o instanceof Command))
                return Status.error("Not a command: " + className);
            Command cmd = (Command) o;
            if (!classPath.isEmpty())
                cmd.setClassLoader(loader);
            return cmd.run(args, log, ref);
        } catch (Throwable t) {
            return Status.error("Exception running command " + className + ": " + t);
        } finally {
            log.flush();
            ref.flush();
        }
    }

    /** Writes a string of any length: its length in UTF-8 bytes, then the bytes. */
    static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    static String readString(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
