/*
 * Serves a text command channel on the observer pipe and reports events from the running model
 * back over the same pipe. read() splits the incoming stream into frames that carry a four-digit
 * length. doCmd() decodes the header of each frame (command, daemon number, daemon ID) into shared
 * fields. It then sends the frame to a handler, which reads the remaining fields from the same
 * decoder, acts on the daemons, and answers through sendResult(). The nested daemon classes watch
 * capsules, ports, states, chains and variables, and call back into the evt* methods. Each evt*
 * method builds a frame with Encoder and writes it out, so requests and events share one framing
 * format.
 */
package com.bravoria.rosert;

import java.io.IOException;

/**
    The observer that interfaces to the ROS tool set.
**/
public class ToolsetObserver extends Observer
{
  /**
   * Daemon number from the header of the command being handled. doCmd overwrites it for each
   * frame, sendResult echoes it, and daemonUpdate gives it to any daemon it creates.
   */
  private int             recDaemonNr;
  /**
   * Daemon ID string from the header of the current command. Only result replies send it back;
   * event frames use the two-argument Encoder constructor, which sends an empty ID.
   */
  private String          daemonID;

/**
    The symbolic values of the fields of incoming commands.
**/
  private static class Cmd
  {
    /**
     * Each constant is the index of its wire name in strings. Some wire names differ from the
     * constant names: ADD_CAPSULE is "addActor", DEL_CAPSULE is "delActor" and TARGET_COMMAND is
     * "commandDaemon".
     */
    public  static final int   FUNC_NONE            = 0;

    public  static final int   RES_CODE             = 1;

    public  static final int   EVT_TARGINFO         = 2;
    public  static final int   EVT_PRESENCE         = 3;
    public  static final int   EVT_REFERENCE        = 4;
    public  static final int   EVT_CHAIN            = 5;
    public  static final int   EVT_VARIABLE         = 6;
    public  static final int   EVT_MSG_OUT          = 7;
    public  static final int   EVT_MSG_IN           = 8;
    public  static final int   EVT_MSG_OUTIN        = 9;
    public  static final int   EVT_RTS_STATUS       = 10;
    public  static final int   EVT_HISTORY          = 11;

    public  static final int   REQ_INFO             = 12;
    public  static final int   CLOSE_SESSION        = 13;
    public  static final int   CREATE_DAEMON        = 14;
    public  static final int   UPDATE_DAEMON        = 15;
    public  static final int   TARGET_COMMAND       = 16;
    public  static final int   REFRESH_DAEMON       = 17;
    public  static final int   DESTROY_DAEMON       = 18;

    public  static final int   ADD_CAPSULE          = 19;
    public  static final int   DEL_CAPSULE          = 20;
    public  static final int   ADD_PORT             = 21;
    public  static final int   DEL_PORT             = 22;

    public  static final int   ADD_STATE            = 23;
    public  static final int   DEL_STATE            = 24;
    public  static final int   ADD_CHAIN            = 25;
    public  static final int   DEL_CHAIN            = 26;
    public  static final int   ADD_VAR              = 27;
    public  static final int   DEL_VAR              = 28;
    public  static final int   SET_VAR              = 29;
    public  static final int   GET_VAR              = 30;
    public  static final int   INJECT_MSG           = 31;

    /**
     * The position of each entry is its command code. doCmd passes this array with the "FUNC_"
     * prefix to the decoder and compares the result with the Cmd constants. Reordering entries
     * would therefore change which handler a command reaches, and which name each outgoing event
     * carries.
     */
    public  static String [] strings                =
    {
      "",
      "resultCode",
      "evtTargetInfo",
      "evtPresence",
      "evtReference",
      "evtChain",
      "evtVariable",
      "evtMsgOut",
      "evtMsgIn",
      "evtMsgOutIn",
      "evtRtsStatus",
      "evtHistory",
      "requestInfo",
      "closeSession",
      "createDaemon",
      "updateDaemon",
      "commandDaemon",
      "refreshDaemon",
      "destroyDaemon",
      "addActor",
      "delActor",
      "addPort",
      "delPort",
      "addState",
      "delState",
      "addChain",
      "delChain",
      "addVar",
      "delVar",
      "setVar",
      "getVar",
      "injectMsg"
    };
  }

/**
    Method return result codes.
**/
  private static class Result
  {
    /**
     * Sent as the single INT payload of a resultCode reply. Handlers choose OK or the BAD_ code
     * that fits their kind of command, and BAD_MESSAGE whenever their fields fail to decode.
     */
    public static final int OK               = 0;
    public static final int BAD_FUNC         = 1;
    public static final int BAD_MESSAGE      = 2;
    public static final int BAD_DAEMON       = 3;
    public static final int BAD_CAPSULE      = 4;
    public static final int BAD_PORT         = 5;
    public static final int BAD_STATE        = 6;
    public static final int BAD_CHAIN        = 7;
    public static final int BAD_VAR          = 8;
  }

/**
    Specialized decoder for the ROS 'protocol'.
**/
  private class Decoder extends Observer.Decoder
  {
    /**
     * Reads one string field in the format that Encoder.STR writes: the marker " STR ", a decimal
     * length, one blank, then exactly that many characters. For example, " STR 5 hello" gives
     * "hello". Because the length is explicit, the text may itself contain blanks or markers.
     */
    String getStr() throws Exception
    {
      consume(" STR ");
      int length = lowGetInt();
      // Skips the blank that separates the length from the text.
      ++bufStrUsed;
      // A zero length returns the empty string without reading text. The only character skipped
      // after the length is the blank that was already stepped over.
      return (length == 0) ? "" : lowGetStr(length);
      }

    /**
     * Reads an integer field that follows the marker " INT ", the same form that Encoder.INT
     * writes.
     */
    int getInt() throws Exception
      {
      return getInt(" INT ");
      }
    }

/**
    Specialized encoder for the ROS 'protocol'.
**/
  private static class Encoder
  {
    /**
     * Holds the frame body. toString later puts the four-digit length in front of it.
     */
    private StringBuffer buffer = new StringBuffer( 200 );

    /**
     * Appends an integer field as " INT " followed by its decimal digits. It returns this so that
     * fields can be chained in wire order.
     */
    public Encoder INT( long value )
      {
      buffer.append( " INT " );
      buffer.append( value );
      return this;
      }

    /**
     * Appends a string field as " STR ", its length, one blank and the text. The receiver reads
     * exactly that many characters, so the length must be the text's own length.
     */
    public Encoder STR( String value )
      {
      buffer.append( " STR " );
      // A null value is sent as the literal text "<null-value>", so the field is always well
      // formed.
      if( value == null ) value = "<null-value>";
      buffer.append( value.length() );
      buffer.append( ' ' );
      buffer.append( value );
      return this;
      }

    /**
     * Splits a millisecond time into two INT fields: whole seconds, then the remainder in
     * nanoseconds. For example, 1234 ms is sent as INT 1 and INT 234000000, and 0 is sent as INT 0
     * and INT 0.
     */
    public Encoder time( long time )
    {
      return INT( time / 1000 ).INT((time % 1000) * 1000000);
    }

/**
    Creates a new encoder and adds the header to it.
    @param cmdName The eventual value of the FUNC_ field, without
      the 'FUNC_' part.
    @param daemonNr The value of the captured daemon.
**/
    public Encoder( String cmdName, int daemonNr )
      {
      // Used for event frames, which send an empty daemon ID.
      this( cmdName, daemonNr, "" );
      }
		
