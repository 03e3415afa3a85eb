/*
 * Checked exception for a forward between ports. It carries either a free-text message or one
 * built from the source and target class names.
 */
package com.bravoria.rosert;

public class IllegalForwardException extends Exception
{
      public IllegalForwardException  ( String message )
      { super( message ); }

      public IllegalForwardException( ProtocolRole fromRole, ProtocolRole toRole)
      {
        super( "Can't forward from " + fromRole.getClass().getName()
        		+ " to " +  toRole.getClass().getName() );
      }
}
