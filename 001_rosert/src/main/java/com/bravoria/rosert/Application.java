package com.bravoria.rosert;

import java.util.Enumeration;
import java.util.Hashtable;

/** Top-level representative of an application under real-time.
 * An {@code Application} consists of a hierarchy of cooperating {@link Capsule}s.
 * Its behavior is determined by specifying a top-level {@link Capsule} class.
 * @version Release 6.6.3026.0 */
public class Application extends Controller 
{
	/** Version of RealTime set up */
	static public final String Version = "Release 6.6.3026.0";

	private String[] args;
	/**
	 * Index of the first argument meant for the application. Element 0 of the main arguments
	 * always names the top capsule class.
	 */
	private static final int firstArg = 1;

	private String simpleUnwiredName;
	private Capsule superCapsule;

	/**
	 * Declared by isControllerDetached. The default implementation never throws it.
	 */
	static class InvalidControllerException extends Exception {
		private final Application owner;

		public InvalidControllerException (Application me, String text)
		{
			super (text);
			owner = me;
		}
	}

	/** Constructor. */
	public Application ()
	{
		super ("main");
		// The application is its own top-level controller, so the inherited application reference
		// points back at this instance.
		application = this;
	}

	/** Get count of {@link String} attributes specified to {@link Application#main Application.main}.
	 * Attribute 0 was specified to {@link Application#main Application.main}
	 * for use by plenty other classes but {@code Application} itself.
	 * @return count of application attributes */
	public final int getArgCount ()
	{
		// Valid only after run(String[]) has stored the arguments. With {"Top", "a", "b"} this is
		// 2.
		return args.length - firstArg;
	}

	/** Supply a {@link String} attribute originally specified to {@link Application#main Application.main}.
	 * Attribute 0 was specified to {@link Application#main Application.main}
	 * for use by plenty other classes but {@code Application} itself.
	 * @param index index of {@link String} attribute
	 * @return {@link String} attribute */
	public final String getArgString (int index)
	{
		// The index skips the capsule class name. With {"Top", "a", "b"}, index 0 gives "a" and
		// index 1 gives "b".
		return args[firstArg + index];
	}

	/** Deregister a {@link Controller}.
	 * @param context {@link Controller} to deregister */
	public final synchronized void logicalControllerDeregister (Controller context)
	{
		// Matching keys are collected first and removed only after the enumeration ends, so the
		// table is not changed while it is being walked.
		Enumeration keys = logical.keys ();
		Object toDie[] = null;
		int limit = 0;
		while (keys.hasMoreElements ()) {
			Object key = keys.nextElement ();
			if (logical.get (key) == context) {
				// Allocated only on the first match. The table size is an upper bound on the
				// number of keys that can match.
				if (toDie == null) toDie = new Object[logical.size ()];
				toDie[limit++] = key;
			}
		}
		while (limit > 0) logical.remove (toDie[--limit]);
	}

	/** Deregister a {@link String} name bound to a {@link Controller}.
	 * @param name {@link String} name */
	public final synchronized void logicalControllerDeregister (String name)
	{
		logical.remove (name);
	}

	/** Find a {@link Controller} for a {@link String} name.
	 * @param name ID of {@link Controller}
	 * @return bound {@link Controller}, or {@code null} */
	public final synchronized Controller logicalControllerFind (String name)
	{
		return (Controller)logical.get (name);
	}

	/** Register a {@link String} name for a {@link Controller}.
	 * @param name ID of {@code context}
	 * @param context {@link Controller} to register
	 * @return {@code true} on success */
	public final synchronized boolean logicalControllerRegister (String name, Controller context)
	{
		// A single put both tests for and stores the binding. If the name was already bound, the
		// old controller is restored, so the first registration wins and a duplicate returns
		// false.
		Object present = logical.put (name, context);
		if (present == null) return true;
		logical.put (name, present);
		return false;
	}

	/** Construct and run an {@link Application}.
	 * @param args setup attributes */
	public static void main (String[] args)
	{
		Application application = new Application ();
		application.run (args);
	}

	/** Run the application.
	 * Set up a connector supporting the unnamed service and then proceed as for any other {@link Controller}. */
	public void run ()
	{
		System.err.println ("Rational Rose RealTime Java Target Run Time System");
		System.err.println (Version);
		System.err.println ("Copyright (c) 2000-2003 Rational Software");
		// Installs the connector for the empty service name. Keys without a colon resolve to this
		// service in connectorSetup.
		LayerConnector unnamedService = new LayerConnector.Basic (this, "");
		unnamedService.install (this);
		super.run ();
	}

