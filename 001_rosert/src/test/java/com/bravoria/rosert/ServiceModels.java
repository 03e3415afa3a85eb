/*
 * Defines small capsule models that tests start by class name through Application on a thread
 * named "app". Each model records events as strings into the shared trace list, and run returns a
 * copy of it. The abstract base M prepares frame, timer, log, a P port p and a Q port q, and
 * routes every rtBehavior call. A port-0 call with state 1 goes to init. Data "end" aborts the
 * application, and any other message reaches on with the port name and the receiving descriptor's
 * signal name. Subclasses shape structure by overriding pc, qc, roles and the rtFollow methods,
 * while rtDestroy appends "~Name" so tests can check teardown order.
 */
package com.bravoria.rosert;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Small models for the run-time service tests, run by Application as a user runs them; they record into trace. */
public class ServiceModels {
    /**
     * Synchronized because records come both from the app thread and from threads driving other
     * controllers, as in ControllerTop and CrossDestroyTop.
     */
    static final List<String> trace = Collections.synchronizedList(new ArrayList<>());
    /**
     * Application built by the latest run; it stays set after the model ends, so ThreadsTest can
     * query it.
     */
    static Application app;
    /**
     * Set by Echo.init only when it runs away from the app thread, so a test can join that thread
     * afterwards.
     */
    static Thread worker;

    /**
     * String.valueOf turns null into "null", which is what FrameTop's record of an emptied slot
     * produces.
     */
    static void rec(Object o) { trace.add(String.valueOf(o)); }
    /**
     * Lets t take a body that may throw a checked exception.
     */
    interface X { Object run() throws Exception; }
    /** Records the result of x, or the simple name of what it threw. */
    static void t(X x) { try { rec(x.run()); } catch (Exception e) { rec(e.getClass().getSimpleName()); } }
    /**
     * True only on the thread that run creates; models append " other" to records made anywhere
     * else.
     */
    static boolean onMain() { return Thread.currentThread().getName().equals("app"); }

    /** Runs top on thread "app" and waits until the model has ended itself. */
    static List<String> run(Class<?> top) throws InterruptedException {
        // Clears records from any earlier run and restarts Cli naming, so the first client is
        // always c0.
        trace.clear(); Cli.n = 0;
        app = new Application();
        // The top capsule's class name is the single argument given to Application.run.
        Thread t = new Thread(() -> app.run(new String[] {top.getName()}), "app");
        // Daemon, so a model that never ends cannot keep the JVM alive; join gives up after 10
        // seconds.
        t.setDaemon(true); t.start(); t.join(10000);
        // A model still running fails the test, and the message shows the trace recorded so far.
        assertFalse(t.isAlive(), () -> "model did not end: " + trace);
        // Copied so that records made after the model ends do not change the returned list.
        return new ArrayList<>(trace);
    }

    /**
     * Packs the id and the kind into one int: the id is shifted left by CapsuleRole.IdShift and
     * or-ed with the kind flags, for example id 1 with KindFixed.
     */
    static CapsuleRole role(Class<?> c, int card, int id, int kind) {
        return new CapsuleRole(c.getName(), card, id << CapsuleRole.IdShift | kind);
    }

