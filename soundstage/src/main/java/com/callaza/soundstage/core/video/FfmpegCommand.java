package com.callaza.soundstage.core.video;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Builds the ffmpeg command lines the decoders run.
 */
public final class FfmpegCommand {

    /**
     * Above this frame rate a picture is brought down to 30 frames a second.
     */
    static final double MAX_FRAME_RATE = 30.5;

    /**
     * Forces a key frame once 1.9 seconds have passed since the last forced one.
     */
    static final String KEYFRAMES_BY_TIME = "expr:isnan(prev_forced_t)+gte(t-prev_forced_t,1.9)";

    /**
     * How long ffmpeg analyses a live input, in microseconds.
     */
    static final String LIVE_ANALYZE_MICROS = "1000000";
    /**
     * The protocols ffmpeg may use for a stream URL.
     */
    static final String URL_PROTOCOLS = "https,tls,tcp";
    /**
     * The protocols ffmpeg may use for a local file.
     */
    public static final String FILE_PROTOCOLS = "file";
    /**
     * How long a read may take before giving up, in microseconds.
     */
    static final String URL_READ_TIMEOUT_MICROS = "10000000";
    private static final Pattern CERTIFICATE_REFUSED = Pattern
            .compile("(?i).*certificate.*(verif|not trusted|untrusted|does not match|self.signed|unknown ca|expired).*");
    /**
     * Keeps a frame only when at least 0.03 seconds have passed since the last
     * kept one.
     */
    static final String AT_MOST_30_FPS = "select='isnan(prev_selected_t)+gte(t-prev_selected_t,0.03)'";
    /**
     * Silent 48 kHz stereo, for a copy without audio.
     */
    static final String SILENCE = "anullsrc=r=48000:cl=stereo";
    /** The label of the silence in a filter graph. */
    static final String SILENCE_LABEL = "[silence]";
    /**
     * The colours a still is scaled into: BT.709, TV range.
     */
    static final String STILL_COLOUR = ":out_color_matrix=bt709:out_range=tv";
    /** Repeats a still's single frame endlessly. */
    static final String STILL_LOOP = "format=yuv420p,loop=loop=-1:size=1:start=0,setpts=N/TB";
    /**
     * The constant rate factor a still is encoded at.
     */
    static final String STILL_QUALITY = "20";
    /**
     * Maps an HDR picture, after a zscale from its own colours, down to BT.709
     * SDR.
     */
    static final String TONE_MAP = "t=linear:npl=100,format=gbrpf32le,zscale=p=bt709,tonemap=tonemap=mobius:desat=0,"
            + "zscale=t=bt709:m=bt709:r=tv,format=yuv420p";
    /**
     * The filters an HDR picture needs to be tone mapped.
     */
    public static final List<String> TONE_MAP_FILTERS = List.of("zscale", "tonemap");
    private static final Pattern URL_IN_TEXT = Pattern
            .compile("[A-Za-z][A-Za-z0-9+.-]*://\\S+");
    /**
     * The slices, and the threads, of one encode.
     */
    static final int SLICES = 4;
    /**
     * Repeats the headers at every key frame, so a decoder can join the stream
     * at any of them, and encodes in {@link #SLICES} slices.
     */
    static final String X264_PARAMS = "repeat-headers=1:threads=" + SLICES + ":slices=" + SLICES;

    private FfmpegCommand() {
        // never constructed
    }

    /**
     * @param ffmpeg the executable.
     * @return the command that prints its version.
     */
    public static List<String> version(String ffmpeg) {
        return List.of(ffmpeg, "-version");
    }

    /**
     * @param ffmpeg the executable.
     * @return the command that lists its filters.
     */
    public static List<String> filters(String ffmpeg) {
        return List.of(ffmpeg, "-hide_banner", "-filters");
    }

    /**
     * Which of {@link #TONE_MAP_FILTERS} a listing of the filters lacks.
     *
     * @param filterListing the output of {@link #filters(String)}, as text.
     * @return the missing filters, in the order of {@link #TONE_MAP_FILTERS}.
     */
    public static List<String> missingToneMapFilters(String filterListing) {
        Set<String> present = new LinkedHashSet<>();
        for (String line : filterListing.split("\\R")) {
            String[] words = line.strip().split("\\s+");
            // A filter row: its flags, its name, then its inputs "->" outputs.
            if (words.length >= 3 && words[2].contains("->")) {
                present.add(words[1]);
            }
        }
        List<String> missing = new ArrayList<>();
        for (String filter : TONE_MAP_FILTERS) {
            if (!present.contains(filter)) {
                missing.add(filter);
            }
        }
        return List.copyOf(missing);
    }

