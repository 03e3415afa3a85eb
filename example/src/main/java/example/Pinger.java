/*
 * Plays a given number of ping-pong rounds and then aborts the application. The initial transition
 * reads the round count from the first application argument, default 3, and enters waiting; the
 * rtBound notification on pp starts the timer, each timeout sends ping(round) and moves to
 * pinging, and each pong logs the round and returns to waiting, restarting the timer until the
 * last round. round counts the pings sent, which rtDestroy reports.
 */
package example;

import com.bravoria.rosert.*;

/** Part that plays the rounds: a timeout sends ping(n), the pong ends the round; after the last one it aborts the application. */
public class Pinger extends Capsule {
    static final int P_pp = 1, P_timer = 2, P_log = 3;         // port ids; 0 is the control port
    static final int S_TOP = 1, S_waiting = 2, S_pinging = 3;   // states; 1 is TOP
    protected PingPong.Base pp;
    protected Timing.Base timer;
    protected Log.Base log;
    private int rounds, round;

    protected void rtPreparePorts() {
        // pp is the only wired port and the only NotificationEnabled one; the behavior expects its
        // rtBound in waiting.
        pp    = new PingPong.Base(this, 1, (P_pp << PortDescriptor.IdShift) | PortDescriptor.Wired
                                  | PortDescriptor.NotificationEnabled | PortDescriptor.VisibilityPublic);
        timer = new Timing.Base(this, 1, P_timer << PortDescriptor.IdShift);
        log   = new Log.Base(this, 1, P_log << PortDescriptor.IdShift);
    }
    protected void rtEnumeratePorts(PortList pl) { pl.add(pp); pl.add(timer); pl.add(log); }
    protected String rtGetPortName(int id) {
        switch (id) { case P_pp: return "pp"; case P_timer: return "timer"; case P_log: return "log"; }
        return super.rtGetPortName(id);
    }
    protected int rtGetRelayCount() { return 1; }
    protected int rtGetRelayCardinality(int relay) { return relay == 0 ? 1 : 0; }
    /**
     * Relay 0 resolves to pp itself, so Top's connector, following into pinger's relay 0, ends on
     * this port.
     */
    protected BindingEnd rtFollowInV(int relay, int index) { return relay == 0 ? new BindingEnd(pp, index) : null; }
    protected String rtGetRelayName(int relay) { return relay == 0 ? "pp" : super.rtGetRelayName(relay); }
    protected ProtocolRole.Descriptor rtGetRelayProtocol(int relay) { return relay == 0 ? PingPong.Base.rtDescriptor : null; }

    protected int rtGetStateCount() { return 3; }
    protected int rtGetStateDepth() { return 1; }
    protected void rtDescribeBehavior(BehaviorInfo info) {
        super.rtDescribeBehavior(info);
        info.includeState(S_waiting, "waiting", S_TOP);
        info.includeState(S_pinging, "pinging", S_TOP);
    }
    protected void rtDestroy() { log.log("Pinger destroyed after " + round + " rounds"); }

    protected void rtBehavior(int signal, int port, int state) {
        if (port == 0 && signal == 1) {                 // initial transition, then the history probes of the states
            if (state == S_TOP) {
                Application app = rtGetController().getApplication();
                // A non-numeric argument makes Integer.parseInt throw. With rounds 0 or less one
                // round is still played: the first pong finds round 1 not below rounds and aborts.
                rounds = app.getArgCount() > 0 ? Integer.parseInt(app.getArgString(0)) : 3;
                rtEnterState(S_waiting);
            }
            return;
        }
        if (state == S_waiting && port == P_pp && signal == RootProtocolRole.rti_rtBound) {
            timer.informIn(100);
            return;
        }
        if (state == S_waiting && port == P_timer && signal == Timing.Base.rti_timeout) {
            pp.ping(Integer.valueOf(++round)).send();
            rtExitState(); rtEnterState(S_pinging);
            return;
        }
        if (state == S_pinging && port == P_pp && signal == PingPong.Base.rti_pong) {
            log.log("round " + round + " of " + rounds + ": ping " + round + ", pong " + rtGetMsgData());
            rtExitState(); rtEnterState(S_waiting);
            // For rounds 2: pong 10 logs round 1 of 2 and restarts the timer; pong 20 logs round 2
            // of 2 and aborts, the output ExampleTest expects.
            if (round < rounds) timer.informIn(100);
            else rtGetController().getApplication().abort();
            return;
        }
        rtUnexpectedMessage();
    }
}
