package dev.calbevel.armalib.core.config;

/** Where a config lives and who may change it. */
public enum Scope {
    /** Only this client's own preferences; never loaded on a dedicated server. */
    CLIENT,
    /** Loaded on both sides, each from its own file; nothing is synced. */
    COMMON,
    /** The server's values are sent to players and override theirs while connected. */
    SERVER
}
