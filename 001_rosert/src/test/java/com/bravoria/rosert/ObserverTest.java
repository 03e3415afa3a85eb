/*
 * Black-box tests of DebugApplication's observers. start runs the model on its own thread with
 * -obslisten on a free port, and connect opens a socket whose daemon reader thread appends every
 * received char to seen. send writes text, and await polls seen for expected text past a position
 * and returns the position after it, so a chain of awaits also checks order. Command-line tests
 * drive the text prompt; toolset tests send length-prefixed FUNC_ frames through frame and request
 * and read back single-digit result codes. The last two tests use Observer.Decoder and
 * ObserverWriter directly. end closes the socket and requires the application to have stopped, so
 * each session ends with exit.
 */
package com.bravoria.rosert;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The command-line and toolset observers of DebugApplication, over a real socket. */
class ObserverTest {
    /** Top capsule: states TOP > idle/busy, a 50 ms timer, a log port, an attribute and 2 workers. */
    public static class Blinker extends Capsule {
        /**
         * Two fixed Worker incarnations, listed by info as "worker [2]".
         */
        static final CapsuleRole worker = new CapsuleRole("com.bravoria.rosert.ObserverTest$Worker", 2, CapsuleRole.KindFixed);
        Timing.Base timer;
        Log.Base log;
        int count;
        /**
         * Port ids 1 and 2 are what rtGetPortName maps to timer and log; info lists the ends from
         * index 0, so timer appears there as 0.
         */
        protected void rtPreparePorts() { timer = new Timing.Base(this, 1, 1 << 9); log = new Log.Base(this, 1, 2 << 9); }
        protected void rtEnumeratePorts(PortList l) { l.add(timer); l.add(log); }
        protected String rtGetPortName(int id) { return id == 1 ? "timer" : id == 2 ? "log" : super.rtGetPortName(id); }
        protected int rtGetCapsuleRoleCount() { return 1; }
        protected CapsuleRole rtGetCapsuleRole(int id) { return id == 0 ? worker : null; }
        protected String rtGetCapsuleRoleName(int id) { return id == 0 ? "worker" : super.rtGetCapsuleRoleName(id); }
        /**
         * Three states: 1 is left to the superclass description, and idle and busy are numbered 2
         * and 3, the numbers rtBehavior enters and the toolset names TOP:idle and TOP:busy.
         */
        protected int rtGetStateCount() { return 3; }
        protected int rtGetStateDepth() { return 1; }
        protected void rtDescribeBehavior(BehaviorInfo i) { super.rtDescribeBehavior(i); i.includeState(2, "idle", 1); i.includeState(3, "busy", 1); }
        /**
         * Assigning back the returned value lets a toolset setVar change count, as the later "int
         * 100" update shows.
         */
        protected void rtEnumerateAttributes(AttributeList a, ExtendedAttributeList e) { count = a.add("count", count); }
        protected void rtBehavior(int signal, int port, int state) {
            if (port == 0) {                        // initial transition, then history probes
                // Only the initial call enters idle and starts the 50 ms periodic timer that
                // drives every later call.
                if (state == 1) { rtEnterState(2); timer.informEvery(50); }
                return;
            }
            // Each tick flips the state: from idle (2) the chain is toBusy and goes to busy (3),
            // otherwise toIdle back to 2; the toolset Chain daemon watches ":TOP:idle" with
            // toBusy.
            rtChainBegin(state, state == 2 ? "toBusy" : "toIdle");
            // The order exit, transition begin, action, transition end, enter is the sequence the
            // observer's state and chain reports follow.
            rtExitState();
            rtTransitionBegin();
            // count is incremented first, so the first tick logs "tick 1"; cr ends the line, seen
            // as CR LF on the socket.
            log.log("tick " + ++count);
            log.cr();
            rtTransitionEnd();
            rtEnterState(state == 2 ? 3 : 2);
        }
    }

    public static class Worker extends Capsule {
        /**
         * Has no behavior; it exists only to occupy the worker role.
         */
        protected void rtBehavior(int signal, int port, int state) {}
    }

    /** Sends msg("a") to its Echo part, then invokes it with msg("i") while "a" is still queued. */
    public static class Invoker extends ServiceModels.M {
        static final CapsuleRole[] R = { ServiceModels.role(ServiceModels.Echo.class, 1, 0, CapsuleRole.KindFixed) };
        CapsuleRole[] roles() { return R; }
        /**
         * Every outward binding resolves to p at the same flat index.
         */
        protected BindingEnd rtFollowOutV(int role, int r, int flat) { return new BindingEnd(p, flat); }
        /**
         * "a" is queued by send, then "i" is invoked while "a" still waits in the queue.
         */
        void init(Object data) throws Exception { p.msg("a").sendAt(0); p.msg("i").invokeAt(0); }
    }

