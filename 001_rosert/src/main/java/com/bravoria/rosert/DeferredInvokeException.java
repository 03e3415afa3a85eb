/*
 * Concrete checked DeferralException with public constructors taking an optional description.
 */
package com.bravoria.rosert;

public class DeferredInvokeException extends DeferralException {
    public DeferredInvokeException(String desc)
    {
	super(desc);
    }

    public DeferredInvokeException()
    {
    }
}
