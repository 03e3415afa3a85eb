package com.bravoria.rosert;

/**
 *  Real-time controller; responsible for scheduling capsule event processing.
 */
public class Controller implements Runnable {
    static interface MessageTest {
        public boolean accept(Capsule.Message message);
    }
    /**
     * Mechanism to process events.
     */
    abstract class MessageAction {
        /**
         * Counts across every execute call on this instance, so a reused action keeps
         * accumulating.
         */
        private int count;
        /**
         * Mechanism to process events.
         * The derived execute method may have custom side-effects but it must call the base's version.
         * @param message the event message to process
         */
        public void execute(Capsule.Message message) {
            ++count;
        }
        /**
         * Counter of the number of processed events which match a particular pattern (criteria matched history)
         * @return Number of processed events.
         */
        public final int executeCount() {
            return count;
        }
    }
    /**
     * Sent to the capsule's own controller so that the destruction runs on that thread, where
     * destroy takes its local path.
     */
    private static class DestroyCapsuleEvent extends RequestEvent {
        private final Capsule capsule;
        DestroyCapsuleEvent(Capsule capsule, Controller requester) {
            super(capsule.rtGetController(), requester);
            this.capsule = capsule;
        }
        void fulfill() {
            capsule.rtGetController().destroy(capsule);
        }
    }
    /**
     *  DebugUtility - provides access to the internals of a controller thread for debugging.
     *  A controller must not access any debug information from a different controller thread,
     *  use this class therefore only for debugging.
     */
    static final class DebugUtility {
        /**
         *  Count messages in queue with given priority.
         *  @param controller controller instance
         *  @param priority   priority class of messages to count
         */
        static int countQMsgs(Controller controller, Priority priority) {
            // Counts only the incoming and internal queues of one priority; deferred messages are
            // not counted.
            int pi = priority.value;
            int msgs = 0;
            synchronized(controller) {
                for(Event event = controller.events[INCOMING+pi];
                    event != null;
                    event = event.next) {
                    ++msgs;
                }
                for(Event event = controller.events[INTERNAL+pi];
                    event != null;
                    event = event.next) {
                    ++msgs;
                }
            }
            return msgs;
        }
        /**
         *  Return controller's name.
         *  @param controller controller instance
         */
        static String getName(Controller controller) {
            return controller.name;
        }
        private DebugUtility() {
        }
    }
    /**
     * Events form singly linked queues through next, so an event can sit in only one queue at a
     * time.
     */
    abstract static class Event {
        Event next;
        abstract void handle();
    }
    private class MatchCapsule implements MessageTest {
        private final Capsule capsule;
        public MatchCapsule(Capsule capsule) {
            this.capsule = capsule;
        }
        public boolean accept(Capsule.Message msg) {
            return capsule == msg.receiver;
        }
    }
    //  events layout: heads of internal, incoming and deferred queues, followed by their tails
    private static final int INTERNAL = 0;
    /**
     * Slots 0-6 are internal heads and 7-13 incoming heads, 14 is the deferred head; adding TAIL
     * gives the matching tail, so 15-21, 22-28 and 29.
     */
    private static final int INCOMING = 7;
    private static final int DEFERRED = 14;
    private static final int HEAD = 0;
    private static final int TAIL = 15;
    private static final int EVENTS = 30;
    //  maps a priority bit set to its lowest set bit; empty set maps to 7
    private static byte[] topPriority = new byte[128];
    private final Event[] events = new Event[EVENTS];
    /**
     * Bit p set means queue p may hold events. incomingBits changes only under this object's
     * monitor; on the sender == this path, internalBits is changed without locking.
     */
    private int internalBits, incomingBits;
    private boolean running = true;
    private Capsule.Message reply;
    private final Timing.Request.List timers = new Timing.Request.List();
    
    Application application;
    private String name;
    Controller next, prev;

