/*
 * Turns a `media:` identifier into a playable track. `loadItem` checks the name and finds the file
 * in the media folder, then takes one of three paths. Images are checked by header and size, and
 * need ffmpeg. Other files are probed; a null probe falls back to LavaPlayer's local reader, which
 * must read the file and give its length. Each path returns an `FfmpegMediaTrack` holding this
 * manager, whose package-private methods reach ffmpeg, and the constructors let tests replace the
 * transcoder, prober and filter check. An encoded track holds only a version byte and the file
 * name.
 */
package com.callaza.soundstage.audio.media;

import static com.sedmelluq.discord.lavaplayer.tools.FriendlyException.Severity.COMMON;

import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.video.MediaNames;
import com.callaza.soundstage.core.video.MediaProbe;
import com.callaza.soundstage.core.video.PictureSize;
import com.callaza.soundstage.core.video.StillImage;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.local.LocalAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioItem;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;
import com.sedmelluq.discord.lavaplayer.track.InternalAudioTrack;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays files from the media folder, named by {@code media:file-name}. An encoded track carries
 * only that file name.
 *
 * <p>Images need ffmpeg to be shown. Other files are probed with ffmpeg where it is available;
 * without it, LavaPlayer has to be able to read the file on its own.
 */
public final class MediaFolderSourceManager implements AudioSourceManager {
    /**
     * Matched without regard to case in `loadItem`, and put back in front of the name for the
     * identifier and URI of every track built here.
     */
    public static final String PREFIX = "media:";

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    private static final String SOURCE_NAME = "soundstage-media";
    /**
     * `decodeTrack` returns null for any other first byte, so changing what `encodeTrack` writes
     * means raising this, after which tracks encoded earlier no longer decode.
     */
    private static final int ENCODING_VERSION = 1;

    /** Shown where a track's author would be, to say where the track came from. */
    private static final String AUTHOR = "Media folder";

    /** Refused when LavaPlayer cannot read a file on its own. */
    private static final String SOUND_ONLY_REFUSED = "This server can't play that media file.";

    /** Refused when there is no ffmpeg to show an image. */
    static final String IMAGES_NEED_FFMPEG = "This server can't show images.";

    /** Reads a file on its own when there is no ffmpeg. */
    private final LocalAudioSourceManager soundOnly = new LocalAudioSourceManager();

    /**
     * Fixed at construction; the public constructor fills these with the ffmpeg-backed ones.
     */
    private final Transcoder transcoder;
    private final Prober prober;
    private final FilterCheck filters;

    public MediaFolderSourceManager() {
        this(Ffmpeg::transcode, MediaFolderSourceManager::probeWithFfmpeg);
    }

    /** Seams for testing without ffmpeg. */
    MediaFolderSourceManager(Transcoder transcoder, Prober prober) {
        this(transcoder, prober, Ffmpeg::missingToneMapFilters);
    }

    MediaFolderSourceManager(Transcoder transcoder, Prober prober, FilterCheck filters) {
        this.transcoder = transcoder;
        this.prober = prober;
        this.filters = filters;
    }

    /** The tone-map filters this host's ffmpeg lacks. */
    List<String> missingToneMapFilters() throws InterruptedException {
        return filters.missingToneMapFilters();
    }

    /** Probes only where ffmpeg is available; null otherwise. */
    private static MediaProbe probeWithFfmpeg(Path file, String name) throws InterruptedException {
        // A null result here is what sends `loadItem` to LavaPlayer's own reader instead of
        // ffmpeg.
        return Ffmpeg.available() ? Ffmpeg.probe(file, name) : null;
    }

    MediaProbe probe(Path file, String name) throws InterruptedException {
        return prober.probe(file, name);
    }

    StillImage.Header readStill(Path file) throws IOException {
        // The stream is closed by the try block even when `StillImage.read` throws.
        try (var in = new BufferedInputStream(Files.newInputStream(file))) {
            return StillImage.read(in);
        }
    }

    boolean ffmpegAvailable() throws InterruptedException {
        // This goes to `Ffmpeg` directly rather than through a seam, so whether images load
        // depends on the host's ffmpeg even when tests replace the prober.
        return Ffmpeg.available();
    }

    Ffmpeg.Transcode still(Path file, String name, StillImage.Type type, PictureSize.Copy picture) throws IOException {
        return Ffmpeg.still(file, name, type, picture);
    }

    Ffmpeg.Transcode silence(String name, long startMillis, long durationMillis) throws IOException {
        return Ffmpeg.silence(name, startMillis, durationMillis);
    }

    Ffmpeg.Transcode transcode(Path file, String name, long startMillis, PictureSize.Copy picture,
                               MediaProbe probe, boolean toneMap) throws IOException {
        // Only this start goes through the injected transcoder; `still` and `silence` call
        // `Ffmpeg` directly.
        return transcoder.start(file, name, startMillis, picture, probe, toneMap);
    }

    @Override
    public String getSourceName() {
        return SOURCE_NAME;
    }

