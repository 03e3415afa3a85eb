/*
 * Adds a debugger-style layer over the application's message processing: observer sessions
 * register as EventListeners, and each runtime event is passed to every listener with a strictly
 * increasing timestamp. Session requests (attach, detach, step, continue, halt, exit, deliver,
 * newTasks) are wrapped as Controller.Event objects and passed to receive instead of acting on the
 * caller's state directly. runControl decides whether a controller may process its next message,
 * from the run status, the remaining step count and a per-controller detach flag kept in a
 * circular ControllerStatus ring. Two monitors are used: lock guards the run status, the step
 * count and the controller ring, while the instance monitor guards the listener list.
 */
package com.bravoria.rosert;

public class DebugApplication extends Application implements RequestListener {
    /**
     * Head of a circular doubly linked list of listeners, or null when there are none; add and
     * delete change it under the instance monitor.
     */
    private EventListenerList listeners;
    /**
     * Head of the circular ring of registered controllers, or null once the last one is
     * deregistered; changed under lock.
     */
    private ControllerStatus controllerStatus;
    // One of the EventListener.RunStatus values.
    private int runStatus = EventListener.RunStatus.STOPPED;
    /**
     * Messages still allowed while STEPPING; runControl counts it down, step sets it and halt
     * zeroes it.
     */
    private int nrMsgsToStep = 0;
    /**
     * Guards runStatus, nrMsgsToStep and the controller ring; it is separate from the instance
     * monitor that guards the listener list.
     */
    private final Object lock = new Object();

    /**
     * Port parsed from -obslisten=; only a value above 0 starts an observer listener.
     */
    private int optObslisten;
    private boolean optObsstdio;
    /**
     * Kept so stop can end the listener thread.
     */
    private ObserverListener obsListener;

    /**
     * Detach flag that each controller registered from now on starts with; changing it leaves
     * existing controllers alone.
     */
    private boolean detachNewTasks;

    /**
     * Wall-clock time at construction; timestamps given to listeners are measured from it.
     */
    private long /* time */ zeroTimestamp;
    /**
     * Last absolute time handed out, used to keep timestamps strictly increasing.
     */
    private long /* time */ lastTimestamp;

    /**
     * Node of the controller ring, holding a controller and whether it is detached from stepping
     * and halting.
     */
    static final class ControllerStatus {
        private Controller controller;
        private boolean isDetached;
        private ControllerStatus next, prev;

        ControllerStatus(DebugApplication a, Controller c, ControllerStatus cs) {
            controller = c;
            // The flag is copied when the controller registers, so a later newTasks request does
            // not change it.
            isDetached = a.detachNewTasks;
            if (cs == null) {
                next = this;
                prev = this;
            } else {
                // Splices this node in just before cs. The old cs.prev is read before cs.prev is
                // overwritten; e.g. ring {A}, new B: B.next = A, B.prev = A, A.next = B, A.prev =
                // B.
                next = cs;
                prev = cs.prev;
                cs.prev.next = this;
                cs.prev = this;
            }
        }

        /**
         * Unlinks the node of c, found from this head, and returns the head afterwards: this node
         * if c's node was another one (or there is none), otherwise its successor, or null when it
         * was the only node.
         */
        ControllerStatus remove(Controller c) {
            ControllerStatus cs = this;
            while (cs.controller != c) {
                cs = cs.next;
                if (cs == this) return this;
            }
            ControllerStatus result;
            // A self-linked node is the only one, so removing it empties the ring.
            if (cs.next == cs) {
                result = null;
            } else {
                // E.g. ring A→B→C with head A: remove(A) returns B, while remove(B) returns A and
                // leaves A→C.
                result = (cs == this) ? next : this;
                cs.next.prev = cs.prev;
                cs.prev.next = cs.next;
            }

            // The removed node is left self-linked so it no longer points into the ring.
            cs.next = cs.prev = cs;
            return result;
        }
    }

    /**
     * Node of the listener ring, built the same way as ControllerStatus: a new node goes just
     * before the given one.
     */
    private static final class EventListenerList {
        private EventListener data;
        private EventListenerList next, prev;

        EventListenerList(EventListener l, EventListenerList el) {
            data = l;
            if (el == null) {
                next = prev = this;
            } else {
                next = el;
                prev = el.prev;
                el.prev.next = this;
                el.prev = this;
            }
        }