    /**
     * Puts the body length, padded to four digits, in front of the body. For example, a resultCode
     * reply for daemon 3 with an empty ID and result 0 has a body of 34 characters and so gets the
     * header "0034". The insert changes the buffer itself, so each encoder must be turned into a
     * string only once.
     */
    public String toString()
      {
      int len = buffer.length();
      // Four digits cannot hold more than 9999. A longer body yields an empty string, so nothing
      // is framed for it.
      if( len > 9999 ) return "";
      String lenS = Integer.toString( len );
      // Left-pads the length with zeros. For "34", "0000".substring(2) gives "00", and the header
      // becomes "0034".
      String header = "0000".substring( lenS.length() ).concat( lenS );
      buffer.insert( 0, header );
      return buffer.toString();
      }

/**
    Creates a new encoder and adds the header to it.
    @param cmdName The eventual value of the FUNC_ field, without
      the 'FUNC_' part.
    @param daemonNr The value of the captured daemon.
    @param daemonID The daemon ID.
**/
    public Encoder( String cmdName, int daemonNr, String daemonID )
      {
      // Writes the header fields in the order doCmd reads them: "FUNC_" with the command name, the
      // daemon number as INT, then the daemon ID as STR.
      buffer.append( "FUNC_" );
      buffer.append( cmdName );
      INT( daemonNr );
      STR( daemonID );
      }
		
    }

    /**
     * One decoder is shared by all commands. doCmd reads the header fields, and the handler it
     * calls reads the rest in order, so each handler's getStr/getInt sequence must match the field
     * order of its command.
     */
    private ToolsetObserver.Decoder decoder = new ToolsetObserver.Decoder();

/**
    A daemon that reports its events to the tool set.
**/
  private static class Daemon extends Observer.Daemon
  {
    /**
     * Observer that receives this daemon's events and turns them into frames.
     */
    protected ToolsetObserver obs;

  Daemon( RequestListener req, int daemonNr, ToolsetObserver obs)
    {
    super( req, daemonNr );
    this.obs = obs;
    }

    /**
     * Passes the request on to the owning observer.
     */
    public void closeSession()
      {
      obs.closeSession();
      }

/**
    Reports a message receive event.
    @param time The time at which the event occurred.
    @param msg The message.
**/
  protected final void msgIn( long time, Capsule.Message msg )
    {
      String port;
      String signal;
      // An initialize message is not tied to a port or a signal, so fixed labels stand in for
      // both.
      if( msg instanceof Capsule.InitializeMessage )
      {
        port = "<system>";
        signal = "initialize";
        }
      else
      {
        // The port is given as "name:index", for example "p:2" for replica 2 of port p.
        port = msg.getPort().rtGetPortName() + ":" + msg.getPortIndex();
        signal = msg.getPort().rtGetDescriptor().rtGetInSignalName(
          msg.getSignal()
          );
        }
      // Only toString() of the data is sent here, without the class name that the port daemons
      // add.
      Object data = msg.getData();
      String data_str = (data == null) ? "" : data.toString();
      obs.evtMsgIn(
        daemonNr,
        time,
        capInfo.path,
        port,
        signal,
        getPriorityName( msg.getPriority() ),
        data_str
        );
      }

/**
    Reports presence information according to the given daemon.
    @param time The time at which the event occurred.
*/
  protected void doPresence( long time, CapInfo capInfo )
    {
    // Nothing is sent unless reporting is enabled for this daemon.
    if( !shouldReport ) return;
    int presenceCount = capInfo.getPresenceCount();
    // With a count of 3, paths 0 to 2 are reported. With a count of 0 or 1, the loop still runs
    // once, for index 0.
    int end = (presenceCount == 0) ? 0 : presenceCount - 1;
    for( int i = 0; i <= end; ++i )
      obs.evtPresence( daemonNr, time, capInfo.getPresencePath( i ),
      capInfo.getPresenceID( i ), capInfo.getPresenceClass( i ) );
    }

/**
    Examines a new capsule tree or detail of a change.
*/
  protected void action( long time, CapInfo capInfo )
    {
    // A capsule tree or change is reported as its presence events first, then its reference
    // counts.
    doPresence( time, capInfo );
    doReference( time, capInfo );
    }

/**
    Reports the absence of the given capsule.
    @param time The time at which the event occurred.
*/
  protected void doAbsence( long time, CapInfo capInfo )
    {
    if( !shouldReport ) return;
    // An empty ID and an empty class name mark the capsule at presence path 0 as gone.
    obs.evtPresence( daemonNr, time, capInfo.getPresencePath( 0 ), "", "" );
    }

  /**
   * A plain daemon only reports the HALTED status. It does so only when it asked for the halt
   * itself and halting is enabled.
   */
  public void runStatus( int status, EventListener from )
    {
    if( from != this ) return;
    if( !shouldHalt ) return;
    if( status != EventListener.RunStatus.HALTED ) return;
    // Sent with time 0 and byReq false.
    obs.evtRtsStatus( daemonNr, 0, status, false );
    }

    }

/**
    Registers frames of the captured capsule.
**/
  private static class DaemonFrame extends Daemon
  {
    private boolean allRecurs;

  /**
   * Sends one evtReference per role, carrying the role name and the number of children in that
   * role.
   */
  public void doReference( long time, CapInfo capInfo )
    {
    if( !shouldReport ) return;
    int roleCount = capInfo.getRoleCount();
    for( int i = 0; i < roleCount; ++i )
    {
      String roleName = capInfo.getRoleName( i );
      int refCount = capInfo.getChildCount( i );
      obs.evtReference( daemonNr, time, roleName, refCount );
      }
    }

    DaemonFrame(RequestListener req, int daemonNr, ToolsetObserver obs)
      {
      super( req, daemonNr, obs );
      }
    }

/**
    Daemon for commands: all the time a command is running.
**/
  private static class DaemonCommand extends Daemon
  {
  /**
   * Reports every run-status change while reporting is on. byReq is true only when this daemon
   * itself caused the change.
   */
  public void runStatus( int status, EventListener from )
    {
    if( !shouldReport ) return;
    obs.evtRtsStatus( daemonNr, 0, status, from == this );
    }

    DaemonCommand(RequestListener req, int daemonNr, ToolsetObserver obs)
      {
      super( req, daemonNr, obs );
      // Reports the current status as soon as the daemon exists. Because from is this, the first
      // event has byReq set.
      runStatus( req.getRunStatus(), this );
      }
    }

/**
    Daemon for registration of state changes to the capsule.
**/
  private static class DaemonFSM extends Daemon
  {
    /**
     * State current when the last chain began on the target capsule. It is set in chainBeginV.
     */
    private int stateAtChainBegin;
    /**
     * State current when the last transition began. It is set in transitionBeginV.
     */
    private int stateAtTransitionBegin;

/* Instrumentation context. */

protected void transitionBeginV(
  CapInfo capInfo, long time, Capsule capsule
)
{
  // Only capsules with state information, and only the target capsule, are tracked.
  if( capInfo.stateInfo == null ) return;
  if( capInfo.getTargetCapsule() != capsule ) return;
  stateAtTransitionBegin = capInfo.stateInfo.getCurrent();
  }

protected void enterEndV(
  CapInfo capInfo, long time, Capsule capsule, int state, int level
)
{
  // The base handling runs first, whatever the filters below decide.
  super.enterEndV( capInfo, time, capsule, state, level );
  if( capInfo.stateInfo == null ) return;
  if( capsule != capInfo.getTargetCapsule() ) return;
  if( !capInfo.stateInfo.within() ) return;
  // An automatic history event is sent only when the state at transition begin differs from the
  // state at chain begin, and the capsule is now back in the chain-begin state. For example: the
  // chain began in 4, the transition began in 7, and the current state is 4 again.
  if( stateAtChainBegin == stateAtTransitionBegin ) return;
  if( stateAtChainBegin != capInfo.stateInfo.getCurrent() ) return;
  //
  // The capsule is in a recovered previous state.
  // Do automatic history.
  //
  capsule.rtGetController().receive(
    capsule.new StateHistoryEvent( this, stateAtChainBegin ),
    Priority.Synchronous,
    null
    );
  }

