/*
 * Drives the debug* entry points of InstrumentedApplication from inside a running model. Most
 * tests call run() with a top capsule class and a script of steps. Top runs step 0 in its initial
 * transition and one more step each time a ping reaches b, whether sent by go() over the local
 * binding a–b or injected. Results travel through static fields: failure carries a step's
 * throwable out, ended proves the last step ran, and seen and got collect what Top's state changes
 * and the Leaf parts observed. After the last step Top aborts the application, so main returns.
 */
package com.bravoria.rosert;

import static com.bravoria.rosert.InstrumentedApplication.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** The debug* entry points, called as a debugger does: from the model's own controller thread. */
class InstrumentedApplicationTest
{
    interface Step { void run(Top t) throws Exception; }

    static Step[] script;
    static Throwable failure;
    static boolean ended;
    static final List<String> seen = new ArrayList<>();
    static final List<Object> got = new ArrayList<>();
    static final String TOP = Top.class.getName(), LEAF = Leaf.class.getName();

    /**
     * Descriptor with one signal of its own at index 3, named by in; other indices fall through to
     * the root descriptor. A send of signal 3 on a, which uses PONG, is reported as ping, the name
     * its conjugate PING gives index 3.
     */
    static final class D extends RootProtocolRole.Descriptor
    {
        final String in; D other;
        D(String in) { this.in = in; }
        public int rtGetInSignalCount() { return 3; }
        public String rtGetInSignalName(int i) { return i == 3 ? in : super.rtGetInSignalName(i); }
        public ProtocolRole.Descriptor rtGetConjugate() { return other; }
    }
    static final D PING = new D("ping"), PONG = new D("pong");
    static { PING.other = PONG; PONG.other = PING; }

    static final class Port extends RootProtocolRole
    {
        final D d;
        /**
         * The flags shift the id left by 9 bits and add Wired; Top's frame uses the same shift for
         * id 3, which rtGetPortName answers with "frame".
         */
        Port(Capsule c, D d, int id) { super(c, 1, id << 9 | Capsule.PortDescriptor.Wired); this.d = d; }
        public ProtocolRole.Descriptor rtGetDescriptor() { return d; }
    }

    /** Runs one script step per ping on b (step 0 in the initial transition), inside chain k+1 "sk". */
    public static class Top extends Capsule
    {
        static final CapsuleRole X = new CapsuleRole(Mid.class.getName(), 1, 0), OPT = new CapsuleRole(LEAF, 1, 1 << 3 | 1);
        Port a, b; Frame.Base frame; int k; String ev;
        protected void rtPreparePorts() { a = new Port(this, PONG, 1); b = new Port(this, PING, 2); frame = new Frame.Base(this, 1, 3 << 9); }
        protected void rtEnumeratePorts(PortList l) { l.add(a); l.add(b); }
        protected String rtGetPortName(int i) { return i == 1 ? "a" : i == 2 ? "b" : "frame"; }
        /**
         * Binds a to b inside Top, so a message sent on a is received by Top itself on b; this
         * loop is what advances the script.
         */
        protected void rtLocalBindings() { rtLocalBinding(1, a, 0, b, 0); }
        protected int rtGetCapsuleRoleCount() { return 2; }
        protected CapsuleRole rtGetCapsuleRole(int i) { return i == 0 ? X : i == 1 ? OPT : null; }
        protected String rtGetCapsuleRoleName(int i) { return i == 0 ? "x" : "opt"; }
        protected int rtGetConnectorCount(int r) { return r == 0 ? 1 : 0; }
        protected int rtGetConnectorCardinality(int r, int j) { return r == 0 && j == 0 ? 1 : 0; }
        protected int rtGetStateCount() { return 3; }
        protected int rtGetStateDepth() { return 1; }
        protected void rtEnterStateV(int s) { seen.add(debugGetSuspendInfo()); }
        protected void rtExitStateV(int s) { seen.add(debugGetSuspendInfo()); }
        protected void rtBehavior(int signal, int port, int state)
        {
            // Control-port messages count only in state 1, that is the initial transition; any
            // others are ignored and run no step.
            if(port == 0 && state != 1)
                return;
            // A NullPointerException from the call leaves ev null; classFilter expects null here
            // once the class is filtered.
            try { ev = debugGetPortEventInfo(); } catch(NullPointerException e) { ev = null; } // read before the next effect sets the reason
            // Chain k+1 named "s" + k ties the suspend info to the step: step 0 runs in chain 1
            // "s0" (ST1;1;s0), step 2 in chain 3 "s2" (ST2;3;s2).
            rtChainBegin(k + 1, "s" + k);
            rtTransitionBegin();
            // A failed assertion or any other throwable is kept for run() to rethrow, and k jumps
            // to the end so the model aborts now instead of waiting for another ping.
            try { script[k++].run(this); } catch(Throwable e) { failure = e; k = script.length; }
            if(port == 0)
                rtEnterState(2);
            rtTransitionEnd();
            if(ended = k == script.length)
                rtGetController().getApplication().abort();
        }
        void go(Priority p) { a.new OutSignal(3, null).send(p); }
        void go() { go(Priority.General); }
        /**
         * Four entries and exits land in seen and the state ends as it began: move(2, 3) from
         * state 2 gives X2, I3, X3, I2.
         */
        void move(int from, int to) { rtExitState(); rtEnterState(to); rtExitState(); rtEnterState(from); }
    }