        /**
         * Unlinks this node and returns its successor as the new head, or null when it was the
         * only node. A node already removed has null links and also yields null, and its links and
         * data are cleared.
         */
        EventListenerList remove() {
            EventListenerList result;

            if (next == null) {
                return null;
            } else if (next == this) {
                result = null;
            } else {
                result = next;
                next.prev = prev;
                prev.next = next;
            }

            next = prev = null;
            data = null;
            return result;
        }
    }

    /**
     * Runs the script against the super capsule, which deliver captures when the request is
     * queued.
     */
    private static final class DeliverRequest extends Controller.Event  {
        private RequestListener.Script script;
        private Capsule superCapsule;

        DeliverRequest(Capsule c, RequestListener.Script s) { superCapsule = c; script = s; }
        void handle() { script.handle(superCapsule); }
    }

    public void openSession(EventListener ses) {
    }


    private final class ExitAppRequest extends Controller.Event {
        private EventListener requestor;

        ExitAppRequest(EventListener l) { requestor = l; }
        /**
         * The requestor gets OK before abort runs.
         */
        void handle() {
            requestor.result(EventListener.Result.OK);
            abort();
        }
    }
    public void exitApp(EventListener ses) {
        queueEvent(new ExitAppRequest(ses));
    }


    private final class AttachRequest extends Controller.Event {
        private EventListener requestor;
        private String taskName;

        AttachRequest(EventListener l, final String tn) { requestor = l; taskName = tn; }
        /**
         * The lookup and the flag change happen under lock, so runControl sees either the old or
         * the new flag. Listeners are told only afterwards, and the requestor gets OK last.
         */
        void handle() {
            Controller c;
            synchronized(lock) {
                try {
                    c = findController(taskName);
                    // A lookup that throws is reported as no such task, too.
                    if (c == null) {
                        requestor.result(EventListener.Result.FAIL_NO_SUCH_TASK);
                        return;
                    } else if (!isControllerDetached(c)) {
                        requestor.result(EventListener.Result.FAIL_TASK_ALREADY_ATTACHED);
                        return;
                    } else {
                        setControllerDetachStatus(c, false);
                    }
                } catch (InvalidControllerException e) {
                    requestor.result(EventListener.Result.FAIL_NO_SUCH_TASK);
                    return;
                }
            }

            // Starts from the current head and visits each listener once, under the monitor that
            // adding and removing a listener hold.
            synchronized(DebugApplication.this) {
                // The ring is walked starting at the current head, visiting each listener once
                // until the walk comes back to the head.
                EventListenerList l = listeners;
                if (l != null) do {
                    l.data.taskAttached(taskName);
                    l = l.next;
                } while (l != listeners);
            }
            requestor.result(EventListener.Result.OK);
        }
    }
    public final void attachTask(EventListener ses, String taskName) {
        queueEvent(new AttachRequest(ses, taskName));
    }



    private final class DetachRequest extends Controller.Event {
        private EventListener requestor;
        private String taskName;

        DetachRequest(EventListener l, final String tn) {
            requestor = l;
            taskName = tn;
        }
        /**
         * Same steps as attach, but sets the flag. A detached controller passes runControl in any
         * status, so its monitor is notified to let a thread waiting on it check again.
         */
        void handle() {
            Controller c;
            synchronized(lock) {
                try {
                    c = findController(taskName);
                    if (c == null) {
                        requestor.result(EventListener.Result.FAIL_NO_SUCH_TASK);
                        return;
                    } else if (isControllerDetached(c)) {
                        requestor.result(EventListener.Result.FAIL_TASK_ALREADY_DETACHED);
                        return;
                    } else {
                        setControllerDetachStatus(c, true);
                    }
                } catch (InvalidControllerException e) {
                    requestor.result(EventListener.Result.FAIL_NO_SUCH_TASK);
                    return;
                }
            }
            // Object.notify requires holding the controller's monitor, otherwise it throws
            // IllegalMonitorStateException.
            synchronized(c) {
                c.notify();
            }
            synchronized(DebugApplication.this) {
                EventListenerList l = listeners;
                if (l != null) do {
                    l.data.taskDetached(taskName);
                    l = l.next;
                } while (l != listeners);
            }
            requestor.result(EventListener.Result.OK);
        }
    }
    public void detachTask(EventListener ses, String taskName) {
        queueEvent(new DetachRequest(ses, taskName));
    }