    /**
     * Sends the capsule path, the target path, the path of the given substate and current path 0.
     * It takes no time field. The state argument is not used.
     */
    public void history( int state, int substate )
      {
      obs.evtHistory(
        daemonNr,
        capInfo.path,
        capInfo.stateInfo.getTargetPath(),
        getPath( capInfo.getTargetCapsule(), substate ),
	capInfo.stateInfo.getCurrentPath( 0 )
        );
      }

    /**
     * Right after initialization, the capsule is sent to the history of its configured target
     * state, if it has one.
     */
    public void init( CapInfo capInfo, Capsule capsule )
      {
      super.init( capInfo, capsule );
      doHistory( capInfo );
      }

/* Do state change reporting. */

protected void chainBeginV(
  CapInfo capInfo, long time, Capsule capsule,
  int origin, String transition
)
{
  // Only the target capsule with state information is tracked.
  if( capInfo.stateInfo == null ) return;
  if( capInfo.getTargetCapsule() != capsule ) return;
  // Recorded before the within() check, so enterEndV can compare states even for chains that are
  // not reported.
  stateAtChainBegin = capInfo.stateInfo.getCurrent();
  if( !capInfo.stateInfo.within() ) return;
  if( shouldReport )
  {
    String path = capInfo.stateInfo.getCurrentPath( origin );
    obs.evtChain( daemonNr, time, capInfo.path, path, transition );
    }
  // A halt is requested whenever halting is enabled, even if reporting is off.
  if( shouldHalt ) req.halt( this );
  }

    /**
     * Treats leaving a choice point as the end of an entry, followed by the start of a new chain
     * and an exit, in that order.
     */
    protected void leaveChoicePointV(
    CapInfo capInfo, long time, Capsule capsule,
    int origin, String transition
    )
      {
      // The origin is negated before it is passed on, so a choice point 5 reaches all three
      // handlers as -5.
      origin = -origin;
      enterEndV( capInfo, time, capsule, origin, 0 );
      chainBeginV( capInfo, time, capsule, origin, transition );
      exitBeginV( capInfo, time, capsule, origin );
      }

/* Action. */
protected void doHistory( CapInfo capInfo )
  {
  // A target of zero or less means there is no history to restore, and nothing is sent.
  int target = capInfo.stateInfo.getTarget();
  if( target <= 0 ) return;
  Capsule capsule = capInfo.getTargetCapsule();
  capsule.rtGetController().receive(
    capsule.new StateHistoryEvent( this, target ),
    Priority.Synchronous,
    null
    );
  }
    /**
     * Base presence and reference reporting happens first, then the history event.
     */
    protected void action( long time, CapInfo capInfo )
      {
      super.action( time, capInfo );
      doHistory( capInfo );
      }

  DaemonFSM(RequestListener req, int daemonNr, ToolsetObserver obs)
    {
    super( req, daemonNr, obs );
    }
    }

/**
    Daemon for registration of port messaging activity.
**/
  private static class DaemonPort extends Daemon
  {
    /**
     * Head of a circular queue of pending injections. It is changed only while holding this
     * daemon's lock (injectMsg and the synchronized action).
     */
    private InjectInfo injectInfo;

    /**
     * One queued injection request. The next and prev fields link it into a circular doubly linked
     * list.
     */
    public class InjectInfo
    {
      private InjectInfo next;
      private InjectInfo prev;
      private boolean inwards;
      private String signalStr;
      private Priority prio;
      private Object data;

      public InjectInfo( boolean inwards, String signalStr, Priority prio, Object data )
      {
        this.inwards = inwards;
        this.signalStr = signalStr;
        this.prio = prio;
        this.data = data;
        }

      /**
       * Links this node just before head, at the tail, and returns the head. Inserting A into an
       * empty queue gives A; inserting B then gives A and B, with A still the head.
       */
      public InjectInfo insert( InjectInfo head )
      {
        if( head == null )
	{
	  head = this;
	  head.next = head;
	  head.prev = head;
	  }
	else
	{
	  next = head;
	  prev = head.prev;
	  head.prev.next = this;
	  head.prev = this;
	  }
	return head;
	}

      /**
       * Unlinks this node and returns the new head: the next node, or null if this was the only
       * one. A node that is not linked (next is null) returns null.
       */
      public InjectInfo remove()
      {
        // Only a node that was never inserted, or was already removed, has a null next.
        if( next == null ) return null;
        InjectInfo head = this;
        if( next == this )
	  head = null;
	else
	{
	  head = next;
	  next.prev = prev;
	  prev.next = next;
	  }
	prev = null;
	next = null;
	return head;
	}

      }

/* Port description. */

public void msgOut(
  CapInfo capInfo, long time, ProtocolRole port, int index,
  Capsule.Message msg, int kind
)
{
  // Only traffic on the watched port of the capsule is reported.
  if( capInfo.portInfo == null ) return;
  if( capInfo.portInfo.port != port ) return;
  // A negative port index watches every replica. Otherwise only that index passes.
  if( capInfo.portInfo.portIndex >= 0 )
  {
    if( capInfo.portInfo.portIndex != index ) return;
    }
  if( shouldReport )
  {
    Object data = msg.getData();
    String data_str = "";
    // The data is sent as its class name, a blank and its toString(). No data gives an empty
    // string.
    if( data != null )
      data_str = data.getClass().getName() + " " + data.toString();
    obs.evtMsgOut(
      daemonNr,
      time,
      capInfo.path,
      capInfo.portInfo.roleString + ":" + index,
      kind,
      msg.getPort().rtGetDescriptor().rtGetInSignalName( msg.getSignal() ),
      getPriorityName( msg.getPriority() ),
      data_str
      );
    }
  // A halt is requested for each matching message when halting is on, whether or not it was
  // reported.
  if( shouldHalt ) req.halt( this );
  }

protected void sendV(
  CapInfo capInfo, long time, ProtocolRole port, int index, Capsule.Message msg
)
{
  // kind 0 marks a plain send.
  msgOut( capInfo, time, port, index, msg, 0 );
  }

protected void invokedReplyV(
  CapInfo capInfo, long time, ProtocolRole port, int index, Capsule.Message msg
)
{
  // kind 2 marks the reply to an invoke.
  msgOut( capInfo, time, port, index, msg, 2 );
  }

protected void invokeV(
  CapInfo capInfo, long time, ProtocolRole port, int index, Capsule.Message msg
)
{
  // kind 1 marks an invoke.
  msgOut( capInfo, time, port, index, msg, 1 );
  }

    DaemonPort(RequestListener req, int daemonNr, ToolsetObserver obs)
      {
      super( req, daemonNr, obs );
      }

protected void replyV(
  CapInfo capInfo, long time, ProtocolRole port, int index, Capsule.Message msg
)
{
  // A reply is reported with the same kind, 0, as a plain send.
  msgOut( capInfo, time, port, index, msg, 0 );
  }

protected void deliverV(
  CapInfo capInfo, long time, Capsule.Message msg
)
{
  // The port and the replica index are taken from the delivered message. The same watched-port
  // filter as in msgOut applies.
  if( capInfo.portInfo == null ) return;
  if( capInfo.portInfo.port != msg.getPort() ) return;
  int index = msg.getPortIndex();
  if( capInfo.portInfo.portIndex >= 0 )
  {
    if( capInfo.portInfo.portIndex != index ) return;
    }
  if( shouldReport )
  {
    Object data = msg.getData();
    String data_str = "";
    if( data != null )
      data_str = data.getClass().getName() + " " + data.toString();
    obs.evtMsgIn(
      daemonNr,
      time,
      capInfo.path,
      capInfo.portInfo.roleString + ":" + index,
      msg.getPort().rtGetDescriptor().rtGetInSignalName( msg.getSignal() ),
      getPriorityName( msg.getPriority() ),
      data_str
      );
    }
  if( shouldHalt ) req.halt( this );
  }

