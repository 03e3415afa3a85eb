package com.bravoria.rosert;

/**
 * An event listener allows monitoring of internal {@link Application}
 * events. In particular it provides method
 * calls indicating the result of a run-step of the {@link Application} and a
 * callback that indicates the change of the run-status.
 */

public interface EventListener
{
    /**
     * Indicated the result of a step that has been executed.
     * @param status the result. 
     */
    void result( int status );

    
    /**
     * Callback that indicates that the session has ended.
     */
    void closeSession();


    /**
     * The id is passed first to each callback. Parent, child, role id and index identify the
     * affected slot of a capsule role.
     */
    void incarnate( long id
        , Capsule parent
        , Capsule child
        , int roleId
        , int index );

      
    void destroy( long id
        , Capsule parent
        , Capsule child
        , int roleId
        , int index );

      
    void plugIn( long id
        , Capsule parent
        , Capsule child
        , int roleId
        , int index );

      
    void unplug( long id
        , Capsule parent
        , Capsule child
        , int roleId
        , int index );

      
    /**
     * Reports a message delivered to its capsule. notDeliver reports one that was not delivered.
     */
    void deliver( long id
        , Capsule.Message signal );

      
    void notDeliver( long id
        , Capsule.Message signal );

      
    /**
     * send, invoke, reply and invokedReply carry the port, the port index and the message
     * involved.
     */
    void send( long id
        , ProtocolRole port
        , int index
        , Capsule.Message signal );

      
    void invoke( long id
        , ProtocolRole port
        , int index
        , Capsule.Message signal );

      
    void reply( long id
        , ProtocolRole port
        , int index
        , Capsule.Message signal );

      
    /**
     * Unlike the other callbacks, history takes no id. It reports a 1-based state and the
     * substate last entered in it.
     */
    void history( int state
        , int substate );

      
    void exitEnd( long id
        , Capsule capsule
        , int stateID );

      
    void invokedReply( long id
        , ProtocolRole port
        , int index
        , Capsule.Message signal );

      
    void transitionEnd( long id
        , Capsule capsule );

      
    void leaveChoicePoint( long id
        , Capsule capsule
        , int branchSelectCode
        , String selectName );

      
    /**
     * enterBegin and enterEnd bracket state entry; exitBegin and exitEnd bracket state exit.
     * The state id and level are as reported by the caller.
     */
    void enterBegin( long id
        , Capsule capsule
        , int stateID
        , int level );

      
    void exitBegin( long id
        , Capsule capsule
        , int stateID );

      
    void transitionBegin( long id
        , Capsule capsule );

      
    void enterEnd( long id
        , Capsule capsule
        , int stateID
        , int level );


    /**
     * status is one of the RunStatus constants.
     */
    void runStatus( int status, EventListener listener );
    /**
     * The passed thread (task) has been added to the run-queue.
     * @param threadName the name of the thread to be added to
     *   the run-queue.
     */
    void taskAttached( String threadName );

    
    /**
     * The passed thread (task) has been removed from the run-queue.
     * @param threadName the name of the thread to be removed 
     *   from the run-queue.
     */
    void taskDetached( String threadName );

    
    void unhandledMsg( long id, Capsule.Message message );


		/**
		 * Receives the text produced through a Log port, together with the port itself.
		 */
		void logOutput(Log.Base base, String str);
	
		
		void cancelTimer(long id, Timing.Base base);
	

		void exception(ProtocolRole port, Exception e);
	

		void exception(Capsule part, Exception e);
	

		void initialize(long id, Capsule part, Capsule.Message message);
	

		void chainBegin(long id, Capsule part, int index, String transitionName);
	

		void registerSAP(long id, ProtocolRole port, String layer);
	

		void registerSPP(long id, ProtocolRole port, String layer);
	

		void deregisterSAP(long id, ProtocolRole port, String layer);
	

		void deregisterSPP(long id, ProtocolRole port, String layer);
	

		void resizeSAP(long id, ProtocolRole port, String layer, int oldCardinality);
	

		void resizeSPP(long id, ProtocolRole port, String layer, int oldCardinality);
	



    /**
     * Constants corresponding to the parameter provided with 
     * {@link #result(int)}.
     * 
     * @see #result(int result)
     */
 class Result
    {
      /**
       * Values run from 0 to 6. Only OK means success; every other value is a failure reason.
       */
      protected static final int OK   = 0;
      protected static final int FAIL = 1;
      
      /** Indicates that a plugIn or unplug or incarnate failed
       * because the capsule does not exist. */
      protected static final int FAIL_NO_SUCH_CAPSULE = 2;
      
      /** Indicates that a task could not be attached as it was already
       attached. */
      protected static final int FAIL_TASK_ALREADY_ATTACHED = 3;
      
      /** Indicates that a task could not be detached as it was already
       detached. */
      protected static final int FAIL_TASK_ALREADY_DETACHED = 4;  
      
      /** Indicates that a task could not be found. */
      protected static final int FAIL_NO_SUCH_TASK = 5;  
      
      /** Indicates that a step did not succeed because a bad step
       number was passed. */
      protected static final int FAIL_BAD_STEP_NR = 6;  
      
    }
  
 
    /**
     * Values for runStatus, from STOPPED (0) to HALTED (3).
     */
    class RunStatus {
      public static final int STOPPED = 0;
      public static final int STEPPING = 1;
      public static final int RUNNING = 2;
      public static final int HALTED = 3;
    }
}
