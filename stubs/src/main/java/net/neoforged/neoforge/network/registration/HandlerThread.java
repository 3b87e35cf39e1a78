// Stand-in for NeoForge's payload HandlerThread.
package net.neoforged.neoforge.network.registration;

public enum HandlerThread {
    MAIN, NETWORK
}