    /**
     * Queues one message to inject on the watched port and returns whether the request was
     * accepted. Data that is empty or "void" is sent as null. Otherwise it is decoded, and a null
     * result rejects the request. An unknown priority also rejects it. doCmdInject turns false
     * into BAD_MESSAGE.
     */
    public boolean injectMsg( boolean inwards, String signalStr, String prioStr, String dataStr )
    {
      Object data = null;
      if( !dataStr.equals( "" ) && !dataStr.equals( "void" ) )
      {
        AsciiDecoding decoding = new AsciiDecoding( dataStr );
	data = decoding.getObject();
	if( data == null ) return false;
	}
      Priority prio = getPriority( prioStr );
      if( prio == null ) return false;
      // The queue is changed under the daemon's lock, which action also holds.
      synchronized( this )
      {
        injectInfo = (new InjectInfo( inwards, signalStr, prio, data )).insert( injectInfo );
        }
      // Hands the daemon to req.deliver. The queued entry is consumed in action.
      req.deliver( this, this );
      return true;
      }


    /**
     * Handles the injection at the head of the queue, then removes it. Only one entry is consumed
     * per call.
     */
    protected synchronized void action( long time, CapInfo capInfo )
      {
      super.action( time, capInfo );
      CapInfo.PortInfo portInfo = capInfo.portInfo;
      ProtocolRole port = portInfo.port;
      // These returns come before the removal, so a pending entry stays queued.
      if( port == null ) return;
      if( injectInfo == null ) return;
      ProtocolRole.Descriptor descriptor = port.rtGetDescriptor();
      // For outward injection, signal names are looked up in the conjugate descriptor, the other
      // side of the protocol.
      if( !injectInfo.inwards ) descriptor = descriptor.rtGetConjugate();
      // Scans signal numbers downward to 0 and acts on each number whose name matches the request.
      for(
        int signal = descriptor.rtGetInSignalCount();
        signal >= 0;
	--signal
	)
      {
        if( !injectInfo.signalStr.equals(descriptor.rtGetInSignalName(signal))) continue;
	// Inwards, a negative port index delivers to replicas 0 up to cardinality() - 1. For example,
	// a cardinality of 3 gives replicas 0, 1 and 2. An index of 2 gives only replica 2.
	int first = portInfo.portIndex;
	if( injectInfo.inwards )
	{
	  int last = first;
	  if( first < 0 )
	  {
	    first = 0;
	    last = port.cardinality();
	    }
	  else
	    last = first + 1;
	  for( int i = first; i < last; ++i )
	    port.rtGetController().receive(
	      new Capsule.Message(
	        port,
		i,
		signal,
	        injectInfo.prio,
	        injectInfo.data,
	        Capsule.Message.CanDefer
	        ),
	      injectInfo.prio,
	      null
	      );
	  }
	else
	{
          // Outwards, the signal is sent through the port itself: to all replicas when the index
          // is negative, otherwise to that replica. An unbound port is passed over.
          ProtocolRole.OutSignal msg = port.new OutSignal( signal, injectInfo.data );
	  try
	  {
	    if( first < 0 )
	      port.send( msg, injectInfo.prio );
	    else
	      port.sendAt( first, msg, injectInfo.prio );
	    }
	  catch( PortUnboundException e )
	    {
	    }
	  }
	}
      // Drops the handled entry. The next entry, if any, becomes the head.
      injectInfo = injectInfo.remove();
      }

    }

/**
    Daemon for registration of state changes to the capsule.
**/
  private static class DaemonState extends Daemon
  {
    private int chainOrigin;
    /**
     * Last message delivered to the target, or its initialize message. It is reported once the
     * next state entry completes.
     */
    private Capsule.Message msg;

/* Instrumentation context. */

protected void chainBeginV(
  CapInfo capInfo, long time, Capsule capsule,
  int origin, String transition
)
{
  // Only the target capsule is considered.
  if( capInfo.getTargetCapsule() != capsule ) return;
  chainOrigin = origin;
  }

    protected void enterEndV(
      CapInfo capInfo, long time, Capsule capsule, int state, int level
      )
      {
      // The base handling runs before the filters.
      super.enterEndV( capInfo, time, capsule, state, level );
      if( capInfo == null ) return;
      if( capInfo.stateInfo == null ) return;
      if( capsule != capInfo.getTargetCapsule() ) return;
      // A report needs all of these: the state was reached, a nonzero time, and a pending message.
      if( !capInfo.stateInfo.arrived() ) return;
      if( time == 0 ) return;
      if( msg == null ) return;
      // The pending message is cleared only when it is reported. If reporting is off, it stays,
      // and each later arrival can still request a halt.
      if( shouldReport )
        {
	msgIn( time, msg );
	msg = null;
        }
      if( shouldHalt ) req.halt( this );
      }

/**
    Reports a message delivery.
**/
protected void deliverV(
  CapInfo capInfo, long time, Capsule.Message msg
)
{
  if( capInfo.stateInfo == null ) return;
  // Keeps only messages whose receiver is the target capsule.
  if( msg.receiver == capInfo.getTargetCapsule() ) this.msg = msg;
  }

protected void initializeV(
  CapInfo capInfo, long time, Capsule target, Capsule.Message msg
)
{
  if( capInfo.stateInfo == null ) return;
  // Keeps the initialize message of the target capsule, so its first state entry can be reported.
  if( capInfo.getTargetCapsule() == target ) this.msg = msg;
  }

    DaemonState(RequestListener req, int daemonNr, ToolsetObserver obs)
      {
      super( req, daemonNr, obs );
      }
    }

/**
    Daemon for registration of capsule chain activity.
**/
  private static class DaemonChain extends Daemon
  {
    /**
     * Last message delivered through a port owned by the target capsule. It is reported at the
     * chain position that the watched chain asks for.
     */
    private Capsule.Message msg;

    DaemonChain(RequestListener req, int daemonNr, ToolsetObserver obs)
      {
      super( req, daemonNr, obs );
      }

/* Instrumentation context. */

protected void chainBeginV(
  CapInfo capInfo, long time, Capsule capsule,
  int origin, String transition
)
{
  // Without chain information, capInfo.chainOrigin is left unchanged.
  if( capInfo.chainInfo == null ) return;
  if( capInfo.getTargetCapsule() != capsule ) return;
  // The chain counts only when the transition name matches the watched one and the capsule is in
  // the origin state. Then chainOrigin holds that origin; otherwise it is set to -1 and the report
  // hooks stay silent.
  if( capInfo.chainInfo.transition.equals( transition ) )
  {
    if( capInfo.stateInfo.getCurrent() == origin )
    {
      capInfo.chainOrigin = origin;
      return;
      }
    }
  capInfo.chainOrigin = -1;
  }

protected void deliverV(
  CapInfo capInfo, long time, Capsule.Message msg
)
{
  if( capInfo.stateInfo == null ) return;
  // Unlike DaemonState, a message is matched by the owner of its port, not by its receiver.
  if( capInfo.getTargetCapsule() == msg.getPort().rtGetOwner() )
    this.msg = msg;
  }

protected void transitionEndV(
  CapInfo capInfo, long time, Capsule capsule
)
{
  // This hook reports only for chain position 3. The other hooks take position 1 (exit begin), 2
  // (transition begin) and 0 (entry end).
  super.transitionEndV( capInfo, time, capsule );
  if( capInfo.stateInfo == null ) return;
  if( capInfo.chainInfo == null ) return;
  if( capInfo.getTargetCapsule() != capsule ) return;
  if( msg == null ) return;
  if( capInfo.chainOrigin < 0 ) return;
  if( capInfo.chainInfo.pos != 3 ) return;
  if( shouldReport )
  {
    msgIn( time, msg );
    msg = null;
    }
  if( shouldHalt ) req.halt( this );
  }

