package com.bravoria.rosert;

/**
 * This is an internal ROOM Observer class 
 * It buffers the observer's output and writes it to the pipe on a thread of its own.
 */
class ObserverWriter implements Runnable {
	
	public ObserverWriter(ObserverPipe pipe) {
		this.pipe=pipe;
	}
	
	/**
	 * With pipe null and the writer woken, run() returns; text still buffered is not written.
	 */
	public synchronized void close() {
		pipe = null;
		synchronized (buffer) {			
			buffer.notify();				
		} 
	}

	public synchronized void write(char[] c) {
		synchronized (buffer) {
			buffer.append(c);
			buffer.notify();
		}
	}

	/**
	 * Each wake-up empties the whole buffer into one write on the pipe. The loop ends on close()
	 * or on the first failed write.
	 */
	public void run() {		
		while (true) {
			byte[] buf;
			synchronized (buffer) {
				try {
					// Waits only while empty and open, so text appended before this thread reaches
					// wait() is still sent, and a close() that came before is not missed.
					if (buffer.length()==0 && pipe!=null) {
						buffer.wait();
					}			
				} 
				catch (InterruptedException e) {
				}
				if (pipe==null) {
					return;
				}
				// Text becomes bytes in the platform default charset.
				buf = buffer.toString().getBytes();
				buffer.setLength(0);
			}
			try {
				pipe.write(buf);
			} 
			catch (Exception e) {
				return;
			}
		}
	}
	
	private StringBuffer buffer = new StringBuffer(); 
	private ObserverPipe pipe;
}
