/*
 * Plain stand-in for the harness program, com.sun.javatest.Harness: it only keeps its observers
 * and tells them that a test run starts and that testing finished.
 */
package com.sun.javatest;

import java.util.ArrayList;
import java.util.List;

public class Harness {
    public interface Observer {
        void startingTestRun(Parameters params);
        void startingTest(TestResult tr);
        void finishedTest(TestResult tr);
        void stoppingTestRun();
        void finishedTestRun(boolean allOK);
        void finishedTesting();
        void error(String msg);
    }

    private final List<Observer> observers = new ArrayList<>();

    public synchronized void addObserver(Observer o) {
        observers.add(o);
    }

    public synchronized void notifyStartingTestRun(Parameters params) {
        for (Observer o : observers)
            o.startingTestRun(params);
    }

    public synchronized void notifyFinishedTesting() {
        for (Observer o : observers)
            o.finishedTesting();
    }
}
