package com.bravoria.rosert;

/**
   Thrown to indicate that a task invocation was attempted from within a task.  This exception occurs
   when a task produces a blocking invoke.
*/                  
public class RecursiveInvokeException extends RuntimeException {
    /**
        Constructs an instance with an associated port and index.
        @param message  the cause message.
    **/
    public RecursiveInvokeException (Capsule.Message message) {
        // Message holds port name and index, e.g. "p: recursive invoke at index 2".
        super (message.getPort ().rtGetPortName () + ": recursive invoke at index " + message.getPortIndex ());
    }      
}
