package com.callaza.soundstage.core.video;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Builds {@code ffmpeg} argument lists and classifies their output. It spawns no process itself and
 * holds no state, so everything here is a pure function.
 */
public final class FfmpegCommand {

    /** Source frame rate above which the file-fed transcode decimates to 30 fps. */
    static final double MAX_FRAME_RATE = 30.5;

    /** Protocols the URL-fed transcode may fetch. */
    static final String URL_PROTOCOLS = "https,tls,tcp";

    /** The only protocol the file-fed transcode may open. */
    public static final String FILE_PROTOCOLS = "file";

    /** {@code -rw_timeout} for URL inputs, in microseconds: a stalled read fails after this long. */
    static final String URL_READ_TIMEOUT_MICROS = "10000000";

    /** An ffmpeg stderr line reporting that a server certificate was not accepted. */
    private static final Pattern CERTIFICATE_REFUSED = Pattern.compile(
            "(?i).*certificate.*(verif|not trusted|untrusted|does not match|self.signed|unknown ca|expired).*");

    /**
     * Keep a frame when at least 0.03 s of source time has passed since the last kept one. The first
     * frame passes, since {@code prev_selected_t} starts NaN.
     */
    static final String AT_MOST_30_FPS = "select='isnan(prev_selected_t)+gte(t-prev_selected_t,0.03)'";

    /** HDR to SDR tone map: linear light at a 100-nit nominal peak, Mobius with no desaturation, out as BT.709 yuv420p. */
    static final String TONE_MAP =
            "t=linear:npl=100,format=gbrpf32le,zscale=p=bt709,tonemap=tonemap=mobius:desat=0,"
                    + "zscale=t=bt709:m=bt709:r=tv,format=yuv420p";

    /** The ffmpeg filters {@link #TONE_MAP} needs. */
    public static final List<String> TONE_MAP_FILTERS = List.of("zscale", "tonemap");

    /** Anything URL-shaped, so text never echoes a stream URL. */
    private static final Pattern URL_IN_TEXT = Pattern.compile("[A-Za-z][A-Za-z0-9+.-]*://\\S+");

    private FfmpegCommand() {}

    /** {@code <ffmpeg> -version}. */
    public static List<String> version(String ffmpeg) {
        return List.of(ffmpeg, "-version");
    }

    /** {@code <ffmpeg> -filters} — its output is read by {@link #missingToneMapFilters}. */
    public static List<String> filters(String ffmpeg) {
        return List.of(ffmpeg, "-hide_banner", "-filters");
    }

    /**
     * The {@link #TONE_MAP_FILTERS} the given {@code ffmpeg -filters} listing lacks. A filter counts as
     * present when its line's third field contains {@code ->}.
     */
    public static List<String> missingToneMapFilters(String listing) {
        Set<String> present = new LinkedHashSet<>();
        for (String line : listing.split("\\R")) {
            String[] f = line.strip().split("\\s+");
            // The third field is the inputs->outputs column; legend and heading lines lack it and
            // are skipped.
            if (f.length >= 3 && f[2].contains("->")) present.add(f[1]);
        }
        List<String> missing = new ArrayList<>();
        for (String filter : TONE_MAP_FILTERS) {
            if (!present.contains(filter)) missing.add(filter);
        }
        return List.copyOf(missing);
    }

    /** An ffmpeg input spec for {@code file}: the absolute, normalised path behind an explicit {@code file:} protocol. */
    public static String input(Path file) {
        // The explicit protocol keeps a colon in the path from being read as a protocol name, and
        // FILE_PROTOCOLS then admits only this one.
        return "file:" + file.toAbsolutePath().normalize();
    }

    /**
     * Where {@code ffprobe} may sit, in probe order: beside the given {@code ffmpeg} with "ffmpeg" in
     * its file name replaced by "ffprobe" (when the name contains it), then the bare name for
     * {@code PATH}.
     */
    public static List<String> ffprobeCandidates(String ffmpeg) {
        Set<String> candidates = new LinkedHashSet<>();
        // Index just past the last '/' or '\\', or 0 for a bare name. Example:
        // "C:\\tools\\FFmpeg.exe" gives "C:\\tools\\ffprobe.exe".
        int cut = Math.max(ffmpeg.lastIndexOf('/'), ffmpeg.lastIndexOf('\\')) + 1;
        String name = ffmpeg.substring(cut);
        int at = name.toLowerCase(Locale.ROOT).lastIndexOf("ffmpeg");
        if (at >= 0) {
            candidates.add(ffmpeg.substring(0, cut) + name.substring(0, at) + "ffprobe"
                    + name.substring(at + "ffmpeg".length()));
        }
        // For a bare "ffmpeg" the derived name is also "ffprobe", and the set keeps it only once.
        candidates.add("ffprobe");
        return List.copyOf(candidates);
    }

