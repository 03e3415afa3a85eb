/*
 * Runs a one-capsule model under Application on a daemon thread to check that uninstalling a
 * LayerConnector.Basic for a service nothing installed throws IllegalArgumentException. The
 * capsule stores the exception's simple class name in the static volatile field thrown, which the
 * test thread reads after join, then aborts the application so run returns.
 */
package com.bravoria.rosert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class ConnectorUninstallTest {
    static volatile String thrown;

    /** Uninstalls a connector for a service that has none installed, then ends the application. */
    public static class Top extends Capsule {
        protected void rtBehavior(int signal, int port, int state) {
            Application app = rtGetController().getApplication();
            try {
                new LayerConnector.Basic(app, "never").uninstall(rtGetController());
                // "nothing" tells a call that threw nothing apart from a behavior that never ran,
                // which leaves thrown null.
                thrown = "nothing";
            } catch (RuntimeException e) {
                thrown = e.getClass().getSimpleName();
            }
            // Without the abort, run would not return and the join below would time out.
            app.abort();
        }
    }

    @Test
    void uninstallOfAConnectorNeverInstalledIsRejected() throws InterruptedException {
        Thread t = new Thread(() -> new Application().run(new String[] {"com.bravoria.rosert.ConnectorUninstallTest$Top"}));
        // A daemon thread does not keep the JVM alive if the model hangs and the test fails.
        t.setDaemon(true);
        t.start();
        t.join(10000);
        assertFalse(t.isAlive());
        assertEquals("IllegalArgumentException", thrown);
    }
}