    protected void exitBeginV(
      CapInfo capInfo, long time, Capsule capsule, int state
      )
      {
      super.exitBeginV( capInfo, time, capsule, state );
      if( capInfo.stateInfo == null ) return;
      if( capInfo.chainInfo == null ) return;
      if( capInfo.getTargetCapsule() != capsule ) return;
      if( msg == null ) return;
      if( capInfo.chainOrigin < 0 ) return;
      // Position 1 reports at the start of the exit.
      if( capInfo.chainInfo.pos != 1 ) return;
      if( shouldReport )
        {
	msgIn( time, msg );
	msg = null;
        }
      if( shouldHalt ) req.halt( this );
      }

    protected void transitionBeginV(
    CapInfo capInfo, long time, Capsule capsule
    )
      {
      super.transitionBeginV( capInfo, time, capsule );
      if( capInfo.stateInfo == null ) return;
      if( capInfo.chainInfo == null ) return;
      if( capInfo.getTargetCapsule() != capsule ) return;
      if( msg == null ) return;
      if( capInfo.chainOrigin < 0 ) return;
      // Position 2 reports at the start of the transition.
      if( capInfo.chainInfo.pos != 2 ) return;
      if( shouldReport )
        {
	msgIn( time, msg );
	msg = null;
        }
      if( shouldHalt ) req.halt( this );
      }

    protected void enterEndV(
      CapInfo capInfo, long time, Capsule capsule, int state, int level
      )
      {
      super.enterEndV( capInfo, time, capsule, state, level );
      if( capInfo.stateInfo == null ) return;
      if( capInfo.chainInfo == null ) return;
      if( capInfo.getTargetCapsule() != capsule ) return;
      if( msg == null ) return;
      if( capInfo.chainOrigin < 0 ) return;
      // Position 0 reports at the end of the entry.
      if( capInfo.chainInfo.pos != 0 ) return;
      if( shouldReport )
        {
	msgIn( time, msg );
	msg = null;
        }
      if( shouldHalt ) req.halt( this );
      }

protected void initializeV(
  CapInfo capInfo, long time, Capsule target, Capsule.Message msg
)
{
  if( capInfo.stateInfo == null ) return;
  // Keeps the target's initialize message, so it can be reported at the chosen chain position.
  if( capInfo.getTargetCapsule() == target ) this.msg = msg;
  }

    }

/**
    Daemon for registration of variable activity.
**/
  private static class DaemonVariable extends Daemon
  {
    /**
     * One pending variable access. A null value means read only; a non-null value is assigned
     * first.
     */
    public static class VarInfo
    {
      public String name;
      public String value;
      private VarInfo next;
      private VarInfo prev;

      public VarInfo( String name, String value )
      {
	this.name = name;
	this.value = value;
	// A new node links to itself, so remove() on a node that was never inserted returns null.
	next = this;
	prev = this;
	}

      /**
       * Appends at the tail of the circular list and returns the unchanged head, or this node when
       * the list was empty.
       */
      public VarInfo insert( VarInfo head )
      {
        if( head == null )
	{
	  head = this;
	  head.next = head;
	  head.prev = head;
	  }
	else
	{
	  next = head;
	  prev = head.prev;
	  head.prev.next = this;
	  head.prev = this;
	  }
	return head;
	}

      /**
       * Unlinks this node and returns the next node as the new head, or null when it was the last
       * one.
       */
      public VarInfo remove()
      {
        if( next == null ) return null;
        VarInfo head = this;
        if( next == this )
	  head = null;
	else
	{
	  head = next;
	  next.prev = prev;
	  prev.next = next;
	  }
	prev = null;
	next = null;
	return head;
	}

      }
    /**
     * Head of the queue of pending variable accesses. serviceVarInfo consumes it from the head, in
     * arrival order.
     */
    private VarInfo varInfo;

    DaemonVariable(RequestListener req, int daemonNr, ToolsetObserver obs)
      {
      super( req, daemonNr, obs );
      }

    /**
     * Queued under the daemon's lock, which serviceVarInfo and action also hold.
     */
    public synchronized void add( String name, String value )
      {
      varInfo = (new VarInfo( name, value )).insert( varInfo );
      }

    /**
     * Queues a read (null value) or a write, then hands the daemon to req.deliver, so the entry is
     * handled in action.
     */
    public void accessVariable( String name, String value )
      {
      add( name, value );
      req.deliver( this, this );
      }

    /**
     * Queues a read of the variable. If the capsule is not tracked yet, it is added and that
     * result is returned. Otherwise the daemon is handed to req.deliver at once.
     */
    public boolean addVariable( String capsulePath, String varName )
      {
      add( varName, null );
      boolean result = true;
      CapInfo info = findCapsule( capsulePath, false );
      if( info == null )
        result = addCapsule( capsulePath, true );
      else
        req.deliver( this, this );
      return result;
      }

    /**
     * Handles the head entry for the given capsule. Returns false, leaving the queue as it was,
     * when the capsule has no target or nothing is queued. action loops on it, so one call drains
     * the whole queue.
     */
    public synchronized boolean serviceVarInfo( CapInfo info )
      {
      Capsule target = info.getTargetCapsule();
      if( target == null ) return false;
      if( varInfo == null ) return false;
      String name = varInfo.name;
      String value = varInfo.value;
      // The entry is removed before it is applied, so a failure below does not leave it queued.
      varInfo = varInfo.remove();
      // A value is decoded and written into the named attribute through a lister.
      if( value != null )
      {
        AsciiDecoding decoding = new AsciiDecoding( value );
        try
        {
	  target.rtEnumerateAttributes(
	    decoding.getLister( name ),
	    null
	    );
	  }
	//
	// A value that does not fit the attribute is ignored.
	//
	catch( ClassCastException e )
	  {
	  }
	}
      // The attribute is read back after any write, so the report shows the value the capsule
      // actually holds.
      AsciiEncoding encoding = new AsciiEncoding();
      target.rtEnumerateAttributes(
        encoding.new Lister( name ),
	null
	);
      // Reported with time 0 under presence path 0.
      obs.evtVariable( daemonNr, 0, info.getPresencePath( 0 ), name, encoding.toString() );
      return true;
      }

/**
    Makes the actions.
**/
    protected synchronized void action( long time, CapInfo info )
      {
      while( serviceVarInfo( info ) );
      }

    }

/**
    Daemon for registration of MSC activity.
**/
  private static class DaemonMSC extends Observer.DaemonMSC
  {
    /**
     * Observer that receives this daemon's events and turns them into frames.
     */
    protected ToolsetObserver obs;

  DaemonMSC( RequestListener req, int daemonNr, ToolsetObserver obs)
    {
    super( req, daemonNr );
    this.obs = obs;
    }

