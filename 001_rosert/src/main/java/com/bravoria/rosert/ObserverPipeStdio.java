package com.bravoria.rosert;

import java.io.IOException;

/**
 * This is an internal ROOM Observer class 
 * It is used to abstract communication over the process's standard input and output. 
 */
class ObserverPipeStdio extends ObserverPipe {

	/**
	 * Standard input and output are the one connection there is, so this pipe hands back itself.
	 */
	public ObserverPipe waitForConnection(int port) throws Exception {
		return this;
	}

	/**
	 * Standard input and output stay open for the rest of the process.
	 */
	public void close() {
		closed=true;
	}

	public void write(byte[] buf) throws IOException {
		System.out.write(buf);
		System.out.flush();
	}

	/**
	 * A char held by peek() is returned first. End of stream throws IOException.
	 */
	public char read() throws IOException {
		int c=saved;
		saved=-1;
		if (c<0) {
			c=System.in.read();
			if (c<0) throw new IOException();
		}
		return (char)c;
	}
}