    private Thread app;
    private Socket socket;
    /**
     * A StringBuffer, because the reader thread appends while the test thread searches it.
     */
    private final StringBuffer seen = new StringBuffer();

    private int start() throws Exception { return start(Blinker.class); }

    /** Starts the model under DebugApplication listening on a free port and connects to it. */
    private int start(Class<?> top) throws Exception {
        int port;
        // Port 0 asks the OS for a free port, closed again at once so the application can listen
        // there; the application may bind later, which is why connect retries.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        String[] args = { top.getName(), "-obslisten=" + port };
        app = new Thread(() -> DebugApplication.main(args));
        app.start();
        connect(port);
        return port;
    }

    private void connect(int port) throws Exception {
        // Reset for a reconnection: seen is cleared, so positions in a new session start at 0.
        if (socket != null) socket.close();
        socket = null;
        seen.setLength(0);
        // Retries every 50 ms; each failed attempt checks that the 10 s deadline has not passed.
        for (long end = System.currentTimeMillis() + 10000; socket == null || socket.isClosed(); Thread.sleep(50)) {
            try { socket = new Socket("127.0.0.1", port); } catch (java.io.IOException e) { assertTrue(System.currentTimeMillis() < end); }
        }
        InputStream in = socket.getInputStream();
        Thread reader = new Thread(() -> {
            // End of stream or a read error both append "<EOF>", which tests await as proof that
            // the session closed.
            try { for (int c; (c = in.read()) >= 0; ) seen.append((char) c); } catch (java.io.IOException e) {}
            seen.append("<EOF>");
        });
        // A reader blocked in read must not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    private void send(String s) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write(s.getBytes());
        out.flush();
    }

    /** Waits until text has arrived after position from; returns the position after it. */
    private int await(int from, String text) throws Exception {
        // Polls every 20 ms; on timeout the message shows at most the last 3000 chars past from.
        for (long end = System.currentTimeMillis() + 10000; seen.indexOf(text, from) < 0; Thread.sleep(20))
            assertTrue(System.currentTimeMillis() < end, "no '" + text + "' in: " + seen.substring(Math.max(from, seen.length() - 3000)));
        // seen only grows, so indexOf finds the same first match the loop found.
        return seen.indexOf(text, from) + text.length();
    }

    @AfterEach
    void end() throws Exception {
        if (socket != null) socket.close();
        // Each test must end the application itself; this only waits for it and fails if it is
        // still running.
        if (app != null) {
            app.join(10000);
            assertFalse(app.isAlive(), "the application did not end");
        }
    }

    @Test
    void commandLineSession() throws Exception {
        int port = start();
        // A CR alone brings up the banner and the prompt.
        send("\r");
        int at = await(0, "Copyright");
        at = await(at, "RTS Debug ->");
        send("tasks\r");
        // tasks lists the index, the controller name main and its status.
        at = await(at, "0  main  \tattached");
        send("stats main\r");
        at = await(at, "  Total      \t");
        // "s" starts several command names and is rejected as ambiguous, while "xyz" matches none.
        send("s\r");
        at = await(at, "Error: The command 's' is ambiguous. Try 'help'.");
        send("xyz\r");
        at = await(at, "Error: The command 'xyz' is unknown. Try 'help'.");
        send("attach\r");
        at = await(at, "expecting: attach <taskName>");
        // A semicolon separates commands on one line; each command naming the unknown task prints
        // its own "No such task.", hence two awaits.
        send("detach zz;stats zz\r");
        at = await(at, "No such task.");
        at = await(at, "No such task.");
        // After continue the status is reported as running, and "tick 2" arriving shows the log
        // port's output reaching the socket.
        send("log stdout;log o;continue\r");
        at = await(at, "Current run status is running.");
        at = await(at, "tick 2\r\n");
        // /0 addresses the application capsule: its class is Blinker and its role name
        // application.
        send("log -stdout;info /0\r");
        at = await(at, "ClassName: com.bravoria.rosert.ObserverTest$Blinker\r\nRoleName : application\r\nState    : ");
        at = await(at, "End Ports:\r\n  0: timer (protected unregistered)");
        at = await(at, "Components:\r\n  0: worker [2]");
        at = await(at, "Attributes:\r\n  0: int count = ");
        send("sy\r");
        // sy prints the capsule tree: each level is indented by ". ", and each line shows role,
        // class, kind, state path and address.
        at = await(at, "root : com.bravoria.rosert.SuperCapsule (system,fixed) <:TOP:running> /\r\n");
        at = await(at, ". application : com.bravoria.rosert.ObserverTest$Blinker (optional) <:TOP:");
        at = await(at, ". . worker : com.bravoria.rosert.ObserverTest$Worker (fixed) <:TOP> /0/0.1\r\n");
        // Index 7 lies beyond the two worker incarnations.
        send("info /application/worker.7\r");
        at = await(at, "No such capsule.");
        // close ends only this session: the socket sees end of stream while the application keeps
        // running, so a second connect succeeds.
        send("close\r");
        await(at, "<EOF>");
        assertTrue(app.isAlive());

        connect(port);
        send("\n");
        // After continue, the prompt on a new session reads "*>", and after stop it reads "->"
        // again.
        at = await(0, "RTS Debug *>");
        send("stop\n");
        at = await(at, "RTS Debug ->");
        // exit ends the application as well as the connection, so end finds the thread finished.
        send("exit\n");
        await(at, "<EOF>");
    }