    /**
     * A file as ffmpeg is to be given it: its absolute path, through the
     * {@code file:} protocol.
     *
     * @param file the file.
     * @return the input for ffmpeg.
     */
    public static String input(Path file) {
        return "file:" + file.toAbsolutePath().normalize();
    }

    /**
     * Finds the {@code ffprobe} belonging to an {@code ffmpeg}: the one beside
     * it with the same prefix and suffix on its name, then {@code ffprobe} from
     * the path.
     *
     * @param ffmpeg the ffmpeg.
     * @return what it may be, most likely first.
     */
    public static List<String> ffprobeCandidates(String ffmpeg) {
        Set<String> candidates = new LinkedHashSet<>();
        int cut = Math.max(ffmpeg.lastIndexOf('/'), ffmpeg.lastIndexOf('\\')) + 1;
        String name = ffmpeg.substring(cut);
        int at = name.toLowerCase(Locale.ROOT).lastIndexOf("ffmpeg");
        if (at >= 0) {
            // The original case of the prefix and suffix is kept. For example,
            // "C:\tools\FFmpeg.exe" gives "C:\tools\ffprobe.exe".
            candidates.add(ffmpeg.substring(0, cut) + name.substring(0, at) + "ffprobe"
                    + name.substring(at + "ffmpeg".length()));
        }
        // The set drops this entry when the name derived above is already "ffprobe".
        candidates.add("ffprobe");
        return List.copyOf(candidates);
    }

    /**
     * The command that copies an input as MPEG-TS to standard output, tone
     * mapping an HDR picture.
     *
     * @param ffmpeg     the executable.
     * @param input      as ffmpeg reads it.
     * @param startInput where to start, in milliseconds.
     * @param picture    the copy to deliver.
     * @param probe      what the input holds.
     */
    public static List<String> transcode(String ffmpeg, String input, long startInput, PictureSize.Copy picture,
            MediaProbe probe) {
        return transcode(ffmpeg, input, startInput, picture, probe, true);
    }

    /**
     * @param toneMap whether an HDR picture is mapped down to SDR, rather than
     *                passed through.
     * @see #transcode(String, String, long, PictureSize.Copy, MediaProbe)
     */
    public static List<String> transcode(String ffmpeg, String input, long startInput, PictureSize.Copy picture,
            MediaProbe probe, boolean toneMap) {
        return transcodeOf(ffmpeg, input, startInput, picture, probe, toneMap);
    }

    /**
     * @param picture the copy's size; needed only when the input has video.
     */
    private static List<String> transcodeOf(String ffmpeg, String input, long startInput, PictureSize.Copy picture,
            MediaProbe probe, boolean toneMap) {
        // The sound that is also copied as a surround track, when there is one.
        var sidecar = probe.surround() ? probe.surroundSound() : Optional.<MediaProbe.Sound>empty();
        // Without audio, silence is generated instead.
        boolean silent = !probe.hasAudio();

        var command = new ArrayList<String>();
        command.add(ffmpeg);
        Collections.addAll(command,
                "-hide_banner", "-loglevel", "error", "-nostdin",
                // Before the input, so that ffmpeg seeks without decoding.
                "-ss", seconds(startInput),
                // Only local files may be read.
                "-protocol_whitelist", "file",
                "-i", input);

        if (probe.hasVideo()) {
            // The first video stream, and only it.
            Collections.addAll(command, "-map", "0:v:0?");
        }

        if (silent) {
            Collections.addAll(command, "-filter_complex", SILENCE + SILENCE_LABEL,
                    "-map", SILENCE_LABEL);
            // The silence lasts as long as the rest of the input.
            if (probe.durationMillis() != Long.MAX_VALUE) {
                // Without a known duration, the endless silence is limited only by -shortest when
                // there is video.
                Collections.addAll(command, "-t", seconds(probe.durationMillis() - startInput));
            }
            if (probe.hasVideo()) {
                command.add("-shortest");
            }
        } else if (sidecar.isPresent()) {
            // The same sound twice: once as stereo, once as surround.
            String map = "0:" + sidecar.get().index();
            Collections.addAll(command, "-map", map, "-map", map);
        } else {
            Collections.addAll(command,
                    "-map", probe.sound().map(s -> "0:" + s.index()).orElse("0:a:0?"));
        }

        if (probe.hasVideo()) {
            Objects.requireNonNull(picture, "a copy with a picture needs its size");
            String filters = scale(picture);
            // Rates such as 29.97 or 30 pass through unchanged, while 60 is brought down to 30.
            if (probe.videoFrameRate() > MAX_FRAME_RATE) {
                filters += ",fps=30";
            }
            // Tone mapping comes after scaling and the frame-rate change, so it works on the
            // smaller picture.
            if (toneMap && probe.colour().isHdr()) {
                // From the input's own colours down to BT.709 SDR.
                filters += ",zscale=" + probe.colour().zscaleInput() + ":" + TONE_MAP;
            }
            Collections.addAll(command, "-vf", filters);
            addPictureEncoding(command, picture);
        }

        if (sidecar.isPresent()) {
            addSurroundEncodingAndOutput(command);
        } else {
            addSoundEncodingAndOutput(command);
        }
        return command;
    }

