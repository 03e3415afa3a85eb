package com.bravoria.rosert;

import java.io.IOException;

/**
 * This is an internal ROOM Observer class 
 * It is used to abstract communication over the network. 
 */
abstract class ObserverPipe {
	public abstract ObserverPipe waitForConnection(int port) throws Exception;
	public abstract void write(byte[] buf) throws IOException;
	public abstract void close();
	public abstract char read() throws IOException;
	
	/**
	 * Reads one char ahead and holds it in saved, so the next read() returns the same char instead
	 * of reading again.
	 */
	public final char peek() throws IOException {
		if (saved<0) saved=read();
		return (char)saved;
	}
	
	/**
	 * -1 means no char is held; any other value is one char left by peek().
	 */
	protected int saved=-1;
	/**
	 * Set by close(); a failed accept is then taken as the expected result of closing and is not
	 * logged.
	 */
	protected boolean closed;
}
