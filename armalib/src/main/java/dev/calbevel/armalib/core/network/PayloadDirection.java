package dev.calbevel.armalib.core.network;

/** Which way a payload travels. */
public enum PayloadDirection {
    TO_SERVER,
    TO_CLIENT
}
