package com.callaza.soundstage.block;

import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.util.WorldAccess;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/**
 * Music sources: a vanilla jukebox or any block in the {@code soundstage:music_source} tag.
 * A speaker widens the dance radius to its range (see {@link #danceRadius}).
 */
public final class MusicSource {
    private MusicSource() {}

    /** Blocks tagged {@code soundstage:music_source} count as music sources. */
    public static final class_6862<class_2248> MUSIC_SOURCES =
            class_6862.method_40092(class_7924.field_41254, class_2960.method_60655("soundstage", "music_source"));

    /** True if the state is a music source — a vanilla jukebox, or any block in the music-source tag. */
    public static boolean isMusicSource(class_2680 state) {
        // The jukebox check comes first, so a jukebox counts even when it is not in the tag.
        return state.method_27852(class_2246.field_10223) ||
                (state.method_26164(MUSIC_SOURCES) && !RigStaging.fault("not-in-tag"));
    }

    /**
     * The dance radius at a position: the vanilla radius, widened to the range of a loaded
     * {@link SpeakerBlockEntity} at that position.
     */
    public static double danceRadius(class_1937 level, class_2338 pos, double vanillaRadius) {
        // Only a loaded speaker entity at the position widens the radius. Unloaded chunks and
        // other blocks keep the vanilla radius. Math.max never shrinks it: vanilla 16 with range 8
        // stays 16, and vanilla 16 with range 24 gives 24.
        if (WorldAccess.blockEntityIfLoaded(level, pos) instanceof SpeakerBlockEntity bs) {
            return Math.max(vanillaRadius, bs.getRange());
        }
        return vanillaRadius;
    }
}
