package com.bravoria.rosert;

import static com.bravoria.rosert.ServiceModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/** R3 invoke, R10 several controllers. */
class ThreadsTest {
    @Test
    void r3InvokeWithReplyAndRecursiveInvoke() throws Exception {
        assertEquals(List.of("echo i@0 invoked", "4 i!", "echo j@0 invoked", "1 j!", "RecursiveInvokeException", "~Echo", "~Top3"),
                     run(Top3.class));
    }

    @Test
    void r10PartOnAnotherController() throws Exception {
        assertEquals(List.of("true false true", "null", "init x Echo other", "CrossThreadInvokeException", "echo z@0", "ack z!",
                             "~Echo other", "~Top10"), run(Top10.class));
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertNull(app.logicalControllerFind("w2"));
    }

    @Test
    void r10TwoControllersDestroyEachOthersPartsAtOnce() throws Exception {
        assertTrue(run(Top10b.class).contains("rounds 5"));
    }
}
