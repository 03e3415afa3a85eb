/*
 * Checks invoke within one controller and models that span two controllers. The second test then
 * confirms the worker thread has stopped and the w2 name is gone. The cross-destroy model is only
 * checked for completing all five rounds.
 */
package com.bravoria.rosert;

import static com.bravoria.rosert.ServiceModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/** Invoke, and several controllers. */
class ThreadsTest {
    @Test
    void invokeWithReplyAndRecursiveInvoke() throws Exception {
        assertEquals(List.of("echo i@0 invoked", "4 i!", "echo j@0 invoked", "1 j!", "RecursiveInvokeException", "~Echo", "~InvokeTop"),
                     run(InvokeTop.class));
    }

    @Test
    void partOnAnotherController() throws Exception {
        assertEquals(List.of("true false true", "null", "init x Echo other", "CrossThreadInvokeException", "echo z@0", "ack z!",
                             "~Echo other", "~ControllerTop"), run(ControllerTop.class));
        // worker was set when Echo ran off the app thread; aborting c2 should let its thread end.
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertNull(app.logicalControllerFind("w2"));
    }

    @Test
    void twoControllersDestroyEachOthersPartsAtOnce() throws Exception {
        // Only completion is asserted, because the interleaving of the two controllers varies
        // between runs.
        assertTrue(run(CrossDestroyTop.class).contains("rounds 5"));
    }
}
