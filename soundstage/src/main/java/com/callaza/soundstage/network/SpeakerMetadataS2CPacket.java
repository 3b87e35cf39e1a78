/*
 * Moves one speaker's state from server to client as a custom payload, with an optional
 * audio-track offer at the end. The shorter constructors fill defaults and hand off to the fullest
 * one, which stores the values as given. write turns the object into bytes, and the buffer
 * constructor rebuilds it. Lists and the offer travel as a count or presence flag followed by
 * their entries, so the receiver learns their length before reading them.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.core.video.AudioChoice;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

/**
 * Server -> client snapshot of one speaker's state. The buffer constructor must read fields in
 * exactly the order write emits them, so any new field goes at the same position in both.
 */
public class SpeakerMetadataS2CPacket implements CustomPacketPayload {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("soundstage", "speaker_metadata_s2c");
    public static final Type<SpeakerMetadataS2CPacket> TYPE = new Type<>(ID);
    /**
     * The codec pairs write with the buffer constructor, so both directions of the wire format
     * live in this class and must be changed together.
     */
    public static final StreamCodec<FriendlyByteBuf, SpeakerMetadataS2CPacket> STREAM_CODEC =
            StreamCodec.ofMember(SpeakerMetadataS2CPacket::write, SpeakerMetadataS2CPacket::new);

    private final BlockPos pos;
    private final String trackTitle;
    private final String artist;
    private final String thumbnailUrl;
    private final boolean playing;
    private final int volume;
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
    /** The audio-track choice on offer, or null when nothing plays. */
    private final AudioChoice.Offer audio;

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public SpeakerMetadataS2CPacket(BlockPos pos, String trackTitle, String artist, String thumbnailUrl,
                                     boolean playing, int volume, List<String> queue, List<Long> queueIds,
                                     int loopMode, boolean shuffle, boolean locked,
                                     long position, long duration, boolean mediaFolderEnabled, boolean pictureEnabled, boolean levelling) {
        // The offer is null here, so write sends only a false presence flag and no offer bytes
        // follow.
        this(pos, trackTitle, artist, thumbnailUrl, playing, volume, queue, queueIds, loopMode, shuffle, locked, position, duration, mediaFolderEnabled, pictureEnabled, levelling, null);
    }

    public SpeakerMetadataS2CPacket(BlockPos pos, String trackTitle, String artist, String thumbnailUrl,
                                     boolean playing, int volume, List<String> queue, List<Long> queueIds,
                                     int loopMode, boolean shuffle, boolean locked,
                                     long position, long duration, boolean mediaFolderEnabled, boolean pictureEnabled, boolean levelling,
                                     AudioChoice.Offer audio) {
        this.pos = pos;
        this.trackTitle = trackTitle;
        this.artist = artist;
        this.thumbnailUrl = thumbnailUrl;
        this.playing = playing;
        this.volume = volume;
        // Null lists become empty lists so write can call size() and get() without null checks.
        this.queue = queue != null ? queue : new ArrayList<>();
        this.queueIds = queueIds != null ? queueIds : new ArrayList<>();
        this.loopMode = loopMode;
        this.shuffle = shuffle;
        this.locked = locked;
        this.position = position;
        this.duration = duration;
        this.mediaFolderEnabled = mediaFolderEnabled;
        this.pictureEnabled = pictureEnabled;
        this.levelling = levelling;
        this.audio = audio;
    }

    /** Constructor without pictureEnabled/levelling. */
    public SpeakerMetadataS2CPacket(BlockPos pos, String trackTitle, String artist, String thumbnailUrl,
                                     boolean playing, int volume, List<String> queue, List<Long> queueIds,
                                     int loopMode, boolean shuffle, boolean locked,
                                     long position, long duration, boolean mediaFolderEnabled) {
        // Shorter constructors fill the missing flags: pictureEnabled defaults to true, and
        // levelling and mediaFolderEnabled default to false.
        this(pos, trackTitle, artist, thumbnailUrl, playing, volume, queue, queueIds, loopMode, shuffle, locked, position, duration, mediaFolderEnabled, true, false);
    }

    /** Constructor without mediaFolderEnabled/pictureEnabled/levelling. */
    public SpeakerMetadataS2CPacket(BlockPos pos, String trackTitle, String artist, String thumbnailUrl,
                                     boolean playing, int volume, List<String> queue, List<Long> queueIds,
                                     int loopMode, boolean shuffle, boolean locked,
                                     long position, long duration) {
        this(pos, trackTitle, artist, thumbnailUrl, playing, volume, queue, queueIds, loopMode, shuffle, locked, position, duration, false, true, false);
    }

    /** Constructor without queueIds/loop/shuffle/locked/position/duration and the later flags. */
    public SpeakerMetadataS2CPacket(BlockPos pos, String trackTitle, String artist, String thumbnailUrl,
                                     boolean playing, int volume, List<String> queue) {
        // queueIds starts empty here, so write sends -1 for every queue entry.
        this(pos, trackTitle, artist, thumbnailUrl, playing, volume, queue, new ArrayList<>(), 0, false, false, 0L, 0L, false, true, false);
    }

