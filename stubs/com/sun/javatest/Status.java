/*
 * Stand-in for the harness's com.sun.javatest.Status: the outcome of a test or command, a type
 * and a reason. Only the members that this project calls.
 */
package com.sun.javatest;

public class Status {
    public static final int PASSED = 0;
    public static final int FAILED = 1;
    public static final int ERROR = 2;

    private static final String[] WORDS = { "Passed.", "Failed.", "Error." };

    private final int type;
    private final String reason;

    public Status(int type, String reason) {
        this.type = type;
        this.reason = reason;
    }

    public static Status passed(String reason) {
        return new Status(PASSED, reason);
    }

    public static Status failed(String reason) {
        return new Status(FAILED, reason);
    }

    public static Status error(String reason) {
        return new Status(ERROR, reason);
    }

    public int getType() {
        return type;
    }

    public String getReason() {
        return reason;
    }

    public boolean isError() {
        return type == ERROR;
    }

    public String toString() {
        return (reason == null || reason.isEmpty()) ? WORDS[type] : WORDS[type] + " " + reason;
    }

    /**
     * Prints this status on a line of System.out and exits with the type as the exit code.
     */
    public void exit() {
        System.out.println(this);
        System.out.flush();
        System.exit(type);
    }
}
