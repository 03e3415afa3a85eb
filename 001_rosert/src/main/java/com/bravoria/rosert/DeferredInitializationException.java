/*
 * Concrete checked DeferralException with public constructors taking an optional description.
 */
package com.bravoria.rosert;

public class DeferredInitializationException extends DeferralException {
    public DeferredInitializationException(String desc)
    {
	super(desc);
    }

    public DeferredInitializationException()
    {
    }
}
