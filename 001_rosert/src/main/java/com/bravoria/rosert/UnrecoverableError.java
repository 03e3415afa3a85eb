package com.bravoria.rosert;

/**
    A class for use within generated code to indicate that an internal consistency error has occurred
    and execution cannot continue.
**/
class UnrecoverableError extends java.lang.Error {
    /**
     * An Error, so catch (Exception) blocks such as those in SuperCapsule do not absorb it.
     */
    public UnrecoverableError (String msg) {super (msg);}
    public UnrecoverableError () {}
}