    public SpeakerMetadataS2CPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.trackTitle = buf.readUtf();
        this.artist = buf.readUtf();
        this.thumbnailUrl = buf.readUtf();
        this.playing = buf.readBoolean();
        // Volume and the queue count use fixed 4-byte ints, but the option count inside the offer
        // uses a VarInt. Each read must use the same encoding as the matching write.
        this.volume = buf.readInt();
        // Each queue entry is a title followed by its id, so both lists are built from one count
        // and always come out the same length.
        int size = buf.readInt();
        this.queue = new ArrayList<>(size);
        this.queueIds = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            this.queue.add(buf.readUtf());
            this.queueIds.add(buf.readLong());
        }
        this.loopMode = buf.readInt();
        this.shuffle = buf.readBoolean();
        this.locked = buf.readBoolean();
        this.position = buf.readLong();
        this.duration = buf.readLong();
        this.mediaFolderEnabled = buf.readBoolean();
        this.pictureEnabled = buf.readBoolean();
        this.levelling = buf.readBoolean();
        // A single boolean tells whether an offer follows. Reading it when write sent false would
        // take the following bytes as offer fields.
        this.audio = buf.readBoolean() ? readOffer(buf) : null;
    }

    /**
     * Mirrors the audio block of write: a VarInt option count, then key/label pairs, then the
     * selected key and default label, then an optional missing language. For example, two options
     * and no missing language read as VarInt 2, four strings, two more strings and a false flag.
     */
    private static AudioChoice.Offer readOffer(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        List<AudioChoice.Option> options = new ArrayList<>(count);
        // Key comes before label, matching the order write uses for each option. Java evaluates
        // the two readUtf arguments left to right, so the first string read becomes the key.
        for (int i = 0; i < count; i++) options.add(new AudioChoice.Option(buf.readUtf(), buf.readUtf()));
        String selected = buf.readUtf();
        String defaultLabel = buf.readUtf();
        // A flag keeps null apart from an empty string here. defaultLabel has no such flag, so a
        // null default label arrives as "".
        String missingLanguage = buf.readBoolean() ? buf.readUtf() : null;
        return new AudioChoice.Offer(options, selected, defaultLabel, missingLanguage);
    }

    /**
     * Null strings go out as "", so a null title, artist or thumbnail arrives as an empty string,
     * not null.
     */
    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeUtf(trackTitle != null ? trackTitle : "");
        buf.writeUtf(artist != null ? artist : "");
        buf.writeUtf(thumbnailUrl != null ? thumbnailUrl : "");
        buf.writeBoolean(playing);
        buf.writeInt(volume);
        // Only queue.size() drives the loop. Missing ids are padded with -1 and surplus ids are
        // dropped. For example, 3 titles with 1 id send ids [id0, -1, -1].
        buf.writeInt(queue.size());
        for (int i = 0; i < queue.size(); i++) {
            buf.writeUtf(queue.get(i));
            buf.writeLong(i < queueIds.size() ? queueIds.get(i) : -1L);
        }
        buf.writeInt(loopMode);
        buf.writeBoolean(shuffle);
        buf.writeBoolean(locked);
        buf.writeLong(position);
        buf.writeLong(duration);
        buf.writeBoolean(mediaFolderEnabled);
        buf.writeBoolean(pictureEnabled);
        buf.writeBoolean(levelling);
        buf.writeBoolean(audio != null);
        if (audio != null) {
            // This count is a VarInt, unlike the fixed-width queue count above, so readOffer must
            // read it with readVarInt.
            buf.writeVarInt(audio.options().size());
            for (AudioChoice.Option option : audio.options()) {
                buf.writeUtf(option.key());
                buf.writeUtf(option.label());
            }
            // selected is written as is, without the "" substitution used for defaultLabel.
            buf.writeUtf(audio.selected());
            buf.writeUtf(audio.defaultLabel() != null ? audio.defaultLabel() : "");
            // The presence flag plus the optional string lets readOffer restore a null missing
            // language as null.
            buf.writeBoolean(audio.missingLanguage() != null);
            if (audio.missingLanguage() != null) buf.writeUtf(audio.missingLanguage());
        }
    }

    public BlockPos getPos() { return pos; }
    public String getTrackTitle() { return trackTitle; }
    public String getArtist() { return artist; }
    public String getThumbnailUrl() { return thumbnailUrl; }
    public boolean isPlaying() { return playing; }
    public int getVolume() { return volume; }
    /**
     * These return the stored lists. A list passed into the constructor is kept as the same
     * object, not copied.
     */
    public List<String> getQueue() { return queue; }
    public List<Long> getQueueIds() { return queueIds; }
    public int getLoopMode() { return loopMode; }
    public boolean isShuffle() { return shuffle; }
    public boolean isLocked() { return locked; }
    public long getPosition() { return position; }
    public long getDuration() { return duration; }
    public boolean isMediaFolderEnabled() { return mediaFolderEnabled; }
    public boolean isPictureEnabled() { return pictureEnabled; }
    public boolean isLevelling() { return levelling; }
    /**
     * Null when the packet was built without an offer or decoded with a false presence flag.
     */
    public AudioChoice.Offer getAudio() { return audio; }
}
