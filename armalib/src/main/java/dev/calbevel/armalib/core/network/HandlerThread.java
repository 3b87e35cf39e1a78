package dev.calbevel.armalib.core.network;

/** The thread a payload's handler runs on. */
public enum HandlerThread {
    /** The game's main thread: the server thread for serverbound payloads, the client thread for clientbound ones. */
    MAIN,
    /** The network thread, as the payload arrives. */
    NETWORK
}