	/** Run the application.
	 * This is the effect of the separate {@link Application} constructor and
	 * {@link Application#run() Application.run}, all in one.
	 * <p>The optional setup attribute list must start with
	 * the name of the top {@link Capsule} class of the application.
	 * If there is no such class, then an error message will be output
	 * and the application will terminate quietly.
	 * Any additional attributes will be available to the {@link Application}
	 * using {@link Application#getArgCount Application.getArgCount}
	 * and {@link Application#getArgString Application.getArgString}. */
	protected void run (String[] args)
	{
		// The top capsule class name is mandatory. Without it, only usage is printed and nothing
		// runs.
		if (args.length < firstArg) {
			System.err.print ("Usage: ");
			System.err.print (getClass ().getName ());
			System.err.println (" TopCapsuleClass [args]");
			return;
		}
		String superName = args[0]; Class superClass;
		try {
			superClass = Class.forName (superName);
		} catch (ClassNotFoundException exc) {
			System.err.println ("Can't find class " + superName);
			return;
		}
		try {
			if (!Class.forName ("com.bravoria.rosert.Capsule").isAssignableFrom (superClass)) {
				System.err.println (superName + " is not a capsule class");
				return;
			}
		} catch (ClassNotFoundException exc) {
			System.err.println ("Can't find class com.bravoria.rosert.Capsule");
			return;
		}

		// Arguments are stored only once the top class is known to be a capsule class, so
		// getArgCount and getArgString fail before that point.
		this.args = args;
		superCapsule = new SuperCapsule (superClass);

		try {
			superCapsule.prepare (this);
		} catch (IncompatibleClassException exc) {
			System.err.println ("Can't prepare super capsule");
			// Cleared so getSuperCapsule reports null when preparation fails.
			superCapsule = null;
			return;
		}
		// Initialization is queued at system priority before run() starts the controller, and the
		// controller is registered as "main" after it.
		receive (new Capsule.InitializeMessage (superCapsule, null), Priority.System, this);
		logicalControllerRegister ("main", this);
		run ();
	}

	/** Return super {@link Capsule} for the application.
	 * @return {@link Capsule} or {@code null} before initialization is enqueued */
	final Capsule getSuperCapsule ()
	{
		return superCapsule;
	}

	/**
	 * The super capsule is destroyed before the controller itself stops, and the reference is then
	 * cleared.
	 */
	@Override
	void stop ()
	{
		destroy (superCapsule);
		superCapsule = null;
		super.stop ();
	}

	/** Callback indicating the beginning of a chain.
	 * @param capsule {@link Capsule} sending the event */
	void eventChainBegin (Capsule capsule, int chainId, String name) {}

	/** Callback indicating an attempt to cancel a timer.
	 * @param timer timer being cancelled */
	void eventCancelTimer (com.bravoria.rosert.Timing.Base timer) {}

	/** Callback indicating a {@link Capsule} has been unplugged.
	 * @param host hosting {@link Capsule}
	 * @param guest unplugged {@link Capsule}
	 * @param slot host slot
	 * @param slotSub slot index */
	void eventUnplug (Capsule host, Capsule guest, int slot, int slotSub) {}

	/** Callback indicating a choice point has been left.
	 * @param capsule {@link Capsule} sending the event
	 * @param chainId chain id
	 * @param name name {@link String} */
	void eventLeaveChoicePoint (Capsule capsule, int chainId, String name) {}

	/** Callback indicating an attempt to enqueue a message.
	 * @param message message being sent */
	void eventSend (ProtocolRole role, int index, Capsule.Message message) {}

	/** Callback indicating an exception on a {@link ProtocolRole}.
	 * @param role {@link ProtocolRole} failing
	 * @param exc caught exception */
	void eventException (ProtocolRole role, Exception exc) {}

	/** Callback indicating a {@link Controller} has deregistered a Service Access Point.
	 * @param port {@link ProtocolRole} of SAP
	 * @param service service {@link String} */
	void eventDeregisterSAP (ProtocolRole port, String service) {}

	/** Callback indicating a {@link Controller} has deregistered a Service Provision Point.
	 * @param port {@link ProtocolRole} of SPP
	 * @param service service {@link String} */
	void eventDeregisterSPP (ProtocolRole port, String service) {}

