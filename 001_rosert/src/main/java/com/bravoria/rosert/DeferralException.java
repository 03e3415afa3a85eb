/*
 * Abstract checked exception base with protected constructors taking an optional description,
 * extended by the deferred exception classes.
 */
package com.bravoria.rosert;

public abstract class DeferralException extends Exception {
    protected DeferralException(String desc)
    {
	super(desc);
    }

    protected DeferralException()
    {
    }
}
