/*
 * Builds the example's structure: parts pinger (role 0) and ponger (role 1), each with one
 * connector of cardinality 1, joined so that what either sends on its relay 0 is followed into the
 * other's relay 0. Beyond its initial transition it has no behavior of its own, and it logs its
 * destruction on log.
 */
package example;

import com.bravoria.rosert.*;

/**
 * Top capsule of the example: two fixed parts, pinger and ponger, joined by one PingPong connector.
 * Run it with {@code java com.bravoria.rosert.Application example.Top [rounds]} (3 rounds by default).
 */
public class Top extends Capsule {
    static final CapsuleRole pinger = new CapsuleRole("example.Pinger", 1, (0 << CapsuleRole.IdShift) | CapsuleRole.KindFixed);
    static final CapsuleRole ponger = new CapsuleRole("example.Ponger", 1, (1 << CapsuleRole.IdShift) | CapsuleRole.KindFixed);
    static final int P_log = 1;
    protected Log.Base log;

    protected void rtPreparePorts() { log = new Log.Base(this, 1, P_log << PortDescriptor.IdShift); }
    protected void rtEnumeratePorts(PortList pl) { pl.add(log); }
    protected String rtGetPortName(int id) { return id == P_log ? "log" : super.rtGetPortName(id); }

    protected int rtGetCapsuleRoleCount() { return 2; }
    protected CapsuleRole rtGetCapsuleRole(int id) { return id == 0 ? pinger : id == 1 ? ponger : null; }
    protected String rtGetCapsuleRoleName(int id) { return id == 0 ? "pinger" : id == 1 ? "ponger" : super.rtGetCapsuleRoleName(id); }
    protected int rtGetConnectorCount(int roleId) { return roleId == 0 || roleId == 1 ? 1 : 0; }
    protected int rtGetConnectorCardinality(int roleId, int relay) { return (roleId == 0 || roleId == 1) && relay == 0 ? 1 : 0; }
    /**
     * Role 0 relay 0 leads into ponger's relay 0 and role 1 relay 0 into pinger's, so both
     * directions of pp are routed; any other pair gives null.
     */
    protected BindingEnd rtFollowOutV(int roleId, int relay, int flat) {
        if (relay == 0 && roleId == 0) return rtFollowIn(ponger, 0, flat);
        if (relay == 0 && roleId == 1) return rtFollowIn(pinger, 0, flat);
        return null;
    }

    protected void rtDestroy() { log.log("Top destroyed"); }
    protected void rtBehavior(int signal, int port, int state) {
        if (port == 0 && signal == 1) return;           // initial transition: the parts do the work
        rtUnexpectedMessage();
    }
}
