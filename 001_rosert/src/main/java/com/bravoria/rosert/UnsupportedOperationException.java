package com.bravoria.rosert;

/**
    Thrown to indicate that a particular operation is not supported by the Java implementation
**/
public class UnsupportedOperationException extends RuntimeException {
    /**
        Constructor with a detail message.
        @param message the detail message
    **/
    public UnsupportedOperationException (String message) {
        // Within this package this class hides java.lang.UnsupportedOperationException of the same
        // simple name.
        super (message);
    }
}