    static {
        topPriority[0] = Priority.LEVELS;
        // For each i this visits the odd multiples of 2^i, exactly the sets whose lowest bit is i;
        // e.g. i = 2 gives 4, 12, 20 and so on.
        for(byte i = Priority.LEVELS;  i-- != 0; ) {
            for(int bit = 1 << i, inc = bit << 1; bit < topPriority.length; bit += inc) {
                topPriority[bit] = i;
            }
        }
    }
    /**
     *  Construct instance, register with given application.
     *  @param application instance will be registered for this application
     */
    public Controller(Application application, String name) {
        this(name);
        this.application = application;
        // Links this controller into the application's ring just before the application, which
        // acts as the ring's head.
        synchronized(application) {
            prev = application.prev;
            next = application;
            application.prev.next = this;
            application.prev = this;
        }
        application.registerController(this);
    }
    /**
     * This works just like abort(Controller), but specifies the current controller as the sender.
     */
    public final void abort() {
        abort(this);
    }
    /**
     *  Destroy controller from within controller's thread.
     *  @param sender destroyer's controller
     */
    public final void abort(Controller sender) {
        // Deregisters at once, but the stop itself runs later as a synchronous event handled on
        // this controller's thread.
        application.deregisterController(this);
        receive(new Event() {  //  event which will stop controller
            void handle() {
                stop();
            }
        }, Priority.Synchronous, sender);
    }
    /**
     *  Invoke callback for all registered controllers.
     *  @param list    list instance to invoke
     */
    public final void enumerate(List list) {
        synchronized(application) {
            // Visits every member of the ring, the application included, starting here.
            for(Controller member = this;;) {
                try {
                    // A controller that throws InvalidControllerException is left out and the walk
                    // goes on.
                    list.add(member.name, member, application.isControllerDetached(member));
                }
                catch(Application.InvalidControllerException e) {
                    //  skip & continue
                }
                if((member = member.next) == this) {
                    break;
                }
            }
        }
    }
    /**
     *  Return application this controller belongs to.
     */
    public final Application getApplication() {
        return application;
    }
    /**
     *  Main thread entry point.  Schedules events.
     */
    public void run() {
        Scheduler scheduler = this.scheduler;
        while(running) {
            // Accepts every priority from 0 to 6; running is cleared by stop, so the loop ends
            // after the stopping event is handled.
            scheduler.getEvent(6).handle();
        }
    }

    /** Construct an unlinked controller with the given name. */
    Controller(String name) {
        this.name = name;
        // A lone controller is a ring of one.
        prev = this;
        next = this;
    }
    final void defer(Event message) {
        enqueue(message, DEFERRED);
    }
    /**
     * The queue must not be empty; the tail is cleared when its last event is taken.
     */
    private Event dequeue(int slot) {
        Event event = events[HEAD+slot];
        Event next = event.next;
        events[HEAD+slot] = next;
        if(next == null) {  //  last message
            events[TAIL+slot] = null;
        }
        return event;
    }
    final void destroy(Capsule capsule) {
        Controller owner = capsule.rtGetController();
        // Across controllers, this blocks until the owning controller has destroyed the capsule;
        // locally it destroys the capsule and purges all messages still queued for it.
        if(owner != this) {
            DestroyCapsuleEvent request = new DestroyCapsuleEvent(capsule, this);
            owner.receive(request, Priority.Synchronous, this);
            request.awaitResponse();
        }
        else {
            capsule.destroy(this);
            dequeueAll(new MatchCapsule(capsule));
        }
    }
    private boolean enqueue(Event message, int slot) {
        // The event may have been linked elsewhere before, so its old link is cut.
        message.next = null;
        if(events[HEAD+slot] == null) {  //  first message
            events[HEAD+slot] = message;
            events[TAIL+slot] = message;
            // A return of true means the queue was empty before; receive wakes a waiting thread
            // only then.
            return true;
        }
        else {
            Event tail = events[TAIL+slot];
            tail.next = message;
            events[TAIL+slot] = message;
            return false;
        }
    }
    /**
     * Unlinks each accepted message and then runs the action on it; non-message events always
     * stay. The tail is reset to the last kept event, which is also returned; null means the queue
     * is now empty.
     */
    private Event filterMessages(int slot, MessageTest test, MessageAction action) {
        Event previous = null;
        for(Event event = events[HEAD+slot]; event != null;) {
            Event next = event.next;
            Capsule.Message msg;
            if(event instanceof Capsule.Message  &&  test.accept(msg = (Capsule.Message)event)) {
                if(previous == null) {
                    events[HEAD+slot] = next;
                }
                else {
                    previous.next = next;
                }
                action.execute(msg);
            }
            else {
                previous = event;
            }
            event = next;
        }
        events[TAIL+slot] = previous;
        return previous;
    }

    Capsule.Message invoke(Capsule.Message message) {
        // Saves the outer reply so that nested invokes each return their own reply and the outer
        // one is restored afterwards.
        final Capsule.Message reply = this.reply;
        try {
            this.reply = null;
            message.handle();
            return this.reply;
        }
        finally {  //  cleanup
            this.reply = reply;
        }
    }
    void receive(Event event, Priority priority, Controller sender) {
        int pi = priority.value, bits = 1 << pi;
        // Events from another controller go to the incoming queue under the lock; events from this
        // controller go straight to the internal queue.
        if(sender != this) {
            synchronized(this) {
                incomingBits |= bits;
                if(enqueue(event, INCOMING+pi)) {
                    notify();
                }
            }
        }
        else {
            internalBits |= bits;
            enqueue(event, INTERNAL+pi);
        }
    }

