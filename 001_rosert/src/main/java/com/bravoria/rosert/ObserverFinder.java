package com.bravoria.rosert;

class ObserverFinder implements Runnable {

  public void run() {
    Observer observer = null;
    //determine type of observer then hand off to an observer of that type
    try {
      // peek only inspects the first character, so the chosen observer still reads the whole
      // stream.
      char read = pipe.peek();
      if ((read == '\r') || (read=='\n')) {
        //must be a Command Line tool
        observer = new CmdLineObserver(app, pipe);
      }
      else if (('0'<= read) && (read <= '9')) {
        //must be a Toolset talking socket
        observer = new ToolsetObserver(app, pipe);
      }
      else if ((read == 'G') || (read == 'P')) {
        //could be a debugger code, which no observer here serves
        pipe.close();
      }
      else {
        // Any other leading character ends the connection.
        pipe.close();
        return;
      }
    }
    catch (Exception ex) {
      //some kind of error so a quiet shutdown is called.
      pipe.close();
      return;
    }
    
    if (observer != null) {
      observer.run();
    }
  }

  public ObserverFinder(DebugApplication app, ObserverPipe pipe) {
    this.app = app;
    this.pipe = pipe;
  }

  private DebugApplication app;
  private ObserverPipe pipe;
}
