/*
 * Unchecked exception for a rejected binding between two ports. Its message names both port
 * classes as "A and B".
 */
package com.bravoria.rosert;

public class IllegalBindingException extends RuntimeException 
{
  public IllegalBindingException( final ProtocolRole port
                                , final ProtocolRole other
                                )
  {
    super( port.getClass().getName() + " and "
         + other.getClass().getName()
         );
  }

}