    /** The file-fed transcode with HDR tone mapping on. */
    public static List<String> transcode(String ffmpeg, String input, long startMillis, int maxHeight,
                                         MediaProbe probe) {
        return transcode(ffmpeg, input, startMillis, maxHeight, probe, true);
    }

    /** The file-fed transcode; {@code toneMap} off leaves HDR video untoned. */
    public static List<String> transcode(String ffmpeg, String input, long startMillis, int maxHeight,
                                         MediaProbe probe, boolean toneMap) {
        return transcodeOf(ffmpeg, input, startMillis, maxHeight, probe, toneMap);
    }

    private static List<String> transcodeOf(String ffmpeg, String input, long startMillis, int maxHeight,
                                            MediaProbe probe, boolean toneMap) {
        Optional<MediaProbe.Sound> sidecar = probe.surround() ? probe.surroundSound() : Optional.empty();
        List<String> args = new ArrayList<>();
        args.add(ffmpeg);
        Collections.addAll(args,
                "-hide_banner", "-loglevel", "error", "-nostdin", "-ss", seconds(startMillis),
                "-protocol_whitelist", FILE_PROTOCOLS, "-i", input);
        if (probe.hasVideo()) {
            // The trailing ? lets a file with no such stream map nothing instead of failing.
            Collections.addAll(args, "-map", "0:v:0?");
        }
        if (sidecar.isPresent()) {
            // The surround stream is mapped twice: once encoded as stereo, once as 5.1.
            String map = "0:" + sidecar.get().index();
            // The two maps become output audio streams 0 and 1, which the :a:0 and :a:1 options in
            // addSurroundEncodingAndOutput address in that order.
            Collections.addAll(args, "-map", map, "-map", map);
        } else {
            // With no chosen sound stream, the first audio stream is mapped, and it is optional.
            Collections.addAll(args, "-map", probe.sound().map(s -> "0:" + s.index()).orElse("0:a:0?"));
        }
        if (probe.hasVideo()) {
            // decimate to 30 fps unless the source is already at or under the cap
            String filter = scale(maxHeight);
            if (probe.videoFrameRate() > MAX_FRAME_RATE) filter += ",fps=30";
            if (toneMap && probe.colour().isHdr()) {
                // TONE_MAP opens with zscale options rather than a filter name, so it must
                // directly follow this zscale= and its input parameters.
                filter += ",zscale=" + probe.colour().zscaleInput() + ":" + TONE_MAP;
            }
            Collections.addAll(args, "-vf", filter);
            addPictureEncoding(args);
        }
        if (sidecar.isPresent()) {
            addSurroundEncodingAndOutput(args);
        } else {
            addSoundEncodingAndOutput(args);
        }
        return args;
    }

    /** Whether a transcode command carries the surround sidecar. */
    public static boolean hasSurroundSidecar(List<String> command) {
        // This holds only because "-ac:a:1" appears solely in addSurroundEncodingAndOutput; the
        // stereo path uses plain "-ac".
        return command.contains("-ac:a:1");
    }

    /** Extract the given subtitle stream as WebVTT on stdout, from the start of the file. */
    public static List<String> subtitles(String ffmpeg, String input, int subtitleIndex) {
        List<String> args = new ArrayList<>();
        args.add(ffmpeg);
        Collections.addAll(args,
                "-hide_banner", "-loglevel", "error", "-nostdin",
                "-protocol_whitelist", FILE_PROTOCOLS, "-i", input,
                "-map", "0:" + subtitleIndex, "-f", "webvtt", "pipe:1");
        return args;
    }