    public static class Quiet extends Top {}

    /**
     * Its port q is also its relay q, so what comes in on the relay from outside lands on q. Its
     * initial transition records its frame info and the instance info of /opt; messages on q
     * record their data.
     */
    public static class Leaf extends Capsule
    {
        Port q;
        protected void rtPreparePorts() { q = new Port(this, PING, 1); }
        protected void rtEnumeratePorts(PortList l) { l.add(q); }
        protected String rtGetPortName(int i) { return "q"; }
        protected int rtGetRelayCount() { return 1; }
        protected int rtGetRelayCardinality(int r) { return 1; }
        protected String rtGetRelayName(int r) { return "q"; }
        protected ProtocolRole.Descriptor rtGetRelayProtocol(int r) { return PING; }
        protected BindingEnd rtFollowInV(int r, int i) { return new BindingEnd(q, i); }
        protected void rtBehavior(int signal, int port, int state)
        {
            // Instance info of /opt is empty while no opt exists, so y's entry ends in a space,
            // while opt's own entry already finds itself as 1/ plus the Leaf class.
            got.add(port == 0 ? debugGetFrameInfo() + " " + debugGetInstanceInfo("/opt") : rtGetMsgData());
        }
    }

    /** A pure relay r (relay 0, not a port) bound to its part y.q. */
    public static class Mid extends Capsule
    {
        /**
         * Relay r has no port behind it: following it in reaches relay 0 of part y, which is y's
         * port q, so a message injected at /x on r is handled by y.
         */
        static final CapsuleRole Y = new CapsuleRole(LEAF, 1, 0);
        protected int rtGetCapsuleRoleCount() { return 1; }
        protected CapsuleRole rtGetCapsuleRole(int i) { return i == 0 ? Y : null; }
        protected String rtGetCapsuleRoleName(int i) { return "y"; }
        protected int rtGetConnectorCount(int r) { return 1; }
        protected int rtGetConnectorCardinality(int r, int j) { return 1; }
        protected int rtGetRelayCount() { return 1; }
        protected int rtGetRelayCardinality(int r) { return 1; }
        protected String rtGetRelayName(int r) { return "r"; }
        protected ProtocolRole.Descriptor rtGetRelayProtocol(int r) { return PING; }
        protected BindingEnd rtFollowInV(int r, int i) { return rtFollowIn(Y, 0, i); }
        protected void rtBehavior(int signal, int port, int state) {}
    }

