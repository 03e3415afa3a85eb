/*
 * Holds one nested port type, Base, that lets a capsule manage its own capsule roles: creating,
 * destroying, plugging in and unplugging child capsules, and reading a role's cardinality or child
 * at an index. Each public method gets the owning capsule from rtGetOwner, uses checkRoleIsLocal
 * to confirm the role belongs to that owner, and then hands the work to the owner. incarnate and
 * indexed destroy also reject non-optional roles. Any exception raised along the way is passed to
 * logException and then rethrown unchanged, so callers see the same exception type the owner
 * raised.
 */
package com.bravoria.rosert;

/**
 * Artifacts related to frame services.
 */

final public class Frame {
	/**
	 * The owner is looked up again on each call rather than stored here, so every operation acts
	 * on whichever capsule rtGetOwner reports for this port.
	 */
	public final static class Base extends ProtocolRole 
	{
		/**
	     * Class Descriptor for port Frame.
	     */
	    static public final class Descriptor extends ProtocolRole.Descriptor
	    { }

	    /**
	     * One descriptor instance is shared by every Frame port and is what rtGetDescriptor
	     * returns.
	     */
	    public final static Descriptor  rtDescriptor = new Descriptor();

		public Base( Capsule owner, int cardinality, int flags )
	    {
	       super( owner, cardinality, flags );
	    }


		/**
		 * Returns the cardinality field declared on the role. A role from another capsule fails
		 * the locality check with an IllegalArgumentException whose message is
		 * "cardinalityOf(non-local)".
		 */
		public int cardinalityOf( CapsuleRole capsuleRole )
		              throws IllegalArgumentException
		{
		   try
		   {
		      checkRoleIsLocal( rtGetOwner(), capsuleRole
		                      , "cardinalityOf" );
		      return capsuleRole.cardinality;
		   }
		   catch ( RuntimeException e )
		   {
		      // The same log-then-rethrow pattern is used in every method of this class, so
		      // failures are recorded while the caller still receives the original exception
		      // object.
		      logException( e );
		      throw e;
		   }
		}
		

	    /**
	     * Convenience overloads pass null for any implementation class, data or controller
	     * not given.
	     */
	    public void incarnate( CapsuleRole capsuleRole )
	          throws FullException
	               , IncompatibleClassException
	               , IllegalAccessException
	               , IllegalArgumentException
	               , InstantiationException
	    {
	       incarnate( capsuleRole, null, null, null );
	    }
	   
	    
	    public void incarnate( CapsuleRole capsuleRole,  Class implClass
	                         )
	          throws FullException
	               , IncompatibleClassException
	               , IllegalAccessException
	               , IllegalArgumentException
	               , InstantiationException
	    {
	       incarnate( capsuleRole, implClass, null, null );
	    }
	   
	    
	    public void incarnate( CapsuleRole capsuleRole
	                         ,  Object data, Controller cntlr
	                         )
	          throws FullException
	               , IncompatibleClassException
	               , IllegalAccessException
	               , IllegalArgumentException
	               , InstantiationException
	    {
	       incarnate( capsuleRole, null, data, cntlr );
	    }
	   
	    
	    /**
	     * Checks run in a fixed order, locality before optionality, so a role that is both
	     * non-local and non-optional is reported as "incarnate(non-local)". Each checked exception
	     * gets its own catch block only to log it and rethrow it unchanged.
	     */
	    public void incarnate( CapsuleRole capsuleRole
	                         ,  Class implClass
	                         ,  Object data, Controller cntlr
	                         )
	          throws FullException
	               , IncompatibleClassException
	               , IllegalAccessException
	               , IllegalArgumentException
	               , InstantiationException
	    {
	       try
	       {
	          Capsule owner = rtGetOwner();
	          checkRoleIsLocal( owner, capsuleRole, "incarnate" );
	          // A non-optional role is refused with "incarnate(non-optional)", so only optional
	          // roles can be incarnated through this port.
	          if ( !capsuleRole.isOptional() )
	             throw new IllegalArgumentException("incarnate(non-optional)");
	          owner.incarnate( capsuleRole
	                         , implClass, data, cntlr
	                         );
	       }
	       catch ( RuntimeException e )
	       {
	          logException( e );
	          throw e;
	       }
	       catch ( FullException e )
	       {
	          logException( e );
	          throw e;
	       }
	       catch ( IncompatibleClassException e )
	       {
	          logException( e );
	          throw e;
	       }
	       catch ( IllegalAccessException e )
	       {
	          logException( e );
	          throw e;
	       }
	       catch ( InstantiationException e )
	       {
	          logException( e );
	          throw e;
	       }
	    }
	   
	
	    /**
	     * Same as the full indexed form, with a null implementation class.
	     */
	    public void incarnate( final CapsuleRole capsuleRole
	                         , final Object data, final Controller cntlr
	                         , final int index
	                         )
	          throws BadIndexException
	               , IncompatibleClassException
	               , IllegalAccessException
	               , IllegalArgumentException
	               , InstantiationException
	    {
	       incarnate( capsuleRole, null, data, cntlr, index );
	    }
	   
	
	    
