/*
 * Base class for hierarchical state-machine actors that form a containment tree: each capsule
 * holds its parts in children[role][index], either created by incarnate, incarnateAt or
 * incarnateFixed, or attached from elsewhere by plugIn. Creation runs prepare, which sizes the
 * state history, relay ports and role arrays, then connectPorts, which binds the part's relays to
 * the host's connectors; an InitializeMessage then runs initializeAll and rtProcessHistory.
 * Messages are controller events whose handle sets msg, calls rtBehavior with the current state
 * and clears msg. rtEnterState and rtExitState push and pop a state stack kept in the history
 * array beside each state's remembered substate.
 */
package com.bravoria.rosert;

/**
 * Subclasses describe themselves through the overridable rt* hooks. The defaults here give one
 * state, no roles, no relays and no connectors, so such a capsule has no parts and no relay
 * bindings.
 */
public abstract class Capsule
{
    /**
     * Identifier of the system port, through which the entry signal is dispatched.
     */
    private static final int ControlPortId = 0;

    /**
     * Signal identifier of the entry/initializing signal.
     */
    private static final int InitializeSignalId = 1;

    /**
     * Receives a description of a capsule's states and choice points, the included ones each named
     * and given the id of its parent state; the default rtDescribeBehavior reports only state 1,
     * TOP, with parent 0.
     */
    public interface BehaviorInfo
    {
        void excludeChoicePoint(int choicePointId);
        void excludeState(int stateId);
        void includeChoicePoint(int choicePointId, String name, int parentState);
        void includeState(int stateId, String name, int parentState);
    }

    /**
     * Every member forwards to the capsule held in target, so operations on this capsule act on
     * the target's parts, relays and behavior description.
     */
    protected abstract class DebugCapsule
        extends Capsule
    {
        private Capsule target;

        /**
         * Being private, this method is not virtual: a call to connectPorts through a Capsule
         * reference runs Capsule's own version on this object, not this forwarding one. The same
         * holds for followOut and initializeAll below.
         */
        private final void connectPorts(Capsule host, int roleId, boolean plugIn)
            throws IncompatibleClassException
        {
            target.connectPorts(host, roleId, plugIn);
        }

        final void destroy(Controller controller)
        {
            target.destroy(controller);
        }

        final void destroyChild(int roleId, int index)
        {
            target.destroyChild(roleId, index);
        }

        final void destroyOne(Capsule part)
            throws IllegalArgumentException
        {
            target.destroyOne(part);
        }

        final BindingEnd followIn(Capsule host, int roleId, int index, int relayIndex)
        {
            return target.followIn(host, roleId, index, relayIndex);
        }

        /**
         * Has an extra index parameter, so it overloads rather than overrides Capsule.incarnate;
         * it places the new part at the given slot through incarnateAt instead of the first free
         * one.
         */
        final void incarnate(CapsuleRole role, int index, Class klass, Object data, Controller controller)
            throws BadIndexException, FullException, IncompatibleClassException, IllegalAccessException,
                   InstantiationException
        {
            target.incarnateAt(role, index, klass, data, controller);
        }

        protected final void rtDescribeBehavior(BehaviorInfo info)
        {
            target.rtDescribeBehavior(info);
        }

        protected final BindingEnd rtFollowInV(int relay, int connectorIndex)
        {
            return target.rtFollowInV(relay, connectorIndex);
        }

        private final BindingEnd followOut(Capsule host, int roleId, int index, int connectorIndex)
        {
            return target.followOut(host, roleId, index, connectorIndex);
        }

        protected final BindingEnd rtFollowOutV(int roleId, int connector, int flatIndex)
        {
            return target.rtFollowOutV(roleId, connector, flatIndex);
        }

        protected final CapsuleRole rtGetCapsuleRole(int roleId)
        {
            return target.rtGetCapsuleRole(roleId);
        }

        protected final int rtGetCapsuleRoleCount()
        {
            return target.rtGetCapsuleRoleCount();
        }

        final Capsule getChild(int roleId, int index)
        {
            return target.getChild(roleId, index);
        }

        protected final String rtGetClassName()
        {
            return target.rtGetClassName();
        }

        protected final int rtGetConnectorCardinality(int roleId, int connector)
        {
            return target.rtGetConnectorCardinality(roleId, connector);
        }

        protected final int rtGetConnectorCount(int roleId)
        {
            return target.rtGetConnectorCount(roleId);
        }

        protected final int rtGetRelayCardinality(int relayIndex)
        {
            return target.rtGetRelayCardinality(relayIndex);
        }

        protected final int rtGetRelayCount()
        {
            return target.rtGetRelayCount();
        }

        protected final ProtocolRole.Descriptor rtGetRelayProtocol(int relayIndex)
        {
            return target.rtGetRelayProtocol(relayIndex);
        }

        private final void initializeAll()
        {
            target.initializeAll();
        }

        void destroyAll(CapsuleRole role)
        {
            target.destroyAll(role);
        }
    }

    /**
     * Static accessors giving package code read access to a part's private state, slot index and
     * role name.
     */
    static final class DebugUtility
    {
        static int getCurrentState(Capsule part)
        {
            return part.state;
        }

        static int getIndex(Capsule part)
        {
            return part.index;
        }

        /**
         * A capsule with no parent, the root, reports root; otherwise the parent names the role,
         * which by default reads role(n) as built by rtGetCapsuleRoleName.
         */
        static String getRoleName(Capsule part)
        {
            Capsule parent = part.parent;
            return (parent != null) ? parent.rtGetCapsuleRoleName(part.roleId) : "root";
        }
    }

    /**
     * Carries InitializeSignalId at System priority with no port, and its handle bypasses process,
     * so it reaches the receiver's initialization directly.
     */
    static final class InitializeMessage
        extends Message
    {
        InitializeMessage(Capsule receiver, Object data)
        {
            super(receiver, InitializeSignalId, Priority.System, data, Message.CantDefer);
        }

        /**
         * Overrides Message.defer so an attempt to defer initialization raises
         * DeferredInitializationException instead of consulting deferState.
         */
        void defer()
            throws DeferredInitializationException
        {
            throw new DeferredInitializationException();
        }

        void handle()
        {
            // msg is set for the whole of initialization so initializeAll can report it and the
            // initial transitions run by rtProcessHistory can read its user data through
            // rtGetMsgData; clearing it afterwards lets later InvokedMessages pass their recursion
            // check.
            receiver.msg = this;
            receiver.initializeAll();
            receiver.rtProcessHistory();
            receiver.msg = null;
        }
    }

    /**
     * Message for a synchronous invoke: constructed CantDefer at System priority, and its reply is
     * handed to the controller with setReply instead of being queued the way Message.reply does.
     */
    static final class InvokedMessage
        extends Message
    {
        InvokedMessage(ProtocolRole port, int portIndex, int signal, Object data)
        {
            super(port, portIndex, signal, Priority.System, data, Message.CantDefer);
        }

        void defer()
            throws DeferredInvokeException
        {
            throw new DeferredInvokeException();
        }

        void handle()
        {
            // A non-null msg means the receiver is already processing another message, so an
            // invoke arriving now is logged and rejected with RecursiveInvokeException before any
            // delivery event.
            if (receiver.msg != null) {
                RecursiveInvokeException e = new RecursiveInvokeException(this);
                receiver.logException(e);
                throw e;
            }
            super.handle();
        }

        void reply(ProtocolRole port, int portIndex, int signal, Object data)
        {
            // The reply takes General priority and cannot be deferred; it is reported to the
            // application against the invoked port and index, then stored with setReply on the
            // receiver's controller rather than sent through receive.
            Message reply = new Message(port, portIndex, signal, Priority.General, data, Message.CantDefer);
            Controller controller = receiver.rtGetController();
            controller.getApplication().eventInvokedReply(this.port, getPortIndex(), reply);
            controller.setReply(reply);
        }
    }