    /**
     * Resets the shared statics, starts main with the top class name on its own thread and waits
     * up to 20 seconds; it then fails, in this order, on a model still running, a step's
     * throwable, or a script that stopped early.
     */
    static void run(String top, Step... steps) throws Throwable
    {
        script = steps;
        failure = null;
        ended = false;
        seen.clear();
        got.clear();
        Thread main = new Thread(() -> InstrumentedApplication.main(new String[] {top}));
        main.start();
        main.join(20000);
        assertFalse(main.isAlive(), "the model did not end");
        if(failure != null)
            throw failure;
        assertTrue(ended, "the script did not run to its end");
    }

    static void like(String regex, String text)
    {
        assertTrue(text.matches(regex), text);
    }

    @Test
    void portReceiveAndSendBreakpoints() throws Throwable
    {
        // Both breakpoints stop the go(): right after the send the event reads BO for a, and step
        // 1, reading ev before any effect, sees BI for b. After removal only the part after the
        // first letter is checked.
        run(TOP, t -> {
            assertNull(debugInstallPortReceiveBreakpoint("/", "b", null, "ping"));
            assertNull(debugInstallPortSendBreakpoint("/", "a", "0", null));
            assertEquals("No such port.", debugInstallPortSendBreakpoint("/", "zz", null, null));
            t.go();
            like("BO4/;a;0;\\d+;ping", debugGetPortEventInfo());
        }, t -> {
            like("BI4/;b;0;\\d+;ping", t.ev);
            assertNull(debugRemovePortReceiveBreakpoint("/", "b"));
            assertNull(debugRemovePortSendBreakpoint("/", "a"));
            assertEquals("No such port.", debugRemovePortReceiveBreakpoint("/", "zz"));
            t.go(Priority.High);
            like(".I4/;b;0;\\d+;ping", debugGetPortEventInfo());
        }, t -> like(".I4/;b;0;\\d+;ping", t.ev));
    }

    @Test
    void trace() throws Throwable
    {
        run(TOP, t -> {
            assertNull(debugInstallTraceBreakpoint("/", "b", "0"));
            t.go();
        }, t -> {
            like("RI4/;b;0;\\d+;ping", t.ev);
            assertNull(debugRemoveTraceBreakpoint("/", "b"));
            t.go(Priority.High);
        }, t -> like(".I4/;b;0;\\d+;ping", t.ev));
    }

    @Test
    void stateAndTransitionBreakpoints() throws Throwable
    {
        // State 3 is watched on entry and exit, and state 2 for the transition of chain s1; an
        // unknown class name is accepted without error.
        run(TOP, t -> {
            debugResume();
            debugInstallStateBreakpoint(TOP, 3, true, true);
            debugInstallTransitionBreakpoint(TOP, 2, "s1");
            debugInstallStateBreakpoint("no.Such", 3, true, true);
            t.go();
        }, t -> {
            assertEquals(TOP + ";/;BT2;2;s1", debugGetSuspendInfo());
            seen.clear();
            // With both breakpoints, only the state 3 entry and exit read B (BI3, BX3); after
            // removal the same move reads R throughout.
            t.move(2, 3);
            debugRemoveStateBreakpoint(TOP, 3, true, true);
            debugRemoveTransitionBreakpoint(TOP, 2, "s1");
            t.move(2, 3);
            assertEquals(List.of(TOP + ";/;RX2", TOP + ";/;BI3", TOP + ";/;BX3", TOP + ";/;RI2",
                TOP + ";/;RX2", TOP + ";/;RI3", TOP + ";/;RX3", TOP + ";/;RI2"), seen);
        });
    }