    /**
     * The command that outputs nothing but silence.
     *
     * @param ffmpeg the executable.
     * @param start  where the covered range starts, in milliseconds.
     * @param until  where it ends, or {@link Long#MAX_VALUE} for no end.
     */
    public static List<String> silence(String ffmpeg, long start, long until) {
        var command = new ArrayList<String>();
        command.add(ffmpeg);
        Collections.addAll(command,
                "-hide_banner", "-loglevel", "error", "-nostdin",
                "-filter_complex", SILENCE + SILENCE_LABEL,
                "-map", SILENCE_LABEL);
        if (until != Long.MAX_VALUE) {
            Collections.addAll(command, "-t", seconds(until - start));
        }
        addSoundEncodingAndOutput(command);
        return command;
    }

    /**
     * The command that shows a still image as a video of one frame a second,
     * with silence.
     *
     * @param ffmpeg  the executable.
     * @param input   as ffmpeg reads it.
     * @param type    how the image is read.
     * @param picture the copy to deliver.
     */
    public static List<String> still(String ffmpeg, String input, StillImage.Type type, PictureSize.Copy picture) {
        Objects.requireNonNull(picture, "an image's copy needs its size");
        var command = new ArrayList<String>();
        command.add(ffmpeg);
        Collections.addAll(command,
                "-hide_banner", "-loglevel", "error", "-nostdin",
                // At most 8192 by 8192 pixels' worth.
                "-max_pixels", Long.toString(67108864L),
                "-protocol_whitelist", "file",
                "-f", type.demuxer,
                "-i", input,
                "-filter_complex", "[0:v]" + scale(picture) + STILL_COLOUR + "," + STILL_LOOP + "[picture];"
                        + SILENCE + SILENCE_LABEL,
                "-map", "[picture]", "-map", SILENCE_LABEL,
                "-r", "1",
                "-c:v", "libx264",
                "-preset", "veryfast",
                "-tune", "zerolatency",
                "-profile:v", "main",
                "-pix_fmt", "yuv420p",
                // Every frame a key frame.
                "-g", "1",
                "-bf", "0",
                "-colorspace", "bt709", "-color_range", "tv",
                "-x264-params", X264_PARAMS,
                "-crf", STILL_QUALITY,
                "-maxrate", picture.kbps() + "k",
                "-bufsize", picture.kbps() + "k");
        addSoundEncodingAndOutput(command);
        return command;
    }

    /**
     * Whether a command writes a surround track besides the stereo one.
     */
    public static boolean hasSurroundSidecar(List<String> command) {
        // Only addSurroundEncodingAndOutput adds this option, so it marks the sidecar.
        return command.contains("-ac:a:1");
    }

    /**
     * The command that writes one subtitle stream as WebVTT to standard output.
     *
     * @param ffmpeg      the executable.
     * @param input       as ffmpeg reads it.
     * @param streamIndex the subtitle stream's index in the input.
     */
    public static List<String> subtitles(String ffmpeg, String input, int streamIndex) {
        var command = new ArrayList<String>();
        command.add(ffmpeg);
        Collections.addAll(command,
                "-hide_banner", "-loglevel", "error", "-nostdin",
                "-protocol_whitelist", "file",
                "-i", input,
                "-map", "0:" + streamIndex,
                "-f", "webvtt", "pipe:1");
        return command;
    }