    public void deliver(EventListener ses, RequestListener.Script script) {
        queueEvent(new DeliverRequest(getSuperCapsule(), script));
    }

    private final class NewTasksRequest extends Controller.Event {
        private final boolean detachNew;
        private final EventListener requestor;

        NewTasksRequest(EventListener requestor, boolean detachNew) {
            this.requestor = requestor;
            this.detachNew = detachNew;
        }

        void handle() {
            // Only the default for later registrations changes; existing ring nodes keep their
            // flags.
            detachNewTasks = detachNew;
            requestor.result(EventListener.Result.OK);
        }
    }

    public void newTasks(EventListener ses, boolean detach) {
        queueEvent(new NewTasksRequest(ses, detach));
    }

    // Convenience function
    private void queueEvent(Controller.Event event) {
        // Every public request method builds an event and hands it here instead of changing state
        // directly.
        receive(event, Priority.Synchronous, null);
    }

    private final class StepRequest extends Controller.Event {
        private int messageCount;
        private final EventListener requestor;

        StepRequest(EventListener l, int count) {
            requestor = l;
            messageCount = count;
        }

        /**
         * A negative count changes nothing and reports FAIL_BAD_STEP_NR. A count of 0 sets status
         * STOPPED. A positive count sets status STEPPING with that many messages allowed.
         */
        void handle() {
            int status = EventListener.Result.FAIL_BAD_STEP_NR;
            if (messageCount >= 0) {
                synchronized(lock) {
                    // E.g. step(3) sets status STEPPING with a count of 3: runControl then lets
                    // attached controllers process three messages, and on the fourth query it sets
                    // STOPPED.
                    nrMsgsToStep = messageCount;
                    setRunStatus(messageCount > 0 ? EventListener.RunStatus.STEPPING : EventListener.RunStatus.STOPPED,
                                 requestor);
                }
                // Each controller's monitor is notified so any thread waiting on it re-checks
                // runControl with the new count.
                ControllerStatus cs = controllerStatus;
                do {
                    synchronized(cs.controller) {
                        cs.controller.notify();
                    }
                    cs = cs.next;
                } while (cs != controllerStatus);

                status = EventListener.Result.OK;
            }

            requestor.result(status);
        }
    }

    public void step(EventListener l, int messageCount) {
        queueEvent(new StepRequest(l, messageCount));
    }

    private final class ContinueRequest extends Controller.Event {
        private final EventListener requestor;

        ContinueRequest(EventListener requestor) {
            this.requestor = requestor;
        }
        void handle() {
            synchronized(lock) {
                // nrMsgsToStep is left as it was, because runControl ignores it while the status
                // is RUNNING.
                setRunStatus(EventListener.RunStatus.RUNNING, requestor);
            }
            // Wakes every controller so blocked ones can see status RUNNING.
            ControllerStatus cs = controllerStatus;
            do {
                synchronized(cs.controller) {
                    cs.controller.notify();
                }
                cs = cs.next;
            } while (cs != controllerStatus);

            requestor.result(EventListener.Result.OK);
        }
    }
    public final void cont(EventListener requestor) {
        queueEvent(new ContinueRequest(requestor));
    }


    private final class HaltRequest extends Controller.Event {
        private final EventListener requestor;

        HaltRequest(EventListener requestor) {
            this.requestor = requestor;
        }
        void handle() {
            // No controller is notified, since HALTED only stops attached controllers: runControl
            // allows them nothing when the status is neither RUNNING nor STEPPING.
            synchronized(lock) {
                nrMsgsToStep = 0;
                setRunStatus(EventListener.RunStatus.HALTED, requestor);
            }

            requestor.result(EventListener.Result.OK);
        }
    }
    public void halt(EventListener requestor) {
        queueEvent(new HaltRequest(requestor));
    }

    public void msgInject(EventListener l, boolean dest, int port, int index,
                          ProtocolRole.OutSignal sig) {
        // not supported
    }

    public static void main(String[] args) {
        new DebugApplication().run(args);
    }

