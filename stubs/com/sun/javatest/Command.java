/*
 * Stand-in for the harness's com.sun.javatest.Command: something that the harness or an agent
 * runs with arguments and two writers, log and ref.
 */
package com.sun.javatest;

import java.io.PrintWriter;

public abstract class Command {
    private ClassLoader loader;

    public abstract Status run(String[] args, PrintWriter log, PrintWriter ref);

    /**
     * The loader that the command's classes came from: null unless whoever runs the command set
     * it.
     */
    public ClassLoader getClassLoader() {
        return loader;
    }

    public void setClassLoader(ClassLoader loader) {
        this.loader = loader;
    }
}
