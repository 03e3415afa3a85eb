package com.bravoria.rosert;

import java.util.Hashtable;

public class ProtocolRole
{

public
static
class		Descriptor
{

public	Descriptor	rtGetConjugate()

// Get a protocol role descriptor representing the conjugate of this protocol.

	{
		// The base descriptor is its own conjugate and declares no signals, so adapt accepts any
		// peer with a trivial map.
		return this;
	}

public	int	rtGetInSignalCount()

// Get the number of input signals for this role.

	{
		return 0;
	}

public	String	rtGetInSignalName(int signal)

// Get the name of the input signal at some index.

	{
		return null;
	}

public	String	rtGetInSignalType(int signal)

// Get the type of the parameters (if any) to the input signal at some index.

	{
		return null;
	}

}

// Descriptor

protected
static
final
int		rtLast_ProtocolRole		= 0;

public
final
class		InSignal
{

public
final
int		purge()
	{
		return ProtocolRole.this.purge(signal);
	}

public
final
int		purgeAt(int index)
	{
		return ProtocolRole.this.purgeAt(signal, index);
	}

public
final
boolean		recall()
	{
		return ProtocolRole.this.recall(signal, false);
	}

public
final
boolean		recallAt(int index)
	{
		return ProtocolRole.this.recallAt(signal, index, false);
	}

public
final
boolean		recallAt(int index, boolean atFront)
	{
		return ProtocolRole.this.recallAt(signal, index, atFront);
	}

public
final
boolean		recall(boolean atFront)
	{
		return ProtocolRole.this.recall(signal, atFront);
	}

public
final
int		recallAll()
	{
		return ProtocolRole.this.recallAll(signal, false);
	}

public
final
int		recallAll(boolean atFront)
	{
		return ProtocolRole.this.recallAll(signal, atFront);
	}

public
final
int		recallAllAt(int index)
	{
		return ProtocolRole.this.recallAllAt(signal, index, false);
	}

public
final
int		recallAllAt(int index, boolean atFront)
	{
		return ProtocolRole.this.recallAllAt(signal, index, atFront);
	}

private
final
int		signal;

public
		InSignal(int signal)
	{
		this.signal = signal;
	}

}

// InSignal

private
class		MatchAll
implements	Controller.MessageTest
{

public
boolean		accept(Capsule.Message msg)
	{
		// Only port identity is compared, so messages of any signal at any index match.
		return ProtocolRole.this == msg.getPort();
	}	

}

// MatchAll

private
class		MatchAt
extends		MatchAll
{

public
		MatchAt(int portIndex)
	{
		index = portIndex;
	}

public
boolean		accept(Capsule.Message msg)
	{
		return super.accept(msg) && index == msg.getPortIndex();
	}

private
final int	index;		// msg.portIndex

}

// MatchAt

private
class		MatchResize
extends		MatchAll
{

public
		MatchResize(int endIndex)
	{
		cardinality = endIndex;
	}

public
boolean		accept(Capsule.Message msg)
	{
		// This matches the indices removed by a shrink, those at or above the new cardinality.
		return super.accept(msg) && msg.getPortIndex() >= cardinality;
	}

private
final int	cardinality;

}

// MatchResize

private
class		MatchSignal
extends		MatchAll
{

public
		MatchSignal(int sig)
	{
		signal = sig;
	}

public
boolean		accept(Capsule.Message msg)
	{
		return super.accept(msg) && signal == msg.getSignal();
	}

private
final int	signal;		// msg.signal

}

// MatchSignal

private
class		MatchSignalAt
extends		MatchSignal
{

public
		MatchSignalAt(int sig, int index)
	{
		super(sig);
		this.index = index;
	}

public
boolean		accept(Capsule.Message msg)
	{
		return super.accept(msg) && index == msg.getPortIndex();
	}

private
final int	index;		// msg.portIndex

}

// MatchSignalAt

private
static
class		NontrivialSignalMap
extends		SignalMap
{

public
		NontrivialSignalMap(int transfer[])
	{
		super();
		this.transfer = transfer;
	}

public
int		map(int signal)
	{
		return transfer[signal - 1];
	}

private
int	transfer[];

}

// NontrivialSignalMap

/**
 Instances of this inner class are used to represent output signals in the signal accessor
protocol.*/
public class		OutSignal
{

public
final
Capsule.Message[]					invoke()
					throws	CrossThreadInvokeException,
						IllegalSignalException
	{
		return ProtocolRole.this.invoke(this);
	}

public
final
Capsule.Message					invokeAt(int index)
					throws	CrossThreadInvokeException,
						IllegalSignalException,
						IndexOutOfBoundsException,
						PortUnboundException
	{
		return ProtocolRole.this.invokeAt(index, this);
	}

public
final
void				reply()
					throws	IllegalPortReplyException,
						IllegalSignalException,
						PortUnboundException
	{
		ProtocolRole.this.reply(this);
	}

public
final
int				send()
					throws	IllegalSignalException
	{
		return ProtocolRole.this.send(this, Priority.General);
	}

public
final
int				send(Priority prio)
					throws	IllegalSignalException
	{
		return ProtocolRole.this.send(this, prio);
	}

public
final
void				sendAt(int index)
					throws	IllegalSignalException,
						IndexOutOfBoundsException,
						PortUnboundException
	{
		ProtocolRole.this.sendAt(index, this, Priority.General);
	}

public
final
void				sendAt(int index, Priority prio)
					throws	IllegalSignalException,
						IndexOutOfBoundsException,
						PortUnboundException
	{
		ProtocolRole.this.sendAt(index, this, prio);
	}

final
int			signal;

final
Object			data;

/**
 Construct a new <TT>OutSignal</TT> of type <BITALIC>sig</BITALIC>.*/
public			OutSignal(int sig)
	{
		this(sig, null);
	}

/**
 Construct a new <TT>OutSignal</TT> of type <BITALIC>sig</BITALIC> with associated
data and initialize its <BITALIC>data</BITALIC> field from the argument
<BITALIC>data</BITALIC>.*/
public			OutSignal(int sig, Object dat)
	{
		signal = sig;
		data = dat;
	}

}

// OutSignal

private
static
class		SignalMap
{

public
int		map(int signal)
	{
		return signal;
	}

}

// SignalMap

/**
 Instances of this inner class are used to represent negotiable input signals in the
signal accessor protocol.*/
public
final
class		SymmetricSignal
extends		OutSignal
{

/**
 Invoke {@link ProtocolRole#purge(int)} with a <TT>signal</TT> argument equal to the
signal value of this input signal.*/
public
final int	purge()
	{
		return ProtocolRole.this.purge(in_signal);
	}

/**
 Invoke {@link ProtocolRole#purgeAt(int,int)} with a <TT>signal</TT> argument equal to the
signal value of this input signal.*/
public
final int	purgeAt(int index)
	{
		return ProtocolRole.this.purgeAt(in_signal, index);
	}

public
final boolean	recall()
	{
		return ProtocolRole.this.recall(in_signal, false);
	}

public
final
boolean		recall(boolean atFront)
	{
		return ProtocolRole.this.recall(in_signal, atFront);
	}

public
final
boolean		recallAt(int index)
	{
		return ProtocolRole.this.recallAt(in_signal, index, false);
	}

public
final
boolean		recallAt(int index, boolean atFront)
	{
		return ProtocolRole.this.recallAt(in_signal, index, atFront);
	}

public
final
int		recallAll()
	{
		return ProtocolRole.this.recallAll(in_signal, false);
	}

public
final
int		recallAll(boolean atFront)
	{
		return ProtocolRole.this.recallAll(in_signal, atFront);
	}

public
final
int		recallAllAt(int index)
	{
		return ProtocolRole.this.recallAllAt(in_signal, index, false);
	}

public
final
int		recallAllAt(int index, boolean atFront)
	{
		return ProtocolRole.this.recallAllAt(in_signal, index, atFront);
	}

private final int	in_signal;

/**
 * in_sig is used to purge and recall deferred incoming messages. out_sig is the signal this object
 * sends.
 */
public
		SymmetricSignal(int in_sig, int out_sig)
	{
		super(out_sig);
		in_signal = in_sig;
	}

}

// SymmetricSignal

private static final ProtocolRole		NoRemote[]		= {};

private ProtocolRole		remote[];

private int[]			remoteIndex;

private static final int	NoIndex[]		= {};

private SignalMap		signalMap[];

private static final SignalMap	NoMap[]			= {};

private Capsule			owner;

private static final SignalMap	trivialMap		= new SignalMap();

private String			registeredName;

public static final		Descriptor			rtDescriptor       = new Descriptor();

// Signal maps cached per pair of protocol role classes.
private static final Hashtable		maps			= new Hashtable();

protected
		ProtocolRole(Capsule owner, int cardinality, int flags)
	{
		this.owner = owner;

		// All ports of cardinality 0 share the static empty arrays. A freshly allocated array is
		// never identical to NoRemote, so this comparison only detects the empty case.
		if ((this.remote = cardinality == 0 ? NoRemote : new ProtocolRole[cardinality]) == NoRemote)
		{
			this.remoteIndex = NoIndex;
			this.signalMap = NoMap;
		}
		else
		{
			this.remoteIndex = new int[cardinality];
			this.signalMap = new SignalMap[cardinality];
		}

		this.properties = flags;
	}

final
int			rtGetId()
	{
		// The id lives above the 9 flag bits. The unsigned shift keeps it non-negative even if bit
		// 31 is set.
		return properties >>> Capsule.PortDescriptor.IdShift;
	}

/**
 Get the cardinality of this port.*/
public
final
int			cardinality()
	{
		return remote.length;
	}

/**
 Reshape this port so that its new cardinality equals the argument <BITALIC>cardinality</BITALIC>.
All bindings on any extant removed indices are broken.*/
public
final
void			resize(int cardinality)
			throws IllegalArgumentException, UnsupportedOperationException
	{
	    try
	    {
		unwiredOnly(this, "resize");

		if (cardinality < 0)
			throw new IllegalArgumentException("cardinality must be non-negative");

		int		oldCardinality;

		if (cardinality == (oldCardinality = remote.length))
			return;

		Controller	controller = rtGetController();
		int		endIndex = oldCardinality;

		// When shrinking, the bindings at removed indices are broken from the top down, but only
		// for a registered port. Queued messages for those indices are then discarded.
		if (cardinality < endIndex)
		{
			if (registeredName != null)
				do
				{
					unbindAt(--endIndex, controller);
				}
				while (cardinality < endIndex);

			endIndex = cardinality;
			
			// This drops every queued message on this port whose index is at or above the new
			// cardinality.
			controller.dequeueAll(new MatchResize(cardinality));
		}
	
		// A cardinality of 0 goes back to the shared empty arrays, as the constructor does.
		if (cardinality == 0)
		{
			this.remote = NoRemote;
			this.remoteIndex = NoIndex;
			this.signalMap = NoMap;
		}
		else
		{
			ProtocolRole	oldRemote[] = this.remote;
	
			// Only the first min(old, new) entries are copied. Slots added by growing start
			// unbound.
			System.arraycopy(oldRemote, 0, this.remote = new ProtocolRole[cardinality], 0, endIndex);
	
			int		oldRemoteIndex[] = this.remoteIndex;
	
			System.arraycopy(oldRemoteIndex, 0, this.remoteIndex = new int[cardinality], 0, endIndex);
	
			SignalMap	oldSignalMap[] = this.signalMap;
	
			System.arraycopy(oldSignalMap, 0, this.signalMap = new SignalMap[cardinality], 0, endIndex);

		}

		// The controller is told the old cardinality so it can adjust the registration. The
		// MaskRegisteredPublished bit selects SPP over SAP.
		if (registeredName != null)
		{
			if ((properties&Capsule.PortDescriptor.MaskRegisteredPublished) == 0)
				controller.resizeSAP(this, registeredName, oldCardinality);
			else
				controller.resizeSPP(this, registeredName, oldCardinality);
		}
	    }
	    catch (RuntimeException ex)
	    {
	    	logException(ex);
	    	
	    	throw ex;
	    }
	}

/**
 Register port <BITALIC>this</BITALIC> as a service access point (<ITALIC>SAP</ITALIC>) using
the name <BITALIC>name</BITALIC>.*/
public
final
void			registerSAP(String name)
			throws UnsupportedOperationException
	{
	    try
	    {
		unwiredOnly(this, "registerSAP");

		Controller	controller = rtGetController();

		if (registeredName != null)
		{
			// A port registered as an SPP is deregistered first. Registering again as an SAP under
			// the same name is a no-op.
			if ((this.properties&Capsule.PortDescriptor.MaskRegisteredPublished) != 0)
			{
				controller.deregisterSPP(this, registeredName);
			}
			else if (registeredName.equals(name))
				return;
			else
				controller.deregisterSAP(this, registeredName);

			// The name is cleared before registering again. If controller.registerSAP throws, the
			// port is left unregistered.
			registeredName = null;
		}

		properties &= ~Capsule.PortDescriptor.MaskRegisteredPublished;

		controller.registerSAP(this, name);

		registeredName = name;
	    }
	    catch (RuntimeException ex)
	    {
            	logException(ex);
            	
            	throw ex;
	    }
	}

/**
 Deregister port <BITALIC>this</BITALIC> with its registered name.*/
public
final
void			deregisterSAP()
			throws UnsupportedOperationException
	{
	    try
	    {
		unwiredOnly(this, "deregisterSAP");

		String		name;

		if ((name = registeredName) != null && (properties&Capsule.PortDescriptor.MaskRegisteredPublished) == 0)
		{
			// The name is cleared before the controller call and only when the port is an SAP.
			// Calling this on an SPP or an unregistered port does nothing.
			registeredName = null;

			rtGetController().deregisterSAP(this, name);
		}
	    }
	    catch (RuntimeException ex)
	    {
	    	logException(ex);
	    	
	    	throw ex;
	    }
	}

/**
 Deregister port <BITALIC>this</BITALIC> with its registered name.*/
public
final
void			deregister()
			throws UnsupportedOperationException
	{
		// On an unregistered port the bit is clear, so this falls to deregisterSAP, which does
		// nothing.
		if ((properties&Capsule.PortDescriptor.MaskRegisteredPublished) == 0)
			deregisterSAP();
		else
			deregisterSPP();
	}


/**
 Register port <BITALIC>this</BITALIC> as a service provision point (<ITALIC>SPP</ITALIC>) using
the name <BITALIC>name</BITALIC>.*/
public
final
void			registerSPP(String name)
			throws UnsupportedOperationException
	{
	    try
	    {
		unwiredOnly(this, "registerSPP");

		Controller	controller = rtGetController();

		if (registeredName != null)
		{
			if ((properties&Capsule.PortDescriptor.MaskRegisteredPublished) == 0)
			{
				controller.deregisterSAP(this, registeredName);
			}
			else if (registeredName.equals(name))
				return;
			else
				controller.deregisterSPP(this, registeredName);

			registeredName = null;
		}

		controller.registerSPP(this, name);

		registeredName = name;

		// The SPP bit is set only after the controller accepts the registration.
		properties |= Capsule.PortDescriptor.MaskRegisteredPublished;
	    }
	    catch (RuntimeException ex)
	    {
            	logException(ex);
            	
            	throw ex;
	    }
	}

/**
 Deregister port <BITALIC>this</BITALIC> with its registered name.*/
public
final
void			deregisterSPP()
			throws UnsupportedOperationException
	{
	    try
	    {
		unwiredOnly(this, "deregisterSPP");

		String		name;

		if ((name = registeredName) != null && (properties&Capsule.PortDescriptor.MaskRegisteredPublished) != 0)
		{
			registeredName = null;

			rtGetController().deregisterSPP(this, name);
		}
	    }
	    catch (RuntimeException ex)
	    {
            	logException(ex);
            	
            	throw ex;
	    }
	}

public
final
boolean			isRegistered()
			throws UnsupportedOperationException
	{
	    try
	    {
		unwiredOnly(this, "isRegistered");

		return registeredName != null;
	    }
	    catch (RuntimeException ex)
	    {
            	logException(ex);
            	
            	throw ex;
	    }
	}

/**
 Return the name under which port <BITALIC>this</BITALIC> is currently registered, or null if <BITALIC>this</BITALIC>
is not registered.*/
public
final
String			getRegisteredName()
			throws UnsupportedOperationException
	{
	    try
	    {
		unwiredOnly(this, "getRegisteredName");

		return registeredName;
	    }
	    catch (RuntimeException ex)
	    {
            	logException(ex);
            	
            	throw ex;
	    }
	}

/**
 Set or clear the binding notification flag of this <TT class="code">ProtocolRole</TT>.
If <BITALIC>enabled</BITALIC> is true the flag is set, otherwise it is cleared.*/
public
final
void			bindingNotification(boolean enabled)
	{
		// (p | MaskNotificationActive) ^ MaskNotificationActive clears bit 8 and leaves every other
		// bit unchanged.
		properties = (enabled)
				   ? properties | Capsule.PortDescriptor.MaskNotificationActive
				   : (properties | Capsule.PortDescriptor.MaskNotificationActive) ^ Capsule.PortDescriptor.MaskNotificationActive
				   ;
	}

/**
 Return true if the ProtocolRole is bound at some index.*/
public
final
boolean			isBoundAt(int i)
	{
	    try
	    {
	    	// An out-of-range index counts as unbound instead of throwing.
	    	return remote[i] != null;
	    }
	    catch (IndexOutOfBoundsException ex)
	    {
	    	return false;
	    }
	}

/**
 Purge from the controller all deferred messages whose port is <BITALIC>this</BITALIC>.
Returns the number of messages purged.*/
public
final
int			purge()
	{
		Controller	controller = rtGetController();

		return controller.undeferAll(new MatchAll(), controller.new PurgeAction());
	}

/**
 Purge from the controller all deferred messages whose port is <BITALIC>this</BITALIC> and whose
port index equals the argument <BITALIC>index</BITALIC>.
Returns the number of messages purged.*/
public
final
int			purgeAt(int index)
	{
		Controller	controller = rtGetController();

		return controller.undeferAll(new MatchAt(index), controller.new PurgeAction());
	}

/**
 Recall one deferred message whose port is <BITALIC>this</BITALIC>.*/
public
final
boolean			recall()
	{
		Controller	controller = rtGetController();

		return controller.undeferOne(new MatchAll(), controller.new RecallBackAction());
	}

public
final
boolean			recall(boolean atFront)
	{
		Controller	controller = rtGetController();

		return controller.undeferOne
		(
			new MatchAll(),
			atFront
			? controller.new RecallFrontAction()
			: controller.new RecallBackAction()
		);
	}

/**
 Recall one deferred message matching <BITALIC>this</BITALIC>
and whose ProtocolRole index is equal to the argument <BITALIC>index</BITALIC>.*/
public
final
boolean			recallAt(int index)
	{
		Controller	controller = rtGetController();

		return controller.undeferOne(new MatchAt(index), controller.new RecallBackAction());
	}

public
final
boolean			recallAt(int index, boolean atFront)
	{
		Controller	controller = rtGetController();

		return controller.undeferOne
		(
			new MatchAt(index),
			atFront
			? controller.new RecallFrontAction()
			: controller.new RecallBackAction()
		);
	}

/**
 Recall all deferred messages whose port is <BITALIC>this</BITALIC>.*/
public
final
int			recallAll()
	{
		Controller	controller = rtGetController();

		return controller.undeferAll(new MatchAll(), controller.new RecallBackAction());
	}

public
final
int			recallAll(boolean atFront)
	{
		Controller	controller = rtGetController();

		return controller.undeferAll
		(
			new MatchAll(),
			atFront
			? controller.new RecallFrontAction()
			: controller.new RecallBackAction()
		);
	}

/**
 Recall all deferred messages matching <BITALIC>this</BITALIC> and whose
ProtocolRole index equals the argument <BITALIC>index</BITALIC>.*/
public
final
int			recallAllAt(int index)
	{
		return recallAllAt(index, false);
	}

public
final
int			recallAllAt(int index, boolean atFront)
	{
		Controller	controller = rtGetController();

		return controller.undeferAll
		(
			new MatchAt(index),
			atFront
			? controller.new RecallFrontAction()
			: controller.new RecallBackAction()
		);
	}


/**
 Purge from the controller all deferred messages on <BITALIC>this</BITALIC> whose type is
<BITALIC>signal</BITALIC>.*/
final
int			purge(int signal)
	{
		Controller	controller = rtGetController();

		return controller.undeferAll(new MatchSignal(signal), controller.new PurgeAction());
	}

/**
 Purge from the controller all deferred messages whose type is <BITALIC>signal</BITALIC>
and whose port index equals <BITALIC>index</BITALIC>.*/
final
int			purgeAt(int signal, int index)
	{
		Controller	controller = rtGetController();

		return controller.undeferAll(new MatchSignalAt(signal, index), controller.new PurgeAction());
	}

final
boolean			recall(int signal, boolean atFront)
	{
		Controller	controller = rtGetController();

		return controller.undeferOne
		(
			new MatchSignal(signal),
			atFront
			? controller.new RecallFrontAction()
			: controller.new RecallBackAction()
		);
	}

final
boolean			recallAt(int signal, int index, boolean atFront)
	{
		Controller	controller = rtGetController();

		return controller.undeferOne
		(
			new MatchSignalAt(signal, index),
			atFront
			? controller.new RecallFrontAction()
			: controller.new RecallBackAction()
		);
	}

final
int			recallAll(int signal, boolean atFront)
	{
		Controller	controller = rtGetController();

		return controller.undeferAll
		(
			new MatchSignal(signal),
			atFront
			? controller.new RecallFrontAction()
			: controller.new RecallBackAction()
		);
	}

final
int			recallAllAt(int signal, int index, boolean atFront)
	{
		Controller	controller = rtGetController();

		return controller.undeferAll
		(
			new MatchSignalAt(signal, index),
			atFront
			? controller.new RecallFrontAction()
			: controller.new RecallBackAction()
		);
	}


final
Capsule.Message[]	invoke(OutSignal sig)
				throws CrossThreadInvokeException, IllegalSignalException
	{
	    try
	    {
		checkSignal(sig);

		Controller	controller = rtGetController();
		int		cardinality;
		// The result has one slot per index. Slots whose index is unbound or belongs to another
		// controller stay null and are only logged. An empty port returns an empty array.
		Capsule.Message	result[] = new Capsule.Message[cardinality = remote.length];

		for (int i = 0; i < cardinality; i++)
			try
			{
				result[i] = invokeOne(controller, i, sig);
			}
			catch (CrossThreadInvokeException ex)
			{
				logException(ex);
			}
			catch (PortUnboundException ex)
			{
				logException(ex);
			}

		return result;
	    }
	    catch (RuntimeException ex)
	    {
	    	logException(ex);
	    	
	    	throw ex;
	    }
	}

final
Capsule.Message		invokeAt(int index, OutSignal sig)
				throws CrossThreadInvokeException,
				       IllegalSignalException,
				       PortUnboundException,
				       IndexOutOfBoundsException
	{
	    try
	    {
		checkIndex(index);
		checkSignal(sig);

		return invokeOne(rtGetController(), index, sig);
	    }
	    catch (RuntimeException ex)
	    {
            	logException(ex);
            	
            	throw ex;
	    }
	    catch (CrossThreadInvokeException ex)
	    {
            	logException(ex);
            	
            	throw ex;
	    }
	    catch (PortUnboundException ex)
	    {
            	logException(ex);
            	
            	throw ex;
	    }
	}

// Send to every index; returns the number of bound indices reached.
final
int			send(OutSignal sig, Priority prio)
				throws IllegalSignalException
	{
	    try
	    {
		checkSignal(sig);

		int		cardinality;
		// The count starts at the cardinality and drops by one per unbound index. Cardinality 3
		// with index 1 unbound returns 2.
		int		result = cardinality = remote.length;
		Controller	controller = rtGetController();

		for (int i = 0; i < cardinality; i++)
			try
			{
				sendOne(controller, i, sig, prio);
			}
			catch (PortUnboundException ex)
			{
				logException(ex);
				
				result--;
			}
		return result;
	    }
	    catch (RuntimeException ex)
	    {
            	logException(ex);
            	
            	throw ex;
	    }
	}

final
void			sendAt(int index, OutSignal sig, Priority prio)
				throws IllegalSignalException,
				       PortUnboundException,
				       IndexOutOfBoundsException
	{
	    try
	    {
		checkIndex(index);
		checkSignal(sig);

		sendOne(rtGetController(), index, sig, prio);
	    }
	    catch (RuntimeException ex)
	    {
            	logException(ex);
            	
            	throw ex;
	    }
	    catch (PortUnboundException ex)
	    {
            	logException(ex);
	    	
            	throw ex;
	    }
	}

private
final
void			checkIndex(int index)
				throws IndexOutOfBoundsException
	{
		// This explicit check gives an IndexOutOfBoundsException naming the port before any array
		// is touched.
		if (index < 0 || index >= remote.length)
			throw new IndexOutOfBoundsException(rtGetPortName() + ": " + index);
	}

private
final
void			checkSignal(OutSignal signal)
				throws IllegalSignalException
	{
	}

private
final
Capsule.Message		invokeOne(Controller controller, int index, OutSignal sig)
				throws
				CrossThreadInvokeException, PortUnboundException
	{
		ProtocolRole	remote;

		if ((remote = this.remote[index]) == null)
			throw new PortUnboundException(this, index);

		// An invocation runs synchronously, so the peer must be served by the same controller.
		if (remote.rtGetController() != controller)
			throw new CrossThreadInvokeException(this, index);

		// The signal is converted into the peer's numbering through the map chosen when the
		// binding was made.
		Capsule.InvokedMessage	msg = new Capsule.InvokedMessage
					  ( remote
					  , remoteIndex[index]
					  , signalMap[index].map(sig.signal)
					  , sig.data
					  );

		controller.getApplication().eventInvoke(this, index, msg);

		return controller.invoke(msg);
	}

private
final
void			sendOne(Controller controller, int index, OutSignal sig, Priority prio)
				throws PortUnboundException
	{
		ProtocolRole	remote;

		if ((remote = this.remote[index]) == null)
			throw new PortUnboundException(this, index);

		Capsule.Message	msg 	 = new Capsule.Message
					   ( remote
					   , remoteIndex[index]
					   , signalMap[index].map(sig.signal)
					   , prio
					   , sig.data
					   , Capsule.Message.CanDefer
					   );

		rtGetController().getApplication().eventSend(this, index, msg);

		// The message is queued on the receiver's controller. The sender's controller is passed
		// along with it.
		remote.rtGetController().receive
		(
			msg,
			prio,
			controller
		);
	}

private
void			reply(OutSignal sig)
				throws IllegalPortReplyException,
				       IllegalSignalException,
				       PortUnboundException
	{
	    try
	    {
		checkSignal(sig);

		Capsule.Message	msg;

		// A reply is allowed only on the port of the owner's current message, and it goes back on
		// that message's index.
		if (this != (msg = owner.msg).getPort())
			throw new IllegalPortReplyException();

		int		index;
		ProtocolRole	remote;

		if ((remote = this.remote[index = msg.getPortIndex()]) == null)
			throw new PortUnboundException(this, index);

		msg.reply
		(
			remote,
			remoteIndex[index],
			signalMap[index].map(sig.signal),
			sig.data
		);
	    }
	    catch (RuntimeException ex)
	    {
            	logException(ex);
            	
            	throw ex;
	    }
	    catch (PortUnboundException ex)
	    {
            	logException(ex);
            	
            	throw ex;
	    }
	}

/**
 Return the controller of the capsule owning <BITALIC>this</BITALIC>.*/
final
Controller		rtGetController()
	{
		return owner.rtGetController();
	}

public
Descriptor		rtGetDescriptor()
	{
		return rtDescriptor;
	}

final
Capsule			rtGetOwner()
	{
		return owner;
	}

final
void			bindAt(int index, ProtocolRole remote, int remoteIndex, Controller controller)
			throws IllegalBindingException
	{
	    try
	    {
		// Re-binding exactly the same pair of ends, checked in both directions, does nothing. Any
		// other existing binding at this index is a fatal conflict.
		if (this.remote[index] != null)
		{
			if   (   this .remote     [index] == remote
			     &&  this .remoteIndex[index] == remoteIndex
			     && remote.remote     [remoteIndex] == this
			     && remote.remoteIndex[remoteIndex] == index
			     )
				return;

			throw new UnrecoverableError("bindAt: conflict");
		}

		// The peer slot must also be free. Otherwise one end would point at two partners.
		if (remote.remote[remoteIndex] != null)
			throw new UnrecoverableError("bindAt: peer already bound");
	    }
	    catch (ArrayIndexOutOfBoundsException ex)
	    {
		// Either index being out of range is reported as an unrecoverable error, not as an index
		// exception.
		throw new UnrecoverableError("bindAt: bad index");
	    }

	    try
	    {
		// Both signal maps are computed before any slot is written. If adapt fails, neither end is
		// changed.
		signalMap[index] = adapt(this, remote);

		remote.signalMap[remoteIndex] = adapt(remote, this);
	    }
	    catch (IllegalBindingException ex)
	    {
            	logException(ex);
            	
            	throw ex;
	    }

	    this .remoteIndex[index] = remoteIndex;
	    remote.remoteIndex[remoteIndex] = index;
	    this .remote[index] = remote;
	    remote.remote[remoteIndex] = this;

	    // With a null controller the binding is made silently and neither end is notified.
	    if (controller != null)
	    {
	    	rtBound  (index,       controller);
		remote.rtBound(remoteIndex, controller);
	    }
	}

/**
 Get the peer of <BITALIC>this</BITALIC> bound at <BITALIC>index</BITALIC>.*/
final
BindingEnd		peerAt(int index)
			throws IndexOutOfBoundsException
	{
		ProtocolRole	remote;

		return (remote = this.remote[index]) != null
		     ? new BindingEnd(remote, remoteIndex[index])
		     : null
		     ;
	}

/**
 Break the binding at <BITALIC>index</BITALIC> and notify both binding ends.*/
final
void			unbindAt(int index, Controller controller)
	{
		ProtocolRole	remote;
		int		remoteIndex;

	    try
	    {
		// Unbinding an unbound index is a no-op. Only the remote references are cleared, and the
		// stale remoteIndex and signalMap entries are ignored while remote is null.
		if ((remote = this.remote[index]) == null)
			return;

		this .remote[index] = null;
		remote.remote[remoteIndex = this.remoteIndex[index]] = null;
	    }
	    catch (ArrayIndexOutOfBoundsException ex)
	    {
	    	throw new UnrecoverableError("unbindAt: bad index");
	    }

		// Both ends are notified only when a controller is given, mirroring bindAt.
		if (controller != null)
		{
			rtUnbound  (index,       controller);
			remote.rtUnbound(remoteIndex, controller);
		}
	}

private static
void			unwiredOnly(ProtocolRole pr, String methodName)
			throws UnsupportedOperationException
	{
		// The MaskWired bit marks a wired port, which these registration and resize operations
		// refuse.
		if (pr.isWired())
			throw new UnsupportedOperationException("'" + methodName + "' may only be applied to an unwired port");
	}

// Build (or fetch from the cache) the mapping from pr1's outgoing signals to pr2's incoming signals.
private static
SignalMap		adapt(ProtocolRole pr1, ProtocolRole pr2)
			throws IllegalBindingException
	{
		Descriptor	d1 = pr1.rtGetDescriptor().rtGetConjugate();
		Descriptor	d2 = pr2.rtGetDescriptor();
		int		n1, n2;

		// The conjugate of pr1 may have no more input signals than pr2. Otherwise some signal
		// could have no target and the binding is refused before the cache is looked up.
		if ((n1 = d1.rtGetInSignalCount()) <= (n2 = d2.rtGetInSignalCount()))
		{
			Class		class1 = pr1.getClass();
			Class		class2 = pr2.getClass();
			boolean		trivial = true;
			int		signalMap[] = null;
			// The cache is two-level, keyed first by pr1's class and then by pr2's class.
			Hashtable	h1 = (Hashtable)maps.get(class1);

			if (h1 == null)
				maps.put(class1, h1 = new Hashtable());

			SignalMap	m = (SignalMap)h1.get(class2);

			if (m == null)
			{
				// Signals are numbered from 1 to n1 here, which is why NontrivialSignalMap reads
				// transfer[signal - 1]. This loop assigns each outgoing signal of pr1 to the pr2
				// input signal with the same name.
				for (int i = 0; ++i <= n1; )
				{
					String		name   = d1.rtGetInSignalName(i);
					int		index2 = i;

					// The search starts at the same index i and wraps from n2 back to 1. It gives
					// up once it arrives at i again, so every pr2 signal is tried exactly once.
					for (;;)
					{
						if (name.equals(d2.rtGetInSignalName(index2)))
							break;

						// Setting index2 to 0 lets the increment below bring it to 1. Because n1
						// <= n2, i never exceeds n2 and the wrap always terminates.
						if (index2 == n2)
							index2 = 0;

						// Coming back to the start index means pr2 has no signal of this name, so
						// the binding is rejected.
						if (++index2 == i)
							throw new IllegalBindingException(pr1, pr2);

						// A name found anywhere other than index i makes the whole map
						// non-trivial. The flag never returns to true.
						trivial = false;
					}

					String		type1 = d1.rtGetInSignalType(i);
					String		type2 = d2.rtGetInSignalType(index2);

					// The parameter types must either both be absent or both be present. When both
					// are present, type1 must be assignable to type2.
					if (type2 == null)
					{
						if (type1 != null)
							throw new IllegalBindingException(pr1, pr2);
					}
					else
					{
						if (type1 == null)
							throw new IllegalBindingException(pr1, pr2);

						if (!type1.equals(type2))
						{
							try
							{
								// This check is by class name only. A type that cannot be loaded
								// rejects the binding instead of being skipped.
								Class	typeClass1 = Class.forName(type1);

								if (!Class.forName(type2).isAssignableFrom(typeClass1))
									throw new IllegalBindingException(pr1, pr2);
							}
							catch (ClassNotFoundException ex)
							{
								throw new IllegalBindingException(pr1, pr2);
							}
						}
					}

					if (!trivial)
					{
						// The first mismatch can come after several identity entries, so slots
						// 1..i-1 are filled with themselves. For example, names a,b,c bound to
						// a,c,b give transfer {1,3,2}.
						if (signalMap == null)
						{
							signalMap = new int[n1];

							for (int j = 0; ++j < i; )
								signalMap[j - 1] = j;
						}

						signalMap[i - 1] = index2;
					}
				}

				// When every name matched at its own index, the shared identity map is used and no
				// array is kept.
				m = signalMap != null
				  ? new NontrivialSignalMap(signalMap)
				  : trivialMap
				  ;

				// The map is cached per (class of pr1, class of pr2), so all instances of these
				// two classes reuse it. A failed adaptation throws before this point and caches
				// nothing for class2.
				h1.put(class2, m);
			}

			return m;
		}
		else
			throw new IllegalBindingException(pr1, pr2);
	}


/**
 Return true if the binding notification flag of <BITALIC>this</BITALIC> is set.*/
public
final
boolean		bindingNotificationRequested()
	{
		return (properties&Capsule.PortDescriptor.MaskNotificationActive) != 0;
	}

final
String			rtGetPortName()
	{
		return owner.rtGetPortName(rtGetId());
	}

final
boolean			isWired()
	{
		return (properties&Capsule.PortDescriptor.MaskWired) != 0;
	}

/**
 Cancel binding notification for port <BITALIC>this</BITALIC>.*/
void			unbind()
	{
		// This only clears the notification flag. Existing bindings are kept.
		bindingNotification(false);
	}

/**
 Return the visibility bits of <BITALIC>this</BITALIC>.*/
final
int			visibility()
	{
		// The visibility bits are returned in place, unshifted, as 0, 0x20, 0x40 or 0x60.
		return properties&Capsule.PortDescriptor.MaskVisibility;
	}

final
OutSignal		forwardTo(ProtocolRole pr, int signal, Object data)
				throws IllegalForwardException
	{
	    try
	    {
		SignalMap	map = adapt(this, pr);

		// The signal is translated into pr's numbering, and the result is built as an OutSignal of
		// pr. A failed adaptation is reported as a forward error.
		return pr.new OutSignal(map.map(signal), data);
	    }
	    catch (IllegalBindingException ex)
	    {
		IllegalForwardException ex2 = new IllegalForwardException(this, pr);

		logException(ex2);

		throw ex2;
	    }
	    catch (RuntimeException ex)
	    {
            	logException(ex);
            	
            	throw ex;
	    }
	}

final
void			logException(Exception ex)
	{
		rtGetController().getApplication().eventException(this, ex);
	}

private
final
void			rtBound(int index, Controller controller)
	{
		// A bound notification is signal 1 at System priority, queued on this port's own
		// controller with the caller's controller as sender.
		if (bindingNotificationRequested())
			rtGetController().receive
			(
				new Capsule.Message
				  ( this
				  , index
				  , 1
				  , Priority.System
				  , null
				  , Capsule.Message.CanDefer
				  )
				, Priority.System
				, controller
			);
	}

private
final
void			rtUnbound(int index, Controller controller)
	{
		// An unbound notification is signal 2 at System priority, as a bound one is, so the two
		// reach the capsule in the order the binding changed.
		if (bindingNotificationRequested())
			rtGetController().receive
			(
				new Capsule.Message
				  ( this
				  , index
				  , 2
				  , Priority.System
				  , null
				  , Capsule.Message.CanDefer
				  )
				, Priority.System
				, controller
			);
	}

// When bit 0 is set, enable binding notification and announce every existing binding.
void			initialize()
	{
	    // Bit 0 asks for notification from the start. Bindings made before this call are announced
	    // here, because bindAt sent nothing while the flag was clear.
	    if ((this.properties&Capsule.PortDescriptor.MaskNotification) != 0)
	    {
		Controller	controller = rtGetController();

		// Setting the flag and announcing the bindings happen while holding the application's
		// lock.
		synchronized (controller.getApplication())
		{
			bindingNotification(true);
	
			int		cardinality = remote.length;
	
			for (int i = 0; i < cardinality; i++)
				if (this.remote[i] != null)
					rtBound(i, controller);
		}
	    }
	}

/**
 Packed flags: bit 0 enables binding notification at initialization, bit 4 marks a wired
port, bits 5..6 hold the visibility, bit 7 (MaskRegisteredPublished) marks an SPP
registration, bit 8 is the binding notification flag; the port id is stored from bit 9 upward.*/
private int			properties;

}

// ProtocolRole