    /**
     * Base message event. A message built from a port takes its receiver from the port's owner;
     * one built from a capsule has no port and portIndex 0.
     */
    public static class Message
        extends Controller.Event
    {
        /*
         * State
         */

        private final int portIndex;
        private final int signal;
        private byte deferState;

        /*
         * Constants
         */

        static final byte CantDefer = 0;
        /**
         * deferState values. CanDefer moves to Deferred on defer and back to CanDefer once handle
         * passes the message to controller.defer; Deferred refuses a second defer; CantDefer, used
         * by InitializeMessage, InvokedMessage and invoked replies, refuses every defer.
         */
        static final byte CanDefer = 1;
        static final byte Deferred = 2;

        /*
         * Accessors made available to the user
         */

        /**
         * Contains the receiver port.
         */
        protected final ProtocolRole port;

        /**
         * Contains the user data.
         */
        protected final Object data;

        /**
         * Contains the message receiver.
         */
        protected final Capsule receiver;

        /*
         * Internal attributes
         */
        private final Priority priority;

        /*
         * Forward the message
         */

        public final ProtocolRole.OutSignal forward(ProtocolRole sender)
            throws IllegalForwardException
        {
            // Forwarding needs the port the message arrived on, so a portless message such as an
            // InitializeMessage is logged against the receiver and refused. Otherwise the same
            // signal and data go out through port.forwardTo with sender.
            if (port == null) {
                IllegalForwardException e = new IllegalForwardException("No source port");
                receiver.logException(e);
                throw e;
            }
            return port.forwardTo(sender, signal, data);
        }

        /**
         * Retrieve user data.
         * @return user data
         */
        public final Object getData()
        {
            return data;
        }

        /**
         * Return signal
         * @return signal
         */
        public final int getSignal()
        {
            return signal;
        }

        /**
         * Used by InitializeMessage, whose handle is overridden; Message.handle would pass the
         * null port to process, which calls port.rtGetId().
         */
        Message(Capsule receiver, int signal, Priority priority, Object data, byte deferState)
        {
            this.receiver = receiver;
            port = null;
            portIndex = 0;
            this.signal = signal;
            this.priority = priority;
            this.data = data;
            this.deferState = deferState;
        }

        Message(ProtocolRole port, int portIndex, int signal, Priority priority, Object data, byte deferState)
        {
            // The receiver is whoever owns the port, so port must not be null here.
            receiver = port.rtGetOwner();
            this.port = port;
            this.portIndex = portIndex;
            this.signal = signal;
            this.priority = priority;
            this.data = data;
            this.deferState = deferState;
        }

        void defer()
            throws DeferralException
        {
            // Example: a CanDefer message deferred during rtBehavior becomes Deferred; a second
            // rtDeferMessage in the same handling throws AlreadyDeferredException; a CantDefer
            // message falls to the default branch and throws UnrecoverableError.
            switch (deferState) {
            case CanDefer:
                deferState = Deferred;
                break;
            case Deferred:
                throw new AlreadyDeferredException();
            default:
                throw new UnrecoverableError();
            }
        }

        final ProtocolRole getPort()
        {
            return port;
        }

        final int getPortIndex()
        {
            return portIndex;
        }

        final Priority getPriority()
        {
            return priority;
        }

        void handle()
        {
            Controller controller = receiver.rtGetController();

            // The delivery event is reported before behavior runs. After process returns, a
            // message marked Deferred is reset to CanDefer before being handed to
            // controller.defer, so when it is handled again it may be deferred once more.
            controller.getApplication().eventDeliver(this);
            receiver.process(this, port, signal);
            if (deferState == Deferred) {
                deferState = CanDefer;
                controller.defer(this);
            }
        }

        void reply(ProtocolRole source, int portIndex, int signal, Object data)
        {
            // The reply keeps this message's priority and is deferrable. It is reported against
            // the port this message arrived on, then queued on the controller of source, the port
            // that will receive it, with the replying capsule's controller passed as the third
            // argument.
            Message message = new Message(source, portIndex, signal, priority, data, CanDefer);
            Controller receiverController = this.receiver.rtGetController();

            receiverController.getApplication().eventReply(port, this.portIndex, message);
            source.rtGetController().receive(message, priority, receiverController);
        }
    }

    /**
     * One entry in a capsule's list of hosts it is plugged into, recording the host, the role id
     * and the slot index in host.children[roleId]. New entries are pushed at the head, so the list
     * runs newest first.
     */
    private static final class PlugIn
    {
        PlugIn next;
        final Capsule host;
        final int roleId;
        final int index;

        PlugIn(PlugIn next, Capsule host, int roleId, int index)
        {
            this.next = next;
            this.host = host;
            this.roleId = roleId;
            this.index = index;
        }
    }

    /**
     * Bit layout for port flags. The masks occupy bits 0 through 8, 0x0001 to 0x0100, so IdShift 9
     * is the first bit above all of them.
     */
    public static final class PortDescriptor
    {
        /*
         * Bit masks
         */
        static final int MaskNotification = 0x0001;
        static final int MaskRegisterPublished = 0x0002;
        static final int MaskRegisterLocked = 0x0004;
        static final int MaskRegisterAuto = 0x0008;
        static final int MaskWired = 0x0010;
        static final int MaskVisibility = 0x0060;
        static final int MaskRegisteredPublished = 0x0080;
        static final int MaskNotificationActive = 0x0100;

        /*
         * Port index shift
         */
        public static final int IdShift = 9;

        /*
         * Notification
         */
        public static final int NotificationDisabled = 0x0000;
        public static final int NotificationEnabled = 0x0001;

        /*
         * Registration
         */
        public static final int RegisterApplicationUnpublished = 0x0000;
        /**
         * Registration values combine the three register bits: RegisterAutoLockedPublished 0x000e
         * is MaskRegisterAuto 0x8 plus MaskRegisterLocked 0x4 plus MaskRegisterPublished 0x2, and
         * RegisterNotPermitted is the locked bit alone.
         */
        public static final int RegisterApplicationPublished = 0x0002;
        public static final int RegisterNotPermitted = 0x0004;
        public static final int RegisterAutoUnlockedUnpublished = 0x0008;
        public static final int RegisterAutoUnlockedPublished = 0x000a;
        public static final int RegisterAutoLockedUnpublished = 0x000c;
        public static final int RegisterAutoLockedPublished = 0x000e;

        /*
         * Wiring
         */
        public static final int Unwired = 0x0000;
        public static final int Wired = 0x0010;

        /*
         * Visibility
         */
        public static final int VisibilityPrivate = 0x0000;
        /**
         * The four visibility values fill both bits of MaskVisibility 0x0060, from private 0x0000
         * to public 0x0060.
         */
        public static final int VisibilityPackage = 0x0020;
        public static final int VisibilityProtected = 0x0040;
        public static final int VisibilityPublic = 0x0060;
    }

    /**
     * Slots of a relay left over after the parent's connector has taken its share, each claimable
     * by one plug-in host and role. inCapsule[j] null marks slot j free; inRoleId[j] is only
     * meaningful while inCapsule[j] is set.
     */
    private static final class RelayPort
    {
        private final Capsule[] inCapsule;
        private final int[] inRoleId;

        /**
         * A capacity of zero gives an empty port; TrivialRelayPort is such an instance, shared by
         * every relay that has no slots.
         */
        RelayPort(int capacity)
        {
            inCapsule = new Capsule[capacity];
            inRoleId = new int[capacity];
        }

