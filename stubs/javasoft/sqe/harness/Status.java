/*
 * Stand-in for the harness's javasoft.sqe.harness.Status, the result type of
 * javasoft.sqe.harness.Test; it shares the types and members of javasoft.sqe.javatest.Status.
 */
package javasoft.sqe.harness;

public class Status extends javasoft.sqe.javatest.Status {
    public Status(int type, String reason) {
        super(type, reason);
    }
}