    /** A symmetric protocol with in signals 3 and 4 (typed Object); it is its own conjugate. */
    public static class D extends RootProtocolRole.Descriptor {
        final String a, b;
        D(String a, String b) { this.a = a; this.b = b; }
        /**
         * A count of 4 makes signals 3 and 4 valid in-signals; names of lower numbers come from
         * the root descriptor.
         */
        public int rtGetInSignalCount() { return 4; }
        public String rtGetInSignalName(int i) { return i == 3 ? a : i == 4 ? b : super.rtGetInSignalName(i); }
        /**
         * Signals above 2 carry Object data; the others report a null type.
         */
        public String rtGetInSignalType(int i) { return i > 2 ? "java.lang.Object" : null; }
        /**
         * Returning itself makes both ends of a binding use the same descriptor, so binding needs
         * no separate conjugate class.
         */
        public ProtocolRole.Descriptor rtGetConjugate() { return this; }
    }
    public static class P extends RootProtocolRole {
        /**
         * One descriptor shared by every P instance, naming signal 3 msg and signal 4 ack.
         */
        static final D d = new D("msg", "ack");
        public P(Capsule o, int card, int flags) { super(o, card, flags); }
        public ProtocolRole.Descriptor rtGetDescriptor() { return d; }
        /**
         * These numbers must match d, so msg sends signal 3 and ack sends signal 4.
         */
        public OutSignal msg(Object x) { return new OutSignal(3, x); }
        public OutSignal ack(Object x) { return new OutSignal(4, x); }
    }
    /** The same signals numbered the other way round, so binding to P maps them by name. */
    public static class Q extends P {
        /**
         * Names swapped against P: for Q, signal 3 is ack and signal 4 is msg.
         */
        static final D d = new D("ack", "msg");
        public Q(Capsule o, int card, int flags) { super(o, card, flags); }
        public ProtocolRole.Descriptor rtGetDescriptor() { return d; }
        /**
         * msg is signal 4 and ack is signal 3, agreeing with Q's own descriptor rather than with
         * P's.
         */
        public OutSignal msg(Object x) { return new OutSignal(4, x); }
        public OutSignal ack(Object x) { return new OutSignal(3, x); }
    }

    /** Base capsule: frame, timer, log, wired p (relay 0) and q; a timeout with data "end" aborts. */
    public abstract static class M extends Capsule {
        /**
         * Port names by id. Each port below gets its id shifted left 9 bits into its flags, so p
         * built with 4 << 9 is PORT[4]. Index 0 is the port whose messages rtBehavior treats as
         * the init message.
         */
        static final String[] PORT = {"ctl", "frame", "timer", "log", "p", "q", "a", "b", "s", "x", "y"};
        /**
         * Flags for p and q: wired, with notification enabled, which the models rely on to receive
         * rtBound and rtUnbound.
         */
        static final int W = PortDescriptor.Wired | PortDescriptor.NotificationEnabled;
        static final CapsuleRole[] NONE = {};
        protected Frame.Base frame; protected Timing.Base timer; protected Log.Base log; protected P p; protected Q q;
        /**
         * Default cardinalities are 1 for p and 0 for q; subclasses override these to replicate p
         * or to give q instances.
         */
        int pc() { return 1; }
        int qc() { return 0; }
        CapsuleRole[] roles() { return NONE; }
        /**
         * Ports are built here, so the overridable pc and qc can size them; ids 1 to 5 index PORT.
         */
        protected void rtPreparePorts() {
            frame = new Frame.Base(this, 1, 1 << 9);
            timer = new Timing.Base(this, 1, 2 << 9);
            log = new Log.Base(this, 1, 3 << 9);
            p = new P(this, pc(), 4 << 9 | W);
            q = new Q(this, qc(), 5 << 9 | W);
        }
        /**
         * Must list exactly the ports rtPreparePorts built; UnwiredTop extends both methods
         * together.
         */
        protected void rtEnumeratePorts(PortList l) { l.add(frame); l.add(timer); l.add(log); l.add(p); l.add(q); }
        protected String rtGetPortName(int id) { return PORT[id]; }
        /**
         * One relay sized like p, whose inner end is p at the same index; Box and EchoQ redirect
         * it.
         */
        protected int rtGetRelayCount() { return 1; }
        protected int rtGetRelayCardinality(int r) { return pc(); }
        protected BindingEnd rtFollowInV(int r, int i) { return new BindingEnd(p, i); }
        protected int rtGetCapsuleRoleCount() { return roles().length; }
        protected CapsuleRole rtGetCapsuleRole(int i) { return roles()[i]; }
        /**
         * Every role gets one connector of cardinality 1 unless a subclass overrides these.
         */
        protected int rtGetConnectorCount(int role) { return 1; }
        protected int rtGetConnectorCardinality(int role, int r) { return 1; }
        /**
         * Records the destruction order; the " other" suffix marks a destroy that ran off the app
         * thread.
         */
        protected void rtDestroy() { rec("~" + getClass().getSimpleName() + (onMain() ? "" : " other")); }
        /**
         * Aborting the application is what lets run's join return.
         */
        void end() { rtGetController().getApplication().abort(); }
        void init(Object data) throws Exception {}
        void on(String port, String sig, Object data, int i) throws Exception {}
        protected void rtBehavior(int sig, int port, int state) {
            try {
                // Only a port-0 call in state 1 is treated as the initial transition and passes
                // its data to init; other port-0 calls are dropped.
                if (port == 0) { if (state == 1) init(rtGetMsgData()); return; }
                Object data = rtGetMsgData();
                // Data "end", usually sent by a zero-delay timeout, aborts before on would see it.
                if ("end".equals(data)) end();
                else on(PORT[port], rtGetMsgPort().rtGetDescriptor().rtGetInSignalName(sig), data, rtGetMsgPortIndex());
            } catch (Exception e) { rec("! " + e); }
        }
    }

