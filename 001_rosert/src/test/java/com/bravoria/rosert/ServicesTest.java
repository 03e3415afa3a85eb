package com.bravoria.rosert;

import static com.bravoria.rosert.ServiceModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import org.junit.jupiter.api.Test;

/** R5 timers, R6 log, R7 frame, R8 unwired ports. */
class ServicesTest {
    @Test
    void r5Timers() throws Exception {
        List<String> got = run(Top5.class);
        assertEquals("true false", got.get(0));
        assertEquals(List.of("at", "every true true false", "in -1 false", "~Top5"), got.subList(1, got.size()).stream().sorted().toList());
    }

    @Test
    void r6LogOnStandardOutput() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            run(Top6.class);
        } finally {
            System.setOut(out);
        }
        assertEquals("a 1\ttrue\nc\n2\n\t\t3-1\n\t4.5\n", bytes.toString());
    }

    @Test
    void r7IncarnateAndDestroyOptionalParts() throws Exception {
        assertEquals(List.of("init d0 Echo", "init d1 Echo2", "FullException", "IllegalArgumentException", "2 Echo2", "~Echo", "null",
                             "~Echo2", "Echo2", "~Echo2", "msg d0@0", "msg d1@1", "~Echo", "~Top7"), run(Top7.class));
    }

    @Test
    void r8UnwiredPorts() throws Exception {
        assertEquals(List.of("true false", "true 2", "false lay:n", "true", "SAP true n", "SPP true n",
                             "a rtBound 0", "s rtBound 0", "b rtBound 0", "s rtBound 1", "y rtBound 0", "x rtBound 0",
                             "s msg 0 hi", "a ack 0 hi!", "false", "false true", "b rtUnbound 0", "a rtUnbound 0",
                             "s rtUnbound 0", "b rtBound 0", "s rtBound 0", "~Top8"), run(Top8.class));
    }
}