    @Test
    void commandLineKeepsSendersOverAnInvokedReply() throws Exception {
        start(Invoker.class);
        send("\r");
        int at = await(0, "RTS Debug ->");
        send("log c;continue\r");
        // The invoked reply "ack" is printed before the queued "a", yet the "from" line still
        // names the Invoker's port p as the sender of "a".
        at = await(at, "message:  ack\r\n");                  // the invoked reply to "i"
        at = await(at, "message:  msg\r\n    to    ");        // "a", sent before the invoke
        at = await(at, "\r\n    from  application(com.bravoria.rosert.ObserverTest$Invoker)[0]<TOP>.p[0]\r\n    data  (java.lang.String) a\r\n");
        send("exit\r");
        await(at, "<EOF>");
    }

    @Test
    void stdioSession() throws Exception {
        // System.in and System.out are replaced by pipes, which ObserverPipeStdio picks up because
        // it reads System.in and System.out on every call; finally restores them even if an
        // assertion fails.
        java.io.PrintStream out = System.out;
        InputStream in = System.in;
        java.io.PipedOutputStream keys = new java.io.PipedOutputStream();
        java.io.ByteArrayOutputStream screen = new java.io.ByteArrayOutputStream();
        try {
            System.setIn(new java.io.PipedInputStream(keys));
            // Autoflush makes each println reach screen at once for the polling loop below.
            System.setOut(new java.io.PrintStream(screen, true));
            app = new Thread(() -> DebugApplication.main(new String[] { "com.bravoria.rosert.ObserverTest$Blinker", "-obsstdio" }));
            app.start();
            // A leading newline starts the session, as the CR does over a socket.
            keys.write("\ntasks\n".getBytes());
            keys.flush();
            for (long end = System.currentTimeMillis() + 10000; !screen.toString().contains("attached\r\n\r\nRTS Debug *>"); Thread.sleep(20))
                assertTrue(System.currentTimeMillis() < end, screen.toString());
            keys.write("exit\n".getBytes());
            keys.flush();
            app.join(10000);
        } finally {
            // Closing keys ends the pipe's input, so a reader still waiting sees end of stream.
            keys.close();
            System.setOut(out);
            System.setIn(in);
        }
        assertTrue(screen.toString().contains("RTS Debug *>\r\n0  main  \tattached"), screen.toString());
    }

    /**
     * A string field is " STR ", its length, a space, then the chars; for example str("d 1") gives
     * " STR 3 d 1".
     */
    private static String str(String s) { return " STR " + s.length() + " " + s; }

    /** Sends a toolset request to daemon nr, with the daemon ID "d nr". */
    private void frame(String func, int nr, String... fields) throws Exception {
        // Example: frame("destroyDaemon", 2) builds a 34-char body "FUNC_destroyDaemon INT 2 STR 3
        // d 2" and sends "0034" before it.
        String body = "FUNC_" + func + " INT " + nr + str("d " + nr) + String.join("", fields);
        send(String.format("%04d", body.length()) + body);
    }