    /**
     * Each argument is checked in order, so a later -obslisten= overrides an earlier one.
     * Arguments it does not recognise are ignored.
     */
    protected final void checkArgs() {
        for(int idx = 0, argc = getArgCount(); idx < argc; idx++) {
	    String arg = getArgString(idx);
	    if (arg.startsWith("-obslisten=")) {
                try {
		    // 11 is the length of "-obslisten=", so "-obslisten=5000" yields 5000. A non-numeric
		    // value is reported and leaves the option at 0, and no observer listener is started.
		    optObslisten = Integer.parseInt(arg.substring(11));
                } catch(NumberFormatException nfe) { System.err.println("Can't read port number in " + arg); }
            } else if (arg.equals("-obsstdio")) {
                optObsstdio = true;
            }
        }
    }

    public void run() {
        // Arguments must be read before the start status and the observer threads depend on them.
        checkArgs();
        // With an observer listener the application stays STOPPED until an observer steps or
        // continues it. Without one it starts running at once.
        if (optObslisten > 0) {       // listen for observers
            obsListener = new ObserverListener(this, optObslisten);
            // The observer listener runs on its own thread so super.run can proceed.
            new Thread(obsListener).start();
        } else {
            setRunStatus(EventListener.RunStatus.RUNNING, null);
        }
        if (optObsstdio) {            // one observer session on standard input and output
            Thread stdio = new Thread(new ObserverFinder(this, new ObserverPipeStdio()));
            // A read of standard input is not ended by closing the session, so this thread must
            // not keep the program alive.
            stdio.setDaemon(true);
            stdio.start();
        }
        // Processing starts only after the run status is set and the observer threads have
        // started.
        super.run();
    }

    /**
     * Timestamps are taken only when there are listeners, and once per event, so every listener
     * sees the same value. The loop visits each node once and ends when the next node would be the
     * head again.
     */
    synchronized void eventInitialize(Capsule capsule, Capsule.Message msg) {
        if (listeners != null) {
            long ts = getTimestamp();

            for(EventListenerList l = listeners; l != null; ) {
                l.data.initialize(ts, capsule, msg);
                l = (l.next == listeners)? null : l.next;
            }
        }
    }

    synchronized void eventIncarnate(Capsule parent,
                                     Capsule cap,
                                     int part,
                                     int index) {
        if (listeners != null) {
            long ts = getTimestamp();
            for(EventListenerList l = listeners; l != null; ) {
                l.data.incarnate(ts, parent, cap, part, index);
                l = (l.next == listeners)? null : l.next;
            }
        }
    }

    synchronized void eventDestroy(Capsule parent,
                                   Capsule cap,
                                   int part,
                                   int index) {
        if (listeners != null) {
            long ts = getTimestamp();
            for(EventListenerList l = listeners; l != null; ) {
                l.data.destroy(ts, parent, cap, part, index);
                l = (l.next == listeners)? null : l.next;
            }
        }
    }

    /**
     * Listeners get no timestamp here, but one is still taken so that later events stay in order.
     */
    synchronized void eventException(Capsule cap, Exception e) {
        if (listeners != null) {
            getTimestamp();            // advances lastTimestamp
            EventListenerList l = listeners;
            do {
                l.data.exception(cap, e);
                l = l.next;
            } while (l != listeners);
        }
    }

    synchronized void eventException(ProtocolRole prt, Exception e) {
        if (listeners != null) {
            getTimestamp();            // advances lastTimestamp
            EventListenerList l = listeners;
            do {
                l.data.exception(prt, e);
                l = l.next;
            } while (l != listeners);
        }
    }

    synchronized void eventTransitionBegin(Capsule c) {
        if (listeners != null) {
            long ts = getTimestamp();
            for(EventListenerList l = listeners; l != null; ) {
                l.data.transitionBegin(ts, c);
                l = (l.next == listeners)? null : l.next;
            }
        }
    }

    synchronized void eventTransitionEnd(Capsule c) {
        if (listeners != null) {
            long ts = getTimestamp();
            for(EventListenerList l = listeners; l != null; ) {
                l.data.transitionEnd(ts, c);
                l = (l.next == listeners)? null : l.next;
            }
        }
    }

