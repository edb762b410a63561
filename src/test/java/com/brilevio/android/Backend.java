/*
 * Runs the back end as a separate java process and stops it. start does nothing when something
 * already answers on the back end's port, so every test can call it and they share one process.
 */
package com.brilevio.android;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the back-end stand-in (stubs/server/BackendStub.java) as its own process for tests and
 * the start command, and stops it.
 */
public final class Backend {
    private static Process process;

    private Backend() {
    }

    public static synchronized void start() throws Exception {
        if (listening()) {
            return;
        }
        process = new ProcessBuilder("java", "stubs/server/BackendStub.java", "target/stub.jks", "stubpass")
                .redirectErrorStream(true)
                .redirectOutput(new File("target/backend.log"))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(Backend::stop));
        // Polls for up to about 30 seconds and fails at once if the process exits first; its
        // output is kept in target/backend.log for the reason.
        for (int i = 0; i < 300 && !listening(); i++) {
            if (!process.isAlive()) {
                throw new IllegalStateException("the back-end stand-in stopped: see target/backend.log");
            }
            Thread.sleep(100);
        }
    }

    public static synchronized void stop() {
        if (process != null) {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            process = null;
        }
    }

    /**
     * A connect with a 200 ms timeout is the only readiness check; any I/O error counts as not
     * listening.
     */
    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.2", 443), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