    /** Answers msg(x) with ack(x + "!"); with incarnation data it records and sends msg(data). */
    public static class Echo extends M {
        /**
         * Stores the current thread when the part was incarnated on another controller; without
         * incarnation data there is nothing more to do.
         */
        void init(Object data) throws Exception {
            if (!onMain()) worker = Thread.currentThread();
            if (data == null) return;
            rec("init " + data + " " + getClass().getSimpleName() + (onMain() ? "" : " other"));
            // Sends its own incarnation data as msg, so the owner sees msg with that data.
            p.msg(data).send();
        }
        void on(String port, String sig, Object data, int i) throws Exception {
            // Only msg is answered; rtBound, rtUnbound and ack are ignored.
            if (!sig.equals("msg")) return;
            // rtWasInvoked marks messages that arrived through invoke, which InvokeTop's trace
            // shows as " invoked".
            rec("echo " + data + "@" + i + (rtWasInvoked() ? " invoked" : ""));
            ((P) rtGetMsgPort()).ack(data + "!").reply();
        }
    }
    /**
     * A separate class, so substitution in FrameTop shows up as the name Echo2.
     */
    public static class Echo2 extends Echo {}
    /** Echo of cardinality 2 */
    public static class Srv extends Echo { int pc() { return 2; } }
    /** Echo on its Q port q, which is its relay */
    public static class EchoQ extends Echo {
        /**
         * Gives q one instance so it can serve as the relay.
         */
        int qc() { return 1; }
        /**
         * The relay's inner end becomes q, so signals reach this part numbered Q's way and
         * ForwardTop must map them by name.
         */
        protected BindingEnd rtFollowInV(int r, int i) { return new BindingEnd(q, i); }
    }
    /** Sends msg(its name) once bound; records the ack. */
    public static class Cli extends M {
        /**
         * Name counter, reset by run, so clients are named c0, c1 and so on in construction order.
         */
        static int n;
        /**
         * Each instance takes the current count and increments it.
         */
        final String name = "c" + n++;
        void on(String port, String sig, Object data, int i) throws Exception {
            // Sends only once notified that p is bound, so the message has a peer to reach.
            if (sig.equals("rtBound")) p.msg(name).send();
            if (sig.equals("ack")) rec("ack " + data);
        }
    }