	    /**
	     * Indexed form: it calls incarnateAt with the index and declares BadIndexException where
	     * the unindexed form declares FullException. This method does no range check on the index
	     * itself, unlike destroy with an index.
	     */
	    public void incarnate( CapsuleRole capsuleRole
	                         , Class implClass
	                         , Object data, Controller cntlr
	                         , int index
	                         )
	          throws BadIndexException
	               , IncompatibleClassException
	               , IllegalAccessException
	               , IllegalArgumentException
	               , InstantiationException
	    {
	       try
	       {
	          Capsule owner = rtGetOwner();
	          checkRoleIsLocal( owner, capsuleRole, "incarnate" );
	          if ( !capsuleRole.isOptional() )
	             throw new IllegalArgumentException("incarnate(non-optional)");
	          owner.incarnateAt( capsuleRole, index
	                           , implClass, data, cntlr
	                           );
	       }
	       catch ( RuntimeException e ) 
	       {
	          logException( e );
	          throw e;
	       }
	       catch ( BadIndexException e )
	       {
	         logException( e );
	          throw e;
	       }
             catch ( IncompatibleClassException e )
	       {
	          logException( e );
	          throw e;
	       }
	       catch ( IllegalAccessException e ) 
	       {
	          logException( e );
	          throw e;
	       }
	       catch ( InstantiationException e ) 
	       {
	          logException( e );
	          throw e;
	       }
	    }

	  
	    /**
	     * The role id returned by checkRoleIsLocal goes straight into owner.getChild together with
	     * the index. No range check happens here, and the method declares
	     * ArrayIndexOutOfBoundsException.
	     */
	    public Capsule incarnationAt( CapsuleRole   capsuleRole
	                                , int               index
	                                )
	        throws ArrayIndexOutOfBoundsException ,
	               IllegalArgumentException
	    {
	       try
	       {
	          Capsule  owner = rtGetOwner();
	          return  owner.getChild
	                            ( checkRoleIsLocal( owner, capsuleRole
	                                              , "incarnationAt" )
	                            , index
	                            );
	       }
	       catch ( RuntimeException e )
	       {
	          logException( e );
	          throw e;
	       }
	    }
	

	    
	    /**
	     * Only checks locality before calling destroyAll. Unlike the indexed form, it neither
	     * checks optionality nor validates an index.
	     */
	    public void destroy( CapsuleRole capsuleRole )
	             throws IllegalArgumentException
	    {
	       try
	       {
	          Capsule owner = rtGetOwner();
	          checkRoleIsLocal( owner, capsuleRole, "destroy" );
	          owner.destroyAll( capsuleRole );
	       }
	       catch ( RuntimeException e )
	       {
	          logException( e );
	          throw e;
	       }
	    }
	   
	
	    
