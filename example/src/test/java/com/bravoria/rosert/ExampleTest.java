/*
 * Runs the example through Application.main and DebugApplication.main and compares the exact text
 * printed on one standard stream: two rounds with the parts destroyed before Top, identical output
 * with and without the debug launcher, and the three start errors on System.err.
 */
package com.bravoria.rosert;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import org.junit.jupiter.api.Test;

/** The example model started through Application as a user starts it, and the start's three mistakes. */
class ExampleTest {
    /** Runs Application.main (bounded) and returns what it printed on System.err or System.out. */
    private static String run(boolean err, String... args) {
        return run(err, false, args);
    }

    /**
     * Swaps System.err or System.out for a buffer and restores it in finally, even when main
     * throws or the 20-second preemptive timeout fails the test; main runs on the timeout's own
     * thread and still prints into the swapped stream.
     */
    private static String run(boolean err, boolean debug, String... args) {
        PrintStream old = err ? System.err : System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buf, true);
        if (err) System.setErr(capture); else System.setOut(capture);
        try {
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
                if (debug) DebugApplication.main(args); else Application.main(args);
            });
        } finally {
            if (err) System.setErr(old); else System.setOut(old);
        }
        return buf.toString();
    }

    @Test
    void exampleRunsItsRoundsThenDestroysChildrenFirst() {
        assertEquals("round 1 of 2: ping 1, pong 10\nround 2 of 2: ping 2, pong 20\n"
                + "Ponger destroyed\nPinger destroyed after 2 rounds\nTop destroyed\n", run(false, "example.Top", "2"));
    }

    @Test
    void debugApplicationWithoutObserverRunsAtOnce() {
        assertEquals(run(false, "example.Top", "1"), run(false, true, "example.Top", "1"));
    }

    @Test
    void startMistakesAreReported() {
        assertEquals("Usage: com.bravoria.rosert.Application TopCapsuleClass [args]\n", run(true));
        assertEquals("Can't find class example.Nope\n", run(true, "example.Nope"));
        assertEquals("java.lang.String is not a capsule class\n", run(true, "java.lang.String"));
    }
}
