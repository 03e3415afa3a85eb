package com.bravoria.rosert;

/**
    This class is part of the ROOM virtual machine implementation.
    It is thrown within generated code to indicate that an exception was raised that was not expected by the model.
**/
public class UnexpectedException extends RuntimeException {
    /**
        Constructor
        @param cause originating exception
    **/
    public UnexpectedException (Exception cause) {
        // Only the cause's text is kept; the cause itself and its stack trace are not attached.
        super (cause.toString ());
    }
}
