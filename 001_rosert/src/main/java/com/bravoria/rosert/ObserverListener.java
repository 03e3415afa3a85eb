/*
 * Chooses an ObserverPipe implementation by class name, using the Kvm variant when the
 * "microedition.configuration" system property is set. It then loops waiting for connections on
 * portNr and starts a new thread running an ObserverFinder for each one. stopRunning clears the
 * flag and closes the pipe to end the loop.
 */
package com.bravoria.rosert;

import java.io.IOException;

/**
 * Thread to detect ROSE RT debugging connections and hand them off to a
 * launcher thread.
 *
 */
class ObserverListener implements Runnable {
  public ObserverListener(DebugApplication app, int portNr){
    this.app=app;
    this.portNr = portNr;
    String pipeClass = "com.bravoria.rosert.ObserverPipeJvm";
    if (System.getProperty("microedition.configuration") != null) {
      pipeClass = "com.bravoria.rosert.ObserverPipeKvm";
    }
    try {
      pipe = (ObserverPipe)Class.forName(pipeClass).newInstance();
      // running becomes true only if the pipe was created. If loading the class fails, the error
      // is printed and run returns immediately.
      running = true;
    }
    catch (ClassNotFoundException ex) {
      System.err.println("Can't find class " + pipeClass);
    }
    catch (InstantiationException ex) {
      System.err.println("Can't instantiate class " + pipeClass);
    }
    catch (IllegalAccessException ex) {
      System.err.println("Can't access class " + pipeClass);
    }

  }

  public void run() {
    try {
      while (running) {
        ObserverFinder observerFinder = new ObserverFinder(app, pipe.waitForConnection(portNr));
        Thread thread = new Thread(observerFinder);
        thread.start();
      }
    }
    catch (IOException ex) {
      // An IOException raised after stopRunning has closed the pipe is not printed, because
      // running is already false by then.
      if (running) {
        System.out.println("[ObsListener] Error - could not run - " + ex.toString());
      }
    }
    catch (Exception ex) {
      System.out.println("[ObsListener] Error - could not run - " + ex.toString());
    }
  }

  void stopRunning() {
    if (running) {
      running = false;
      pipe.close();
    }
  }

  private ObserverPipe pipe;

  private DebugApplication app;
  private int portNr;
  private boolean running;
}
