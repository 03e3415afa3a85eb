/*
 * Checked exception whose message is the parent's role name followed by ": full".
 */
package com.bravoria.rosert;

public class FullException extends Exception
{
  public FullException( Capsule parent, CapsuleRole role )
  {
    super( parent.rtGetCapsuleRoleName( role.getId() ) + ": full" );
  }

  public FullException() { }

}
