/*
 * Carries one speaker's full playback state in a single packet: position, track text, play state,
 * volume, a queue of titles with parallel numeric ids, loop and shuffle settings, lock, playback
 * position and duration, and three feature flags. Callers build it through one of four
 * constructors, and write encodes it. The buffer constructor rebuilds it by reading the same
 * fields in the same order. STREAM_CODEC joins the two directions under TYPE, so write and the
 * buffer constructor must change together, or every later field will be misread.
 */
package com.callaza.soundstage.network;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

/**
 * S2C packet sending full speaker metadata to connected clients.
 */
public class SpeakerMetadataS2CPacket implements class_8710 {

    public static final class_2960 ID = class_2960.method_60655("soundstage", "speaker_metadata_s2c");
    public static final class_8710.class_9154<SpeakerMetadataS2CPacket> TYPE = new class_8710.class_9154<>(ID);
    /**
     * The encoder hands off to write and the decoder to the buffer constructor, so the whole
     * packet format lives in those two methods.
     */
    public static final class_9139<class_2540, SpeakerMetadataS2CPacket> STREAM_CODEC = class_9139.method_56438(
            (packet, buf) -> packet.write(buf),
            buf -> new SpeakerMetadataS2CPacket(buf)
    );

    private final class_2338 pos;
    private final String trackTitle;
    private final String artist;
    private final String thumbnailUrl;
    private final boolean playing;
    private final int volume;
    /**
     * Holds the queue titles; queueIds holds the id for the entry at the same index, and the two
     * lists are encoded interleaved as title then id.
     */
    private final List<String> queue;
    private final List<Long> queueIds;
    private final int loopMode;
    private final boolean shuffle;
    private final boolean locked;
    private final long position;
    private final long duration;
    private final boolean mediaFolderEnabled;
    private final boolean pictureEnabled;
    private final boolean levelling;

    public SpeakerMetadataS2CPacket(class_2338 pos, String trackTitle, String artist, String thumbnailUrl,
                                    boolean playing, int volume, List<String> queue, List<Long> queueIds,
                                    int loopMode, boolean shuffle, boolean locked, long position, long duration,
                                    boolean mediaFolderEnabled, boolean pictureEnabled, boolean levelling) {
        this.pos = pos;
        this.trackTitle = trackTitle;
        this.artist = artist;
        this.thumbnailUrl = thumbnailUrl;
        this.playing = playing;
        this.volume = volume;
        // Null lists are replaced with empty ones, so write can call size() and iterate without
        // null checks.
        this.queue = queue != null ? queue : new java.util.ArrayList<>();
        this.queueIds = queueIds != null ? queueIds : new java.util.ArrayList<>();
        this.loopMode = loopMode;
        this.shuffle = shuffle;
        this.locked = locked;
        this.position = position;
        this.duration = duration;
        this.mediaFolderEnabled = mediaFolderEnabled;
        this.pictureEnabled = pictureEnabled;
        this.levelling = levelling;
    }

    /** Convenience constructor; picture defaults to enabled and levelling to off. */
    public SpeakerMetadataS2CPacket(class_2338 pos, String trackTitle, String artist, String thumbnailUrl,
                                    boolean playing, int volume, List<String> queue, List<Long> queueIds,
                                    int loopMode, boolean shuffle, boolean locked, long position, long duration,
                                    boolean mediaFolderEnabled) {
        this(pos, trackTitle, artist, thumbnailUrl, playing, volume, queue, queueIds, loopMode, shuffle, locked, position, duration, mediaFolderEnabled, true, false);
    }

    /** Convenience constructor; media folder defaults to off, picture to enabled and levelling to off. */
    public SpeakerMetadataS2CPacket(class_2338 pos, String trackTitle, String artist, String thumbnailUrl,
                                    boolean playing, int volume, List<String> queue, List<Long> queueIds,
                                    int loopMode, boolean shuffle, boolean locked, long position, long duration) {
        this(pos, trackTitle, artist, thumbnailUrl, playing, volume, queue, queueIds, loopMode, shuffle, locked, position, duration, false, true, false);
    }

