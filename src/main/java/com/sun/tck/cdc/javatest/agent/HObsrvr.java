package com.sun.tck.cdc.javatest.agent;

import com.sun.javatest.Harness;
import com.sun.javatest.Parameters;
import com.sun.javatest.TestResult;

/**
 * Forwards the harness start and finish events to the factory once setFactory has been called;
 * until then they are ignored.
 */
class HObsrvr implements Harness.Observer {
    private DatagramConnectionFactory factory = null;
	private Harness harness = null;

    // the observer forwards harness events to the DatagramConnectionFactory
    HObsrvr(Harness h) {
        harness = h;
		// Registering in the constructor means events can arrive before setFactory, which is why
		// each handler checks for null.
		harness.addObserver(this);
	}

    void setFactory(DatagramConnectionFactory factory) {
        this.factory = factory;
    }
    
    public void error(String msg) {
        /**
        * Called to let any observers know that an error occurred.
        */
    }
    
    public synchronized void finishedTesting() {
        /**
        * Called to let any observers know that this harness has
        * finished testing.
        */
        if (factory != null) factory.finishedTesting();
    }
    
    public void finishedTestRun(boolean allOK) {
        /**
        * Called to let any observers know that this harness has
        * finished a test run.
        */
    }
    
    public void startingTestRun(Parameters params) {
        // Each run start is passed to the factory. Finishing testing is passed separately, in
        // finishedTesting.
        if (factory != null) factory.startingTestRun();
    }

    public void stoppingTestRun() {
    }

    public synchronized void startingTest(TestResult testResult) {
        /**
        * Called to let any observers know that a test is about to execute.
        */
    }   
    
    public void finishedTest(TestResult testResult) {
        /**
        * Called to let any observers know that a test has just ended.
        */
    }
}