	/** Callback indicating a {@link Capsule} has been destroyed.
	 * @param host hosting {@link Capsule}
	 * @param guest destroyed {@link Capsule}
	 * @param slot host slot
	 * @param slotSub slot index */
	void eventDestroy (Capsule host, Capsule guest, int slot, int slotSub) {}

	/** Callback indicating a {@link Capsule} has been incarnated.
	 * @param host hosting {@link Capsule}
	 * @param guest incarnated {@link Capsule}
	 * @param slot host slot
	 * @param slotSub slot index */
	void eventIncarnate (Capsule host, Capsule guest, int slot, int slotSub) {}

	/** Callback preceding a delivery rejection.
	 * @param message message being rejected */
	void eventNotDeliver (Capsule.Message message) {}

	/** Callback upon message delivery.
	 * @param message message being delivered */
	void eventDeliver (Capsule.Message message) {}

	/** Callback indicating a message was not handled.
	 * @param event unhandled message */
	void eventNotHandled (Capsule.Message event) {}

	/** Callback indicating {@link PortRole} reversal involving a {@link Capsule.ReplyMessage}.
	 * @param message received {@link Capsule.ReplyMessage} */
	void eventReply (ProtocolRole role, int index, Capsule.Message message) {}

	/** Callback indicating an attempt to {@link Capsule.InvocationInterface#invoke} a slot.
	 * @param message {@link Capsule.Message} being sent */
	void eventInvoke (ProtocolRole role, int index, Capsule.Message message) {}
	/**
	 * Default is a no-op, like the other event callbacks. Subclasses override these hooks to
	 * observe the run time.
	 */
	void eventInvokedReply (ProtocolRole role, int index, Capsule.Message message) {}

	/** Callback indicating initialization of a {@link Capsule}.
	 * @param capsule {@link Capsule} being initialized
	 * @param message initialization {@link Capsule.Message} */
	void eventInitialize (Capsule capsule, Capsule.Message message) {}

	/** Callback indicating plug-in of a {@link Capsule}.
	 * @param host hosting {@link Capsule}
	 * @param guest plugged-in {@link Capsule}
	 * @param slot host slot
	 * @param slotSub slot index */
	void eventPlugIn (Capsule host, Capsule guest, int slot, int slotSub) {}

	/** Evaluate whether the {@link Controller} is currently detached.
	 * Default implementation returns {@code true}.
	 * @param context the {@link Controller} to evaluate
	 * @return {@code true} if it is detached
	 * @exception InvalidControllerException if the {@link Controller} is not valid */
	boolean isControllerDetached (Controller context) throws InvalidControllerException
	{
		// Never throws in this default form.
		return true;
	}

	/** Callback indicating registration of a {@link Controller}.
	 * @param context registered {@link Controller} */
	void registerController (Controller context) {}

	/** Callback indicating deregistration of a {@link Controller}.
	 * @param context deregistered {@link Controller} */
	void deregisterController (Controller context) {}

	/** Callback indicating onset of a transition to a new {@link State}.
	 * <p>Ordinarily, if the transition descends from the natural enclosure of an {@code exit}
	 * into an {@code enter}, the {@code exit} takes precedence. 
	 * @param capsule {@link Capsule} sending the event
	 * @param state eventual target {@link State} enumeration
	 * @param level nesting level for the {@link Capsule}
	 * @see #eventEnterEnd eventEnterEnd */
	void eventEnterBegin (Capsule capsule, int state, int level) {}

	/** Callback indicating completion of a transition to a new {@link State}.
	 * Ordinarily, if the transition descends from the natural enclosure of an {@code exit}
	 * into an {@code enter}, the {@code exit} takes precedence. 
	 * @param capsule {@link Capsule} sending the event
	 * @param state target {@link State} enumeration
	 * @param level nesting level for the {@link Capsule}
	 * @see #eventEnterBegin eventEnterBegin */
	void eventEnterEnd (Capsule capsule, int state, int level) {}

	/** Callback indicating onset of exit from the current {@link State}.
	 * Ordinarily, if the current transition descends from the natural enclosure of an 
	 * {@code exit} into an {@code enter}, the {@code exit} takes precedence.
	 * @param capsule {@link Capsule} sending the event
	 * @param state current {@link State} enumeration 
	 * @see #eventExitEnd eventExitEnd */
	void eventExitBegin (Capsule capsule, int state) {}