    /** Sends a toolset request and returns the result code it is answered with. */
    private int request(String func, int nr, String... fields) throws Exception {
        // Taking from before sending keeps an earlier answer for the same daemon from matching.
        int from = seen.length();
        frame(func, nr, fields);
        int at = await(from, "FUNC_resultCode INT " + nr + str("d " + nr) + " INT ");
        // Reads the one char after "INT ", so only codes 0 to 9 can be read.
        return seen.charAt(at) - '0';
    }

    @Test
    void toolsetSession() throws Exception {
        start();
        assertEquals(0, request("createDaemon", 1, str("type=Command;report=1")));
        await(0, "FUNC_evtRtsStatus INT 1 STR 0  INT 0 INT 0 INT 2 INT 1");
        assertEquals(0, request("createDaemon", 2, str("type=Frame")));
        assertEquals(0, request("addActor", 2, str("/0"), " INT 1"));
        await(0, "FUNC_evtPresence INT 2 STR 0  INT 0 INT 0 STR 2 /0 STR 0  STR 0 ");
        assertEquals(0, request("createDaemon", 3, str("type=FSM;haltEnabled=0")));
        assertEquals(0, request("addState", 3, str("/0"), str("TOP")));
        assertEquals(0, request("createDaemon", 4, str("type=Port")));
        assertEquals(0, request("addPort", 4, str("/0"), str("timer:0")));
        assertEquals(0, request("createDaemon", 5, str("type=MSC")));
        assertEquals(0, request("addActor", 5, str("/application"), " INT 1"));
        assertEquals(0, request("createDaemon", 6, str("type=Variable")));
        assertEquals(0, request("addVar", 6, str("/0"), str("count")));
        assertEquals(0, request("createDaemon", 7, str("type=State")));
        assertEquals(0, request("addState", 7, str("/0"), str("TOP:busy")));
        assertEquals(0, request("createDaemon", 8, str("type=Chain")));
        assertEquals(0, request("addChain", 8, str("/0"), str(":TOP:idle"), str("toBusy"), " INT 3"));
        // The run command starts the model; the events below are awaited from 0, so their presence
        // is checked but not their order.
        assertEquals(0, request("commandDaemon", 1, str("run")));
        await(0, "FUNC_evtRtsStatus INT 1 STR 0  INT 0 INT 0 INT 1 INT 0");
        await(0, "STR 2 /0 STR 0  STR 0 ");
        await(0, str("com.bravoria.rosert.ObserverTest$Blinker"));
        await(0, "FUNC_evtReference INT 2 STR 0  INT ");
        await(0, str("worker") + " INT 2");
        // The FSM daemon's history names the capsule, TOP and the state path TOP:idle.
        await(0, "FUNC_evtHistory INT 3 STR 0 " + str("/0") + str("TOP") + str("TOP:idle") + str("TOP:idle"));
        await(0, str("TOP:idle") + str("toBusy"));
        await(0, str("timer:0") + str("timeout") + str("General") + str(""));
        await(0, str("<system>") + str("<system>") + " INT 0 INT ");
        await(0, "FUNC_evtVariable INT 6 STR 0  INT 0 INT 0" + str("/0") + str("count"));
        await(0, "FUNC_evtMsgIn INT 7 STR 0  INT ");
        await(0, "FUNC_evtMsgIn INT 8 STR 0  INT ");
        // The value is written as a type name and a literal; the Variable daemon then reports the
        // new value.
        assertEquals(0, request("setVar", 6, str("count"), str("int 100")));
        await(0, str("count") + str("int 100"));
        assertEquals(0, request("getVar", 6, str("count")));
        assertEquals(0, request("delVar", 6, str("/0"), str("count")));
        // The injected message's signal, the word Panic and its data come back in a port event.
        assertEquals(0, request("injectMsg", 4, " INT 1", str("timeout"), str("Panic"), str("java.lang.Integer 5")));
        await(0, str("timeout") + str("Panic") + str("java.lang.Integer 5"));
        assertEquals(0, request("delPort", 4, str("/0"), str("timer")));
        assertEquals(0, request("delState", 3, str("/0"), str("TOP")));
        assertEquals(0, request("delChain", 8, str("/0"), str(":TOP:idle"), str("toBusy"), " INT 3"));
        assertEquals(0, request("updateDaemon", 2, str("report=No")));
        assertEquals(0, request("refreshDaemon", 2, str("")));
        assertEquals(0, request("delActor", 2, str("/0"), " INT 0"));
        assertEquals(0, request("destroyDaemon", 2));
        assertEquals(0, request("closeSession", 1));
        // from is taken before each command so the status match comes from the answer to it and
        // not from an earlier report.
        int from = seen.length();
        assertEquals(0, request("commandDaemon", 1, str("stop")));
        await(from, "INT 2 INT 0");
        from = seen.length();
        assertEquals(0, request("commandDaemon", 1, str("step")));
        await(from, "INT 1 INT 0");
        frame("commandDaemon", 1, str("exit"));       // its answer may be cut off by the end
        await(0, "<EOF>");
    }