	    /**
	     * Order: locality check (which also yields the role id), index range check, optionality
	     * check, then destroyChild. For a role with cardinality 3, index 3 fails with
	     * IndexOutOfBoundsException("destroy") before optionality is examined.
	     */
	    public void destroy( CapsuleRole capsuleRole, int index )
	             throws BadIndexException
	                  , IllegalArgumentException
	                  , IndexOutOfBoundsException
	    {
	       try
	       {
	          Capsule owner = rtGetOwner();
	          int    roleId = checkRoleIsLocal( owner, capsuleRole
	                                           , "destroy" );
	          checkRoleIndex( capsuleRole, index, "destroy" );
	          if ( !capsuleRole.isOptional() )
	             throw new IllegalArgumentException( "destroy(non-optional)" );
	          owner.destroyChild( roleId, index );
	       }
	       catch ( RuntimeException e )
	       {
	          logException( e );
	          throw e;
	       }
	    }
	

	    
	    /**
	     * No locality check is made here. The capsule is passed directly to the owner's
	     * destroyOne.
	     */
	    public void destroy(final Capsule aCapsule)
	        throws IllegalArgumentException
	    {
	       try
	       {
	          Capsule  owner = rtGetOwner();
	          owner.destroyOne( aCapsule );
	       }
	       catch ( RuntimeException e )
	       {
	          logException( e );
	          throw e;
	       }
	    }

	    
	    /**
	     * Checks that the plug role belongs to the owner, then lets the owner plug the capsule
	     * into it. FullException and IncompatibleClassException come from the owner and are logged
	     * and rethrown.
	     */
	    public void plugIn( CapsuleRole  plugRole, Capsule capsule )
	         throws FullException
	              , IncompatibleClassException
	              , IllegalArgumentException
	    {
	       try
	       {
	          Capsule owner = rtGetOwner();
	          checkRoleIsLocal( owner, plugRole, "plugIn" );
	          owner.plugIn( plugRole, capsule );
	       }
	       catch ( RuntimeException e )
	       {
	          logException( e );
	          throw e;
	       }
	       catch ( FullException e )
	       {
	          logException( e );
	          throw e;
	       }
	       catch ( IncompatibleClassException e )
	       {
	          logException( e );
	          throw e;
	       }

	    }
	   
	    
	    /**
	     * Indexed variant of plugIn. The owner's three-argument plugIn may also raise
	     * BadIndexException.
	     */
	    public void plugIn( CapsuleRole  plugRole, Capsule capsule
	                      , int index
	                      )
	          throws BadIndexException
	               , FullException
	               , IncompatibleClassException
	               , IllegalArgumentException
	    {
	       try
	       {
	          Capsule owner = rtGetOwner();
	          checkRoleIsLocal( owner, plugRole, "plugIn" );
	          owner.plugIn( plugRole, capsule, index );
	       }
	       catch ( RuntimeException e )
	       {
	          logException( e );
	          throw e;
	       }
	       catch ( BadIndexException e )
	       {
	          logException( e );
	          throw e;
	       }
	       catch ( FullException e )
	       {
	          logException( e );
	          throw e;
	       }
	       catch ( IncompatibleClassException e )
	       {
	          logException( e );
	          throw e;
	       }

	    }
	   
	
	    
	    /**
	     * The three unplug overloads differ only in which owner.unplug overload they reach: role
	     * only, role with index, or role with a specific part.
	     */
	    public void unplug( CapsuleRole plugRole )
	        throws IllegalArgumentException
	    {
	       try
	       {
	          Capsule owner = rtGetOwner();
	          checkRoleIsLocal( owner, plugRole, "unplug" );
	          owner.unplug( plugRole );
	       }
	       catch ( RuntimeException e )
	       {
	          logException( e );
	          throw e;
	       }
	    }
	   
	
	    
	    public void unplug( CapsuleRole plugRole, int index )
	        throws BadIndexException
	             , IllegalArgumentException
	    {
	       try
	       {
	          Capsule owner = rtGetOwner();
	          checkRoleIsLocal( owner, plugRole, "unplug" );
	          owner.unplug( plugRole, index );
	       }
	       catch ( RuntimeException e )
	       {
	          logException( e );
	          throw e;
	       }
	       catch ( BadIndexException e )
	       {
	          logException( e );
	          throw e;
	       }
	    }
	   
	
	    
	    public void unplug( CapsuleRole plugRole
	                      , Capsule     part
	                      )
	         throws IllegalArgumentException
	    {
	       try
	       {
	          Capsule owner = rtGetOwner();
	          checkRoleIsLocal( owner, plugRole, "unplug" );
	          owner.unplug( plugRole, part );
	       }
	       catch ( RuntimeException e )
	       {
	          logException( e );
	          throw e;
	       }
	    }
	   
        /**
         * Returns the shared class-wide descriptor, so every Frame port reports the same one.
         */
        public ProtocolRole.Descriptor rtGetDescriptor() {
          return rtDescriptor;
        }

		/**
		 * Accepts indices from 0 to cardinality - 1. With cardinality 2, indices 0 and 1 pass,
		 * while -1 and 2 throw IndexOutOfBoundsException carrying the method name.
		 */
		private final static void checkRoleIndex( CapsuleRole capsuleRole
		                                        , int         index
		                                        , String       methodName
		                                        )
		      throws IndexOutOfBoundsException
		{
		   if ( !( 0<=index && index<capsuleRole.cardinality ) )
		      throw new IndexOutOfBoundsException( methodName );
		}

		   
		/**
		 * Locality is an identity test: the role must be the very object the capsule returns for
		 * that role's id. The id is returned so callers can reuse it without calling getId again.
		 */
		private final static int checkRoleIsLocal( Capsule     aCapsule
		                                         , CapsuleRole capsuleRole
		                                         , String       methodName
		                                         )
		    throws IllegalArgumentException
		{
		   int roleId = capsuleRole.getId();
		   if ( capsuleRole != aCapsule.rtGetCapsuleRole( roleId ) )
		      throw new IllegalArgumentException( methodName + "(non-local)" );
		   return  roleId;
		}
	}

    /**
     * The private constructor keeps Frame from being created; it only serves as a container for
     * Base.
     */
    private Frame() { }
	
	
}
