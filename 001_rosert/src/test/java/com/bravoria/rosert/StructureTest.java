package com.bravoria.rosert;

import static com.bravoria.rosert.ServiceModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

/** R1 structure, R2 signals, R11 states, R12 forwarding, R14 abort. */
class StructureTest {
    @Test
    void r1PartsRelayAndReplicatedRole() throws Exception {
        assertEquals(List.of("echo c0@0", "echo c1@1", "ack c0!", "ack c1!", "~Srv", "~Box", "~Cli", "~Cli", "~Top1"), run(Top1.class));
    }

    @Test
    void r2SignalsWithDataAndBindingNotification() throws Exception {
        assertEquals(List.of("rtBound 0", "PortUnboundException", "IndexOutOfBoundsException", "1", "echo b@0", "ack 0 b!", "echo a@0",
                             "ack 0 a!", "~Echo", "rtUnbound 0", "~Top2"), run(Top2.class));
    }

    @Test
    void r3InvokeWithReplyAndRecursiveInvoke() throws Exception {
        assertEquals(List.of("echo i@0 invoked", "4 i!", "echo j@0 invoked", "1 j!", "RecursiveInvokeException", "~Echo", "~Top3"),
                     run(Top3.class));
    }

    @Test
    void r14AbortDestroysTheTreeChildrenFirst() throws Exception {
        assertEquals(List.of("~Srv", "~Box", "~Cli", "~Cli", "~Top14"), run(Top14.class));
    }
}