    final void setReply(Capsule.Message reply) {
        this.reply = reply;
    }
    void stop() {
        // Unlinks from the ring and becomes a ring of one, so enumerate and findController called
        // on it see only itself.
        synchronized(application) {
            prev.next = next;
            next.prev = prev;
            prev = this;
            next = this;
            application.logicalControllerDeregister(this);
        }
        running = false;
    }
    final void timeout(Timing.Request request) {
        timers.insert(request);
    }
    final int undeferAll(MessageTest test, MessageAction action) {
        filterMessages(DEFERRED, test, action);
        // Returns the action's total count, including any earlier runs with the same action.
        return action.executeCount();
    }
    final boolean undeferOne(MessageTest test, MessageAction action) {
        Event previous = null;
        // Only the first matching deferred event is moved, and the tail moves back when it was the
        // last. Every deferred event is cast to a message, so only messages may be deferred.
        for(Event event = events[DEFERRED]; event != null;) {
            Event next = event.next;
            Capsule.Message msg = (Capsule.Message)event;
            if(test.accept(msg)) {
                if(previous == null) {
                    events[DEFERRED] = next;
                }
                else {
                    previous.next = next;
                }
                if(next == null) {  //  last message
                    events[TAIL+DEFERRED] = previous;
                }
                action.execute(msg);
                return true;
            }
            previous = event;
            event = next;
        }
        return false;
    }
    final void untimeout(Timing.Request request) {
        timers.remove(request);
    }

    Controller findController(String name) {
        synchronized(application) {
            Controller member = this;
            do {
                // The name must not be null; the walk includes the application and returns null
                // when no controller matches.
                if(name.equals(member.name)) {
                    return member;
                }
                member = member.next;
            } while(member != this);
        }
        return null;
    }
    
    final void registerSAP(ProtocolRole sap, String oppositeName) {
        application.registerSAP(this, sap, oppositeName);
    }
    
    final void resizeSAP(ProtocolRole sap, String oppositeName, int oldCardinality) {
        application.resizeSAP(this, sap, oppositeName, oldCardinality);
    }
    
    final void deregisterSAP(ProtocolRole sap, String oppositeName) {
        // Unbinds every index, highest first, before the application drops the port.
        for(int index = sap.cardinality();  --index >= 0; ) {
            sap.unbindAt(index, this);
        }
        application.deregisterSAP(this, sap, oppositeName);
    }

    final void registerSPP(ProtocolRole spp, String oppositeName) {
        application.registerSPP(this, spp, oppositeName);
    }
    
    final void resizeSPP(ProtocolRole spp, String oppositeName, int oldCardinality) {
        application.resizeSPP(this, spp, oppositeName, oldCardinality);
    }
    