    /** A replicated role cli[2] wired through the relay of box to the part srv inside it. */
    public static class RelayTop extends M {
        /**
         * cli has cardinality 2 and id 0; box has cardinality 1 and id 1, matching their positions
         * in R.
         */
        static final CapsuleRole cli = role(Cli.class, 2, 0, CapsuleRole.KindFixed), box = role(Box.class, 1, 1, CapsuleRole.KindFixed);
        static final CapsuleRole[] R = {cli, box};
        CapsuleRole[] roles() { return R; }
        /**
         * Box's connector carries both Cli instances, so its cardinality is 2.
         */
        protected int rtGetConnectorCardinality(int role, int r) { return role == 1 ? 2 : 1; }
        /**
         * Each role's outward end follows into the other role at connector 0, so cli[flat] meets
         * box's relay at index flat, and the other way round.
         */
        protected BindingEnd rtFollowOutV(int role, int r, int flat) { return rtFollowIn(R[1 - role], 0, flat); }
        /**
         * Schedules the aborting "end" timeout with zero delay.
         */
        void init(Object data) { timer.informIn(0, "end"); }
    }
    public static class Box extends M {
        static final CapsuleRole srv = role(Srv.class, 1, 0, CapsuleRole.KindFixed);
        static final CapsuleRole[] R = {srv};
        /**
         * Relay cardinality 2, one slot for each Cli reaching in.
         */
        int pc() { return 2; }
        CapsuleRole[] roles() { return R; }
        protected int rtGetConnectorCardinality(int role, int r) { return 2; }
        /**
         * Inbound traffic on relay index i passes on to srv's port at the same index.
         */
        protected BindingEnd rtFollowInV(int r, int i) { return rtFollowIn(srv, 0, i); }
        /**
         * srv's outward end leads back out through relay 0 at index flat.
         */
        protected BindingEnd rtFollowOutV(int role, int r, int flat) { return rtFollowOut(0, flat); }
    }
    /** Its own p[2] bound at index 0 to an optional Echo. */
    public static class SignalTop extends M {
        /**
         * Optional, so no Echo exists until init incarnates it.
         */
        static final CapsuleRole c = role(Echo.class, 1, 0, CapsuleRole.KindOptional);
        static final CapsuleRole[] R = {c};
        /**
         * p has two instances, but only index 0 receives a peer.
         */
        int pc() { return 2; }
        CapsuleRole[] roles() { return R; }
        /**
         * The Echo's port binds to p at index flat, leaving p[1] unbound.
         */
        protected BindingEnd rtFollowOutV(int role, int r, int flat) { return new BindingEnd(p, flat); }
        /**
         * Incarnating without data creates and binds the Echo, and on then receives rtBound at
         * index 0.
         */
        void init(Object data) throws Exception { frame.incarnate(c); }
        void on(String port, String sig, Object data, int i) throws Exception {
            rec(sig + " " + i + (data == null ? "" : " " + data));
            if (sig.equals("rtBound")) {
                // Index 1 is within range but unbound; the test expects PortUnboundException.
                t(() -> { p.msg(1).sendAt(1); return "sent"; });
                // Index 2 is past p's cardinality of 2; the test expects
                // IndexOutOfBoundsException.
                t(() -> { p.msg(1).sendAt(2); return "sent"; });
                p.msg("a").sendAt(0);
                // send returns a count of 1 here. The test expects the high-priority b to be
                // echoed before a, even though a was sent first.
                rec(p.msg("b").send(Priority.High));
            }
            // Removing the Echo after the reply to "a" unbinds p[0], and the resulting rtUnbound
            // ends the model.
            if ("a!".equals(data)) frame.destroy(c);
            if (sig.equals("rtUnbound")) end();
        }
    }

    /** Its p bound to a fixed Echo, q[0] bound to q[1] of itself. */
    public static class InvokeTop extends M {
        static final CapsuleRole c = role(Echo.class, 1, 0, CapsuleRole.KindFixed);
        static final CapsuleRole[] R = {c};
        int qc() { return 2; }
        CapsuleRole[] roles() { return R; }
        protected BindingEnd rtFollowOutV(int role, int r, int flat) { return new BindingEnd(p, flat); }
        /**
         * Binds q[0] to q[1] inside this capsule, so anything sent on q comes straight back to it.
         */
        protected void rtLocalBindings() { rtLocalBinding(1, q, 0, q, 1); }
        void init(Object data) throws Exception {
            // invokeAt returns the single reply; the test records signal 4 (ack) with data "i!".
            Capsule.Message m = p.msg("i").invokeAt(0);
            rec(m.getSignal() + " " + m.getData());
            // invoke returns one reply per bound instance; with p of cardinality 1, the test
            // expects one reply.
            Capsule.Message[] all = p.msg("j").invoke();
            rec(all.length + " " + all[0].getData());
            // Invoking a port bound back to this capsule is expected to throw
            // RecursiveInvokeException.
            t(() -> q.msg("k").invokeAt(0));
            timer.informIn(0, "end");
        }
        /**
         * Records every other signal, so any stray reply on q would show in the trace.
         */
        void on(String port, String sig, Object data, int i) { if (!sig.equals("rtBound")) rec(port + " " + sig); }
    }

