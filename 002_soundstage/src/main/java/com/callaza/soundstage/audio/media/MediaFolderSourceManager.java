package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.video.MediaNames;
import com.callaza.soundstage.core.video.MediaProbe;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.local.LocalAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioItem;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;
import com.sedmelluq.discord.lavaplayer.track.InternalAudioTrack;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the {@code media:} identifier: a file in the media folder, named by its
 * file name alone, like {@code media:clip.mp4}.
 * <p>
 * With ffmpeg available the file is probed and played through
 * {@link FfmpegMediaTrack}; a file without sound is refused. Without ffmpeg,
 * {@link LocalAudioSourceManager} must be able to read the file, or it is refused.
 */
public final class MediaFolderSourceManager implements AudioSourceManager {

    public static final String PREFIX = "media:";
    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    private static final String SOURCE_NAME = "soundstage-media";

    // Written ahead of each encoded track; other versions are not decoded.
    private static final int ENCODING_VERSION = 1;

    private static final String AUTHOR = "Media folder";
    private static final String SOUND_ONLY_REFUSED = "Without ffmpeg on the server, that media file cannot be played.";

    private final LocalAudioSourceManager soundOnly = new LocalAudioSourceManager();
    private final Transcoder transcoder;
    private final Prober prober;
    private final FilterCheck filters;

    public MediaFolderSourceManager() {
        this(Ffmpeg::transcode, MediaFolderSourceManager::probeWithFfmpeg);
    }

    MediaFolderSourceManager(Transcoder transcoder, Prober prober) {
        this(transcoder, prober, Ffmpeg::missingToneMapFilters);
    }

    MediaFolderSourceManager(Transcoder transcoder, Prober prober, FilterCheck filters) {
        this.transcoder = transcoder;
        this.prober = prober;
        this.filters = filters;
    }

    List<String> missingToneMapFilters() throws InterruptedException {
        return filters.missingToneMapFilters();
    }

    private static MediaProbe probeWithFfmpeg(Path file, String name) throws InterruptedException {
        return Ffmpeg.available() ? Ffmpeg.probe(file, name) : null;
    }

    MediaProbe probe(Path file, String name) throws InterruptedException {
        return prober.probe(file, name);
    }

    Ffmpeg.Transcode transcode(Path file, String name, long startMillis, int maxHeight, MediaProbe probe, boolean toneMap) throws IOException {
        return transcoder.start(file, name, startMillis, maxHeight, probe, toneMap);
    }

    @Override
    public String getSourceName() {
        return SOURCE_NAME;
    }

    @Override
    public AudioItem loadItem(AudioPlayerManager manager, AudioReference reference) {
        String identifier = reference.identifier;
        // The prefix is matched ignoring case, so "MEDIA:clip.mp4" is served too. A null
        // identifier or any other prefix returns null, which leaves the reference to other source
        // managers.
        if (identifier == null || !identifier.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) {
            return null;
        }
        if (!SoundstageConfig.enableMediaFolder()) {
            throw new FriendlyException("Media files are turned off on this server.", FriendlyException.Severity.COMMON, null);
        }

        // Surrounding whitespace is dropped: "media: clip.mp4 " names "clip.mp4".
        String name = identifier.substring(PREFIX.length()).strip();
        if (!MediaNames.isAcceptable(name)) {
            throw new FriendlyException("Name a media file by its file name alone, like media:clip.mp4.", FriendlyException.Severity.COMMON, null);
        }
        Path file = MediaFolder.resolve(name).orElseThrow(
                () -> new FriendlyException("There is no file by that name in the media folder.", FriendlyException.Severity.COMMON, null));

        MediaProbe probe;
        try {
            // The default prober returns null when ffmpeg is not available. That null is what
            // sends loading down the sound-only path below.
            probe = probe(file, name);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the loading thread still sees it after the exception.
            Thread.currentThread().interrupt();
            throw new FriendlyException("Loading that media file was interrupted.", FriendlyException.Severity.COMMON, e);
        }
        if (probe != null) {
            // ffmpeg probed the file. A file with no audio has no sound to play,
            // so it is refused here instead of playing as silence.
            if (!probe.hasAudio()) {
                throw new FriendlyException("That media file has no sound to play.", FriendlyException.Severity.COMMON, null);
            }
            return new FfmpegMediaTrack(info(name, probe.durationMillis()), name, this);
        }
        // No probe without ffmpeg: LavaPlayer must be able to read the file itself,
        // and its reading supplies the duration.
        AudioTrack readable = readSoundOnly(file, name);
        // The sound-only path still returns an FfmpegMediaTrack. The LavaPlayer track is used only
        // for its duration.
        return new FfmpegMediaTrack(info(name, readable.getDuration()), name, this);
    }