	/** Callback indicating completion of exit from the current {@link State}.
	 * Ordinarily, if the current transition descends from the natural enclosure of an 
	 * {@code exit} into an {@code enter}, the {@code exit} takes precedence.
	 * @param capsule {@link Capsule} sending the event
	 * @param state current {@link State} enumeration 
	 * @see #eventExitBegin eventExitBegin */
	void eventExitEnd (Capsule capsule, int state) {}

	/** Callback indicating onset of transition.
	 * @param capsule {@link Capsule} sending the event */
	void eventTransitionBegin (Capsule capsule) {}
	
	/** Callback indicating completion of transition.
	 * @param capsule {@link Capsule} sending the event */
	void eventTransitionEnd (Capsule capsule) {}

	/** Callback indicating log output, written to standard output.
	 * @param log emitting {@link Log.Base}
	 * @param text text {@link String} being written */
	void eventLog (Log.Base log, String text)
	{
		// Text is printed as given, with no line ending added.
		System.out.print (text);
	}

	/** Callback indicating the occurrence of a runtime exception.
	 * @param capsule {@link Capsule} sending the event
	 * @param exc exception occurring */
	void eventException (Capsule capsule, Exception exc) {}

	/** Callback indicating a {@link Controller} has resized a Service Access Point.
	 * @param port {@link ProtocolRole} of SAP
	 * @param service service {@link String}
	 * @param oldCardinality cardinality before the resize */
	void eventResizeSAP (ProtocolRole port, String service, int oldCardinality) {}

	/** Callback indicating a {@link Controller} has resized a Service Provision Point.
	 * @param port {@link ProtocolRole} of SPP
	 * @param service service {@link String}
	 * @param oldCardinality cardinality before the resize */
	void eventResizeSPP (ProtocolRole port, String service, int oldCardinality) {}

	/** Callback indicating a {@link Controller} has registered a Service Access Point.
	 * @param port {@link ProtocolRole} of SAP
	 * @param service service {@link String} */
	void eventRegisterSAP (ProtocolRole port, String service) {}

	/** Callback indicating a {@link Controller} has registered a Service Provision Point.
	 * @param port {@link ProtocolRole} of SPP
	 * @param service service {@link String} */
	void eventRegisterSPP (ProtocolRole port, String service) {}

	/** Run control point deciding whether the current {@link Controller} activation may continue.
	 * Default implementation returns {@code true}.
	 * @param controller the {@link Controller} to run
	 * @return whether or not the controller can continue */
	boolean runControl (Controller controller) {return true;}

	/** Supply enumeration of layer connections. */
	final synchronized void connectorEnumerate (LayerConnector.List list)
	{
		Enumeration enumeration = connectors.elements ();
		while (enumeration.hasMoreElements ()) {
			LayerConnector connector = (LayerConnector)enumeration.nextElement ();
			connector.describe (list);
		}
	}

	/**
	 * A placeholder connector may already hold registrations made before the real service existed.
	 * It is replaced, and every SAP and SPP recorded on it is registered again on the new
	 * connector. Any other existing connector for the service is a duplicate.
	 */
	final synchronized void connectorInstall (Controller context, LayerConnector connector, String service)
	{
		LayerConnector old = (LayerConnector)connectors.get (service);
		if (old == null) connectors.put (service, connector);
		else if (old instanceof UnknownLayerConnector) {
			connectors.put (service, connector);
			old.enumerate (new InstallLister (context, connector));
		}
		else {
			throw new LayerConnector.DuplicateServiceException (service);
		}
	}

	final synchronized void connectorUninstall (Controller context, LayerConnector connector, String service)
	{
		// If a different connector, or none, is bound to the service, the previous entry, if any,
		// is put back before rejecting the call.
		Object connected = connectors.remove (service);
		if (connector != connected) {
			if (connected != null) connectors.put (service, connected);
			throw new IllegalArgumentException ();
		}
		// Registrations left on the removed connector move to a fresh placeholder for the same
		// service, so they survive until the service is installed again.
		connector.enumerate (new UninstallLister (context, service));
	}

	final synchronized void registerSAP (Controller context, ProtocolRole port, String key)
	{
		eventRegisterSAP (port, key);
		// The target expression is evaluated before the argument list. connectorSetup therefore
		// updates simpleUnwiredName before it is read here. That shared field is one reason these
		// methods are synchronized.
		connectorSetup (context, key).registerSAP (context, port, simpleUnwiredName);
	}

