package com.bravoria.rosert;

/**
 * Thrown when a requested functionality is not implemented. <br>
 *
 */
public class NotImplementedError extends RuntimeException
{
    /**
     * Unchecked, so callers need not declare it.
     */
    public NotImplementedError( String msg )
    {
        super( msg );
    }

    public NotImplementedError()
    {
    }
}
