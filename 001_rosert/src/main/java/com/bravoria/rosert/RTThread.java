/*
 * Runs the controller on a thread started at construction and stopped on finalization.
 */
package com.bravoria.rosert;

public class RTThread {
    private Thread thread;

    public RTThread (Controller controller, int threadPriority) {
	thread = new Thread(controller);
	try {
	    // An out-of-range priority leaves the thread's default priority.
	    thread.setPriority(threadPriority);
	} catch (IllegalArgumentException ex) {
	}
	thread.start();
    }

    public void finalize() {
	thread.stop();
    }
    
}
