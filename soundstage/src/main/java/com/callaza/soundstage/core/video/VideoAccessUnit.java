package com.callaza.soundstage.core.video;

/**
 * One picture as the demuxer saw it: its presentation and decode times in 90 kHz ticks, whether it is a keyframe,
 * and its Annex B bytes.
 */
public record VideoAccessUnit(long pts90k, long dts90k, boolean keyframe, byte[] annexB) {
}