    /** Timers by informIn, informAt, informEvery (its handler late once), cancelTimer, timeouts. */
    public static class TimerTop extends M {
        Timing.Request in, every;
        int n, done;
        void init(Object data) {
            in = timer.informIn(30, "in");
            // An absolute deadline 60 ms from now, in wall-clock milliseconds.
            timer.informAt(System.currentTimeMillis() + 60, "at");
            every = timer.informEvery(20, "every");
            Timing.Request never = timer.informIn(10000, "never");
            // Cancelling the same unfired request twice is expected to give true, then false.
            rec(timer.cancelTimer(never) + " " + timer.cancelTimer(never));
        }
        void on(String port, String sig, Object data, int i) throws Exception {
            // Once the one-shot has fired, the test expects timeouts to be -1 and cancelling to
            // return false.
            if (data.equals("in")) rec("in " + timer.timeouts(in) + " " + timer.cancelTimer(in));
            if (data.equals("at")) rec("at");
            // The first periodic timeout sleeps 70 ms, so the next period is handled late.
            if (data.equals("every") && ++n == 1) Thread.sleep(70);
            else if (data.equals("every")) rec("every " + (timer.timeouts(every) >= 1) + " " + timer.cancelTimer(every) + " " + timer.cancelTimer(every));
            // Ends after three handlings of at and every combined; in is not counted, so its
            // timing does not decide the end.
            if (!data.equals("in") && ++done == 3) timer.informIn(0, "end");
        }
    }

    /** The log port: log, show and the layout helpers. */
    public static class LogTop extends M {
        void init(Object data) {
            // Per the expected output, show writes no newline, space and tab add single
            // separators, and cr ends the line.
            log.show("a"); log.space(); log.show(1); log.tab(); log.show(true); log.cr();
            // log writes its value followed by a newline.
            log.log('c');
            // crtab(2) starts a new line indented by two tabs.
            log.show(2L); log.crtab(2);
            // The byte -1 prints right after 3 with no separator; crtab with no count gives one
            // tab.
            log.show((short) 3); log.show((byte) -1); log.crtab();
            // Output is suppressed between close and open, so "hidden" never appears.
            log.close(); log.log("hidden"); log.open();
            log.log(Double.valueOf(4.5));
            end();
        }
    }

    /** Optional role opt[2] wired to its own p[2], and a fixed role fix. */
    public static class FrameTop extends M {
        /**
         * opt holds up to two parts and is substitutable, which allows an Echo2 in an Echo role.
         */
        static final CapsuleRole opt = role(Echo.class, 2, 0, CapsuleRole.KindOptional | CapsuleRole.Substitutable),
                                 fix = role(Echo.class, 1, 1, CapsuleRole.KindFixed);
        static final CapsuleRole[] R = {opt, fix};
        int pc() { return 2; }
        CapsuleRole[] roles() { return R; }
        /**
         * Only opt binds, to p at the same index; fix has no outward end.
         */
        protected BindingEnd rtFollowOutV(int role, int r, int flat) { return role == 0 ? new BindingEnd(p, flat) : null; }
        void init(Object data) throws Exception {
            // The arguments are role, incarnation data and controller, where null places the part
            // with this capsule; it fills index 0.
            frame.incarnate(opt, "d0", null);
            // Places an Echo2 with data d1 at index 1.
            frame.incarnate(opt, Echo2.class, "d1", null, 1);
            // Both slots are taken, so the test expects FullException.
            t(() -> { frame.incarnate(opt); return "?"; });
            // The test expects IllegalArgumentException for incarnating the fixed role.
            t(() -> { frame.incarnate(fix); return "?"; });
            rec(frame.cardinalityOf(opt) + " " + frame.incarnationAt(opt, 1).getClass().getSimpleName());
            // Destroying index 0 leaves that slot empty, so the next record is "null".
            frame.destroy(opt, 0);
            rec(frame.incarnationAt(opt, 0));
            // Destroys by instance rather than by index.
            frame.destroy(frame.incarnationAt(opt, 1));
            // The new part takes the free index 0.
            frame.incarnate(opt, Echo2.class);
            rec(frame.incarnationAt(opt, 0).getClass().getSimpleName());
            // Destroys every remaining opt part. The msg records from the first two parts arrive
            // later, after these synchronous records.
            frame.destroy(opt);
            timer.informIn(0, "end");
        }
        /**
         * Records only application signals, with the index of p that carried them.
         */
        void on(String port, String sig, Object data, int i) { if (!sig.startsWith("rt")) rec(sig + " " + data + "@" + i); }
    }