    final void deregisterSPP(ProtocolRole spp, String oppositeName) {
        for(int index = spp.cardinality(); --index >= 0; ) {
            spp.unbindAt(index, this);
        }
        application.deregisterSPP(this, spp, oppositeName);
    }
    /*
     1) acquire queue access to dequeue & service incoming
     2) dequeue to internal queue from incoming
     3) release queue access
     4) dequeue internal
     5) dequeue deferred
     */
    final void dequeueAll(MessageTest test) {
        PurgeAction action = new PurgeAction();
        synchronized(this) {
            int bits = incomingBits;
            internalBits |= bits;
            incomingBits = 0;
            while(bits != 0) {
                // Appends each nonempty incoming queue to the end of the internal queue of the
                // same priority.
                int pi = topPriority[bits];
                bits ^= 1 << pi;
                Event incomingHead = events[INCOMING+pi];
                Event incomingTail = events[TAIL+INCOMING+pi];
                Event internalTail = events[pi+TAIL];
                // A null internal tail means the internal queue is empty, so the incoming head
                // becomes its head.
                if(internalTail == null) {  //  last message
                    events[pi] = incomingHead;
                }
                else {
                    internalTail.next = incomingHead;
                }
                events[pi+TAIL] = incomingTail;
                events[INCOMING+pi] = null;
                events[TAIL+INCOMING+pi] = null;
            }
        }
        int bits = internalBits;
        while(bits != 0) {
            int pi = topPriority[bits];
            int slot = pi + INTERNAL;
            int bit = 1 << pi;
            // The internal bit is cleared only when the filter left the queue empty.
            if(filterMessages(slot, test, action) == null) {
                internalBits ^= bit;
            }
            bits ^= bit;
        }
        // The deferred queue has no priority bit and is always filtered.
        filterMessages(DEFERRED, test, action);
    }
    public interface List {
        void add(String name, Controller ctl, boolean detached);
    }
    /**
     * Mechanism to account for processed events.
     */
    final class PurgeAction extends MessageAction {
        /**
         * Mechanism to account for processed events - calls the base's execute() method
         * @param message Event to account
         */
        public void execute(Capsule.Message message) {
            super.execute(message);
        }
    }
    /**
     * Puts messages into the back of the internal event queue.
     */
    final class RecallBackAction extends MessageAction {
        /**
         * Puts the message into the back of the internal event queue of its priority.
         * @param message Event to act
         */
        public void execute(Capsule.Message message) {
            super.execute(message);
            int pi = message.getPriority().value;
            internalBits |= 1 << pi;
            enqueue(message, INTERNAL + pi);
        }
    }
    /**
     * Puts messages into the front of the internal event queue.
     */
    final class RecallFrontAction extends MessageAction {
        /**
         * Puts the message into the front of the internal event queue of its priority.
         * @param message Event to act
         */
        public void execute(Capsule.Message message) {
            super.execute(message);
            int pi = message.getPriority().value;
            // Puts the message at the head; if the queue was empty, it is also the tail.
            if((message.next = events[INTERNAL + pi]) == null) {
                events[TAIL + pi] = message;
            }
            events[INTERNAL + pi] = message;
            internalBits |= 1 << pi;
        }
    }
    /**
     * Handled on the responder, which then sends a ResponseEvent back; the requester handles
     * events meanwhile until that response clears responsee.
     */
    private static abstract class RequestEvent extends Event {
        private Controller requester;
        private Controller responsee;
        RequestEvent(Controller responsee, Controller requester) {
            this.responsee = responsee;
            this.requester = requester;
        }
        abstract void fulfill();
        final void awaitResponse() {
            //  handle synchronous-priority events until the response arrives
            Scheduler scheduler = requester.scheduler;
            // getEvent(Priority.SYNCHRONOUS) returns only events of Priority.Synchronous, the
            // priority the response comes at. The requester's lock is not held while an event is
            // handled, so a request from a controller that is itself waiting here can be answered.
            while(responsee != null) {
                scheduler.getEvent(Priority.SYNCHRONOUS).handle();
            }
        }
        final void handle() {
            fulfill();
            // The responder is given as sender, so across controllers the response goes to the
            // requester's incoming queue and wakes it.
            requester.receive(new ResponseEvent(this), Priority.Synchronous, responsee);
        }
    }
    private static class ResponseEvent extends Event {
        private final RequestEvent request;
        ResponseEvent(RequestEvent request) {
            this.request = request;
        }
        void handle() {
            request.responsee = null;
        }
    }
    private Scheduler scheduler = new Scheduler();
    class Scheduler {
        /**
         * Returns the next event whose priority value is at most the argument, blocking until one
         * exists.
         */
        public Event getEvent(int priority) {
            for(;;) {
                synchronized(Controller.this) {
                    byte pi;
                    // Moves at most the single most urgent incoming queue per pass; with none
                    // pending, topPriority gives 7, which exceeds every argument.
                    if((pi = topPriority[incomingBits]) <= priority) {
                        Event event = events[INCOMING + pi];
                        if(events[HEAD + pi] == null) {
                            events[HEAD + pi] = event;
                        }
                        else {
                            events[TAIL + pi].next = event;
                        }
                        events[TAIL + pi] = events[TAIL + INCOMING + pi];
                        events[INCOMING + pi] = null;
                        events[TAIL + INCOMING + pi] = null;  //  incoming queue is now empty
                        int bits = 1 << pi;
                        incomingBits ^= bits;
                        internalBits |= bits;
                    }
                    if((pi = topPriority[internalBits]) > priority) {  //  no internal message at requested priority
                        long now = System.currentTimeMillis();
                        // Expired timers may queue events, so the loop re-checks before waiting.
                        if(!timers.expire(now)) {
                            //  no timeout expired - wait
                            long head = timers.headTime();
                            try {
                                // A head time of 0 means no timer is pending, so the wait lasts
                                // until a notify.
                                if(head == 0L) {
                                    Controller.this.wait();
                                }
                                else if((now = (head - now)) > 0L) {  //  protect against negative wait
                                    Controller.this.wait(now);
                                }
                            }
                            catch(InterruptedException e) {
                                continue;
                            }
                        }
                        //  recompute head priority
                        continue;
                    }
                    else if(pi != Priority.SYNCHRONOUS  &&  !application.runControl(Controller.this)) {
                        //  application does not let this controller run - wait
                        try {
                            Controller.this.wait();
                        }
                        catch(InterruptedException e) {
                        }
                        continue;
                    }
                    else {
                        Event event = dequeue(INTERNAL + pi);
                        // The priority bit is cleared when this dequeue empties the queue.
                        if(event.next == null) {
                            internalBits ^= 1 << pi;
                        }
                        return event;
                    }
                }
            }
        }
    }
}
