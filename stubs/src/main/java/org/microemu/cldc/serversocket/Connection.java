package org.microemu.cldc.serversocket;

import java.io.IOException;

/**
 * Stand-in for a CLDC device's "serversocket" protocol, which ObserverPipeKvm opens as
 * "serversocket://:PORT". microemu serves a server socket only under the scheme "socket" with an
 * empty host, and looks up the class of a scheme by its name: this class hands the same address
 * on to microemu's own socket connection.
 */
public class Connection extends org.microemu.cldc.socket.Connection {

	public javax.microedition.io.Connection open(String name) throws IOException {
		return super.open("socket" + name.substring(name.indexOf(':')));
	}
}
