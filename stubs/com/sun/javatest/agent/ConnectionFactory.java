/*
 * Stand-in for the harness's com.sun.javatest.agent.ConnectionFactory: where an agent gets its
 * connections to the harness from.
 */
package com.sun.javatest.agent;

public interface ConnectionFactory {
    Connection nextConnection() throws Fault;

    void close();

    /**
     * A problem getting a connection; a fatal one means that no further connection can be had.
     */
    class Fault extends Exception {
        private final boolean fatal;

        public Fault(Exception e, boolean fatal) {
            super(e.toString(), e);
            this.fatal = fatal;
        }

        public Exception getException() {
            return (Exception) getCause();
        }

        public boolean isFatal() {
            return fatal;
        }
    }
}
