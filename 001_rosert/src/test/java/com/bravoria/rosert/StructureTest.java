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
    void r11HierarchicalStatesHistoryEntryExit() throws Exception {
        assertEquals(List.of("+A", "+A1", "next in A1", "-A1", "+A2", "out in A2", "-A2", "-A", "+B",
                             "back in B", "-B", "+A", "+A2", "~Top11"), run(Top11.class));
    }

    @Test
    void r12ForwardCurrentMessage() throws Exception {
        assertEquals(List.of("IllegalForwardException", "p msg c0", "echo c0@0", "q ack c0!", "ack c0!", "~EchoQ", "~Cli", "~Top12"),
                     run(Top12.class));
    }

    @Test
    void r14AbortDestroysTheTreeChildrenFirst() throws Exception {
        assertEquals(List.of("~Srv", "~Box", "~Cli", "~Cli", "~Top14"), run(Top14.class));
    }
}
