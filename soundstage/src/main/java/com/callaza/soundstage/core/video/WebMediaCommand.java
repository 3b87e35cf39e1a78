package com.callaza.soundstage.core.video;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites the shipped ffprobe and ffmpeg commands so they read their one input from a loopback
 * relay, allowing only the relay's protocols and the expected demuxers.
 */
public final class WebMediaCommand {
    /** The protocols the relay is read over. */
    static final String PROTOCOLS = "http,tcp";

    /** The demuxers a media file may be read with: MP4 (which rides MOV), MKV/WebM, MPEG-TS. */
    static final String DEMUXERS = "mov,matroska,mpegts";

    /** Generous: a seek can land on a cold upstream keyframe, and a short value cuts frames off a
     * healthy stream. */
    static final String READ_TIMEOUT_MICROS = "10000000";

    private WebMediaCommand() {
    }

    /** The shipped probe command, reading from the relay. */
    public static List<String> probe(String ffprobe, URI relay) {
        return forRelay(MediaProbe.command(ffprobe, input(relay)), relay);
    }

    /** The shipped transcode command, reading from the relay. */
    public static List<String> transcode(String ffmpeg, URI relay, long startMillis,
                                         PictureSize.Copy picture, MediaProbe probe, boolean toneMap) {
        return forRelay(FfmpegCommand.transcode(ffmpeg, input(relay), startMillis, picture, probe, toneMap),
                relay, DEMUXERS);
    }

    /** The shipped still-image command, reading from the relay with the image type's demuxer. */
    public static List<String> still(String ffmpeg, URI relay, StillImage.Type type,
                                     PictureSize.Copy picture) {
        return forRelay(FfmpegCommand.still(ffmpeg, input(relay), type, picture), relay, type.demuxer);
    }

    /**
     * Puts the protocol and format whitelists and the read timeout before the input, leaving every
     * decoding flag untouched.
     */
    private static List<String> forRelay(List<String> shipped, URI relay) {
        return forRelay(shipped, relay, DEMUXERS);
    }

    private static List<String> forRelay(List<String> shipped, URI relay, String demuxers) {
        String url = input(relay);
        // Exact string match; the shipped command was built from input(relay), so it contains this
        // same string.
        int at = shipped.indexOf(url);
        // One input in, one input out: a command with any other shape is refused.
        if (at < 0 || shipped.lastIndexOf(url) != at || shipped.indexOf("-i") != shipped.lastIndexOf("-i")) {
            throw new IllegalStateException(
                    "the media file command no longer has the one input");
        }
        // The options go before "-i url" when the flag is present, otherwise right before the bare
        // url.
        int input = at > 0 && shipped.get(at - 1).equals("-i") ? at - 1 : at;
        List<String> args = new ArrayList<>();
        boolean listed = false;
        for (int i = 0; i < shipped.size(); i++) {
            String arg = shipped.get(i);
            if (i == input) {
                // A shipped protocol whitelist was already narrowed, so it is not added twice.
                if (!listed) {
                    args.add("-protocol_whitelist");
                    args.add(PROTOCOLS);
                }
                args.add("-format_whitelist");
                args.add(demuxers);
                args.add("-rw_timeout");
                args.add(READ_TIMEOUT_MICROS);
            }
            args.add(arg);
            // A shipped protocol whitelist before the input is narrowed to the relay's.
            if (arg.equals("-protocol_whitelist") && i < input) {
                args.add(PROTOCOLS);
                // Skips the shipped value, which PROTOCOLS has just replaced; i < input guarantees
                // a following argument exists.
                i++;
                listed = true;
            }
        }
        return args;
    }

    static String input(URI relay) {
        // Anything other than a loopback relay URL is refused before a command is built.
        if (!LoopbackRelay.isRelayUrl(relay)) {
            throw new IllegalArgumentException("not a loopback relay URL ffmpeg may read");
        }
        return relay.toASCIIString();
    }
}