    /**
     * The sound-only path: loads the file through LavaPlayer's local source.
     * <p>
     * A file LavaPlayer cannot read, or one that does not load as a single track,
     * is refused with a {@link FriendlyException}.
     */
    InternalAudioTrack readSoundOnly(Path file, String name) {
        AudioItem item;
        try {
            // LavaPlayer's local source is given the file's full path, not the media: identifier.
            item = soundOnly.loadItem(null, new AudioReference(file.toString(), null));
        } catch (FriendlyException e) {
            LOGGER.warn("Soundstage: without ffmpeg, LavaPlayer cannot read media file {}: {}", name, e.getMessage());
            throw new FriendlyException(SOUND_ONLY_REFUSED, FriendlyException.Severity.COMMON, e);
        }
        // Only a single InternalAudioTrack is accepted; anything else falls through to the
        // refusal.
        if (item instanceof InternalAudioTrack local) return local;
        // Nothing loaded, or something other than a track.
        throw new FriendlyException(SOUND_ONLY_REFUSED, FriendlyException.Severity.COMMON, null);
    }

    private static AudioTrackInfo info(String name, long lengthMillis) {
        String identifier = PREFIX + name;
        int dot = name.lastIndexOf('.');
        // The title is the name without its last extension: "a.b.mp4" gives "a.b". A name whose
        // only dot leads, like ".mp4", is kept whole.
        String title = dot > 0 ? name.substring(0, dot) : name;
        // The media: identifier serves as both the identifier and the URI.
        return new AudioTrackInfo(title, AUTHOR, lengthMillis, identifier, false, identifier, null, null);
    }

    @Override
    public boolean isTrackEncodable(AudioTrack track) {
        return track instanceof FfmpegMediaTrack;
    }

    @Override
    public void encodeTrack(AudioTrack track, DataOutput output) throws IOException {
        // decodeTrack reads this byte back and returns null for any other value.
        output.writeByte(ENCODING_VERSION);
        // The name rebuilds the track; the duration rides in its info.
        output.writeUTF(((FfmpegMediaTrack) track).name());
    }

    @Override
    public AudioTrack decodeTrack(AudioTrackInfo trackInfo, DataInput input) throws IOException {
        // readUnsignedByte pairs with writeByte, so version 1 reads back as 1.
        if (input.readUnsignedByte() != ENCODING_VERSION) return null;
        String name = input.readUTF();
        // Re-checked, not trusted: a name that is not acceptable is dropped.
        return MediaNames.isAcceptable(name) ? new FfmpegMediaTrack(trackInfo, name, this) : null;
    }

    @Override
    public void shutdown() {
        soundOnly.shutdown();
    }

    @FunctionalInterface
    interface Transcoder {
        Ffmpeg.Transcode start(Path file, String name, long startMillis, int maxHeight, MediaProbe probe, boolean toneMap) throws IOException;
    }

    @FunctionalInterface
    interface Prober {
        MediaProbe probe(Path file, String name) throws InterruptedException;
    }

    @FunctionalInterface
    interface FilterCheck {
        List<String> missingToneMapFilters() throws InterruptedException;
    }
}
