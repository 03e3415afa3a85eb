/*
 * Runs the structure, signal, state, forwarding and abort models and checks each full trace in
 * order. Destroy records end every list, parts before their container.
 */
package com.bravoria.rosert;

import static com.bravoria.rosert.ServiceModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

/** Structure, signals, states, forwarding, abort. */
class StructureTest {
    @Test
    void partsRelayAndReplicatedRole() throws Exception {
        // Both clients reach the inner Srv through Box's relay at their own index, and the acks
        // return along the same path.
        assertEquals(List.of("echo c0@0", "echo c1@1", "ack c0!", "ack c1!", "~Srv", "~Box", "~Cli", "~Cli", "~RelayTop"), run(RelayTop.class));
    }

    @Test
    void signalsWithDataAndBindingNotification() throws Exception {
        // High-priority b is handled before a even though a was sent first.
        assertEquals(List.of("rtBound 0", "PortUnboundException", "IndexOutOfBoundsException", "1", "echo b@0", "ack 0 b!", "echo a@0",
                             "ack 0 a!", "~Echo", "rtUnbound 0", "~SignalTop"), run(SignalTop.class));
    }

    @Test
    void hierarchicalStatesHistoryEntryExit() throws Exception {
        // History restores A2 on re-entering A.
        assertEquals(List.of("+A", "+A1", "next in A1", "-A1", "+A2", "out in A2", "-A2", "-A", "+B",
                             "back in B", "-B", "+A", "+A2", "~StateTop"), run(StateTop.class));
    }

    @Test
    void forwardCurrentMessage() throws Exception {
        // The forward outside a handler fails first; then msg and ack each cross between the P and
        // Q ports.
        assertEquals(List.of("IllegalForwardException", "p msg c0", "echo c0@0", "q ack c0!", "ack c0!", "~EchoQ", "~Cli", "~ForwardTop"),
                     run(ForwardTop.class));
    }

    @Test
    void abortDestroysTheTreeChildrenFirst() throws Exception {
        // Teardown goes children first: Srv before Box, the Cli parts, then the top.
        assertEquals(List.of("~Srv", "~Box", "~Cli", "~Cli", "~AbortTop"), run(AbortTop.class));
    }
}