    /**
     * A do-while walk over the ring, equivalent to the for-loop form used by the other event
     * methods.
     */
    synchronized void eventCancelTimer(Timing.Base tmr) {
        if (listeners != null) {
            long ts = getTimestamp();
            EventListenerList l = listeners;
            do {
                l.data.cancelTimer(ts, tmr);
                l = l.next;
            } while (l != listeners);
        }
    }

    synchronized void eventChainBegin(Capsule c, int tran, String chain) {
        if (listeners != null) {
            long ts = getTimestamp();
            for(EventListenerList l = listeners; l != null; ) {
                l.data.chainBegin(ts, c, tran, chain);
                l = (l.next == listeners)? null : l.next;
            }
        }
    }

    synchronized void eventUnplug(Capsule parent, Capsule cap, int part, int index) {
        if (listeners != null) {
            long ts = getTimestamp();
            EventListenerList l = listeners;
            do {
                l.data.unplug(ts, parent, cap, part, index);
                l = l.next;
            } while (l != listeners);
        }
    }

    synchronized void eventReply(ProtocolRole prt, int index, Capsule.Message m) {
        if (listeners != null) {
            long ts = getTimestamp();
            for(EventListenerList l = listeners; l != null; ) {
                l.data.reply(ts, prt, index, m);
                l = (l.next == listeners)? null : l.next;
            }
        }
    }

    synchronized void eventInvokedReply(ProtocolRole prt, int index, Capsule.Message m) {
        if (listeners != null) {
            long ts = getTimestamp();
            EventListenerList l = listeners;
            do {
                l.data.invokedReply(ts, prt, index, m);
                l = l.next;
            } while (l != listeners);
        }
    }

    synchronized void eventEnterBegin(Capsule c, int id, int level) {
        if (listeners != null) {
            long ts = getTimestamp();
            EventListenerList l = listeners;
            do {
                l.data.enterBegin(ts, c, id, level);
                l = l.next;
            } while (l != listeners);
        }
    }

    synchronized void eventSend(ProtocolRole prt, int index, Capsule.Message m) {
        if (listeners != null) {
            long ts = getTimestamp();
            EventListenerList l = listeners;
            do {
                l.data.send(ts, prt, index, m);
                l = l.next;
            } while (l != listeners);
        }
    }

    synchronized void eventInvoke(ProtocolRole prt, int index, Capsule.Message m) {
        if (listeners != null) {
            long ts = getTimestamp();
            EventListenerList l = listeners;
            do {
                l.data.invoke(ts, prt, index, m);
                l = l.next;
            } while (l != listeners);
        }
    }

    /**
     * Same fan-out as the other events: one timestamp per event, passed to each listener in ring
     * order starting at the head.
     */
    synchronized void eventDeliver(Capsule.Message m) {
        if (listeners != null) {
            long ts = getTimestamp();
            for(EventListenerList l = listeners; l != null; ) {
                l.data.deliver(ts, m);
                l = (l.next == listeners)? null : l.next;
            }
        }
    }

    synchronized void eventNotHandled(Capsule.Message m) {
        if (listeners != null) {
            long ts = getTimestamp();
            EventListenerList l = listeners;
            do {
                l.data.unhandledMsg( ts, m);
                l = l.next;
            } while (l != listeners);
        }
    }

    synchronized void eventNotDeliver(Capsule.Message m) {
        if (listeners != null) {
            long ts = getTimestamp();
            for(EventListenerList l = listeners; l != null; ) {
                l.data.notDeliver( ts, m);
                l = (l.next == listeners)? null : l.next;
            }
        }
    }

    /* decides whether the given controller may process its next message */
    boolean runControl(Controller controller) {
        boolean result = false;
        synchronized(lock) {
            try {
                // Checks are made in order: RUNNING lets every controller run, a detached
                // controller runs in any status, and otherwise only STEPPING with steps left
                // allows a message.
                if (runStatus == EventListener.RunStatus.RUNNING) {
                    result = true;
                } else if (isControllerDetached(controller)) {
                    result = true;
                } else if (runStatus != EventListener.RunStatus.STEPPING) {
                    result = false;
                } else if (nrMsgsToStep == 0) {
                    result = false;
                    setRunStatus(EventListener.RunStatus.STOPPED, null);
                } else {
                    --nrMsgsToStep;
                    result = true;
                }
            } catch (InvalidControllerException e) {
                // An exception leaves the controller blocked rather than letting it run.
                result = false;
            }
        }
        return result;
    }

