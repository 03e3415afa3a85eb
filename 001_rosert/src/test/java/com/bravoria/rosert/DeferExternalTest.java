/*
 * Runs two models under Application on daemon threads, sharing results with the test through
 * static fields. Deferrer drives itself with zero-delay timers on three Timing ports: each
 * message's data is appended to seen, and a step counter decides whether it is deferred, recalled
 * or purged, so the final order of seen shows which deferred messages came back and when. Raised
 * checks that External ports raised from the test thread deliver every event, with the model
 * enabling each port again as its event arrives and counting them in got.
 */
package com.bravoria.rosert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class DeferExternalTest {
    static final List<String> seen = new ArrayList<>();
    static volatile Raised raised;
    static int got;

    /** Defers a (t1) and b (t2), recalls b (the last deferred), defers c, then recalls all of t2 and purges t1. */
    public static class Deferrer extends Capsule {
        Timing.Base t1, t2, t3;
        int n;
        protected void rtPreparePorts() {
            // The id sits above PortDescriptor.IdShift; ids 1 to 3 keep the three timers apart,
            // while port 0 in rtBehavior is the initial call.
            t1 = new Timing.Base(this, 1, 1 << PortDescriptor.IdShift);
            t2 = new Timing.Base(this, 1, 2 << PortDescriptor.IdShift);
            t3 = new Timing.Base(this, 1, 3 << PortDescriptor.IdShift);
        }
        protected void rtEnumeratePorts(PortList pl) { pl.add(t1); pl.add(t2); pl.add(t3); }
        void defer() {
            // Rethrown unchecked so defer can be called from the switch with no throws clause.
            try { rtDeferMessage(); } catch (DeferralException e) { throw new AssertionError(e); }
        }
        protected void rtBehavior(int signal, int port, int state) {
            if (port == 0) { t1.informIn(0, "a"); return; }
            seen.add((String) rtGetMsgData());
            // Trace: a deferred, b deferred, r recalls b which is delivered again, c sent, c
            // deferred at s, then at the sixth step recallAll on t2 brings back c and purge on t1
            // drops a, which is never seen again.
            switch (++n) {
            case 1: defer(); t2.informIn(0, "b"); break;
            case 2: defer(); t3.informIn(0, "r"); break;
            case 3: seen.add("recall " + t2.recall()); break;
            case 4: t2.informIn(0, "c"); break;
            case 5: defer(); t3.informIn(0, "s"); break;
            // end comes 50 ms later, so the recalled c arrives first and falls into default
            // without aborting.
            case 6: seen.add("recallAll " + t2.recallAll() + " purge " + t1.purge()); t3.informIn(50, "end"); break;
            default: if ("end".equals(rtGetMsgData())) rtGetController().getApplication().abort();
            }
        }
    }

    /** Counts the events of several external ports; each is enabled again when its event arrives. */
    public static class Raised extends Capsule {
        /**
         * LIMIT is 5, the id of the timer port one past the external ports 1 to 4; e has PORTS + 1
         * slots so a port id indexes it directly and e[0] stays unused.
         */
        static final int N = 200000, PORTS = 4, LIMIT = PORTS + 1;
        final External.Base[] e = new External.Base[PORTS + 1];
        Timing.Base limit;
        protected void rtPreparePorts() {
            for (int p = 1; p <= PORTS; p++) e[p] = new External.Base(this, 1, p << PortDescriptor.IdShift);
            limit = new Timing.Base(this, 1, LIMIT << PortDescriptor.IdShift);
        }
        protected void rtEnumeratePorts(PortList pl) {
            for (int p = 1; p <= PORTS; p++) pl.add(e[p]);
            pl.add(limit);
        }
        protected void rtBehavior(int signal, int port, int state) {
            if (port == 0) {
                // A 30 s safety timer: if fewer than N events arrive, the timeout aborts the model
                // and the count assertion fails.
                limit.informIn(30000);
                for (int p = 1; p <= PORTS; p++) e[p].enable();
                // Published only after every port is enabled, so the test never raises a port
                // before its first enable.
                raised = this;
            }
            else if (port == LIMIT || ++got == N) rtGetController().getApplication().abort();
            else e[port].enable();
        }
    }

    /**
     * Each model gets a daemon thread so a hung one cannot keep the JVM alive.
     */
    static Thread start(String top) {
        Thread t = new Thread(() -> new Application().run(new String[] {"com.bravoria.rosert.DeferExternalTest$" + top}));
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Test
    void recallTheLastThenDeferThenRecallAllAndPurge() throws InterruptedException {
        Thread t = start("Deferrer");
        t.join(10000);
        assertFalse(t.isAlive());
        assertEquals(List.of("a", "b", "r", "recall true", "b", "c", "s", "recallAll 1 purge 1", "c", "end"), seen);
    }

    @Test
    void everyEventRaisedFromAnotherThreadArrives() throws InterruptedException {
        Thread t = start("Raised");
        // One deadline bounds both the wait for the model to start and the raising loop.
        long end = System.currentTimeMillis() + 30000;
        while (raised == null && System.currentTimeMillis() < end) Thread.sleep(1);
        // Raised over and over, while the model enables each port again in its handler: only a
        // raise that returns 1 has sent an event.
        for (int k = 0; k < Raised.N && System.currentTimeMillis() < end; ) {
            // Ports are raised in turn, 1 to 4, and the k < N check stops the loop at exactly N
            // counted raises.
            for (int p = 1; p <= Raised.PORTS && k < Raised.N; p++) k += raised.e[p].raise();
        }
        // The join waits 35 s, longer than the model's 30 s limit timer, so the model's own abort
        // comes first.
        t.join(35000);
        assertFalse(t.isAlive());
        // got is written only on the model thread; the join above makes its final value visible
        // here.
        assertEquals(Raised.N, got);
    }
}
