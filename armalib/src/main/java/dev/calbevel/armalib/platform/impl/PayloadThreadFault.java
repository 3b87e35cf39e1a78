/*
 * Runs a payload handler inline unless a system property asks for a rig fault: "hop" sends a
 * network-declared handler running off main to the main executor, and "off-main" runs a
 * main-declared handler on a new daemon thread.
 */
package dev.calbevel.armalib.platform.impl;

import dev.calbevel.armalib.core.network.HandlerThread;

import java.util.concurrent.Executor;

public final class PayloadThreadFault {

    public static final String PROPERTY = "armalib.rig.fault.payloadThread";

    private PayloadThreadFault() {
    }

    public static void run(HandlerThread declared, boolean onMain, Executor main, Runnable handler) {
        // Read on every call, so the fault can change while running.
        String fault = System.getProperty(PROPERTY);
        if (fault != null) {
            if (fault.equals("hop") && declared == HandlerThread.NETWORK && !onMain) {
                main.execute(handler);
                return;
            }
            if (fault.equals("off-main") && declared == HandlerThread.MAIN && onMain) {
                Thread thread = new Thread(handler, "ArmaLib-RigFault-OffMain");
                thread.setDaemon(true);
                thread.start();
                return;
            }
        }
        // Reached with no property, another value, or a thread case that does not match.
        handler.run();
    }
}