  /**
   * Returns the tracked information for the capsule, or null when it is not tracked.
   */
  protected CapInfo hasCapsule( Capsule capsule )
    {
    return findCapsule( capsule );
    }

/**
    Reports message delivery.
*/
  protected void deliverAction( MsgInfo msgInfo, long time )
    {
    // A message without a sending port has no sender capsule, and evtMsgOutIn labels it
    // "<system>".
    CapInfo sender = (msgInfo.port == null) ?
      null : hasCapsule( msgInfo.port.rtGetOwner() );
    CapInfo receiver = hasCapsule( msgInfo.msg.getPort().rtGetOwner() );
    if( shouldReport )
      obs.evtMsgOutIn( daemonNr, time, msgInfo, sender, receiver );
    if( shouldHalt ) req.halt( this );
    }

/**
    Reports presence information according to the given daemon.
    @param time The time at which the event occurred.
*/
  protected void doPresence( long time, CapInfo capInfo )
    {
    // Unlike the plain daemon's loop, a count of 0 reports nothing here.
    if( shouldReport ){
    int presenceCount = capInfo.getPresenceCount();
    for( int i = 0; i < presenceCount; ++i )
      obs.evtPresence( daemonNr, time, capInfo.getPresencePath( i ),
      capInfo.getPresenceID( i ), capInfo.getPresenceClass( i ) );
      }
    // A halt is requested for every presence action when halting is on, even if there is nothing
    // to report.
    if( shouldHalt ) req.halt( this );
    }

    protected void chainAction( CapInfo capInfo, long time )
      {
      if( shouldReport )
      {
        // The origin state path is built from the chain origin recorded in capInfo.
        String path = getPath( capInfo.getTargetCapsule(), capInfo.chainOrigin );
        obs.evtChain( daemonNr, time, capInfo.path, path, capInfo.chainTransition );
        }
      if( shouldHalt ) req.halt( this );
      }

    public void closeSession()
      {
      obs.closeSession();
      }

    protected void initializeAction( MsgInfo msgInfo, Capsule target, long time )
      {
      // Only initialize messages to tracked capsules are reported. Others are ignored, and no halt
      // is requested for them.
      CapInfo receiver = hasCapsule( target );
      if( receiver != null )
      {
        if( shouldReport )
          obs.evtMsgOutIn( daemonNr, time, msgInfo, null, receiver );
        if( shouldHalt ) req.halt( this );
	}
      }

/**
    Reports the absence of the given capsule.
    @param time The time at which the event occurred.
*/
  protected void doAbsence( long time, CapInfo capInfo )
    {
    // Unlike the other actions here, absence never requests a halt.
    if( shouldReport )
      obs.evtPresence( daemonNr, time, capInfo.getPresencePath( 0 ), "", "" );
    }

  /**
   * Presence first, then references, as in the plain daemon.
   */
  protected void action( long time, CapInfo capInfo )
    {
    doPresence( time, capInfo );
    doReference( time, capInfo );
    }

    }


  /**
   * Index into Cmd.strings of the command being handled. doCmd sets it, and the handlers use it to
   * tell paired commands apart.
   */
  private int cmd;

    /**
     * Passes the request listener and the pipe to the base observer.
     */
    ToolsetObserver( RequestListener r, ObserverPipe p )
      {
      super( r, p );
      }

  /**
   * Receives characters until running turns false. Each frame is four digits giving the body
   * length, then the body, which doCmd handles.
   */
  protected void read() throws Exception
    {
    int nextCmdLen = 0;
    while( running )
      {
      char read_char;
      try
      {
        // Reads one character at a time, so one frame may arrive across several reads.
        read_char = pipe.read();
        }
      catch( IOException e )
      {
        // A read error while still running is passed to the caller. After shutdown, it just ends
        // the loop.
        if( running ) throw e;
	return;
        }
      inBuffer.append( read_char );
      // Only the first four characters of a frame are taken as its length.
      if( nextCmdLen == 0 && inBuffer.length() == 4 )
        {
	try
	{
	  // For example, "0034" sets 34 and clears the buffer, so the body builds up from empty.
	  nextCmdLen = Integer.parseInt( inBuffer.toString() );
	  inBuffer.setLength( 0 );
          }
        catch( Exception e )
	  {
	  // An unreadable header is only logged. The four characters are dropped, as the comment below
	  // describes.
	  System.out.println(
	    "Confused - '" +
	    inBuffer.toString() +
	    "' is not a valid length indicator."
	    );
	  inBuffer.setLength( 0 );
	  continue;
	  }
        }
	  // The four-digit header counts only the characters that follow it. Once that many have
	  // arrived, the command runs and the next four characters are read as a new header. A header
	  // that does not parse is dropped, and the four characters after it are taken as the next one.
	  if( inBuffer.length() == nextCmdLen ){
      doCmd();
      nextCmdLen = 0;
      inBuffer.setLength( 0 );
	  }
      }
    }

  private void doCmd()
    {
    try
    {
    // The header fields come first in every command. A frame that does not decode is logged and
    // gets no reply at all.
    cmd = decoder.getCmd( inBuffer.toString(), Cmd.strings, "FUNC_" );
    recDaemonNr = decoder.getInt();
    daemonID = decoder.getStr();
      }
    catch( Exception e )
    {
    System.out.println( "doCmd: got exception: " + e.toString() );
      return;
    }
    finally
    {
    // Runs on success and on failure. The handlers read the rest of the fields from the decoder,
    // not from inBuffer.
    inBuffer.setLength( 0 );
      }
    // CREATE_DAEMON needs a free number, and every other command needs an existing daemon. For
    // example, creating daemon 5 when 5 exists, or closing a session on an unknown number, is
    // answered with BAD_DAEMON.
    boolean hasDaemon = findDaemon( recDaemonNr );
    boolean wantsDaemon = (cmd == Cmd.CREATE_DAEMON);
    if(wantsDaemon == hasDaemon)
    {
      sendResult( Result.BAD_DAEMON );
      return;
      }
// Handled commands here.
	switch( cmd )
	{
	  // Each handler reads its own fields and sends exactly one result.
	  case Cmd.CREATE_DAEMON:
	  case Cmd.UPDATE_DAEMON:
	  case Cmd.REFRESH_DAEMON:
	  case Cmd.DESTROY_DAEMON:
	    doCmdDaemon();
	    return;
	  case Cmd.ADD_CAPSULE:
	  case Cmd.DEL_CAPSULE:
	    doCmdCapsule();
	    return;
	  case Cmd.ADD_PORT:
	  case Cmd.DEL_PORT:
	    doCmdPort();
	    return;
	  case Cmd.ADD_STATE:
	  case Cmd.DEL_STATE:
	    doCmdState();
	    return;
	  case Cmd.INJECT_MSG:
	    doCmdInject();
	    return;
	  case Cmd.ADD_CHAIN:
	  case Cmd.DEL_CHAIN:
	    doCmdChain();
	    return;
	  case Cmd.ADD_VAR:
	  case Cmd.DEL_VAR:
	    doCmdVariable();
	    return;
	  case Cmd.SET_VAR:
	  case Cmd.GET_VAR:
	    doAccessVariable();
	    return;
	  // CLOSE_SESSION is only acknowledged here.
	  case Cmd.CLOSE_SESSION:
	    sendResult( Result.OK );
	    return;
	  case Cmd.TARGET_COMMAND:
	    doCmdCommand();
	    return;
	  // Codes that are not requests, such as requestInfo or the event names, are answered with
	  // BAD_FUNC.
	  default:
	    sendResult( Result.BAD_FUNC );
	    return;
	  }
	}

  /**
   * Handles the four daemon commands. All of them except DESTROY_DAEMON carry one settings string,
   * which daemonUpdate parses.
   */
  private void doCmdDaemon()
  {
    String dstr = "";
    try
    {
      if( cmd != Cmd.DESTROY_DAEMON ) dstr = decoder.getStr();
      }
    catch( Exception e )
    {
      sendResult( Result.BAD_MESSAGE );
      return;
      }
    // OK is sent before the command takes effect. A create with no known type is therefore still
    // acknowledged, although no daemon is added.
    sendResult( Result.OK );
    switch( cmd )
    {
      case Cmd.CREATE_DAEMON:
	daemonCreate( dstr );
	break;
      case Cmd.UPDATE_DAEMON:
	// Settings in an update are applied to the object held in daemons. The type key is ignored
	// there, since that object is not null.
	daemonUpdate( dstr, daemons );
	break;
      case Cmd.REFRESH_DAEMON:
	daemons.refresh();
	break;
      case Cmd.DESTROY_DAEMON:
	delDaemon( recDaemonNr );
	break;
      }
    }
		