    /**
     * The command that copies a YouTube video and sound stream as MPEG-TS to
     * standard output.
     *
     * @param ffmpeg      the executable.
     * @param streams     the stream URLs.
     * @param startMillis where to start, in milliseconds.
     * @param picture     the copy to deliver.
     */
    public static List<String> transcodeUrls(String ffmpeg, YoutubeStreams.Streams streams, long startMillis,
            PictureSize.Copy picture) {
        var command = new ArrayList<String>();
        command.add(ffmpeg);
        Collections.addAll(command, "-hide_banner", "-loglevel", "error", "-nostdin");
        // The video must be added first and the sound second, because the maps below refer to them
        // as inputs 0 and 1.
        addUrlInput(command, streams.video(), streams.videoContainer(), startMillis);
        addUrlInput(command, streams.audio(), streams.audioContainer(), startMillis);
        Collections.addAll(command, "-map", "0:v:0", "-map", "1:a:0");
        if (streams.surround()) {
            // The sound a second time, for the surround track.
            Collections.addAll(command, "-map", "1:a:0");
        }
        Collections.addAll(command,
                "-shortest",
                "-vf", AT_MOST_30_FPS + "," + scale(picture));
        addPictureEncoding(command, picture);
        if (streams.surround()) {
            addSurroundEncodingAndOutput(command);
        } else {
            addSoundEncodingAndOutput(command);
        }
        return command;
    }

    /**
     * The command that copies only a YouTube sound stream as MPEG-TS to
     * standard output.
     *
     * @param ffmpeg      the executable.
     * @param streams     the stream URLs.
     * @param startMillis where to start, in milliseconds.
     */
    public static List<String> transcodeSoundUrl(String ffmpeg, YoutubeStreams.Streams streams, long startMillis) {
        var command = new ArrayList<String>();
        command.add(ffmpeg);
        Collections.addAll(command, "-hide_banner", "-loglevel", "error", "-nostdin");
        addUrlInput(command, streams.audio(), streams.audioContainer(), startMillis);
        Collections.addAll(command, "-map", "0:a:0");
        if (streams.surround()) {
            Collections.addAll(command, "-map", "0:a:0");
            addSurroundEncodingAndOutput(command);
        } else {
            addSoundEncodingAndOutput(command);
        }
        return command;
    }

    /**
     * A scale filter that shrinks the picture to fit the copy's size, never
     * enlarging it, with both sides even.
     *
     * @param picture the copy to deliver.
     */
    private static String scale(PictureSize.Copy picture) {
        // Never above 1, so a picture is never enlarged. For example, a 1920 by 1080 source for a
        // 1280 by 720 copy has a fit of 2/3, giving 1280 by 720.
        var fit = "min(1,min(" + picture.width() + "/iw," + picture.height() + "/ih))";
        return "scale='" + side("iw", fit) + "':'" + side("ih", fit) + "'";
    }

    /**
     * One side of {@link #scale(PictureSize.Copy)}: scaled, rounded to an even
     * number of pixels, and no larger than the source.
     */
    private static String side(String dimension, String fit) {
        String scaled = "2*round(" + dimension + "*" + fit + "/2)";
        // Taking the minimum with the source side, then truncating, keeps both sides even even
        // when the source side is odd.
        return "trunc(min(" + dimension + "," + scaled + ")/2)*2";
    }

    /**
     * Encodes the picture as H.264 at the copy's bitrate.
     *
     * @param picture a copy with a picture.
     */
    private static void addPictureEncoding(List<String> command, PictureSize.Copy picture) {
        int kbps = picture.kbps();
        Collections.addAll(command,
                "-c:v", "libx264",
                "-preset", "veryfast",
                "-tune", "zerolatency",
                "-profile:v", "main",
                "-pix_fmt", "yuv420p",
                // A key frame at least every 60 frames.
                "-g", "60",
                // No B-frames.
                "-bf", "0",
                "-force_key_frames", KEYFRAMES_BY_TIME,
                "-x264-params", X264_PARAMS,
                "-b:v", kbps + "k",
                "-maxrate", kbps * 5 / 4 + "k",
                "-bufsize", kbps * 2 + "k"
        );
    }