    @Test
    void resumeSuspendAndStep() throws Throwable
    {
        run(TOP, t -> {
            // The initial transition reads suspended (ST1); debugResume makes the next event
            // running (RT2), and debugSuspend the one after suspended again (ST2;3;s2).
            assertEquals(TOP + ";/;ST1;1;s0", debugGetSuspendInfo());
            debugResume();
            t.go();
        }, t -> {
            assertEquals(TOP + ";/;RT2;2;s1", debugGetSuspendInfo());
            debugSuspend();
            t.go();
        }, t -> {
            assertEquals(TOP + ";/;ST2;3;s2", debugGetSuspendInfo());
            seen.clear();
            // After debugStepEffect the first exit still reads R and the effects after it S; after
            // debugStepEvent the rest reads R, and the next event is suspended again (ST2;4;s3).
            debugStepEffect();
            t.move(2, 3);
            assertEquals(List.of(TOP + ";/;RX2", TOP + ";/;SI3", TOP + ";/;SX3", TOP + ";/;SI2"), seen);
            seen.clear();
            debugStepEvent();
            t.move(2, 3);
            assertEquals(List.of(TOP + ";/;RX2", TOP + ";/;RI3", TOP + ";/;RX3", TOP + ";/;RI2"), seen);
            t.go();
        }, t -> assertEquals(TOP + ";/;ST2;4;s3", debugGetSuspendInfo()));
    }

    @Test
    void inject() throws Throwable
    {
        run(TOP, t -> {
            // debugInject answers "" on success and an error text otherwise; the successful ping
            // on b runs step 1 without go(), with "injected" as its data. Priority 7 and a port
            // range of "x" or null are refused.
            assertEquals("", debugInject("/", "b", "0", "ping", 4, "injected"));
            assertEquals("No such capsule instance.", debugInject("/nosuch", "b", "0", "ping", 4, null));
            assertEquals("No such port.", debugInject("/", "zz", "0", "ping", 4, null));
            assertEquals("Invalid signal name.", debugInject("/", "b", "0", "nosig", 4, null));
            assertEquals("Invalid priority.", debugInject("/", "b", "0", "ping", 7, null));
            assertEquals("Invalid port ranges.", debugInject("/", "b", "x", "ping", 4, null));
            assertEquals("Invalid port ranges.", debugInject("/", "b", null, "ping", 4, null));
        }, t -> assertEquals("injected", t.rtGetMsgData()));
    }

    @Test
    void instanceAndFrameInfo() throws Throwable
    {
        // Instance info is 1/ plus the class name for /, /x and a live /opt, and empty after
        // destroy; the frame info then reads D with the frame's path, role name and index.
        run(TOP, t -> {
            assertEquals("1/" + TOP, debugGetInstanceInfo("/"));
            assertEquals("1/" + Mid.class.getName(), debugGetInstanceInfo("/x"));
            t.frame.incarnate(Top.OPT);
            assertEquals("1/" + LEAF, debugGetInstanceInfo("/opt"));
            t.frame.destroy(Top.OPT, 0);
            assertEquals("D/;opt;0", debugGetFrameInfo());
            assertEquals("", debugGetInstanceInfo("/opt"));
            assertEquals(List.of("I/x;y;0;" + LEAF + ";;1/q ", "I/;opt;0;" + LEAF + ";;1/q 1/" + LEAF), got);
        });
    }

    @Test
    void classFilter() throws Throwable
    {
        String quiet = Quiet.class.getName();
        // Quiet's class is filtered before a receive breakpoint on b is set, yet step 1 sees
        // neither the suspend info of its own chain s1 nor a port event.
        run(quiet, t -> {
            assertEquals(quiet + ";/;ST1;1;s0", debugGetSuspendInfo());
            debugFilterClass(quiet);
            assertNull(debugInstallPortReceiveBreakpoint("/", "b", null, null));
            t.go();
        }, t -> {
            assertFalse(debugGetSuspendInfo().endsWith(";2;s1"), debugGetSuspendInfo());
            assertNull(t.ev);
            assertNull(debugRemovePortReceiveBreakpoint("/", "b"));
        });
    }