  /**
   * Handles SET_VAR and GET_VAR. The first string is the variable name, and only SET_VAR carries a
   * value.
   */
  private void doAccessVariable()
  {
    String targetStr;
    String varStr = null;
    try
    {
      targetStr = decoder.getStr();
      // A null value makes the daemon only read the variable back.
      if( cmd == Cmd.SET_VAR ) varStr = decoder.getStr();
      }
    catch( Exception e )
    {
      sendResult( Result.BAD_MESSAGE );
      return;
      }
    // The access is queued, and OK is sent without waiting for the variable report.
    daemons.accessVariable( targetStr, varStr );
    sendResult( Result.OK );
    }

  /**
   * Sends resultCode with the daemon number and ID of the current command, so the reply can be
   * matched to its request.
   */
  private void sendResult( int resultCode )
    {
    Encoder encoder = new Encoder( Cmd.strings[Cmd.RES_CODE], recDaemonNr, daemonID );
    encoder.INT( resultCode );
    write( encoder.toString() );
    }

  /**
   * Adds or removes a watched capsule. The notify flag is read for both commands, but it matters
   * only for removal.
   */
  private void doCmdCapsule()
    {
    String path;
    boolean notify;
    try
    {
      path = decoder.getStr();
      notify = decoder.getInt() != 0;
      }
    catch( Exception e )
    {
      sendResult( Result.BAD_MESSAGE );
      return;
      }
    // Adding always passes true. Only removal uses the received flag.
    boolean result = (cmd == Cmd.ADD_CAPSULE) ?
      daemons.addCapsule( path, true ) :
      daemons.delCapsule( path, notify );
    sendResult( result ? Result.OK : Result.BAD_CAPSULE );
    }

  /**
   * Both port commands carry a capsule path and a port path. A failure is answered with BAD_PORT.
   */
  private void doCmdPort()
    {
    String capsulePath;
    String portPath;
    try
    {
      capsulePath = decoder.getStr();
      portPath = decoder.getStr();
      }
    catch( Exception e )
    {
      sendResult( Result.BAD_MESSAGE );
      return;
      }
    boolean result = (cmd == Cmd.ADD_PORT) ?
      daemons.addPort( capsulePath, portPath ) :
      daemons.delPort( capsulePath, portPath );
    sendResult( result ? Result.OK : Result.BAD_PORT );
    }

  /**
   * Both state commands carry a capsule path and a state path. A failure is answered with
   * BAD_STATE.
   */
  private void doCmdState()
    {
    String capsulePath;
    String statePath;
    try
    {
      capsulePath = decoder.getStr();
      statePath = decoder.getStr();
      }
    catch( Exception e )
    {
      sendResult( Result.BAD_MESSAGE );
      return;
      }
    boolean result = (cmd == Cmd.ADD_STATE) ?
      daemons.addState( capsulePath, statePath ) :
      daemons.delState( capsulePath, statePath );
    sendResult( result ? Result.OK : Result.BAD_STATE );
    }

  /**
   * Chain commands carry a capsule path, the origin state, the transition name and the position.
   * The position chooses which DaemonChain hook reports.
   */
  private void doCmdChain()
    {
    String capsulePath;
    String originState;
    String transition;
    int position;
    try
    {
      capsulePath = decoder.getStr();
      originState = decoder.getStr();
      transition = decoder.getStr();
      position = decoder.getInt();
      }
    catch( Exception e )
    {
      sendResult( Result.BAD_MESSAGE );
      return;
      }
    boolean result = (cmd == Cmd.ADD_CHAIN) ?
      daemons.addChain( capsulePath, originState, transition, position) :
      daemons.delChain( capsulePath, originState, transition, position);
    sendResult( result ? Result.OK : Result.BAD_CHAIN );
    }

  /**
   * The fields are read in this order: direction (nonzero means inwards), signal name, priority,
   * data text.
   */
  private void doCmdInject()
    {
      boolean inwards;
      String signalStr;
      String prioStr;
      String dataStr;
      try
      {
        inwards = decoder.getInt() != 0;
        signalStr = decoder.getStr();
        prioStr = decoder.getStr();
        dataStr = decoder.getStr();
	}
      catch( Exception e )
      {
        sendResult( Result.BAD_MESSAGE );
        return;
        }
      // A false result, from undecodable data or an unknown priority, is answered with
      // BAD_MESSAGE.
      boolean result = daemons.injectMsg( inwards, signalStr, prioStr, dataStr );
      sendResult( result ? Result.OK : Result.BAD_MESSAGE );
    }

  /**
   * Both variable commands carry the owner's capsule path and a variable name.
   */
  private void doCmdVariable()
    {
    String owner;
    String name;
    try
    {
      owner = decoder.getStr();
      name = decoder.getStr();
      }
    catch( Exception e )
    {
      sendResult( Result.BAD_MESSAGE );
      return;
      }
    // The fields are read for both commands, so a malformed DEL_VAR still gets BAD_MESSAGE. Only
    // ADD_VAR calls into the daemons.
    boolean result = (cmd == Cmd.ADD_VAR) ?
      daemons.addVariable( owner, name ) :
      true;
    sendResult( result ? Result.OK : Result.BAD_VAR );
    }


  /**
   * Parses settings such as "type=FSM;haltEnabled=Yes;report=1" and returns the daemon, creating
   * it from type when d is null. A null string returns null. Keys are applied from left to right,
   * so type must come before the other keys when creating.
   */
  private Observer.Daemon daemonUpdate( String dstr, Observer.Daemon d )
    {
    if( dstr == null ) return null;
    int from = 0;
    int eq = 0;
    int slen = dstr.length();
    // The loop runs one step past the end and treats that position as ';', so the last pair needs
    // no trailing separator.
    for( int i = 0; i <= slen; ++i )
      {
      char c = (i == slen) ? ';' : dstr.charAt( i );
      // The last '=' in a pair splits it. For example, "a=b=c" gives the name "a=b" and the value
      // "c".
      if( c == '=' ) eq = i;
      if( c == ';' )
        {
	// Empty pairs, pairs without '=', and an '=' at position 0 are skipped.
	if( from != i && eq > 0 )
	  {
	  String varName = dstr.substring( from, eq );
	  String value = dstr.substring( eq + 1, i );
	  boolean boolValue =
	    value.equals( "True" ) || value.equals( "1" ) || value.equals( "Yes" );
	  // An unknown type leaves d null, and all later keys are then ignored.
	  if( varName.equals( "type" ) && d == null )
	  {
	    if( value.equals( "Command" ) ) d = new DaemonCommand(req, recDaemonNr, this);
	    else if( value.equals( "FSM" ) ) d = new DaemonFSM(req, recDaemonNr, this);
	    else if( value.equals( "Frame" ) ) d = new DaemonFrame(req, recDaemonNr, this);
	    else if( value.equals( "State" ) ) d = new DaemonState(req, recDaemonNr, this);
	    else if( value.equals( "Chain" ) ) d = new DaemonChain(req, recDaemonNr, this);
	    else if( value.equals( "Port" ) ) d = new DaemonPort(req, recDaemonNr, this);
	    else if( value.equals( "MSC" ) ) d = new DaemonMSC(req, recDaemonNr, this);
	    else if( value.equals( "Variable" ) ) d = new DaemonVariable(req, recDaemonNr, this);
	    }
	  else if( d != null && varName.equals( "haltEnabled" ) )
	  {
	    // Whether the daemon asks req to halt when its event fires.
	    d.shouldHalt = boolValue;
	    }
	  else if( d != null && varName.equals( "report" ) )
	  {
	    d.shouldReport = boolValue;
	    }
	  }
	// Resets the pair state, so the next pair starts after this ';'.
	eq = 0;
	from = i + 1;
	}
      }
    return d;
    }