    /** Unwired ports a, b, s, x, y registered as SAP/SPP. */
    public static class UnwiredTop extends M {
        /**
         * Extra ports without the Wired flag, bound only through registration.
         */
        P a, b, s, x, y;
        protected void rtPreparePorts() {
            super.rtPreparePorts();
            // Notification only; leaving out Wired makes these ports connect by registered name
            // instead of by structure.
            int n = PortDescriptor.NotificationEnabled;
            a = new P(this, 1, 6 << 9 | n); b = new P(this, 1, 7 << 9 | n); s = new P(this, 1, 8 << 9 | n);
            x = new P(this, 1, 9 << 9 | n); y = new P(this, 1, 10 << 9 | n);
        }
        protected void rtEnumeratePorts(PortList l) { super.rtEnumeratePorts(l); l.add(a); l.add(b); l.add(s); l.add(x); l.add(y); }
        void init(Object data) {
            // One provision point s with one instance and two access points under "svc"; the test
            // expects only a to bind at first.
            s.registerSPP("svc"); a.registerSAP("svc"); b.registerSAP("svc");
            rec(a.isBoundAt(0) + " " + b.isBoundAt(0));
            // Growing s to 2 gives b a slot, so b binds too.
            s.resize(2);
            rec(b.isBoundAt(0) + " " + s.cardinality());
            a.msg("hi").send();
            // A name with a layer prefix stays unbound until a connector for "lay" exists.
            x.registerSPP("lay:n"); y.registerSAP("lay:n");
            rec(y.isBoundAt(0) + " " + y.getRegisteredName());
            LayerConnector lay = new LayerConnector.Basic(rtGetController().getApplication(), "lay");
            // Installing the connector on this controller binds y, which then records true.
            lay.install(rtGetController());
            rec(y.isBoundAt(0));
            // The enumeration reports both layer registrations with the prefix removed, as "n".
            lay.enumerate(new LayerConnector.RegisteredList() {
                public void addSAP(ProtocolRole sap, String svc) { rec("SAP " + (sap == y) + " " + svc); }
                public void addSPP(ProtocolRole spp, String svc) { rec("SPP " + (spp == x) + " " + svc); }
            });
            timer.informIn(0, "end");
        }
        void on(String port, String sig, Object data, int i) throws Exception {
            rec(port + " " + sig + " " + i + (data == null ? "" : " " + data));
            // Replies through s, so the ack goes back to the access point that sent msg.
            if (sig.equals("msg")) s.ack(data + "!").reply();
            if (!sig.equals("ack")) return;
            // Shrinking s to 1 unbinds b. Deregistering a then frees the slot, and the test
            // expects b to rebind.
            s.resize(1);
            rec(b.isBoundAt(0));
            a.deregister();
            rec(a.isRegistered() + " " + b.isBoundAt(0));
        }
    }

