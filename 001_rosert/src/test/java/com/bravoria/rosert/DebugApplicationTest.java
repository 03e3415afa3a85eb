package com.bravoria.rosert;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DebugApplicationTest {
    static volatile String detached;

    /** Starts two worker controllers, aborts the first and asks which ones the application still knows. */
    public static class Top extends Capsule {
        protected void rtBehavior(int signal, int port, int state) {
            DebugApplication app = (DebugApplication) rtGetController().getApplication();
            Controller w1 = new Controller(app, "w1"), w2 = new Controller(app, "w2");
            new RTThread(w1, Thread.NORM_PRIORITY);
            new RTThread(w2, Thread.NORM_PRIORITY);
            w1.abort(rtGetController());
            try {
                // an unknown controller counts as detached; a known one here is attached
                detached = app.isControllerDetached(w1) + " " + app.isControllerDetached(w2);
            } catch (Application.InvalidControllerException e) {
                detached = e.toString();
            }
            w2.abort(rtGetController());
            app.abort();
        }
    }

    @Test
    void abortForgetsThatControllerOnly() throws Exception {
        Thread app = new Thread(() -> DebugApplication.main(new String[] { "com.bravoria.rosert.DebugApplicationTest$Top" }));
        app.start();
        app.join(10000);
        assertFalse(app.isAlive());
        assertEquals("true false", detached);
    }
}
