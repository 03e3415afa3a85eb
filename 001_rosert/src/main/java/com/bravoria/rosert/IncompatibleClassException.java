package com.bravoria.rosert;

public class IncompatibleClassException extends Exception
{
  public IncompatibleClassException( Capsule parent, int roleId
                                   , Class c
                                   )
  {
    // The message is the role name of the given role id plus the rejected class name.
    super( parent.rtGetCapsuleRoleName( roleId )
         + ": cannot hold " + c.getName()
         );
  }

  /**
   * Uses the role's id to look up the name.
   */
  public IncompatibleClassException( Capsule parent
                                   , CapsuleRole role, Class c
                                   )
  { this( parent, role.getId(), c ); }

}