    /**
     * Scans the ring once from the head. An empty ring or a controller not in it counts as
     * detached, so it is never held back by stepping or halting.
     */
    boolean isControllerDetached(Controller controller) throws InvalidControllerException {
        ControllerStatus cs = controllerStatus;
        if (cs == null) {
            return true;
        } else {
            do {
                if (cs.controller == controller) {
                    return cs.isDetached;
                }
                cs = cs.next;
            } while (cs != controllerStatus);

            return true;        // unknown controllers count as detached
        }
    }

    /**
     * Updates the first node that matches the controller. A controller not in the ring throws, and
     * attach and detach report that as FAIL_NO_SUCH_TASK; for example, an unknown controller
     * counts as detached, so an attach request gets here and fails.
     */
    private void setControllerDetachStatus(Controller controller, boolean detach)
        throws InvalidControllerException {
        ControllerStatus cs = controllerStatus;
        if (cs != null) {
            do {
                if (cs.controller == controller) {
                    cs.isDetached = detach;
                    return;
                }
                cs = cs.next;
            } while (cs != controllerStatus);
        }

        throw new InvalidControllerException(this, "No such conroller.");
    }

    void registerController(Controller c) {
        // The new controller becomes the head of the ring. The ring changes under lock, which its
        // readers hold.
        synchronized(lock) {
            controllerStatus = new ControllerStatus(this, c, controllerStatus);
        }
    }

    void deregisterController(Controller c) {
        // Unlinks the node of c; the head moves only if it was that node.
        synchronized(lock) {
            controllerStatus = controllerStatus.remove(c);
        }
    }

    /**
     * Callers in this class hold lock when they call it. Listeners get the requesting session, or
     * null when run or runControl changes the status.
     */
    private void setRunStatus(int s, EventListener ec) {
        runStatus = s;
        if (listeners != null) {
            EventListenerList l = listeners;
            do {
                l.data.runStatus(s, ec);
                l = l.next;
            } while (l != listeners);
        }
    }
    /**
     * One of the EventListener.RunStatus values.
     */
    public int getRunStatus() {
        return runStatus;
    }

    public int getNrMsgsToStep() {
        return nrMsgsToStep;
    }

    /**
     * Same fan-out as the synchronized event methods: one timestamp, then each listener in ring
     * order.
     */
    void eventRegisterSAP(ProtocolRole prt, String svc) {
        if (listeners != null) {
            long ts = getTimestamp();
            for(EventListenerList l = listeners; l != null; ) {
                l.data.registerSAP(ts, prt, svc);
                l = (l.next == listeners)? null : l.next;
            }
        }
    }

    void eventRegisterSPP(ProtocolRole prt, String svc) {
        if (listeners != null) {
            long ts = getTimestamp();
            for(EventListenerList l = listeners; l != null; ) {
                l.data.registerSPP(ts, prt, svc);
                l = (l.next == listeners)? null : l.next;
            }
        }
    }

    void eventDeregisterSAP(ProtocolRole prt, String svc) {
        if (listeners != null) {
            long ts = getTimestamp();
            for(EventListenerList l = listeners; l != null; ) {
                l.data.deregisterSAP(ts, prt, svc);
                l = (l.next == listeners)? null : l.next;
            }
        }
    }

    void eventDeregisterSPP(ProtocolRole prt, String svc) {
        if (listeners != null) {
            long ts = getTimestamp();
            for(EventListenerList l = listeners; l != null; ) {
                l.data.deregisterSPP(ts, prt, svc);
                l = (l.next == listeners)? null : l.next;
            }
        }
    }

    void eventResizeSAP(ProtocolRole prt, String svc, int oldCardinality) {
        if (listeners != null) {
            long ts = getTimestamp();
            for(EventListenerList l = listeners; l != null; ) {
                l.data.resizeSAP(ts, prt, svc, oldCardinality);
                l = (l.next == listeners)? null : l.next;
            }
        }
    }