  /**
   * Adds a daemon only when the settings named a known type.
   */
  private void daemonCreate( String dstr )
    {
    Observer.Daemon new_daemon = daemonUpdate( dstr, null );
    if( new_daemon == null ) return;
    addDaemon( new_daemon );
    }

/**
    Informs the environment about the current runstatus of the run-time
    machine.
**/
  private synchronized void evtRtsStatus(
    int daemonNr, long time, int status, boolean byReq
    )
    {
    // Maps run-time status to the value the tool expects: STOPPED gives 2, STEPPING and RUNNING
    // give 1, HALTED gives 3, and any other status gives 0.
    int syncStatus = 0;
    switch( status )
    {
      case EventListener.RunStatus.STOPPED:
        syncStatus = 2;
        break;
      case EventListener.RunStatus.STEPPING:
      case EventListener.RunStatus.RUNNING:
        syncStatus = 1;
        break;
      case EventListener.RunStatus.HALTED:
        syncStatus = 3;
        break;
      }
    // Payload: the time as seconds and nanoseconds, then the mapped status, then byReq as 1 or 0.
    Encoder encoder = new Encoder( Cmd.strings[Cmd.EVT_RTS_STATUS], daemonNr );
    encoder.time( time ).INT( syncStatus ).INT(byReq ? 1 : 0);
    write( encoder.toString() );
    }

/**
  The event encoder used for presence information.
**/
  private synchronized void evtPresence(
    int daemonNr, long time, String path, String ID, String className
    )
    {
    // Payload: the time, then the path, ID and class name. Empty ID and class fields are what
    // doAbsence sends.
    Encoder encoder = new Encoder( Cmd.strings[Cmd.EVT_PRESENCE], daemonNr );
    encoder.time( time ).STR( path ).STR( ID ).STR( className );
    write( encoder.toString() );
    }

    private void adjustDaemon( long time )
    {
      if( time != 0 ) daemonID = "";
      }

    /**
     * Payload: the time, sender capsule, "port:index", sendType (0 send or reply, 1 invoke, 2
     * invoked reply), signal, priority and data text.
     */
    private void evtMsgOut(
      int daemonNr,
      long time,
      String thisCapsule,
      String port,
      int sendType,
      String signal,
      String priorityStr,
      String data
      )
      {
      Encoder encoder = new Encoder( Cmd.strings[Cmd.EVT_MSG_OUT], daemonNr );
      encoder.time( time ).STR( thisCapsule ).STR( port ).INT( sendType ).STR( signal )
        .STR( priorityStr ).STR( data );
	    write( encoder.toString() );
      }

    /**
     * Unlike the other events, this frame has no time fields.
     */
    private void evtHistory(
      int daemonNr,
      String capsulePath,
      String target,
      String substate,
      String currentState
      )
      {
      Encoder encoder = new Encoder( Cmd.strings[Cmd.EVT_HISTORY], daemonNr );
      encoder.STR( capsulePath ).STR( target ).STR( substate ).STR( currentState );
	    write( encoder.toString() );
      }

    /**
     * Same layout as evtMsgOut without the sendType field.
     */
    private void evtMsgIn(
      int daemonNr,
      long time,
      String thisCapsule,
      String port,
      String signal,
      String priorityStr,
      String data
      )
      {
      Encoder encoder = new Encoder( Cmd.strings[Cmd.EVT_MSG_IN], daemonNr );
      encoder.time( time ).STR( thisCapsule ).STR( port ).STR( signal )
        .STR( priorityStr ).STR( data );
	    write( encoder.toString() );
      }

    /**
     * Payload: the time, capsule path, variable name and the encoded value read back from the
     * capsule.
     */
    private void evtVariable(
      int daemonNr,
      long time,
      String capsulePath,
      String name,
      String varValue
      )
      {
      Encoder encoder = new Encoder( Cmd.strings[Cmd.EVT_VARIABLE], daemonNr );
      encoder.time( time ).STR( capsulePath ).STR( name ).STR( varValue );
	    write( encoder.toString() );
      }

    /**
     * Payload: the time, role name and the number of children in that role.
     */
    private synchronized void evtReference( int daemonNr, long time, String roleName, int refCount ){
    Encoder encoder = new Encoder( Cmd.strings[Cmd.EVT_REFERENCE], daemonNr );
  encoder.time( time ).STR( roleName ).INT( refCount );
  write( encoder.toString() );
    }
  /**
   * Handles commandDaemon, which carries one command word. Unknown words and "pause" or "resume"
   * only get the OK.
   */
  private void doCmdCommand()
  {
    String command;
    try
    {
      command = decoder.getStr();
      }
    catch( Exception e )
    {
      sendResult( Result.BAD_MESSAGE );
      return;
      }
    // OK is sent before the run-time request is made.
    sendResult( Result.OK );
    if( command.equals( "run" ) )
    {
      req.cont( this );
      }
    else if( command.equals( "step" ) )
    {
      req.step( this, 1 );
      }
    else if( command.equals( "stop" ) )
    {
      // "stop" uses the same step request as "step", with a count of 0.
      req.step( this, 0 );
      }
    else if( command.equals( "pause" ) )
    {
      // ignored
      }
    else if( command.equals( "resume" ) )
    {
      // ignored
      }
    else if( command.equals( "exit" ) )
    {
      req.exitApp( this );
      }
    }
  /**
   * Payload: the time, capsule path, origin state path and transition name.
   */
  private void evtChain(
    int daemonNr,
    long time,
    String capsulePath,
    String statePath,
    String transition
    )
    {
    Encoder encoder = new Encoder( Cmd.strings[Cmd.EVT_CHAIN], daemonNr );
    encoder.time( time ).STR( capsulePath ).STR( statePath ).STR( transition );
    write( encoder.toString() );
    }

  /**
   * Describes one message from sender to receiver. receiver.path is read without a null check, so
   * a receiver must be given.
   */
  private void evtMsgOutIn(
    int daemonNr,
    long time,
    Observer.Daemon.MsgInfo msgInfo,
    Observer.Daemon.CapInfo sender,
    Observer.Daemon.CapInfo receiver
    )
    {
    ProtocolRole ev_port = msgInfo.port;
    Capsule.Message ev_msg = msgInfo.msg;
    ProtocolRole rcv_port = ev_msg.getPort();
    Object data = ev_msg.getData();
    Encoder encoder = new Encoder( Cmd.strings[Cmd.EVT_MSG_OUTIN], daemonNr );
    // Two times are sent: first the send time stored in msgInfo, after the sender fields, then the
    // delivery time, before the receiver fields.
    encoder.time( msgInfo.time )
      .STR( (sender == null) ? "<system>" : sender.path )
      .STR(
        (ev_port == null) ? "<system>" :
          (ev_port.rtGetPortName() + ":" + msgInfo.index) )
      .INT( msgInfo.method )
      .time( time )
      .STR( receiver.path )
      .STR( (rcv_port == null) ? "<system>" : (rcv_port.rtGetPortName() + ":" + ev_msg.getPortIndex()) )
      .STR( (ev_msg instanceof Capsule.InitializeMessage) ?
        "initialize" :
        rcv_port.rtGetDescriptor().rtGetInSignalName( ev_msg.getSignal() ) )
      .STR( getPriorityName( ev_msg.getPriority() ) )
      .STR( (data == null) ? "" : data.getClass().getName() + " " + data.toString() );
    write( encoder.toString() );
      }

    }
