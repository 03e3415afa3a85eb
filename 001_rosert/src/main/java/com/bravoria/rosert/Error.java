/*
 * Defines a fixed set of error codes as shared instances, each wrapping a distinct integer from 0
 * for ok up to 17.
 */
package com.bravoria.rosert;

public class Error {
    /**
     * Package-visible integer code, so other classes in this package can read it directly.
     */
    final int value;
    public static final Error ok = new Error(0);
    public static final Error alreadyDeferred = new Error(1);
    public static final Error badActor = new Error(2);
    public static final Error badClass = new Error(3);
    public static final Error badIndex = new Error(4);
    public static final Error badOperation = new Error(5);
    public static final Error badSignal = new Error(6);
    public static final Error badValue = new Error(7);
    public static final Error deferInvoke = new Error(8);
    public static final Error noConnect = new Error(9);
    public static final Error noMem = new Error(10);
    public static final Error notImported = new Error(11);
    public static final Error notOptional = new Error(12);
    public static final Error notOwner = new Error(13);
    public static final Error prio = new Error(14);
    public static Error recursiveInvoke = new Error(15);
    public static final Error refFull = new Error(16);
    public static final Error xRtsInvoke = new Error(17);

    /**
     * Being protected, new codes can be made only within this package or by subclasses.
     */
    protected Error(int val)
    {
	value = val;
    }   
}