    void eventResizeSPP(ProtocolRole prt, String svc, int oldCardinality) {
        if (listeners != null) {
            long ts = getTimestamp();
            for(EventListenerList l = listeners; l != null; ) {
                l.data.resizeSPP(ts, prt, svc, oldCardinality);
                l = (l.next == listeners)? null : l.next;
            }
        }
    }

    synchronized void eventEnterEnd(Capsule c, int id, int level) {
        if (listeners != null) {
            long ts = getTimestamp();
            for(EventListenerList l = listeners; l != null; ) {
                l.data.enterEnd(ts, c, id, level);
                l = (l.next == listeners)? null : l.next;
            }
        }
    }

    synchronized void eventExitBegin(Capsule c, int id) {
        if (listeners != null) {
            long ts = getTimestamp();
            for(EventListenerList l = listeners; l != null; ) {
                l.data.exitBegin(ts, c, id);
                l = (l.next == listeners)? null : l.next;
            }
        }
    }

    synchronized void eventExitEnd(Capsule c, int id) {
        if (listeners != null) {
            long ts = getTimestamp();
            for(EventListenerList l = listeners; l != null; ) {
                l.data.exitEnd(ts, c, id);
                l = (l.next == listeners)? null : l.next;
            }
        }
    }

    synchronized void eventLeaveChoicePoint(Capsule c, int id, String s) {
        if (listeners != null) {
            long ts = getTimestamp();
            for(EventListenerList l = listeners; l != null; ) {
                l.data.leaveChoicePoint(ts, c, id, s);
                l = (l.next == listeners)? null : l.next;
            }
        }
    }

    synchronized void eventLog(Log.Base logger, String msg) {
        // The message is printed to standard output even when no session is listening.
        System.out.print(msg);
        if (listeners != null) {
            getTimestamp();
            for(EventListenerList l = listeners; l != null; ) {
                l.data.logOutput(logger, msg);
                l = (l.next == listeners)? null : l.next;
            }
        }
    }

    /**
     * The new node is inserted just before the old head and then becomes the head, so the newest
     * listener is notified first.
     */
    public synchronized void addEventListener(EventListener el) {
        listeners = new EventListenerList(el, listeners);
    }

    /**
     * Moves the head along while searching. E.g. ring A,B,C: deleting B moves the head to B, and
     * remove then returns C, which becomes the head. If el is not found, the walk ends back at
     * start, so the head is unchanged.
     */
    public synchronized void delEventListener(EventListener el) {
        EventListenerList start = listeners;
        if (listeners != null) {
            do {
                if (listeners.data == el) {
                    listeners = listeners.remove();
                    return;
                }
                listeners = listeners.next;
            } while (listeners != start);
        }
    }

    synchronized void eventPlugIn(Capsule parent,
                                  Capsule cap,
                                  int part,
                                  int index) {
        if (listeners != null) {
            long ts = getTimestamp();
            for(EventListenerList l = listeners; l != null; ) {
                l.data.plugIn(ts, parent, cap, part, index);
                l = (l.next == listeners)? null : l.next;
            }
        }
    }

    public DebugApplication() {
        // Both times start equal, so a first timestamp taken in the same millisecond is 1.
        zeroTimestamp = lastTimestamp = System.currentTimeMillis();
        // The application registers itself as a controller, so the ring has a node from
        // construction on.
        registerController(this);
    }

    /**
     * Returns milliseconds since construction, always greater than the value before. E.g.
     * zero=1000: a call at 1005 gives 5, a second call at 1005 gives 6, and a clock that goes back
     * to 1003 gives 7.
     */
    public long /* time */ getTimestamp() {
        long /* time */ ts = System.currentTimeMillis();
        if (ts > lastTimestamp) {
            lastTimestamp = ts;
        } else {
            ++lastTimestamp;
            ts = lastTimestamp;
        }
        return ts - zeroTimestamp;
    }

    /* closes all observer sessions before stopping */
    void stop() {
        // The loop ends only when listeners becomes null, so each closeSession must remove its
        // session's listener. The monitor is reentrant, so a synchronized delEventListener on this
        // thread can still enter.
        synchronized (this) {
            while (listeners != null) {
                listeners.data.closeSession();
            }
        }
        // The observer listener is stopped only after the sessions are closed, and the base stop
        // runs last.
        if (obsListener != null) {
            obsListener.stopRunning();
        }
        super.stop();
    }
}