        /**
         * Returns the slot of the index-th (0-based) entry held by host under roleId. Returns -1
         * when there are fewer matches, or when index is negative, since a negative index never
         * reaches zero.
         */
        final int followIn(Capsule host, int roleId, int index)
        {
            int capacity = inCapsule.length;

            for (int j = 0; j < capacity; j++) {
                if (inCapsule[j] == host && inRoleId[j] == roleId) {
                    if (index-- == 0) {
                        return j;
                    }
                }
            }
            return -1;
        }

        final BindingEnd followOut(Capsule part, int index, int relayIndex)
        {
            // part is the relay's owner and index its relay number. Positions below offset,
            // cardinality minus capacity, belong to the parent's connector; the rest map to slots.
            // Example: relay cardinality 5 and capacity 3 give offset 2, so relayIndex 1 goes to
            // the parent and relayIndex 3 to slot 1. A free slot, a position at or past
            // cardinality or a negative relay number gives null.
            if (index >= 0) {
                int cardinality = part.rtGetRelayCardinality(index);
                int offset = cardinality - inCapsule.length;
                if (relayIndex < offset) {
                    // Positions owned by the parent are resolved by the part itself against its
                    // parent and role.
                    return part.followOut(part.parent, part.roleId, index, relayIndex);
                } else {
                    int idx;
                    Capsule capsule;

                    if (relayIndex < cardinality && (capsule = inCapsule[idx = relayIndex - offset]) != null) {
                        int roleId = inRoleId[idx];
                        int port = 0;

                        // The host-side port number is the count of earlier slots held by the same
                        // host and role. If only inCapsule[0] also matches, slot 2 maps to port 1.
                        while (--idx >= 0) {
                            if (inCapsule[idx] == capsule && inRoleId[idx] == roleId) {
                                port++;
                            }
                        }
                        return part.followOut(capsule, roleId, index, port);
                    }
                }
            }
            return null;
        }

        /**
         * Claims free slots one at a time until cardinality slots hold host/roleId, returning true
         * at that point. Expects cardinality > 0, because the count is decremented before testing
         * for zero. A slot already held by the same host and role counts as a duplicate
         * reservation. On a duplicate, or when the free slots run out, the slots this call claimed
         * (the earlier ones held by host and roleId) are cleared and false is returned.
         */
        boolean reserve(Capsule host, int roleId, int cardinality)
        {
            int capacity = inCapsule.length;
            int j;

            for (j = 0; j < capacity; j++) {
                if (inCapsule[j] == null) {
                    inCapsule[j] = host;
                    inRoleId[j] = roleId;
                    if (--cardinality == 0) {
                        return true;
                    }
                } else if (inCapsule[j] == host && inRoleId[j] == roleId) {
                    break;
                }
            }
            while (--j >= 0) {
                if (inCapsule[j] == host && inRoleId[j] == roleId) {
                    inCapsule[j] = null;
                }
            }
            return false;
        }

        void unreserve(Capsule host, int roleId)
        {
            // Clears every slot held by host under roleId; with none held it changes nothing.
            int capacity = inCapsule.length;

            for (int j = 0; j < capacity; j++) {
                if (inCapsule[j] == host && inRoleId[j] == roleId) {
                    inCapsule[j] = null;
                }
            }
        }

        /**
         * offset is the connector cardinality of owner's parent, because in-side connector indices
         * for host slots follow the parent's, so the reserved slot i unbinds connector offset + i,
         * as followIn bound it.
         */
        void disconnect(Capsule owner, Capsule host, int roleId, int index, int offset, Controller controller)
        {
            int capacity = inCapsule.length;

            for (int i = 0; i < capacity; i++) {
                if (inCapsule[i] == host && inRoleId[i] == roleId) {
                    BindingEnd end = owner.rtFollowInV(index, offset + i);

                    if (end != null) {
                        end.port.unbindAt(end.index, controller);
                    }
                    inCapsule[i] = null;
                }
            }
        }
    }

    /**
     * Replays the current state path to a listener: the stack entries from
     * history[rtGetStateCount()] up to depth, outermost first, then the current state. Example:
     * after entering state 3 from TOP and then state 5, the stack holds 1 and 3, so the listener
     * sees 1 at level 0, 3 at level 1 and 5 at level 2.
     */
    class ReplayHistoryEvent
        extends Controller.Event
    {
        private EventListener listener;

        ReplayHistoryEvent(EventListener listener)
        {
            this.listener = listener;
        }

        void handle()
        {
            int stackBase = rtGetStateCount();
            int stackSize = Capsule.this.depth - stackBase;
            int j = 0;

            for (int i = 0; i < stackSize; i++, j++) {
                listener.enterEnd(0, Capsule.this, Capsule.this.history[stackBase + i], j);
            }
            // State 0 means initializeAll has not run, so there is no current state to report.
            if (Capsule.this.state != 0) {
                listener.enterEnd(0, Capsule.this, Capsule.this.state, j);
            }
        }
    }

    /**
     * Reports, for one state, the substate last entered within it as kept in history[state - 1];
     * state is 1-based, and 0 there means that state's initial transition has not yet run.
     */
    class StateHistoryEvent
        extends Controller.Event
    {
        private EventListener listener;
        private int state;

        StateHistoryEvent(EventListener listener, int state)
        {
            this.listener = listener;
            this.state = state;
        }

        void handle()
        {
            listener.history(state, Capsule.this.history[state - 1]);
        }
    }

    /**
     * Carries the unexpected state number as its message text.
     */
    public final static class UnexpectedStateException
        extends RuntimeException
    {
        public UnexpectedStateException(int state)
        {
            super(Integer.toString(state));
        }
    }

    /**
     * Denotes no children.
     */
    private static final Capsule[][] NoChildren = new Capsule[0][];

    /**
     * Denotes no connectors.
     */
    private static final RelayPort TrivialRelayPort = new RelayPort(0);

    /**
     * Current state id: 0 until initializeAll sets TOP, 1, then changed by rtEnterState and
     * rtExitState.
     */
    private int state;
    /**
     * Next free stack position in history; starts at rtGetStateCount(), just above the per-state
     * entries.
     */
    private int depth;
    /**
     * history[s - 1] holds the substate last entered in state s, 0 before its initial transition
     * runs, and entries from rtGetStateCount() upward form the stack of enclosing states. prepare
     * sizes it stateCount + stateDepth.
     */
    private int[] history;
    /**
     * Slot of this part in parent.children[roleId].
     */
    private int index;
    int roleId;
    /**
     * Head of the list of hosts this capsule is plugged into, newest first.
     */
    private PlugIn plugIns;
    /**
     * Holds both parts this capsule created, whose parent is this, and parts plugged in from
     * elsewhere, whose parent differs; destroy uses that test to choose between destroying and
     * unplugging.
     */
    private Capsule[][] children = NoChildren; // children[role][part]
    /**
     * One RelayPort per relay; left null when rtGetRelayCount() is 0.
     */
    private RelayPort[] relays;
    private Controller controller;
    /**
     * Null for the root capsule.
     */
    Capsule parent;

    /**
     * Contains the message currently being processed, which may be a dispatched or an invoked message.
     */
    Message msg;

    /**
     * PortList adapters passed to rtEnumeratePorts: portUnbinder unbinds each reported port during
     * destroy, and portInitializer initializes each one at the end of initializeAll.
     */
    private static final PortList portUnbinder = new PortList() {
        public void add(ProtocolRole port)
        {
            port.unbind();
        }
    };

    private static final PortList portInitializer = new PortList() {
        public void add(ProtocolRole port)
        {
            port.initialize();
        }
    };

    /**
     * Behavior callback.
     * @param signal for the message being processed.
     * @param port identifying the dispatch chain.
     * @param state current state.
     */
    protected abstract void rtBehavior(int signal, int port, int state);

