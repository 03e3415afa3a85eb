/*
 * Answers each ping(n) on pp with a reply pong(n * 10), so ping 2 gives pong 20; its relay 0 is
 * pp, which is how Top's connector reaches it, and rtDestroy logs through log.
 */
package example;

import com.bravoria.rosert.*;

/** Part that answers each ping(n) with pong(n * 10). */
public class Ponger extends Capsule {
    static final int P_pp = 1, P_log = 2;
    protected PingPong.Conjugate pp;
    protected Log.Base log;

    protected void rtPreparePorts() {
        pp  = new PingPong.Conjugate(this, 1, (P_pp << PortDescriptor.IdShift) | PortDescriptor.Wired | PortDescriptor.VisibilityPublic);
        log = new Log.Base(this, 1, P_log << PortDescriptor.IdShift);
    }
    protected void rtEnumeratePorts(PortList pl) { pl.add(pp); pl.add(log); }
    protected String rtGetPortName(int id) { return id == P_pp ? "pp" : id == P_log ? "log" : super.rtGetPortName(id); }
    protected int rtGetRelayCount() { return 1; }
    protected int rtGetRelayCardinality(int relay) { return relay == 0 ? 1 : 0; }
    protected BindingEnd rtFollowInV(int relay, int index) { return relay == 0 ? new BindingEnd(pp, index) : null; }
    protected String rtGetRelayName(int relay) { return relay == 0 ? "pp" : super.rtGetRelayName(relay); }
    protected ProtocolRole.Descriptor rtGetRelayProtocol(int relay) { return relay == 0 ? PingPong.Conjugate.rtDescriptor : null; }
    protected void rtDestroy() { log.log("Ponger destroyed"); }

    protected void rtBehavior(int signal, int port, int state) {
        if (port == 0 && signal == 1) return;           // initial transition: nothing to do
        if (port == P_pp && signal == PingPong.Conjugate.rti_ping) {
            // The data is unboxed as an Integer, as Pinger sends it; a PortUnboundException from
            // reply() is caught, so that ping gets no pong.
            try { pp.pong(Integer.valueOf((Integer) rtGetMsgData() * 10)).reply(); } catch (PortUnboundException e) {}
            return;
        }
        rtUnexpectedMessage();
    }
}
