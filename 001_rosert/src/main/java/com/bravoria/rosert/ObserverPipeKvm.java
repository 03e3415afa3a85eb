/*
 * Implements the observer pipe over the Java ME Generic Connection Framework. The first
 * waitForConnection opens a serversocket notifier on the given port and keeps it, and each
 * accepted StreamConnection is wrapped in a new pipe. Input and output streams are opened lazily
 * on first use. read returns the character buffered by peek before reading the stream.
 */
package com.bravoria.rosert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * This is an internal ROOM Observer class 
 * It is used to abstract communication over the network. 
 * KVM specific implementation
 */
class ObserverPipeKvm extends ObserverPipe {

	public ObserverPipe waitForConnection(int port) throws Exception {
		try {
			// The notifier is created only once, so the port passed on later calls has no effect.
			if (notifier==null) notifier = (StreamConnectionNotifier) Connector.open("serversocket://:"+port);
			// this accept() call is blocking, it returns only when a connection arrives or when closed
			return new ObserverPipeKvm(notifier.acceptAndOpen());
		}
		catch (IOException e) {
			if (!closed) System.out.println("[ObsPipeKvm] waitForConnection Failed");
			throw e;
		}
		catch (Exception e) {
			System.out.println("[ObsPipeKvm] waitForConnection Failed");
			throw e;
		}
	}

	public void close() {
		// Setting closed first means an acceptAndOpen that fails because the notifier was just
		// closed is not logged. The fields keep their references after close.
		closed=true;
		try {
			if (is!=null) is.close();	
			if (os!=null) os.close();
			if (streamConnection!=null) streamConnection.close();			
			if (notifier!=null) notifier.close();			
		}
		catch (Exception e) {}
	}
	
	private InputStream getInputStream() {
		try {
			if (is==null) is=streamConnection.openInputStream();
		}
		catch (Exception e) {}
		return is;
	}
	
	private OutputStream getOutputStream() {
		try {
			if (os==null) os=streamConnection.openOutputStream();
		}
		catch (Exception e) {}
		return os;
	}
	
	public void write(byte[] buf) throws IOException {
		getOutputStream().write(buf);
	}
	
	public char read() throws IOException {
		// The lookahead is taken and cleared in one step. The stream is read only when nothing was
		// pending, that is when saved was -1.
		int c=saved;
		saved=-1;
		if (c<0) {
			c=getInputStream().read();				
        	// A -1 from the stream marks its end and is reported as an IOException, not returned
        	// as a character.
        	if (c<0) throw new IOException();
		}
        return (char)c; 
	}

	public ObserverPipeKvm(StreamConnection s) {
		streamConnection=s;
	}
	
	private InputStream is;
	private OutputStream os;
	ObserverPipeKvm() {}
	private StreamConnection streamConnection;
	private StreamConnectionNotifier notifier;
}
