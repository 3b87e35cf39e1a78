/*
 * Ties a speaker's music state to mob dancing. The server tick works out whether the linked
 * receiver's scheduler is actively playing and syncs that to the speaker entity. Every 20 ticks,
 * staggered by position, it emits a jukebox play or stop game event and updates allays nearby. The
 * client tick reads the synced state and flags living entities nearby. Both sides share the
 * speaker's danceAnnouncing flag, so a stop is announced exactly once after playing ends.
 */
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

    static void serverTick(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, SpeakerBlockEntity speaker) {
        // The playing state comes from the linked receiver's scheduler.
        boolean playing = isProducingAudio(level, speaker);
        // Runs before the interval check, so clients see play state changes on every call rather
        // than every 20 ticks.
        speaker.setPlayingSynced(playing);
        // SpeakerBlockEntity.serverTick only calls in when (time + pos) mod 4 is 0. Because 20 is
        // a multiple of 4, every tick passing this check is also an audience tick; for example, 40
        // mod 4 and 40 mod 20 are both 0.
        if (Math.floorMod(level.getGameTime() + pos.asLong(), EVENT_INTERVAL_TICKS) != 0) return;
        // Say playing was announced at tick T and music then stops. At T+20 the flag is still
        // true, so a single stop is sent and the flag cleared. At T+40 this line returns.
        if (!playing && !wasAnnouncing(speaker)) return;

        speaker.danceAnnouncing = playing;
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        level.gameEvent(playing ? net.minecraft.world.level.gameevent.GameEvent.JUKEBOX_PLAY : net.minecraft.world.level.gameevent.GameEvent.JUKEBOX_STOP_PLAY,
                pos, net.minecraft.world.level.gameevent.GameEvent.Context.of(state));

        // At least 10 blocks, so range 8 gives 10 while range 32 gives 32. The inflated box
        // reaches the corners, beyond a sphere of that radius.
        double radius = Math.max(speaker.getRange(), JUKEBOX_EVENT_RADIUS);
        for (net.minecraft.world.entity.animal.allay.Allay allay : level.getEntitiesOfClass(net.minecraft.world.entity.animal.allay.Allay.class,
                new net.minecraft.world.phys.AABB(pos).inflate(radius))) {
            allay.setJukeboxPlaying(pos, playing);
        }
    }

    static void clientTick(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, SpeakerBlockEntity speaker) {
        // On the client this is the value synced from the server's setPlayingSynced.
        boolean playing = speaker.isPlaying();
        if (Math.floorMod(level.getGameTime() + pos.asLong(), EVENT_INTERVAL_TICKS) != 0) return;
        if (!playing && !wasAnnouncing(speaker)) return;

        speaker.danceAnnouncing = playing;
        // The area is a box inflated by the radius. For example, range 32 flags entities up to 32
        // blocks out on each axis.
        double radius = Math.max(speaker.getRange(), PARROT_RADIUS);
        for (net.minecraft.world.entity.LivingEntity entity : level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                new net.minecraft.world.phys.AABB(pos).inflate(radius))) {
            entity.setRecordPlayingNearby(pos, playing);
        }
    }

    private static boolean isProducingAudio(net.minecraft.server.level.ServerLevel level,
            SpeakerBlockEntity speaker) {
        net.minecraft.core.BlockPos receiverPos = speaker.getReceiverPos();
        // With no linked receiver, or no scheduler at that position, the speaker counts as silent.
        if (receiverPos == null) return false;
        TrackScheduler scheduler = AudioManagerState.scheduler(receiverPos, level);
        return scheduler != null && scheduler.isActivelyPlaying();
    }
}