    @Test
    void toolsetResultCodes() throws Exception {
        start();
        // The next request is still answered with 0, so the garbage does not break the framing.
        send("0x12");                                   // a header that is no length is dropped
        assertEquals(0, request("createDaemon", 1, str("type=Port")));
        assertEquals(3, request("createDaemon", 1, str("type=Port")));         // number in use
        assertEquals(3, request("addActor", 9, str("/0"), " INT 1"));          // no such daemon
        assertEquals(1, request("resultCode", 1));
        assertEquals(2, request("addActor", 1, str("/0")));                   // flag missing
        assertEquals(2, request("injectMsg", 1, " INT 1", str("timeout"), str("Urgent"), str("")));
        assertEquals(0, request("commandDaemon", 1, str("run")));
        // After run, the same daemon accepts the actor, and the Blinker class name appears in its
        // report.
        assertEquals(0, request("addActor", 1, str("/0"), " INT 1"));
        await(0, str("com.bravoria.rosert.ObserverTest$Blinker"));
        assertEquals(4, request("delActor", 1, str("/0/0.1"), " INT 0"));      // not watched
        // Each kind of bad argument has its own code: 5 for a port name or index, 6 for a state, 7
        // for a chain and 8 for addVar on this Port daemon.
        assertEquals(5, request("addPort", 1, str("/0"), str("nosuch")));
        assertEquals(5, request("addPort", 1, str("/0"), str("timer:x")));
        assertEquals(6, request("addState", 1, str("/0"), str("TOP:nosuch")));
        assertEquals(7, request("addChain", 1, str("/0"), str("TOP:idle"), str("toBusy"), " INT 4"));
        assertEquals(7, request("delChain", 1, str("/0"), str("TOP:idle"), str("toBusy"), " INT 0"));
        assertEquals(8, request("addVar", 1, str("/0"), str("count")));
        frame("commandDaemon", 1, str("exit"));       // its answer may be cut off by the end
        await(0, "<EOF>");
    }

    @Test
    void decoderFields() throws Exception {
        Observer.Decoder d = new Observer.Decoder() {
            // getStr is overridden here so that a string field can be read without an STR prefix.
            String getStr() throws Exception { consume(""); return lowGetStr(0); }
        };
        // The word "step" matches table entry 1, not the shorter "st", once the "FUNC_" prefix is
        // stripped.
        assertEquals(1, d.getCmd("FUNC_step  5 -3 x", new String[] { "st", "step" }, "FUNC_"));
        assertEquals(5, d.lowGetInt());
        assertEquals(-3, d.getInt("", 0));
        assertEquals(9, d.getInt(" ", 9));                   // "x" is no number: the default, position kept
        assertEquals("x", d.getStr("def"));
        // With input used up, getStr falls back to its default.
        assertEquals("def", d.getStr("def"));
        // Reading a 1-char string past the end throws, as does consuming text that is not there.
        assertThrows(Exception.class, () -> d.lowGetStr(1));
        assertThrows(Exception.class, () -> d.consume("y"));
        Observer.Decoder.CommandUnknownException e = assertThrows(Observer.Decoder.CommandUnknownException.class,
            () -> d.getCmd("ste", new String[] { "step" }, ""));
        // The exception's message carries the word that matched no entry.
        assertEquals("ste", e.getMessage());
        d.getCmd("a STR 4 ab c", new String[] { "a" }, "");
        d.consume(" STR ");
        assertEquals(4, d.lowGetInt());
        d.consume(" ");
        // The length comes first, so exactly 4 chars are taken, the embedded space included: "ab
        // c".
        assertEquals("ab c", d.lowGetStr(4));
    }

    @Test
    void writerEndsOnCloseBeforeItWaits() throws Exception {
        // The writer is closed before its thread starts; run must notice this and return rather
        // than wait for output.
        ObserverWriter w = new ObserverWriter(new ObserverPipeStdio());
        w.close();
        Thread t = new Thread(w);
        t.setDaemon(true);
        t.start();
        t.join(5000);
        assertFalse(t.isAlive(), "the writer waits although it was closed");
    }
}