    /** An optional Echo on a second controller run by an RTThread. */
    public static class ControllerTop extends M {
        static final CapsuleRole w = role(Echo.class, 1, 0, CapsuleRole.KindOptional);
        static final CapsuleRole[] R = {w};
        Controller c2;
        CapsuleRole[] roles() { return R; }
        protected BindingEnd rtFollowOutV(int role, int r, int flat) { return new BindingEnd(p, flat); }
        void init(Object data) throws Exception {
            Application app = rtGetController().getApplication();
            // A second controller named w2, driven by its own RTThread.
            c2 = new Controller(app, "w2");
            new RTThread(c2, Thread.NORM_PRIORITY);
            // The test expects the first register to succeed, a second one under the same name to
            // fail, and find to return c2.
            rec(app.logicalControllerRegister("w", c2) + " " + app.logicalControllerRegister("w", app) + " " + (app.logicalControllerFind("w") == c2));
            // After deregistering, find returns null.
            app.logicalControllerDeregister("w");
            rec(app.logicalControllerFind("w"));
            // Registered again under w2. After the run, ThreadsTest expects find("w2") to be null.
            app.logicalControllerRegister("w2", c2);
            // Incarnates the Echo on c2 with data x, so its init runs on the RTThread and records
            // " other".
            frame.incarnate(w, "x", c2);
        }
        void on(String port, String sig, Object data, int i) throws Exception {
            if (sig.equals("msg")) {
                // Invoking a part on another controller is expected to throw
                // CrossThreadInvokeException; send still works.
                t(() -> p.msg("y").invokeAt(0));
                p.msg("z").send();
            }
            if (sig.equals("ack")) {
                rec("ack " + data);
                frame.destroy(w);
                // Aborts c2, naming the main controller as the caller, so the RTThread can finish.
                c2.abort(rtGetController());
                end();
            }
        }
    }

    /** This top on the main controller and Peer on a second one each destroy a part that lives on the other, at once, 5 times. */
    public static class CrossDestroyTop extends M {
        static final CapsuleRole y = role(Echo.class, 1, 0, CapsuleRole.KindOptional), w = role(Peer.class, 1, 1, CapsuleRole.KindOptional);
        static final CapsuleRole[] R = {y, w};
        /**
         * Both controllers meet here twice in each round: once after incarnating and once after
         * destroying.
         */
        static final java.util.concurrent.CyclicBarrier together = new java.util.concurrent.CyclicBarrier(2);
        Controller c2;
        int n;
        CapsuleRole[] roles() { return R; }
        /**
         * No bindings; the parts only exist to be created and destroyed.
         */
        protected BindingEnd rtFollowOutV(int role, int r, int flat) { return null; }
        void init(Object data) throws Exception {
            c2 = new Controller(rtGetController().getApplication(), "w2");
            new RTThread(c2, Thread.NORM_PRIORITY);
            // Peer runs on c2 and starts its own rounds.
            frame.incarnate(w, null, c2);
            timer.informIn(0, "go");
        }
        /** Incarnates r on other, then destroys it together with the other side. */
        static void round(M m, CapsuleRole r, Controller other) throws Exception {
            // r is placed on the other controller, so each destroy crosses controllers.
            m.frame.incarnate(r, null, other);
            // Waits for the other side's incarnation; a 5-second timeout throws, and rtBehavior
            // records it.
            together.await(5, java.util.concurrent.TimeUnit.SECONDS);
            // Both controllers destroy at about the same moment, each removing a part that lives
            // on the other controller.
            m.frame.destroy(r);
            // Waits until both destroys have returned before either side starts the next round.
            together.await(5, java.util.concurrent.TimeUnit.SECONDS);
        }
        void on(String port, String sig, Object data, int i) throws Exception {
            round(this, y, c2);
            // Re-arms the "go" timeout for five rounds in all, matching the five rounds Peer runs.
            if (++n < 5) { timer.informIn(0, "go"); return; }
            rec("rounds " + n);
            // Peer is destroyed only after all rounds, so its barrier partner is gone before c2 is
            // aborted.
            frame.destroy(w);
            c2.abort(rtGetController());
            end();
        }
    }
    public static class Peer extends M {
        static final CapsuleRole x = role(Echo.class, 1, 0, CapsuleRole.KindOptional);
        static final CapsuleRole[] R = {x};
        int n;
        CapsuleRole[] roles() { return R; }
        protected BindingEnd rtFollowOutV(int role, int r, int flat) { return null; }
        void init(Object data) { timer.informIn(0, "go"); }
        void on(String port, String sig, Object data, int i) throws Exception {
            // Passes the Application as the other controller, so Peer's part lives on the main
            // controller.
            CrossDestroyTop.round(this, x, rtGetController().getApplication());
            if (++n < 5) timer.informIn(0, "go");
        }
    }