    /**
     * The command that re-encodes the video of an MPEG-TS read from standard
     * input, keeping its timestamps, and writes it to standard output.
     *
     * @param picture a copy with a picture.
     */
    public static List<String> liveReencode(String ffmpeg, PictureSize.Copy picture) {
        var command = new ArrayList<String>();
        command.add(ffmpeg);
        // -copyts keeps the input's timestamps rather than restarting them at zero.
        Collections.addAll(command,
                "-hide_banner", "-loglevel", "error", "-nostdin", "-copyts",
                "-analyzeduration", LIVE_ANALYZE_MICROS,
                // Only the pipes.
                "-protocol_whitelist", "pipe",
                "-f", "mpegts",
                "-i", "pipe:0",
                "-map", "0:v:0",
                "-vf", AT_MOST_30_FPS + "," + scale(picture));
        addPictureEncoding(command, picture);
        Collections.addAll(command,
                "-f", "mpegts",
                "-muxdelay", "0", "-muxpreload", "0", "pipe:1");
        return command;
    }

    /**
     * The video bitrate for a copy of the given height: from at least 400 up to
     * 2000 kbps at 480 lines, 4000 at 720, and at most 6000.
     */
    public static int pictureBitrateKbps(int height) {
        if (height <= 480) {
            return Math.max(400, height * 2000 / 480);
        }
        if (height <= 720) {
            return 2000 + (height - 480) * 2000 / 240;
        }
        return Math.min(6000, 4000 + (height - 720) * 2000 / 360);
    }

    /**
     * Encodes a stereo track and a six-channel track, and writes MPEG-TS to
     * standard output.
     */
    private static void addSurroundEncodingAndOutput(List<String> command) {
        Collections.addAll(command,
                "-c:a", "aac", "-ar", "48000",
                "-b:a:0", "160k", "-ac:a:0", "2",
                "-b:a:1", "384k", "-ac:a:1", "6",
                "-f", "mpegts", "-muxdelay", "0", "-muxpreload", "0", "pipe:1");
    }

    /**
     * Encodes stereo sound and writes MPEG-TS to standard output.
     */
    private static void addSoundEncodingAndOutput(List<String> command) {
        Collections.addAll(command,
                "-c:a", "aac", "-b:a", "160k",
                "-ar", "48000", "-ac", "2",
                "-f", "mpegts", "-muxdelay", "0", "-muxpreload", "0", "pipe:1");
    }

    /**
     * Seconds with three decimals, from milliseconds; never negative.
     */
    private static String seconds(long millis) {
        long ms = Math.max(0L, millis);
        // For example, 1234 gives "1.234", and -5 gives "0.000".
        return ms / 1000L + "." + String.format(Locale.ROOT, "%03d", ms % 1000L);
    }

    /**
     * Replaces every URL in a line with {@code <url>}.
     */
    public static String withoutUrls(String line) {
        return URL_IN_TEXT.matcher(line).replaceAll("<url>");
    }

    /**
     * Whether a line of ffmpeg's output says a TLS certificate was refused.
     */
    public static boolean saysCertificateRefused(String line) {
        // The whole line must match. The dot in "self.signed" accepts any single character, such
        // as a hyphen or a space.
        return CERTIFICATE_REFUSED.matcher(line).matches();
    }

    /**
     * Adds a YouTube stream URL as an input, fetched over HTTPS with the
     * certificate checked and reconnecting when the connection drops.
     *
     * @param container what the URL holds.
     */
    private static void addUrlInput(List<String> command, URI url, StreamContainer container, long start) {
        // Checked before any of this input's options are added.
        if (!YoutubeStreamUrls.isAcceptable(url)) {
            throw new IllegalArgumentException("not a YouTube stream URL ffmpeg may fetch");
        }
        // Each option here is placed before its -i, so it applies to this input only. Putting -ss
        // here seeks this input.
        Collections.addAll(command,
                "-protocol_whitelist", URL_PROTOCOLS,
                "-tls_verify", "1",
                "-reconnect", "1", "-reconnect_streamed", "1",
                "-reconnect_delay_max", "5",
                "-rw_timeout", URL_READ_TIMEOUT_MICROS,
                "-f", container.demuxer(),
                "-ss", seconds(start),
                "-i", url.toASCIIString());
    }
}
