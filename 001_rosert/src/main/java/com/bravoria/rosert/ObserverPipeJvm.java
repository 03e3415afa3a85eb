/*
 * Implements the observer pipe over java.net sockets. The listening instance opens one
 * ServerSocket on its first waitForConnection call, keeps it, and returns a new pipe for each
 * accepted Socket. Connected pipes fetch their streams on first read or write. close sets closed
 * before closing anything, so an accept that then fails is not reported.
 */
package com.bravoria.rosert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/** 
 * This is an internal ROOM Observer class 
 * It is used to abstract communication over the network. 
 * JVM specific implementation
 */
class ObserverPipeJvm extends ObserverPipe {

	public ObserverPipe waitForConnection(int port) throws Exception {
		try {
			if (serverSocket==null) {
				serverSocket = new ServerSocket(port);
			}
			// The port only matters when the server socket is first created. Later calls accept on
			// the same socket and ignore their port argument.
			return new ObserverPipeJvm(serverSocket.accept());
		}
		catch (IOException e) {
			if (!closed) System.out.println("[ObsPipeJvm] waitForConnection Failed");
			throw e;
		}
		catch (Exception e) {
			System.out.println("[ObsPipeJvm] waitForConnection Failed");
			throw e;
		}
	}

	public void close() {
		closed=true;
		try {
			if (is!=null) {
				is.close();
				is=null;
			}
			if (os!=null) {
				os.close();
				os=null;
			}
			if (socket!=null) {
				socket.close();
				socket=null;
			}
			if (serverSocket!=null) {
				serverSocket.close();
				serverSocket=null;
			}
		}
		catch (Exception e) {}
	}
	
	private OutputStream getOutputStream() {
		try {
			if (os==null) os=socket.getOutputStream();
		}
		catch (Exception e) {}
		return os;
	}
	
	private InputStream getInputStream() {
		try {
			if (is==null) is=socket.getInputStream();
		}
		catch (Exception e) {}
		return is;
	}
	
	public void write(byte[] buf) throws IOException {
		getOutputStream().write(buf);
	}
	
	public char read() throws IOException {
		int c;
		// saved holds the character that peek looked ahead at. It is handed back once and reset to
		// -1 before the stream is read again.
		if (saved>-1) {
			c=saved;
			saved=-1;
			return (char)c;
		} 
        c=getInputStream().read();				
        // End of stream (-1) is turned into an IOException, so callers never get -1 cast to a
        // char.
        if (c<0) throw new IOException();
        return (char)c;
	}
	
	public ObserverPipeJvm(Socket s) {
		socket=s;
	}
	
	private InputStream is;
	private OutputStream os;
	ObserverPipeJvm() {}
	private Socket socket;
	private ServerSocket serverSocket;
}
