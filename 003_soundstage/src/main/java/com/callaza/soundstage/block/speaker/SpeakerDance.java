package com.callaza.soundstage.block.speaker;

import com.callaza.soundstage.audio.AudioManagerState;
import com.callaza.soundstage.audio.TrackScheduler;

/**
 * Jukebox-style dance events for speakers. The server side emits the jukebox
 * play/stop game events and notifies nearby allays; the client side tells
 * nearby living entities whether music is playing.
 */
public final class SpeakerDance {

    private static final int EVENT_INTERVAL_TICKS = 20;
    private static final double JUKEBOX_EVENT_RADIUS = 10;
    private static final double PARROT_RADIUS = 3.46;

    private SpeakerDance() {
    }

    private static boolean wasAnnouncing(SpeakerBlockEntity speaker) {
        return speaker.danceAnnouncing;
    }

    /**
     * Called only from the speaker's audience pass, one tick in four. The playing state is synced
     * first, so it updates even on ticks without events.
     */
    static void serverTick(net.minecraft.class_3218 level, net.minecraft.class_2338 pos, SpeakerBlockEntity speaker) {
        // The playing state comes from the linked receiver's scheduler.
        boolean playing = isProducingAudio(level, speaker);
        speaker.setPlayingSynced(playing);
        if (Math.floorMod(level.method_75260() + pos.method_10063(), EVENT_INTERVAL_TICKS) != 0) return;
        // After playback stops, one stop event still goes out because danceAnnouncing is still
        // true. Later silent ticks return here.
        if (!playing && !wasAnnouncing(speaker)) return;

        speaker.danceAnnouncing = playing;
        net.minecraft.class_2680 state = level.method_8320(pos);
        level.method_43276(playing ? net.minecraft.class_5712.field_39485 : net.minecraft.class_5712.field_39486,
                pos, net.minecraft.class_5712.class_7397.method_43287(state));

        // The radius is at least 10, or the speaker's range if that is larger; range 32 reaches
        // allays 32 away.
        double radius = Math.max(speaker.getRange(), JUKEBOX_EVENT_RADIUS);
        for (net.minecraft.class_7298 allay : level.method_18467(net.minecraft.class_7298.class,
                new net.minecraft.class_238(pos).method_1014(radius))) {
            allay.method_44358(pos, playing);
        }
    }

    static void clientTick(net.minecraft.class_1937 level, net.minecraft.class_2338 pos, SpeakerBlockEntity speaker) {
        boolean playing = speaker.isPlaying();
        // The client reads the synced isPlaying and keeps its own danceAnnouncing, so it also
        // sends one final stop to nearby entities.
        if (Math.floorMod(level.method_75260() + pos.method_10063(), EVENT_INTERVAL_TICKS) != 0) return;
        if (!playing && !wasAnnouncing(speaker)) return;

        speaker.danceAnnouncing = playing;
        double radius = Math.max(speaker.getRange(), PARROT_RADIUS);
        for (net.minecraft.class_1309 entity : level.method_18467(net.minecraft.class_1309.class,
                new net.minecraft.class_238(pos).method_1014(radius))) {
            entity.method_6006(pos, playing);
        }
    }

    private static boolean isProducingAudio(net.minecraft.class_3218 level,
            SpeakerBlockEntity speaker) {
        net.minecraft.class_2338 receiverPos = speaker.getReceiverPos();
        if (receiverPos == null) return false;
        TrackScheduler scheduler = AudioManagerState.scheduler(receiverPos, level);
        // No link or no scheduler counts as silent.
        return scheduler != null && scheduler.isActivelyPlaying();
    }
}
