package com.bravoria.rosert;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.Test;

/** A command-line observer session through ObserverPipeKvm, on microemu with the serversocket stand-in. */
class ObserverPipeKvmTest {
    @Test
    void commandLineSessionOnCldc() throws Exception {
        System.setProperty("microedition.configuration", "CLDC-1.0");
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        String[] args = { "example.Top", "-obslisten=" + port };
        Thread app = new Thread(() -> DebugApplication.main(args));
        app.start();
        Socket socket = null;
        for (long end = System.currentTimeMillis() + 10000; socket == null; Thread.sleep(50)) {
            try { socket = new Socket("127.0.0.1", port); } catch (java.io.IOException e) { assertTrue(System.currentTimeMillis() < end); }
        }
        try {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write("\rtasks\r".getBytes());
            InputStream in = socket.getInputStream();
            StringBuilder seen = new StringBuilder();
            while (seen.indexOf("attached") < 0) {
                int c = in.read();
                assertTrue(c >= 0, seen.toString());
                seen.append((char) c);
            }
            assertTrue(seen.toString().contains("RTS Debug ->\r\n0  main  \tattached"), seen.toString());
            socket.getOutputStream().write("exit\r".getBytes());
            app.join(10000);
            assertFalse(app.isAlive());
        } finally {
            socket.close();
        }
    }
}
