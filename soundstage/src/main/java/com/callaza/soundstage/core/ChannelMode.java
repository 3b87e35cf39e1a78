package com.callaza.soundstage.core;

/**
 * ChannelDownmix has no explicit MONO case; its default branch gives the same average as CENTER.
 */
public enum ChannelMode {
    /** Even average of both channels. */
    MONO,
    /** Stereo left only. */
    LEFT,
    /** Stereo right only. */
    RIGHT,
    /** Surround split: rear-left. */
    SURROUND_LEFT,
    /** Surround split: rear-right. */
    SURROUND_RIGHT,
    /** Surround split: front-center. */
    CENTER,
    /** Surround split: LFE, sub. */
    LFE
}