	final synchronized void deregisterSAP (Controller context, ProtocolRole port, String key)
	{
		eventDeregisterSAP (port, key);
		connectorSetup (context, key).deregisterSAP (context, port, simpleUnwiredName);
	}

	final synchronized void registerSPP (Controller context, ProtocolRole port, String key)
	{
		eventRegisterSPP (port, key);
		connectorSetup (context, key).registerSPP (context, port, simpleUnwiredName);
	}

	final synchronized void deregisterSPP (Controller context, ProtocolRole port, String key)
	{
		eventDeregisterSPP (port, key);
		connectorSetup (context, key).deregisterSPP (context, port, simpleUnwiredName);
	}

	final synchronized void resizeSAP (Controller context, ProtocolRole port, String key, int oldCardinality)
	{
		eventResizeSAP (port, key, oldCardinality);
		connectorSetup (context, key).resizeSAP (context, port, simpleUnwiredName, oldCardinality);
	}

	final synchronized void resizeSPP (Controller context, ProtocolRole port, String key, int oldCardinality)
	{
		eventResizeSPP (port, key, oldCardinality);
		connectorSetup (context, key).resizeSPP (context, port, simpleUnwiredName, oldCardinality);
	}

	/**
	 * Splits the key at its first colon. "svc:port" gives service "svc" and name "port". "a:b:c"
	 * gives "a" and "b:c". "port" has no colon, so indexOf returns -1, the service is "" and
	 * substring(0) keeps "port".
	 */
	private final LayerConnector connectorSetup (Controller context, String key)
	{
		LayerConnector connector; String service = "";
		int colon;
		if ((colon = key.indexOf (':')) >= 0) service = key.substring (0, colon);
		simpleUnwiredName = key.substring (colon + 1);
		// An unknown service gets a placeholder connector installed on demand, so registration
		// never fails just because the service is not yet present.
		if ((connector = (LayerConnector)connectors.get (service)) == null) {
			connector = new UnknownLayerConnector (application, service); 
			connector.install (context);
		}
		return connector;
	}

	/**
	 * Replays registrations from a replaced placeholder onto the connector that took its place.
	 */
	private static class InstallLister implements LayerConnector.RegisteredList {
		private final Controller context;
		private final LayerConnector connector;

		public InstallLister (Controller context, LayerConnector connector)
		{
			this.context = context;
			this.connector = connector;
		}
		public void addSAP (ProtocolRole port, String key)
		{
			connector.registerSAP (context, port, key);
		}
		public void addSPP (ProtocolRole port, String key)
		{
			connector.registerSPP (context, port, key);
		}
	}

	/**
	 * An inner class because it needs the enclosing application to build a placeholder.
	 */
	private final class UninstallLister implements LayerConnector.RegisteredList {
		private final Controller context;
		private final String service;
		private LayerConnector connector;

		public UninstallLister (Controller context, String service)
		{
			this.context = context;
			this.service = service;
		}
		public void addSAP (ProtocolRole port, String key)
		{
			makeConnector ().registerSAP (context, port, key);
		}
		public void addSPP (ProtocolRole port, String key)
		{
			makeConnector ().registerSPP (context, port, key);
		}
		/**
		 * The placeholder is created and installed lazily, only if the removed connector had at
		 * least one registration.
		 */
		private LayerConnector makeConnector ()
		{
			if (connector == null) {
				connector = new UnknownLayerConnector (application, service);
				connector.install (context);
			}
			return connector;
		}
	}

	/**
	 * Stands in for a service that has not been installed yet. Its links never update, so
	 * registrations are only recorded until a real connector replaces it.
	 */
	private static final class UnknownLayerConnector extends LayerConnector.Basic {
		private static class IneffectiveLink extends LayerConnector.Basic.Link {
			public void update (Controller context) {}
		}

		private final Hashtable db = new Hashtable ();

		public UnknownLayerConnector (Application context, String name)
		{
			super (context, name);
		}

		protected LayerConnector.Basic.Link newLink () {return new IneffectiveLink ();}
	}

	/**
	 * Maps logical String names to Controllers. Hashtable rejects null keys and values.
	 */
	private final Hashtable logical = new Hashtable ();
	/** Database of established service installations.
	 * Keys are {@link String}s and values are {@link LayerConnector}s. */
	private final Hashtable connectors = new Hashtable ();
}