    /**
     * Defer the current message.  Invoked messages may not be deferred.
     * @throws DeferralException if the message cannot be deferred.
     */
    protected final void rtDeferMessage()
        throws DeferralException
    {
        // Only RuntimeExceptions from defer are caught: they are logged against the message's
        // port, or against this capsule for a portless message, and not rethrown, so the caller
        // carries on as if the call had returned.
        try {
            msg.defer();
        } catch (RuntimeException e) {
            ProtocolRole port = msg.port;

            if (port == null) {
                logException(e);
            } else {
                port.logException(e);
            }
        }
    }

    /**
     * Provide behavior information to Model.
     * @param info
     */
    protected void rtDescribeBehavior(BehaviorInfo info)
    {
        // The default describes a capsule with only the top state, id 1, whose parent is 0.
        info.includeState(1, "TOP", 0);
    }

    /**
     * Capsule destructor.
     */
    protected void rtDestroy()
    {
    }

    /**
     * Enter a new state.
     * @param state
     */
    protected final void rtEnterState(int state)
    {
        // level is the nesting depth of the new state, TOP being 0; the first entry from TOP, with
        // depth equal to rtGetStateCount(), gives 1.
        int level = depth - rtGetStateCount() + 1;
        Application application = controller.getApplication();

        application.eventEnterBegin(this, state, level);
        // The old state is pushed, then the new one is recorded as the old state's remembered
        // substate at history[old - 1], and only then is state replaced; both writes need the old
        // value. Example: entering 4 from state 1 pushes 1 and sets history[0] to 4. The stack
        // holds rtGetStateDepth() entries at most.
        history[depth++] = this.state;
        history[this.state - 1] = state;
        this.state = state;
        rtEnterStateV(state);
        application.eventEnterEnd(this, state, level);
    }

    /**
     * Do the actual work of entering a new state.
     * @param state
     */
    protected void rtEnterStateV(int state)
    {
        // Override to do the actual work of entering the state.
    }

    /**
     * Capsule property registration.
     * @param properties Registration list.
     * @param extended Extended property list.
     */
    protected void rtEnumerateAttributes(AttributeList properties, ExtendedAttributeList extended)
    {
    }

    /**
     * Enumerate capsule's ports.
     * @param portList List of ports.
     */
    protected void rtEnumeratePorts(PortList portList)
    {
    }

    /**
     * Exit the current state.
     */
    protected final void rtExitState()
    {
        // tos keeps the state being left for the end event, since state is replaced by the popped
        // enclosing state. The parent's history entry still names the exited state, so a later
        // rtProcessHistory from the parent resumes it.
        int tos = state;
        Application application = controller.getApplication();

        application.eventExitBegin(this, state);
        rtExitStateV(state);
        state = history[--depth];
        application.eventExitEnd(this, tos);
    }

    /**
     * Do the actual work of exiting a state.
     * @param state
     */
    protected void rtExitStateV(int state)
    {
        // Override to do the actual work of exiting the state.
    }

    /**
     * Exit to a chain state.
     * @param state
     */
    protected final void rtExitToChainState(int state)
    {
        // Exits states one at a time until the given state is current, so it must be the current
        // state or one enclosing it on the stack.
        while (state != this.state) {
            rtExitState();
        }
    }

