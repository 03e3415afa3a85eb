/*
 * Runs the timer, log, frame and unwired-port models through ServiceModels.run and compares each
 * returned trace with an expected list. For the log model, it compares captured standard output
 * instead. Only the timer test leaves part of its order free, because timing decides it.
 */
package com.bravoria.rosert;

import static com.bravoria.rosert.ServiceModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Timers, log, frame, unwired ports. */
class ServicesTest {
    @Test
    void timers() throws Exception {
        List<String> got = run(TimerTop.class);
        assertEquals("true false", got.get(0));
        // The first record comes from init; the rest depend on timer timing, so they are sorted
        // before comparison.
        assertEquals(List.of("at", "every true true false", "in -1 false", "~TimerTop"), got.subList(1, got.size()).stream().sorted().toList());
    }

    @Test
    void logOnStandardOutput() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Redirects standard output into a buffer with autoflush, so the log port's output is
        // captured.
        System.setOut(new PrintStream(bytes, true));
        try {
            run(LogTop.class);
        } finally {
            // Restores the real output even if the run fails.
            System.setOut(out);
        }
        // Tabs and newlines here come from tab, cr and crtab; the text logged while closed is
        // absent.
        assertEquals("a 1\ttrue\nc\n2\n\t\t3-1\n\t4.5\n", bytes.toString());
    }

    @Test
    void incarnateAndDestroyOptionalParts() throws Exception {
        // Synchronous records come first. The msg records sent by each part's init arrive after
        // them, followed by the final destroys.
        assertEquals(List.of("init d0 Echo", "init d1 Echo2", "FullException", "IllegalArgumentException", "2 Echo2", "~Echo", "null",
                             "~Echo2", "Echo2", "~Echo2", "msg d0@0", "msg d1@1", "~Echo", "~FrameTop"), run(FrameTop.class));
    }

    @Test
    void unwiredPorts() throws Exception {
        assertEquals(List.of("true false", "true 2", "false lay:n", "true", "SAP true n", "SPP true n",
                             "a rtBound 0", "s rtBound 0", "b rtBound 0", "s rtBound 1", "y rtBound 0", "x rtBound 0",
                             "s msg 0 hi", "a ack 0 hi!", "false", "false true", "b rtUnbound 0", "a rtUnbound 0",
                             "s rtUnbound 0", "b rtBound 0", "s rtBound 0", "~UnwiredTop"), run(UnwiredTop.class));
    }
}