    /**
     * The transcode fed two stream URLs (video and audio as separate inputs) instead of a local file.
     * {@code -shortest} ends the encode when either input ends. Output is MPEG-TS, with the surround
     * sidecar when the streams have one.
     */
    public static List<String> transcodeUrls(String ffmpeg, YoutubeStreams.Streams streams,
                                             long startMillis, int maxHeight) {
        List<String> args = new ArrayList<>();
        args.add(ffmpeg);
        Collections.addAll(args, "-hide_banner", "-loglevel", "error", "-nostdin");
        addUrlInput(args, streams.video(), streams.videoContainer(), startMillis);
        addUrlInput(args, streams.audio(), streams.audioContainer(), startMillis);
        // Input 0 is the video URL and input 1 the audio, following the order of the addUrlInput
        // calls. These maps have no ?, so a missing stream fails the command.
        Collections.addAll(args, "-map", "0:v:0", "-map", "1:a:0");
        if (streams.surround()) Collections.addAll(args, "-map", "1:a:0");
        Collections.addAll(args, "-shortest",
                "-vf", AT_MOST_30_FPS + "," + scale(maxHeight));
        addPictureEncoding(args);
        if (streams.surround()) {
            addSurroundEncodingAndOutput(args);
        } else {
            addSoundEncodingAndOutput(args);
        }
        return args;
    }

    /** {@code <url>} for anything URL-shaped in a diagnostic line. */
    public static String withoutUrls(String line) {
        return URL_IN_TEXT.matcher(line).replaceAll("<url>");
    }

    /** Whether an ffmpeg stderr line says a server certificate was refused. */
    public static boolean saysCertificateRefused(String line) {
        // matches() needs the whole line, so the pattern's leading and trailing .* make it a
        // substring test. The . in "self.signed" matches both "self-signed" and "self signed".
        return CERTIFICATE_REFUSED.matcher(line).matches();
    }

    /**
     * One URL-fed input; the options must precede its {@code -i}. TLS is verified explicitly, and only
     * URLs {@link YoutubeStreamUrls#isAcceptable} accepts are handed over.
     */
    private static void addUrlInput(List<String> args, URI url, StreamContainer container, long startMillis) {
        // The check runs before anything is added, and the exception aborts the whole command.
        if (!YoutubeStreamUrls.isAcceptable(url)) {
            throw new IllegalArgumentException("not a YouTube stream URL ffmpeg may fetch");
        }
        // These are per-input options: -f names the demuxer instead of probing, and each input
        // seeks on its own to the same start.
        Collections.addAll(args,
                "-protocol_whitelist", URL_PROTOCOLS, "-tls_verify", "1",
                "-reconnect", "1", "-reconnect_streamed", "1", "-reconnect_delay_max", "5",
                "-rw_timeout", URL_READ_TIMEOUT_MICROS, "-f", container.demuxer(),
                "-ss", seconds(startMillis), "-i", url.toASCIIString());
    }

    /**
     * Example: a 1081-line source with maxHeight 2000 scales to 1080; taking the min with ih means
     * the picture is never upscaled. The quotes keep the comma in min() from ending the filter.
     */
    private static String scale(int maxHeight) {
        // cap vertical resolution but preserve aspect; -2 keeps the width even for yuv420p
        return "scale=-2:'trunc(min(ih," + maxHeight + ")/2)*2'";
    }

    private static void addPictureEncoding(List<String> args) {
        // -g 60 puts a keyframe every 60 frames, which is 2 s at 30 fps; -bf 0 turns off B-frames.
        Collections.addAll(args,
                "-c:v", "libx264", "-preset", "veryfast", "-tune", "zerolatency", "-profile:v", "main",
                "-pix_fmt", "yuv420p", "-g", "60", "-bf", "0",
                // repeat SPS/PPS before every keyframe
                "-x264-params", "repeat-headers=1",
                // average bitrate, with maxrate/bufsize bounding the peaks
                "-b:v", "2M", "-maxrate", "2500k", "-bufsize", "4M");
    }

    private static void addSurroundEncodingAndOutput(List<String> args) {
        // Two AAC tracks from the one source stream: a 160k stereo one and a 384k 5.1 one.
        Collections.addAll(args,
                "-c:a", "aac", "-ar", "48000",
                "-b:a:0", "160k", "-ac:a:0", "2",
                "-b:a:1", "384k", "-ac:a:1", "6",
                "-f", "mpegts", "-muxdelay", "0", "-muxpreload", "0", "pipe:1");
    }

    private static void addSoundEncodingAndOutput(List<String> args) {
        Collections.addAll(args,
                "-c:a", "aac", "-b:a", "160k", "-ar", "48000", "-ac", "2",
                "-f", "mpegts", "-muxdelay", "0", "-muxpreload", "0", "pipe:1");
    }

    private static String seconds(long millis) {
        // Negative starts clamp to 0; 1234 gives "1.234" and 5 gives "0.005". Locale.ROOT keeps
        // the digits ASCII.
        long m = Math.max(0, millis);
        return m / 1000 + "." + String.format(Locale.ROOT, "%03d", m % 1000);
    }
}
