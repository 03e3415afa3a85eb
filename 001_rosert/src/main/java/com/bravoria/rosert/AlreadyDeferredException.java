package com.bravoria.rosert;

/** An event was already deferred.
 * @version Release 6.6.3026.0 */
public class AlreadyDeferredException extends DeferralException 
{
	public AlreadyDeferredException (String arg) 
	{
		super (arg);
	}

	/**
	 * The no-argument form leaves the detail message unset.
	 */
	public AlreadyDeferredException () 
	{
	}
}
