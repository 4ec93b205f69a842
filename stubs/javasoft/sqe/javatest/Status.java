/*
 * Stand-in for the harness's javasoft.sqe.javatest.Status, the result type of
 * javasoft.sqe.javatest.Test; its types are numbered as in com.sun.javatest.Status.
 */
package javasoft.sqe.javatest;

public class Status {
    private final int type;
    private final String reason;

    public Status(int type, String reason) {
        this.type = type;
        this.reason = reason;
    }

    public int getType() {
        return type;
    }

    public String getReason() {
        return reason;
    }
}
