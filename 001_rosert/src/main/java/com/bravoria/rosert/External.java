package com.bravoria.rosert;

/**
  A <b>ProtocolRole</b> that allows one to <i>raise</i> an event from outside
  of a Capsule.  It does not carry any data in its signal message.
  
  <p>While enabled, a single System priority message is held.  <i>raise</i>
  sends it to the Controller; further calls to <i>raise</i> send nothing
  until the role is enabled again.
  
  @see com.bravoria.rosert.ProtocolRole com.bravoria.rosert.ProtocolRole.InSignal com.bravoria.rosert.Capsule
*/

public class External {
  
  private External() {}
  
  public static final class Base
    extends ProtocolRole
  {
    public static final class Descriptor
      extends ProtocolRole.Descriptor
    {			
      /**
       * Signal numbers start at 1, so the count equals the last number.
       */
      public int rtGetInSignalCount() {	
	return Base.rtiLast_External;
      }
      public String rtGetInSignalName(int signo) {
	switch (signo) {
	case rti_event:
	  return "event";
	  
	default:
	  return super.rtGetInSignalName(signo);
	}
      }
      public String rtGetInSignalType(int signo) {
	switch(signo) {				
	case rti_event:
	  // null type: the event carries no data.
	  return null;
	  
	default:
	  return super.rtGetInSignalType(signo);
	}
      }
    }

    private Capsule.Message msg = null;
	
    public static final int rti_event = 1;
	
    protected static final int rtiLast_External = rti_event;
    public static final Descriptor rtDescriptor = new Descriptor();

    public Base(Capsule owner, int cardinality, int flags) {
      super(owner, cardinality, flags);
    }
    public ProtocolRole.InSignal event() {
      return new ProtocolRole.InSignal(rti_event);
    }
    /**
     * Creates a message only if none is held, so repeated enable calls keep just one. It takes the
     * controller's lock, as unload does, so a raise from another thread cannot clear the new one.
     */
    public void enable() {
      synchronized(rtGetController()) {
	if (msg == null) {
	  msg = new Capsule.Message(this,
			    0,
			    rti_event,
			    Priority.System,
			    null,
			    Capsule.Message.CanDefer);
	}
      }
    }
    /**
     * Discards the held message, so raise sends nothing until enabled again.
     */
    public void disable() {
      unload();
    }
    /**
       Sends the held message to the Controller and wakes it up.
       @return 1 if a message was sent, otherwise 0
    */
    public int raise() {
      boolean result = false;
      Capsule.Message message;
      // unload takes the message under the controller's lock, so among concurrent raise calls only
      // one sends it. The rest return 0.
      if ((message = unload()) != null) {
	// A sender other than the controller puts the message on the incoming queue under the
	// controller's lock, which also wakes the controller.
	rtGetController().receive(message, Priority.System, null);
	result = true;
      }
      return (result ? 1 : 0);
    }
    public Capsule.Message unload() {
      Capsule.Message message;
      synchronized(rtGetController()) {
	message = this.msg;
	this.msg = null;
      }
      return message;
    }
    public ProtocolRole.Descriptor rtGetDescriptor() {
      return rtDescriptor;
    }
  }
}