    /** States A (A1, A2) and B under TOP; events sent to itself from q[0] to q[1]. */
    public static class StateTop extends M {
        /**
         * State names by number: index 0 is unused and 1 is TOP.
         */
        static final String[] S = {"", "TOP", "A", "A1", "A2", "B"};
        static final int A = 2, A1 = 3, A2 = 4, B = 5;
        int st;
        int qc() { return 2; }
        /**
         * Five states nested at most two levels below TOP.
         */
        protected int rtGetStateCount() { return 5; }
        protected int rtGetStateDepth() { return 2; }
        /**
         * Events sent on q[0] come back to this capsule on q[1].
         */
        protected void rtLocalBindings() { rtLocalBinding(1, q, 0, q, 1); }
        protected void rtEnterStateV(int s) { rec("+" + S[s]); }
        protected void rtExitStateV(int s) { rec("-" + S[s]); }
        /**
         * Saves the state for on. A port-0 call while in A enters A1 before M's dispatch, giving
         * the +A then +A1 order in the trace.
         */
        protected void rtBehavior(int sig, int port, int state) {
            st = state;
            if (port == 0 && state == A) rtEnterState(A1);
            super.rtBehavior(sig, port, state);
        }
        void init(Object data) throws Exception {
            rtEnterState(A);
            // Queues the three events in order; each is handled in the state left by the one
            // before.
            for (String e : new String[] {"next", "out", "back"}) q.msg(e).sendAt(0);
        }
        void on(String port, String sig, Object data, int i) {
            if (data == null) return;
            rec(data + " in " + S[st]);
            // Leaves A1 and enters A2 as a sibling within A.
            if (data.equals("next") && st == A1) { rtExitState(); rtEnterState(A2); }
            // Exits to chain depth 1, leaving A2 and then A, before entering B.
            if (data.equals("out") && (st == A1 || st == A2)) { rtExitToChainState(1); rtEnterState(B); }
            // Re-entering A and processing history restores A2, so the trace shows +A then +A2
            // before the end.
            if (data.equals("back") && st == B) { rtExitState(); rtEnterState(A); rtProcessHistory(); end(); }
        }
    }

    /** Forwards msg from s (P) to r (Q), and the ack back. */
    public static class ForwardTop extends M {
        /**
         * The client sits on p and the Q-numbered EchoQ on q, so forwarding must translate signal
         * numbers.
         */
        static final CapsuleRole s = role(Cli.class, 1, 0, CapsuleRole.KindFixed), r = role(EchoQ.class, 1, 1, CapsuleRole.KindFixed);
        static final CapsuleRole[] R = {s, r};
        int qc() { return 1; }
        CapsuleRole[] roles() { return R; }
        /**
         * Role 0 binds to p and role 1 to q, each at the same index.
         */
        protected BindingEnd rtFollowOutV(int role, int c, int flat) { return new BindingEnd(role == 0 ? p : q, flat); }
        /**
         * Called outside any message handling, so the test expects IllegalForwardException.
         */
        void init(Object data) { t(() -> rtForwardMessage(q)); timer.informIn(0, "end"); }
        void on(String port, String sig, Object data, int i) throws Exception {
            if (sig.startsWith("rt")) return;
            rec(port + " " + sig + " " + data);
            // Forwards the message being handled to the opposite port; the signal is matched by
            // name, so msg still arrives as msg.
            rtForwardMessage(port.equals("p") ? q : p).send();
        }
    }

    /** Ends at once. */
    public static class AbortTop extends RelayTop { void init(Object data) { end(); } }
}
