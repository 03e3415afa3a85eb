package com.bravoria.rosert;

/**
    Thrown to indicate that a port is unbound at a particular index. This exception occurs when attempting to send
    a signal over a port for which there is no binding.

**/

public class PortUnboundException extends java.lang.Exception {
    /**
        Constructs an instance with an associated port and index.
        @param rp the unbound port
        @param idx the unbound index
    **/
    public PortUnboundException (ProtocolRole rp, int idx) {
        // Message is the port name and index, e.g. "p: unbound at 3".
        super (rp.rtGetPortName () + ": unbound at " + idx);
    }
}
