package com.bravoria.rosert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Frame plug-in (import/deport): each test runs the model Top through Application. Seen: S+i / S-i
 * the server bound / unbound at relay index i (0 is Top's own share), pingN@i what it was sent,
 * A+ / A- / AN the same at host A (Top's role slotA, port a), likewise B (slotB, port b).
 */
class PlugInTest {
    static final String PKG = "com.bravoria.rosert.PlugInTest$";
    static final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    static int mode;

    /** A symmetric protocol: one in-signal ping(Integer), its own conjugate. */
    public static class P extends RootProtocolRole {
        static final int rti_ping = rtiLast_RootProtocolRole + 1;
        public static class Descriptor extends RootProtocolRole.Descriptor {
            public int rtGetInSignalCount() { return 3; }
            public String rtGetInSignalName(int i) { return i == rti_ping ? "ping" : super.rtGetInSignalName(i); }
            public String rtGetInSignalType(int i) { return i == rti_ping ? "java.lang.Integer" : super.rtGetInSignalType(i); }
            public ProtocolRole.Descriptor rtGetConjugate() { return rtDescriptor; }
        }
        public static final Descriptor rtDescriptor = new Descriptor();
        public P(Capsule owner, int cardinality, int flags) { super(owner, cardinality, flags); }
        public ProtocolRole.Descriptor rtGetDescriptor() { return rtDescriptor; }
        OutSignal ping(int n) { return new OutSignal(rti_ping, Integer.valueOf(n)); }
    }

    static final int WIRED = Capsule.PortDescriptor.Wired | Capsule.PortDescriptor.NotificationEnabled
        | Capsule.PortDescriptor.VisibilityPublic;

    /** A server with one end port p on relay 0 of cardinality 3: it answers ping(n) with ping(10 n). */
    public static class Server extends Capsule {
        P p;
        protected void rtPreparePorts() { p = new P(this, 3, 1 << PortDescriptor.IdShift | WIRED); }
        protected void rtEnumeratePorts(PortList pl) { pl.add(p); }
        protected int rtGetRelayCount() { return 1; }
        protected int rtGetRelayCardinality(int relay) { return 3; }
        protected BindingEnd rtFollowInV(int relay, int i) { return new BindingEnd(p, i); }
        protected void rtBehavior(int signal, int port, int state) {
            int i = rtGetMsgPortIndex();
            if (port == 0) return;
            if (signal != P.rti_ping) { seen.add((signal == 1 ? "S+" : "S-") + i); return; }
            seen.add("ping" + rtGetMsgData() + "@" + i);
            try { p.ping(10 * (Integer) rtGetMsgData()).reply(); } catch (PortUnboundException e) { seen.add("lost"); }
        }
    }

    /** A relay of cardinality 2 routed down to an optional Server part. */
    public static class Shell extends Capsule {
        static final CapsuleRole inner = new CapsuleRole(PKG + "Server", 1, CapsuleRole.KindOptional);
        Frame.Base frame;
        protected void rtPreparePorts() { frame = new Frame.Base(this, 1, 2 << PortDescriptor.IdShift); }
        protected int rtGetCapsuleRoleCount() { return 1; }
        protected CapsuleRole rtGetCapsuleRole(int id) { return inner; }
        protected int rtGetConnectorCount(int roleId) { return 1; }
        protected int rtGetConnectorCardinality(int roleId, int relay) { return 2; }
        protected BindingEnd rtFollowOutV(int roleId, int relay, int flat) { return rtFollowOut(relay, flat); }
        protected int rtGetRelayCount() { return 1; }
        protected int rtGetRelayCardinality(int relay) { return 2; }
        protected BindingEnd rtFollowInV(int relay, int i) { return rtFollowIn(inner, relay, i); }
        protected void rtBehavior(int signal, int port, int state) {}
    }

    /**
     * Fixed parts server and shell (one relay slot each kept for Top, wired to nothing); plug-in
     * roles slotA and slotB wired to the ports a and b, slotC asking for 3 slots, slotM (2 of them)
     * wired to the port m, which is not notified. Each host pings
     * once bound; an answer or an unbinding unplugs the last host still plugged, and the last
     * unbinding ends the application.
     */
    public static class Top extends Capsule {
        static final int PLUG = CapsuleRole.KindPlugIn | CapsuleRole.Substitutable, ID = CapsuleRole.IdShift;
        static final CapsuleRole[] roles = {
            new CapsuleRole(PKG + "Server", 1, CapsuleRole.KindFixed),
            new CapsuleRole(PKG + "Shell", 1, 1 << ID | CapsuleRole.KindFixed),
            new CapsuleRole("com.bravoria.rosert.Capsule", 1, 2 << ID | PLUG),
            new CapsuleRole("com.bravoria.rosert.Capsule", 1, 3 << ID | PLUG),
            new CapsuleRole("com.bravoria.rosert.Capsule", 1, 4 << ID | PLUG),
            new CapsuleRole("com.bravoria.rosert.Capsule", 2, 5 << ID | PLUG) };
        P a, b, m;
        Frame.Base frame;
        int bound;
        protected void rtPreparePorts() {
            a = new P(this, 1, 1 << PortDescriptor.IdShift | WIRED);
            b = new P(this, 1, 2 << PortDescriptor.IdShift | WIRED);
            frame = new Frame.Base(this, 1, 3 << PortDescriptor.IdShift);
            m = new P(this, 2, 4 << PortDescriptor.IdShift | PortDescriptor.Wired);
        }
        protected void rtEnumeratePorts(PortList pl) { pl.add(a); pl.add(b); pl.add(m); }
        protected int rtGetCapsuleRoleCount() { return roles.length; }
        protected CapsuleRole rtGetCapsuleRole(int id) { return roles[id]; }
        protected int rtGetConnectorCount(int roleId) { return 1; }
        protected int rtGetConnectorCardinality(int roleId, int relay) { return roleId == 4 ? 3 : 1; }
        protected BindingEnd rtFollowOutV(int roleId, int relay, int flat) {
            return roleId == 2 ? new BindingEnd(a, flat) : roleId == 3 ? new BindingEnd(b, flat) : roleId == 5 ? new BindingEnd(m, flat) : null;
        }
        protected void rtBehavior(int signal, int port, int state) {
            if (port == 0) {
                try {
                    Capsule s = frame.incarnationAt(roles[mode == 3 ? 1 : 0], 0);
                    if (mode == 6) frame.plugIn(roles[2], s);
                    if (mode >= 5) frame.plugIn(roles[5], s, 1);
                    if (mode >= 4) {
                        try { frame.plugIn(roles[mode == 4 ? 4 : 5], s); } catch (IncompatibleClassException e) { seen.add("fail"); }
                    }
                    if (mode != 6) frame.plugIn(roles[2], s);
                    if (mode == 2) frame.plugIn(roles[3], s);
                    if (mode == 3) ((Shell) s).frame.incarnate(Shell.inner);
                } catch (Exception e) {
                    seen.add(e.toString());
                }
                return;
            }
            String host = port == 1 ? "A" : "B";
            if (signal == 1) {
                seen.add(host + "+");
                bound++;
                (port == 1 ? a : b).ping(port).send();
            } else if (signal == P.rti_ping) {
                seen.add(host + rtGetMsgData());
                frame.unplug(roles[1 + bound]);
            } else {
                seen.add(host + "-");
                if (--bound == 0) rtGetController().getApplication().abort();
                else frame.unplug(roles[1 + bound]);
            }
        }
    }

    /** Runs Top in the given mode on its own thread, for at most 5 s, and returns what was seen. */
    static List<String> run(int m) throws InterruptedException {
        seen.clear();
        mode = m;
        Application app = new Application();
        Thread t = new Thread(() -> app.run(new String[] {PKG + "Top"}));
        t.start();
        t.join(5000);
        if (t.isAlive()) {
            app.abort(new Controller("test")); // from another controller, so the waiting thread wakes
            t.join(5000);
        }
        return new ArrayList<>(seen);
    }

    @Test
    void plugInBindsBothWaysAndUnplugUnbinds() throws Exception {
        assertEquals(List.of("S+1", "A+", "ping1@1", "A10", "S-1", "A-"), run(1));
    }

    /**
     * B unplugs first: it must unbind its own slot (S-2), not A's. The unbindings are told ahead of
     * B's queued answer, and the last one ends the model.
     */
    @Test
    void unplugOfSecondHostLeavesFirstBound() throws Exception {
        assertEquals(List.of("S+1", "A+", "S+2", "B+", "ping1@1", "ping2@2", "A10", "S-2", "B-", "S-1", "A-"),
                     run(2));
    }

    /** The Shell's inner Server is incarnated after plugging, and is bound out through the relay. */
    @Test
    void partIncarnatedAfterPlugInIsBoundToHost() throws Exception {
        assertEquals(List.of("A+", "S+1", "ping1@1", "A10", "S-1", "A-"), run(3));
    }

    /** slotC wants 3 of the 2 free slots; the slots it claimed must be released for slotA. */
    @Test
    void plugInFitsAfterFailedOne() throws Exception {
        assertEquals(List.of("fail", "S+1", "A+", "ping1@1", "A10", "S-1", "A-"), run(4));
    }

    /** slotM[1] is plugged, then slotM again is refused: slotM[1] keeps its slot, and slotA gets the other. */
    @Test
    void refusedSecondPlugInKeepsTheFirst() throws Exception {
        assertEquals(List.of("fail", "S+1", "S+2", "A+", "ping1@2", "A10", "S-2", "A-"), run(5));
    }

    /** slotA, then slotM[1], then slotM again refused: slotA's slot stays, so unplugging slotA unbinds it. */
    @Test
    void refusedPlugInKeepsOtherRolesSlots() throws Exception {
        assertEquals(List.of("fail", "S+1", "A+", "S+2", "ping1@1", "A10", "S-1", "A-"), run(6));
    }
}