    @Test
    void pendingTraceIsATraceAndRemovable() throws Throwable
    {
        run(TOP, t -> {
            // The trace on /opt.q is accepted before opt exists and applies once it is incarnated:
            // step 1's ev shows the injected q receive, marked RI, as the last port event. After
            // removal the first letter is not checked.
            assertNull(debugInstallTraceBreakpoint("/opt", "q", null));
            t.frame.incarnate(Top.OPT);
            assertEquals("", debugInject("/opt", "q", "0", "ping", 4, null));
            t.go();
        }, t -> {
            like("RI4/opt;q;0;\\d+;ping", t.ev);
            assertNull(debugRemoveTraceBreakpoint("/opt", "q"));
            assertEquals("", debugInject("/opt", "q", "0", "ping", 3, null));
            t.go();
        }, t -> like(".I4[^;]*;q;0;\\d+;ping", t.ev));
    }

    @Test
    void breakpointOnLiveInstanceSurvivesReincarnation() throws Throwable
    {
        // A breakpoint set on a live /opt still fires after opt is destroyed and incarnated again
        // (BI4/opt); later steps remove it while opt is live and, after a fresh install, while it
        // is destroyed.
        run(TOP, t -> {
            t.frame.incarnate(Top.OPT);
            assertNull(debugInstallPortReceiveBreakpoint("/opt", "q", null, null));
            t.frame.destroy(Top.OPT, 0);
            t.frame.incarnate(Top.OPT);
            assertEquals("", debugInject("/opt", "q", "0", "ping", 4, null));
            t.go();
        }, t -> {
            like("BI4/opt;q;0;\\d+;ping", t.ev);
            assertNull(debugRemovePortReceiveBreakpoint("/opt", "q"));
            t.frame.destroy(Top.OPT, 0);
            t.frame.incarnate(Top.OPT);
            assertEquals("", debugInject("/opt", "q", "0", "ping", 3, null));
            t.go();
        }, t -> {
            like(".I4[^;]*;q;0;\\d+;ping", t.ev);
            assertNull(debugInstallPortReceiveBreakpoint("/opt", "q", null, null));
            t.frame.destroy(Top.OPT, 0);
            assertNull(debugRemovePortReceiveBreakpoint("/opt", "q"));
            t.frame.incarnate(Top.OPT);
            assertEquals("", debugInject("/opt", "q", "0", "ping", 2, null));
            t.go();
        }, t -> like(".I4[^;]*;q;0;\\d+;ping", t.ev));
    }

    @Test
    void injectThroughRelay() throws Throwable
    {
        run(TOP, t -> {
            // got.get(1) because got.get(0) is y's initial-transition entry; the data injected on
            // /x's relay r reaches y.q through Mid.
            assertEquals("", debugInject("/x", "r", "0", "ping", 4, "via r"));
            t.go();
        }, t -> assertEquals("via r", got.get(1)));
    }

    /** Fails in its initial transition. */
    public static class Fails extends Capsule
    {
        protected void rtBehavior(int signal, int port, int state) { throw new IllegalStateException("model failed"); }
    }

    @Test
    void mainEndsAfterUsageUnknownClassOrModelError() throws Exception
    {
        String[] args = {null, "no.Such", Fails.class.getName()}, expected = {"Usage: ", "Can't find class no.Such", "model failed"};
        for(int i = 0; i < args.length; i++)
        {
            String arg = args[i];
            // Each case runs in a child JVM with this JVM's java and class path; stderr is merged
            // into stdout so one read sees the message, and finally kills a child still running.
            ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), InstrumentedApplication.class.getName());
            if(arg != null)
                pb.command().add(arg);
            Process p = pb.redirectErrorStream(true).start();
            try
            {
                assertTrue(p.waitFor(20, TimeUnit.SECONDS), "main did not end");
                String out = new String(p.getInputStream().readAllBytes());
                assertTrue(out.contains(expected[i]), out);
            }
            finally
            {
                p.destroyForcibly();
            }
        }
    }
}