    @Override
    public AudioItem loadItem(AudioPlayerManager manager, AudioReference reference) {
        String id = reference.identifier;
        // A null return leaves the identifier to other source managers; the match ignores case, so
        // `MEDIA:clip.mp4` is taken too.
        if (id == null || !id.regionMatches(true, 0, PREFIX, 0, PREFIX.length()))
            return null;
        // Checked after the prefix match, so with the folder off a `media:` identifier is refused
        // with a message rather than passed on to other sources.
        if (!SoundstageConfig.enableMediaFolder())
            throw new FriendlyException("Media files are turned off on this server.", COMMON, null);

        // Surrounding blanks are dropped, so `media: clip.mp4 ` names `clip.mp4`.
        String name = id.substring(PREFIX.length()).strip();
        if (!MediaNames.isAcceptable(name))
            throw new FriendlyException("Name a media file by its file name alone, like media:clip.mp4.", COMMON, null);

        Path file = MediaFolder.resolve(name).orElseThrow(
                () -> new FriendlyException("There is no file by that name in the media folder.", COMMON, null));

        if (StillImage.isImageName(name)) {
            // An image is checked here, at load, so a bad file is refused before it is played.
            StillImage.Header header;
            try {
                header = readStill(file);
            } catch (IOException e) {
                throw new FriendlyException("That image could not be read.", COMMON, e);
            }
            if (header == null)
                throw new FriendlyException("That file is not a PNG or JPEG image.", COMMON, null);
            // The header's own size test; the message gives the 8192-pixel limit or an unreadable
            // size.
            if (!header.fits()) {
                throw new FriendlyException(
                        "That image is larger than 8192 by 8192 pixels, or its size cannot be read.", COMMON, null);
            }
            // Run after the header checks, so an unreadable or oversized image is reported as such
            // even on a host without ffmpeg.
            requireFfmpegForImages();
            return new FfmpegMediaTrack(stillInfo(name), name, this);
        }

        MediaProbe probe;
        try {
            probe = probe(file, name);
        } catch (InterruptedException e) {
            // The interrupt flag is set again before the exception replaces the
            // `InterruptedException`, so code up the stack can still see it.
            Thread.currentThread().interrupt();
            throw new FriendlyException("Loading that media file was interrupted.", COMMON, e);
        }
        if (probe != null) {
            // A probe that finds neither sound nor picture is refused here rather than at play
            // time.
            if (!probe.hasAudio() && !probe.hasVideo())
                throw new FriendlyException("That media file has no sound or picture to play.", COMMON, null);
            return new FfmpegMediaTrack(info(name, probe.durationMillis()), name, this);
        }

        // Without ffmpeg, LavaPlayer has to be able to read the file on its own; it also gives the length.
        AudioTrack sound = readSoundOnly(file, name);
        // The LavaPlayer track is used here only for its duration; the track returned is still an
        // `FfmpegMediaTrack`.
        return new FfmpegMediaTrack(info(name, sound.getDuration()), name, this);
    }

    /** Refuses an image when there is no ffmpeg to show it. */
    private void requireFfmpegForImages() {
        boolean available;
        try {
            available = ffmpegAvailable();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new FriendlyException("Loading that image was interrupted.", COMMON, e);
        }
        if (!available)
            throw new FriendlyException(IMAGES_NEED_FFMPEG, COMMON, null);
    }

    /** Has LavaPlayer read the file for sound only, or refuses it. */
    InternalAudioTrack readSoundOnly(Path file, String name) {
        AudioItem item;
        try {
            // The file's path string is the identifier, and no player manager is passed.
            item = soundOnly.loadItem(null, new AudioReference(file.toString(), null));
        } catch (FriendlyException e) {
            LOGGER.warn("Soundstage: without ffmpeg, LavaPlayer cannot read media file {}: {}", name, e.getMessage());
            throw new FriendlyException(SOUND_ONLY_REFUSED, COMMON, e);
        }
        // A null result or any item that is not a single track is refused below.
        if (item instanceof InternalAudioTrack track)
            return track;

        LOGGER.warn("Soundstage: without ffmpeg, LavaPlayer cannot read media file {}.", name);
        throw new FriendlyException(SOUND_ONLY_REFUSED, COMMON, null);
    }

    private static AudioTrackInfo stillInfo(String name) {
        String id = PREFIX + name;
        int dot = name.lastIndexOf('.');
        // The last extension is dropped: `clip.mp4` gives `clip` and `a.b.png` gives `a.b`; `.png`
        // keeps its whole name, as its only dot is at index 0.
        String title = dot > 0 ? name.substring(0, dot) : name;
        // An image gets "Image" as author, `Long.MAX_VALUE` as its length and is marked a stream,
        // unlike the finite tracks from `info`.
        return new AudioTrackInfo(title, "Image", Long.MAX_VALUE, id, true, id, null, null);
    }

    private static AudioTrackInfo info(String name, long lengthMillis) {
        String id = PREFIX + name;
        int dot = name.lastIndexOf('.');
        String title = dot > 0 ? name.substring(0, dot) : name;
        return new AudioTrackInfo(title, AUTHOR, lengthMillis, id, false, id, null, null);
    }

    @Override
    public boolean isTrackEncodable(AudioTrack track) {
        return track instanceof FfmpegMediaTrack;
    }

    @Override
    public void encodeTrack(AudioTrack track, DataOutput output) throws IOException {
        output.writeByte(ENCODING_VERSION);
        // `writeUTF` stores a two-byte length, so a name over 65535 encoded bytes throws here.
        output.writeUTF(((FfmpegMediaTrack) track).name());
    }

    @Override
    public AudioTrack decodeTrack(AudioTrackInfo trackInfo, DataInput input) throws IOException {
        // Any other version byte yields null rather than an exception.
        if (input.readUnsignedByte() != ENCODING_VERSION)
            return null;
        String name = input.readUTF();
        // A decoded name is checked like a loaded one.
        if (!MediaNames.isAcceptable(name))
            return null;
        // The file is not looked up again here, so a decoded track whose file is gone is not
        // refused at this point.
        return new FfmpegMediaTrack(trackInfo, name, this);
    }

    @Override
    public void shutdown() {
        // Only the local reader holds anything to release.
        soundOnly.shutdown();
    }

    @FunctionalInterface
    interface Transcoder {
        Ffmpeg.Transcode start(Path file, String name, long startMillis, PictureSize.Copy picture,
                               MediaProbe probe, boolean toneMap) throws IOException;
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