    /**
     * Follows the named slot connector.
     * @param role Local capsule role.
     * @param connector Connector index.
     * @param flatIndex Index across the role's parts and the connector's cardinality.
     * @return upstream binding end.
     */
    protected final BindingEnd rtFollowIn(CapsuleRole role, int connector, int flatIndex)
    {
        // The host's connector number pairs with the part's relay of the same number, which is
        // what followIn receives as its index. Cardinality 0 means the connector has no positions,
        // so the result is null.
        int roleId = role.getId();
        int cardinality = rtGetConnectorCardinality(roleId, connector);
        int connectorIndex;
        Capsule part;

        try {
            switch (cardinality) {
            case 0:
                return null;
            case 1:
                part = children[roleId][flatIndex];
                connectorIndex = 0;
                break;
            default:
                // Splits the flat index into part and connector. For example, cardinality 3 and
                // flatIndex 7 give part 2, connector 1. An out-of-range part index yields null
                // rather than an exception.
                part = children[roleId][flatIndex / cardinality];
                connectorIndex = flatIndex % cardinality;
                break;
            }
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
        // An empty slot gives null.
        return (part != null) ? part.followIn(this, roleId, connector, connectorIndex) : null;
    }

    /**
     * Follow down a capsule relay connection.
     * @param relay
     * @param connectorIndex
     * @return upstream binding end
     */
    protected BindingEnd rtFollowInV(int relay, int connectorIndex)
    {
        // Returning null means no binding end; followIn passes it on, while connectPorts,
        // RelayPort.disconnect and disconnectPorts skip the position.
        return null;
    }

    /**
     * Connectivity down the containment tree, to a capsule part.
     * @param relay
     * @param flatIndex
     */
    protected final BindingEnd rtFollowOut(int relay, int flatIndex)
    {
        // An out-of-range relay number gives null; otherwise the RelayPort resolves flatIndex
        // between the parent's connector and its plug-in slots.
        RelayPort relayPort;

        try {
            relayPort = relays[relay];
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
        return relayPort.followOut(this, relay, flatIndex);
    }

    /**
     * Follow up a via slot push role connection.
     * @param roleId
     * @param connector
     * @param flatIndex
     * @return upstream binding end
     */
    protected BindingEnd rtFollowOutV(int roleId, int connector,  int flatIndex)
    {
        // Returning null means the host has no binding end for that connector position, so
        // followOut yields null and connectPorts binds nothing there.
        return null;
    }

    /**
     * Forward the current message unchanged to a connected protocol role.
     * @param sender
     * @throws IllegalForwardException if the message cannot be forwarded.
     */
    protected final ProtocolRole.OutSignal rtForwardMessage(ProtocolRole sender)
        throws IllegalForwardException
    {
        // Valid only while a message is being processed, since forward is called on msg.
        return msg.forward(sender);
    }

    /**
     * Obtain capsule role info.
     * @param roleId
     * @return capsule role info.
     */
    protected CapsuleRole rtGetCapsuleRole(int roleId)
    {
        // Without roles prepare allocates no children arrays and initializeAll incarnates nothing.
        return null;
    }

    /**
     * Obtain capsule role count.
     * @return count
     */
    protected int rtGetCapsuleRoleCount()
    {
        return 0;
    }

    /**
     * Default names read by DebugUtility when a subclass supplies none, such as role(2).
     */
    protected String rtGetCapsuleRoleName(int roleId)
    {
        return "role(" + roleId + ")";
    }

    /**
     * Obtain class name.
     * @return class
     */
    protected String rtGetClassName()
    {
        // Reports the runtime class, so a subclass's name appears even when this is not
        // overridden.
        return getClass().getName();
    }

    /**
     * Zero cardinality means the connector has no positions, which connectPorts, followOut and
     * rtFollowIn treat as nothing to bind.
     */
    protected int rtGetConnectorCardinality(int roleId, int connector)
    {
        return 0;
    }

    protected int rtGetConnectorCount(int roleId)
    {
        return 0;
    }

    protected final Controller rtGetController()
    {
        return controller;
    }

    /**
     * Retrieve current message data.
     * @return msg data.
     */
    protected final Object rtGetMsgData()
    {
        // These accessors read msg, which process and InitializeMessage.handle set for the
        // duration of a message and clear afterwards.
        return msg.getData();
    }

    /**
     * Retrieve current message endpoint.
     * @return msg port.
     */
    protected final ProtocolRole rtGetMsgPort()
    {
        return msg.getPort();
    }

    /**
     * Retrieve current message endpoint index.
     * @return index of msg port.
     */
    protected final int rtGetMsgPortIndex()
    {
        return msg.getPortIndex();
    }

    protected final Priority rtGetMsgPriority()
    {
        return msg.getPriority();
    }

    protected final int rtGetMsgSignal()
    {
        return msg.getSignal();
    }

    protected String rtGetPortName(int portIndex)
    {
        return "port(" + portIndex + ")";
    }

    /**
     * Relay cardinality bounds how many connector positions a relay can take; prepare subtracts
     * the parent's connector share from it.
     */
    protected int rtGetRelayCardinality(int index)
    {
        return 0;
    }

    protected int rtGetRelayCount()
    {
        return 0;
    }

    protected String rtGetRelayName(int index)
    {
        return "relay(" + index + ")";
    }

    protected ProtocolRole.Descriptor rtGetRelayProtocol(int index)
    {
        return null;
    }

    /**
     * One state by default, TOP with id 1, so history has one per-state entry before the stack.
     */
    protected int rtGetStateCount()
    {
        return 1;
    }

    /**
     * Zero stack depth by default, leaving no room for rtEnterState to push.
     */
    protected int rtGetStateDepth()
    {
        return 0;
    }

    /**
     * Binds cardinality consecutive position pairs. Example: cardinality 2, myIndex 3 and
     * yourIndex 0 bind 3 to 0 and 4 to 1; zero or negative binds nothing.
     */
    protected final void rtLocalBinding(int cardinality, ProtocolRole myPort, int myIndex, ProtocolRole yourPort, int yourIndex)
    {
        while (--cardinality >= 0) {
            myPort.bindAt(myIndex++, yourPort, yourIndex++, controller);
        }
    }

    /**
     * Hook run by initializeAll after every fixed part exists, so local bindings can reach those
     * parts' ports.
     */
    protected void rtLocalBindings()
    {
    }

    /**
     * Hook run by prepare after the relays are built and before the role arrays are sized.
     */
    protected void rtPreparePorts()
    {
    }

    /**
     * Process capsule element history.
     */
    protected final void rtProcessHistory()
    {
        // Descends from the current state until a state's history entry names itself. A nonzero
        // entry that differs re-enters the remembered substate; 0 means the initial transition has
        // not run, so the entry is first set to the state itself, which ends the loop if that
        // transition enters no substate, and rtBehavior runs it with the initialize signal on the
        // control port. Example: at TOP with history[0] 0, history[0] becomes 1; if the transition
        // enters 3, the loop continues from 3.
        int s;

        while ((s = history[state - 1]) != state) {
            if (s != 0) {
                rtEnterState(s);
            } else {
                history[state - 1] = state;
                rtBehavior(InitializeSignalId, ControlPortId, state);
            }
        }
    }

    /**
     * Reports the current message as unhandled; no exception is raised.
     */
    protected void rtUnexpectedMessage()
    {
        controller.getApplication().eventNotHandled(msg);
    }

    protected final void rtUnexpectedState()
    {
        // Logs before throwing, so the application sees the state number even if the caller
        // catches the exception.
        UnexpectedStateException exception = new UnexpectedStateException(state);

        logException(exception);
        throw exception;
    }

    protected final boolean rtWasInvoked()
    {
        // False when no message is being processed, since null is not an instance.
        return (msg instanceof Capsule.InvokedMessage);
    }

    /**
     * Binds this capsule's relay ports to the connectors of the given container role.
     * @param host
     * @param roleId
     * @param plugIn
     * @throws IncompatibleClassException
     */
    private void connectPorts(Capsule host, int roleId, boolean plugIn)
        throws IncompatibleClassException
    {
        // Two passes over the host's connectors for roleId. The first checks that relay j can take
        // connector j: for a plug-in by reserving cardinality slots, otherwise by cardinality not
        // exceeding the relay's; on the first failure it undoes earlier reservations and throws.
        // The second binds each position, skipping those where either end is null.
        int connectors = host.rtGetConnectorCount(roleId);
        int relayCount = rtGetRelayCount();
        int j;

        for (j = 0; j < connectors; j++) {
            int cardinality = host.rtGetConnectorCardinality(roleId, j);

            // Example: connector cardinality 3 against relay cardinality 2 fails for an incarnated
            // part; a connector number at or past relayCount fails whenever it has any positions.
            if (cardinality != 0 && (j >= relayCount || (plugIn ? !relays[j].reserve(host, roleId, cardinality) :
                                                                  cardinality > rtGetRelayCardinality(j)))) {
                // Releases reservations made by the connectors already accepted in this pass; a
                // refused reserve has released its own claims on relay j.
                if (plugIn) {
                    while (--j >= 0) {
                        relays[j].unreserve(host, roleId);
                    }
                }
                throw new IncompatibleClassException(host, roleId, getClass());
            }
        }
        for (j = 0; j < connectors; j++) {
            int cardinality = host.rtGetConnectorCardinality(roleId, j);
            int i;

            for (i = 0; i < cardinality; i++) {
                BindingEnd end1;
                BindingEnd end2;

                // end1 is the part's in-side end from followIn and end2 the host's end from
                // followOut, both at connector j, position i.
                if ((end1 = followIn(host, roleId, j, i)) != null && (end2 = followOut(host, roleId, j, i)) != null) {
                    try {
                        end1.port.bindAt(end1.index, end2.port, end2.index, controller);
                    } catch (RuntimeException e) {
                        // Unbinds positions 0 to i - 1 of connector j, and for a plug-in releases
                        // every relay's reservations for this host and role before throwing.
                        while (--i >= 0) {
                            if ((end2 = followIn(host, roleId, j, i)) != null) {
                                end2.port.unbindAt(end2.index, controller);
                            }
                        }
                        if (plugIn) {
                            i = relayCount;

                            while (--i >= 0) {
                                relays[i].unreserve(host, roleId);
                            }
                        }
                        throw new IncompatibleClassException(host, roleId, getClass());
                    }
                }
            }
        }
    }

    /**
     * Destroy a capsule's state.
     * @param controller
     */
    void destroy(Controller controller)
    {
        // Parts are visited from the last role and slot downward. Plugged-in parts are detached
        // from this host, while parts whose parent is this are passed to the controller to be
        // destroyed.
        int i = children.length;

        while (--i >= 0) {
            Capsule[] parts = children[i];
            int j = parts.length;

            while (--j >= 0) {
                Capsule child;

                if ((child = parts[j]) != null) {
                    if (child.parent != this) {
                        child.unplug(this, i);
                    } else {
                        controller.destroy(child);
                    }
                }
            }
        }
        // Each unplug of the head record removes that head, so the loop ends once this capsule is
        // attached to no host.
        children = NoChildren;
        while (plugIns != null) {
            unplug(plugIns);
        }
        // Own ports are unbound, then the part's relays are disconnected from its parent and its
        // slot there cleared; rtDestroy runs last, after all connections are gone.
        rtEnumeratePorts(portUnbinder);
        if (parent != null) {
            disconnectPorts(parent, roleId);
            parent.children[roleId][index] = null;
        }
        rtDestroy();
    }

    /**
     * Destroys all parts of an optional role.
     * @param role
     */
    void destroyAll(CapsuleRole role)
    {
        // Only optional roles can be emptied; slots are destroyed from role.cardinality - 1 down
        // to 0, and destroyChild skips empty ones.
        int roleId = role.getId();

        if (!role.isOptional()) {
            throw new IllegalArgumentException("destroy(non-optional)");
        }
        int i = role.cardinality;

        while (--i >= 0) {
            destroyChild(roleId, i);
        }
    }

    void destroyChild(int roleIndex, int index)
    {
        Capsule child;

        // An empty slot is a no-op; out-of-range indices throw from the array access. The destroy
        // event is reported after controller.destroy.
        if ((child = children[roleIndex][index]) != null) {
            controller.destroy(child);
            controller.getApplication().eventDestroy(this, child, roleIndex, index);
        }
    }

    /**
     * Destroy a single part.
     * @param part
     * @throws IllegalArgumentException
     */
    void destroyOne(Capsule part)
        throws IllegalArgumentException
    {
        // Only parts this capsule created, not plugged-in ones, and only in optional roles can be
        // destroyed one at a time.
        if (part == null) {
            throw new IllegalArgumentException("destroy(null)");
        } else if (part.parent != this) {
            throw new IllegalArgumentException("destroy(non-local)");
        } else {
            int roleId = part.roleId;

            if (!rtGetCapsuleRole(roleId).isOptional()) {
                throw new IllegalArgumentException("destroy(non-optional)");
            } else {
                destroyChild(roleId, part.index);
            }
        }
    }

    /**
     * Unbinds this part's relays from host's connectors for roleId. When host is the parent,
     * in-side positions 0 to cardinality - 1 are unbound directly; any other host is a plug-in
     * host, whose reserved slots RelayPort.disconnect unbinds and frees.
     */
    private void disconnectPorts(Capsule host, int roleId)
    {
        int connectors = host.rtGetConnectorCount(roleId);
        int relayCount = rtGetRelayCount();
        int j;

        // Only relays that have a matching connector in host are touched.
        if (relayCount > connectors) {
            relayCount = connectors;
        }
        if (host != parent || roleId != this.roleId) {
            for (j = 0; j < relayCount; j++) {
                int connectorCardinality = host.rtGetConnectorCardinality(roleId, j);

                if (connectorCardinality != 0) {
                    relays[j].disconnect(this, host, roleId, j,
                                         parent.rtGetConnectorCardinality(this.roleId, j), controller);
                }
            }
        } else {
            for (j = 0; j < relayCount; j++) {
                int cardinality = host.rtGetConnectorCardinality(roleId, j);

                while (cardinality > 0) {
                    // Positions are released from the highest down.
                    BindingEnd inSide = rtFollowInV(j, --cardinality);

                    if (inSide != null) {
                        inSide.port.unbindAt(inSide.index, controller);
                    }
                }
            }
        }
    }

    /**
     * index is the relay number, equal to the host's connector number; an out-of-range relay or a
     * negative connectorIndex gives null.
     */
    BindingEnd followIn(Capsule host, int roleId, int index, int connectorIndex)
    {
        RelayPort relayPort;

        try {
            relayPort = relays[index];
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
        if (connectorIndex < 0) {
            return null;
        }

        // In-side connector indices for the parent come first, 0 to cardinality - 1. Indices for
        // plug-in hosts follow them, at reserved-slot offset + cardinality; the host's own
        // connectorIndex (0 to its cardinality - 1) picks its connectorIndex-th reserved slot.
        int cardinality = parent.rtGetConnectorCardinality(this.roleId, index);

        if (host == parent && roleId == this.roleId) {
            if (connectorIndex >= cardinality) {
                return null;
            }
        } else {
            // Example: parent cardinality 2 and the host's connectorIndex 1, whose second reserved
            // slot is slot 4, give in-side index 6.
            int offset = relayPort.followIn(host, roleId, connectorIndex);

            if (offset < 0) {
                return null;
            } else {
                connectorIndex = offset + cardinality;
            }
        }
        return rtFollowInV(index, connectorIndex);
    }

    private BindingEnd followOut(Capsule host, int roleId, int index, int connectorIndex)
    {
        int idx;

        // The part's own slot index in the host role comes from its own index for its parent, or
        // from the matching PlugIn record for a host. Returns null if this capsule is not attached
        // to host under roleId.
        if (parent == host && this.roleId == roleId) {
            idx = this.index;
        } else {
            PlugIn pin = plugIns;

            while (true) {
                if (pin == null) {
                    return null;
                }
                if (pin.host == host && pin.roleId == roleId) {
                    idx = pin.index;
                    break;
                }
                pin = pin.next;
            }
        }

        // Flattens slot and position the way rtFollowIn splits them: cardinality 3, slot 2 and
        // position 1 give 7. A zero-cardinality connector gives null.
        int cardinality = host.rtGetConnectorCardinality(roleId, index);

        if (cardinality == 0) {
            return null;
        } else {
            return host.rtFollowOutV(roleId, index, connectorIndex + idx * cardinality);
        }
    }

    /**
     * Obtain a child capsule.
     * @param roleId
     * @param index
     * @return Child capsule.
     * @throws ArrayIndexOutOfBoundsException
     */
    Capsule getChild(int roleId, int index)
        throws ArrayIndexOutOfBoundsException
    {
        // Throws on an out-of-range role or slot; an empty slot returns null.
        return children[roleId][index];
    }

    /**
     * Incarnates a capsule part and executes its entry state.
     * @param role The capsule role to instantiate into.
     * @param capsuleClass The capsule class to instantiate. null means default class.
     * @param userData User data.
     * @param controller The new controller. null means the parent's controller.
     * @throws IncompatibleClassException if capsule class invalid.
     */
    void incarnate(CapsuleRole role, Class capsuleClass, Object userData, Controller controller)
        throws FullException, IncompatibleClassException, IllegalAccessException, IllegalArgumentException,
               InstantiationException
    {
        // The lowest free slot is taken first, so a full role raises FullException before any
        // class check.
        int roleId = role.getId();
        int index = freeIndex(roleId);
        Controller parentController = this.controller;
        Application application = parentController.getApplication();
        Class defaultClass = role.defaultClass;
        // A null class means the role's default; any other class must be the default itself or,
        // for a substitutable role, a subclass of it.
        Class klass = (capsuleClass != null) ? capsuleClass : defaultClass;
        Controller childController = (controller != null) ? controller : parentController;

        if (defaultClass != klass && (!role.isSubstitutable() || !defaultClass.isAssignableFrom(klass))) {
            throw new IncompatibleClassException(this, role, klass);
        }

        Capsule child;

        try {
            child = (Capsule)klass.newInstance();
        } catch (ClassCastException e) {
            throw new IncompatibleClassException(this, role, klass);
        }

        // prepare claims the slot and connectPorts binds under the application lock, both with the
        // parent's controller; a connectPorts failure empties the slot again and rethrows, while
        // prepare clears it itself for its own failures.
        synchronized (application) {
            child.prepare(parentController, this, roleId, index);
            try {
                child.connectPorts(this, roleId, false);
            } catch (RuntimeException e) {
                children[roleId][index] = null;
                throw e;
            } catch (IncompatibleClassException e) {
                children[roleId][index] = null;
                throw e;
            }
        }

        // Initialization runs on the child's controller: queued at System priority when that
        // differs from the parent's, with child.controller switched only after the ports were
        // connected, or handled at once otherwise.
        Message message = new InitializeMessage(child, userData);

        application.eventIncarnate(this, child, roleId, index);
        if (childController != parentController) {
            child.controller = childController;
            childController.receive(message, Priority.System, parentController);
        } else {
            message.handle();
        }
    }

    /**
     * Incarnate a child capsule at a known index.
     * @param role Capsule role information.
     * @param index
     * @throws BadIndexException
     * @throws IncompatibleClassException if capsule class is invalid.
     */
    void incarnateAt(CapsuleRole role, int index, Class capsuleClass, Object userData, Controller controller)
        throws BadIndexException, IncompatibleClassException, IllegalAccessException, IllegalArgumentException,
               InstantiationException
    {
        // Like incarnate but at a caller-chosen slot, which checkIndex requires to be in range and
        // empty.
        int roleId = role.getId();

        checkIndex(roleId, index);

        Controller parentController = this.controller;
        Application application = parentController.getApplication();
        Class defaultClass = role.defaultClass;
        Class klass = (capsuleClass != null) ? capsuleClass : defaultClass;
        Controller childController = (controller != null) ? controller : parentController;

        if (defaultClass != klass && (!role.isSubstitutable() || !defaultClass.isAssignableFrom(klass))) {
            throw new IncompatibleClassException(this, roleId, klass);
        }

        Capsule child;

        try {
            child = (Capsule)klass.newInstance();
        } catch (ClassCastException e) {
            throw new IncompatibleClassException(this, roleId, klass);
        }

        synchronized (application) {
            child.prepare(parentController, this, roleId, index);
            try {
                child.connectPorts(this, roleId, false);
            } catch (RuntimeException e) {
                children[roleId][index] = null;
                throw e;
            } catch (IncompatibleClassException e) {
                children[roleId][index] = null;
                throw e;
            }
        }

        Message message = new InitializeMessage(child, userData);

        application.eventIncarnate(this, child, roleId, child.index);
        if (childController != parentController) {
            child.controller = childController;
            childController.receive(message, Priority.System, parentController);
        } else {
            message.handle();
        }
    }

    /**
     * Incarnate a fixed child capsule at a known index.
     * @param role Capsule role information.
     * @param index
     * @throws UnexpectedException if capsule class is invalid.
     */
    private void incarnateFixed(CapsuleRole role, int index)
        throws IncompatibleClassException, IllegalAccessException, InstantiationException
    {
        // Fixed parts use the role's default class and the parent's controller and get null user
        // data. Initialization runs synchronously, so each part is fully initialized before the
        // caller moves to the next slot.
        Capsule child;

        try {
            child = (Capsule)role.defaultClass.newInstance();
        } catch (ClassCastException e) {
            // A non-Capsule default class is reported as UnexpectedException rather than
            // IncompatibleClassException.
            throw new UnexpectedException(e);
        }

        Application application = controller.getApplication();
        int roleId = role.getId();

        synchronized (application) {
            child.prepare(controller, this, roleId, index);
            try {
                child.connectPorts(this, roleId, false);
            } catch (RuntimeException e) {
                children[roleId][index] = null;
                throw e;
            } catch (IncompatibleClassException e) {
                children[roleId][index] = null;
                throw e;
            }
        }

        Message message = new InitializeMessage(child, null);

        application.eventIncarnate(this, child, roleId, index);
        message.handle();
    }

    /**
     * Run by InitializeMessage.handle with msg set. It enters TOP, state 1, incarnates every part
     * of every fixed role in role and slot order, then makes local bindings and initializes ports,
     * bracketed by enter events at level 0. Checked creation failures become UnexpectedException.
     */
    private void initializeAll()
    {
        Application application = controller.getApplication();

        application.eventInitialize(this, msg);
        state = 1;
        application.eventEnterBegin(this, state, 0);

        int roleCount = rtGetCapsuleRoleCount();

        try {
            for (int i = 0; i < roleCount; i++) {
                CapsuleRole role = rtGetCapsuleRole(i);

                if (role.isFixed()) {
                    int cardinality = role.cardinality;
                    int j;

                    for (j = 0; j < cardinality; j++) {
                        incarnateFixed(role, j);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new UnexpectedException(e);
        } catch (IncompatibleClassException e) {
            throw new UnexpectedException(e);
        } catch (InstantiationException e) {
            throw new UnexpectedException(e);
        }
        // Bindings come after all fixed parts exist, and port initialization after the bindings.
        rtLocalBindings();
        rtEnumeratePorts(portInitializer);
        application.eventEnterEnd(this, state, 0);
    }

    /**
     * Private error logging.
     * @param exception
     */
    private final void logException(Exception exception)
    {
        // Errors go to the application's exception event; this method itself throws nothing.
        controller.getApplication().eventException(this, exception);
    }

    /**
     * Attaches an existing capsule to a free plugIn slot.
     * @param role
     * @param part
     * @throws FullException
     * @throws IncompatibleClassException
     * @throws IllegalArgumentException
     */
    void plugIn(CapsuleRole role, Capsule part)
        throws FullException, IncompatibleClassException, IllegalArgumentException
    {
        // Attaches an existing capsule, leaving its parent unchanged, into the lowest free slot.
        // The slot and a PlugIn record are set before connectPorts because followOut finds this
        // host's slot index through that record; on failure both are undone, popping the record
        // this call pushed.
        if (!role.isPlugIn()) {
            throw new IllegalArgumentException("non-plugIn");
        } else {
            Class defaultClass = role.defaultClass;
            Class capsuleClass = part.getClass();

            if (defaultClass != capsuleClass && (!role.isSubstitutable() || !defaultClass.isAssignableFrom(capsuleClass))) {
                throw new IncompatibleClassException(this, role, capsuleClass);
            }

            int roleId = role.getId();
            int index = freeIndex(roleId);

            children[roleId][index] = part;
            part.plugIns = new PlugIn(part.plugIns, this, roleId, index);

            Application application = controller.getApplication();

            synchronized (application) {
                try {
                    part.connectPorts(this, roleId, true);
                } catch (RuntimeException e) {
                    children[roleId][index] = null;
                    part.plugIns = part.plugIns.next;
                    throw e;
                } catch (IncompatibleClassException e) {
                    children[roleId][index] = null;
                    part.plugIns = part.plugIns.next;
                    throw e;
                }
            }
            application.eventPlugIn(this, part, roleId, index);
        }
    }

    /**
     * Same as the other plugIn, at a caller-chosen slot that checkIndex requires to be in range
     * and empty.
     */
    void plugIn(CapsuleRole role, Capsule part, int index)
        throws BadIndexException, FullException, IncompatibleClassException, IllegalArgumentException
    {
        if (!role.isPlugIn()) {
            throw new IllegalArgumentException("not plugIn");
        } else {
            Class defaultClass = role.defaultClass;
            Class capsuleClass = part.getClass();

            if (defaultClass != capsuleClass && (!role.isSubstitutable() || !defaultClass.isAssignableFrom(capsuleClass))) {
                throw new IncompatibleClassException(this, role, capsuleClass);
            }

            int roleId = role.getId();

            checkIndex(roleId, index);
            children[roleId][index] = part;
            part.plugIns = new PlugIn(part.plugIns, this, roleId, index);

            Application application = controller.getApplication();

            synchronized (application) {
                try {
                    part.connectPorts(this, roleId, true);
                } catch (RuntimeException e) {
                    children[roleId][index] = null;
                    part.plugIns = part.plugIns.next;
                    throw e;
                } catch (IncompatibleClassException e) {
                    children[roleId][index] = null;
                    part.plugIns = part.plugIns.next;
                    throw e;
                }
            }
            application.eventPlugIn(this, part, roleId, index);
        }
    }

    /**
     * Prepare part to accept incarnation.
     * @param controller
     * @throws IncompatibleClassException
     */
    final void prepare(Controller controller)
        throws IncompatibleClassException
    {
        // Used for a capsule with no parent, so prepare gives every relay its full cardinality as
        // plug-in slots.
        this.controller = controller;
        prepare();
    }

    /**
     * Unplugs all children of a plugIn role.
     * @param role plugIn child role.
     */
    void unplug(CapsuleRole role)
        throws IllegalArgumentException
    {
        // Unplugs every present part of the role, from the last slot down.
        if (!role.isPlugIn()) {
            throw new IllegalArgumentException("not plugIn");
        } else {
            int roleId = role.getId();
            Capsule[] parts = children[roleId];
            int j = parts.length;

            while (--j >= 0) {
                Capsule plugIn;

                if ((plugIn = parts[j]) != null) {
                    plugIn.unplug(this, roleId);
                }
            }
        }
    }

    void unplug(CapsuleRole role, int index)
        throws BadIndexException, IllegalArgumentException
    {
        if (!role.isPlugIn()) {
            throw new IllegalArgumentException("not plugIn");
        } else {
            int roleId = role.getId();
            Capsule part;

            // An out-of-range slot gives BadIndexException; an empty one gives
            // IllegalArgumentException.
            try {
                if ((part = children[roleId][index]) == null) {
                    throw new IllegalArgumentException("not present");
                }
            } catch (IndexOutOfBoundsException e) {
                throw new BadIndexException(this, roleId, index);
            }
            part.unplug(this, roleId);
        }
    }

    /**
     * Unplugs specified child.
     * @param part plugged-in child.
     */
    void unplug(CapsuleRole role, Capsule part)
        throws IllegalArgumentException
    {
        if (!role.isPlugIn()) {
            throw new IllegalArgumentException("not plugIn");
        } else {
            int roleId = role.getId();
            // Finds the record for this host and role in the part's list; none means the part is
            // not plugged in here.
            PlugIn pin = part.plugIns;

            while (true) {
                if (pin == null) {
                    throw new IllegalArgumentException("not present");
                }
                if (pin.host == this && pin.roleId == roleId) {
                    break;
                }
                pin = pin.next;
            }
            part.unplug(pin);
        }
    }

    private final void checkIndex(int roleIndex, int index)
        throws BadIndexException
    {
        // Passes only for an in-range empty slot. Example: index 5 in a role of cardinality 3 and
        // an occupied index 0 both throw BadIndexException.
        try {
            if (children[roleIndex][index] == null) {
                return;
            }
        } catch (IndexOutOfBoundsException e) {
        }
        throw new BadIndexException(this, roleIndex, index);
    }

    /**
     * Obtain the next free index for a prepared slot.
     * @param roleId The slot to use.
     * @return The next free index.
     * @throws FullException If the slot is full.
     */
    private final int freeIndex(int roleId)
        throws FullException
    {
        // Returns the lowest empty slot; a role with every slot filled, or of cardinality 0,
        // throws FullException.
        Capsule[] parts = children[roleId];
        int cardinality = parts.length;
        int j;

        for (j = 0; j < cardinality; j++) {
            if (parts[j] == null) {
                return j;
            }
        }
        throw new FullException();
    }

    /**
     * Identity and the parent's slot are set before prepare(), which reads parent and roleId to
     * size the relays; a failure clears the slot again.
     */
    private final void prepare(Controller controller, Capsule parent, int roleIndex, int index)
        throws IncompatibleClassException
    {
        this.controller = controller;
        this.parent = parent;
        this.roleId = roleIndex;
        this.index = index;
        parent.children[roleIndex][index] = this;
        try {
            prepare();
        } catch (RuntimeException e) {
            parent.children[roleIndex][index] = null;
            throw e;
        } catch (IncompatibleClassException e) {
            parent.children[roleIndex][index] = null;
            throw e;
        }
    }

    /**
     * history gets stateCount per-state entries plus rtGetStateDepth() stack entries, with depth
     * starting at the first stack entry. Each relay keeps as plug-in slots the cardinality its
     * parent's connector does not use. Example: relay cardinality 4 with a parent connector of 1
     * leaves 3 slots; a connector of 5 throws IncompatibleClassException; no leftover uses the
     * shared empty TrivialRelayPort.
     */
    private final void prepare()
        throws IncompatibleClassException
    {
        depth = rtGetStateCount();
        history = new int[depth + rtGetStateDepth()];

        int relayCount = rtGetRelayCount();

        if (relayCount != 0) {
            relays = new RelayPort[relayCount];
            for (int i = 0; i < relayCount; i++) {
                int cardinality = rtGetRelayCardinality(i);

                if (parent != null) {
                    cardinality -= parent.rtGetConnectorCardinality(roleId, i);
                    if (cardinality < 0) {
                        throw new IncompatibleClassException(parent, roleId, getClass());
                    }
                }
                relays[i] = (cardinality > 0) ? new RelayPort(cardinality) : TrivialRelayPort;
            }
        }
        rtPreparePorts();

        int roleCount = rtGetCapsuleRoleCount();

        if (roleCount != 0) {
            children = new Capsule[roleCount][];
            for (int i = 0; i < roleCount; i++) {
                // Each role gets an array of its cardinality, all slots empty.
                children[i] = new Capsule[rtGetCapsuleRole(i).cardinality];
            }
        }
    }

    /**
     * Locates the record for host and role; none raises a plain RuntimeException.
     */
    private final void unplug(Capsule host, int roleIndex)
        throws IllegalArgumentException
    {
        PlugIn plugIn = plugIns;

        while (true) {
            if (plugIn == null) {
                throw new RuntimeException("missing plugIn");
            }
            if (plugIn.host == host && plugIn.roleId == roleIndex) {
                break;
            }
            plugIn = plugIn.next;
        }
        unplug(plugIn);
    }

    /**
     * Disconnects the relays first, then unlinks the record, whether it is the head or further
     * down the list, clears the host's slot and reports the unplug.
     */
    private final void unplug(PlugIn plugIn)
    {
        Capsule host = plugIn.host;
        int plugRoleIndex = plugIn.roleId;
        PlugIn pin = plugIns;

        disconnectPorts(host, plugRoleIndex);
        if (pin != plugIn) {
            while (pin != null) {
                if (pin.next == plugIn) {
                    pin.next = plugIn.next;
                    break;
                }
                pin = pin.next;
            }
        } else {
            plugIns = plugIn.next;
        }
        host.children[plugRoleIndex][plugIn.index] = null;
        controller.getApplication().eventUnplug(host, this, plugRoleIndex, plugIn.index);
    }

    /**
     * Denotes that a compound chain state is being entered.
     * @param chainId Chain identity.
     * @param name Chain name.
     */
    protected final void rtChainBegin(int chainId, String name)
    {
        // rtChainBegin, rtLeaveChoicePoint and the transition hooks only report to the
        // application; they change no capsule state.
        controller.getApplication().eventChainBegin(this, chainId, name);
    }

    /**
     * Denotes that the chain choice point is being left.
     * @param chainId Chain identity.
     * @param name Chain name.
     */
    protected final void rtLeaveChoicePoint(int chainId, String name)
    {
        controller.getApplication().eventLeaveChoicePoint(this, chainId, name);
    }

    /**
     * Denotes that execution of a capsule transition is beginning.
     */
    protected final void rtTransitionBegin()
    {
        controller.getApplication().eventTransitionBegin(this);
    }

    /**
     * Denotes that execution of a capsule transition has ended.
     */
    protected final void rtTransitionEnd()
    {
        controller.getApplication().eventTransitionEnd(this);
    }

    /**
     * Process a capsule message.
     * @param msg
     * @param port
     * @param signal
     */
    final void process(Message msg, ProtocolRole port, int signal)
    {
        // msg is set around rtBehavior so the message accessors, rtDeferMessage and
        // rtForwardMessage work inside it, and cleared after so rtWasInvoked and the invoke
        // recursion check see no message. rtBehavior gets the port's id and the current state.
        this.msg = msg;
        rtBehavior(signal, port.rtGetId(), state);
        this.msg = null;
    }

    /**
     * Callback handed to rtEnumeratePorts; each port the subclass reports is passed to add.
     */
    public interface PortList
    {
        void add(ProtocolRole port);
    }
}