    /** Convenience constructor with default values for the remaining fields. */
    public SpeakerMetadataS2CPacket(class_2338 pos, String trackTitle, String artist, String thumbnailUrl,
                                    boolean playing, int volume, List<String> queue) {
        // Passes an empty queueIds list, so write sends -1 as the id for every queue entry; for
        // example, queue [a, b] is encoded as a, -1, b, -1.
        this(pos, trackTitle, artist, thumbnailUrl, playing, volume, queue, new java.util.ArrayList<>(), 0, false, false, 0L, 0L, false, true, false);
    }

    /** Decodes a packet from the buffer. */
    public SpeakerMetadataS2CPacket(class_2540 buf) {
        this.pos = buf.method_10811();
        this.trackTitle = buf.method_19772();
        this.artist = buf.method_19772();
        this.thumbnailUrl = buf.method_19772();
        this.playing = buf.readBoolean();
        this.volume = buf.readInt();
        // The count arrives as a plain int, so a malformed buffer can carry a negative or huge
        // value, and it is checked before any list is allocated.
        int queueSize = buf.readInt();
        // Every queue entry takes at least one byte, so the count cannot exceed what is left.
        if (queueSize < 0 || queueSize > buf.readableBytes()) {
            throw new DecoderException("SpeakerMetadataS2CPacket claims " + queueSize + " queue entries with " + buf.readableBytes() + " bytes left");
        }
        // Both lists are sized from the checked count, and the loop below fills them in lockstep,
        // so after decoding they always have equal length.
        this.queue = new java.util.ArrayList<>(queueSize);
        this.queueIds = new java.util.ArrayList<>(queueSize);
        for (int i = 0; i < queueSize; i++) {
            queue.add(buf.method_19772());
            queueIds.add(buf.readLong());
        }
        this.loopMode = buf.readInt();
        this.shuffle = buf.readBoolean();
        this.locked = buf.readBoolean();
        this.position = buf.readLong();
        this.duration = buf.readLong();
        this.mediaFolderEnabled = buf.readBoolean();
        this.pictureEnabled = buf.readBoolean();
        this.levelling = buf.readBoolean();
    }

    /** Encodes metadata onto the buffer. */
    public void write(class_2540 buf) {
        buf.method_10807(pos);
        // Null strings are sent as empty strings, so a packet built with a null title decodes on
        // the other side with an empty title, not null.
        buf.method_10814(trackTitle != null ? trackTitle : "");
        buf.method_10814(artist != null ? artist : "");
        buf.method_10814(thumbnailUrl != null ? thumbnailUrl : "");
        buf.method_52964(playing);
        buf.method_53002(volume);
        // The entry count comes from queue alone: ids past the end of queue are not sent, and
        // missing ids are filled with -1. For example, a queue of 3 with 5 ids sends 3 pairs, and
        // a queue of 3 with 1 id sends id0, -1, -1.
        buf.method_53002(queue.size());
        for (int i = 0; i < queue.size(); i++) {
            buf.method_10814(queue.get(i));
            buf.method_52974(i < queueIds.size() ? queueIds.get(i) : -1L);
        }
        // These fields follow the queue, so the decoder reaches them only after consuming exactly
        // queueSize title-and-id pairs.
        buf.method_53002(loopMode);
        buf.method_52964(shuffle);
        buf.method_52964(locked);
        buf.method_52974(position);
        buf.method_52974(duration);
        buf.method_52964(mediaFolderEnabled);
        buf.method_52964(pictureEnabled);
        buf.method_52964(levelling);
    }

    public class_2338 getPos() {
        return pos;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    public String getArtist() {
        return artist;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getVolume() {
        return volume;
    }

    /**
     * Returns the packet's own list, not a copy, so changes made through it alter what write later
     * sends.
     */
    public List<String> getQueue() {
        return queue;
    }

    public List<Long> getQueueIds() {
        return queueIds;
    }

    public int getLoopMode() {
        return loopMode;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public boolean isLocked() {
        return locked;
    }

    public long getPosition() {
        return position;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isMediaFolderEnabled() {
        return mediaFolderEnabled;
    }

    public boolean isPictureEnabled() {
        return pictureEnabled;
    }

    public boolean isLevelling() {
        return levelling;
    }

    /**
     * Returns the shared TYPE, which is keyed by ID.
     */
    @Override
    public @NotNull class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
