package com.callaza.soundstage.core.video;

import dev.lavalink.youtube.track.format.StreamFormat;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Picks, from the formats YouTube offers for one video, a picture-only stream and a sound-only
 * stream to play together.
 *
 * <p>A format does not state its picture height, so picture streams are known by their itag:
 * YouTube's DASH picture-only itags each stand for one height, frame rate and codec. Itags not in
 * the table, the muxed formats, and the HDR ones (whose colours would come out wrong once
 * converted to SDR) are never picked.
 */
public final class YoutubeVideoFormats {

    /** A picture-only and a sound-only stream, and the picture's height. */
    public record Choice(StreamFormat video, StreamFormat audio, int videoHeight) {
    }

    /**
     * One picture-only itag. {@code cost} ranks the codec by how hard ffmpeg works to decode it:
     * 0 for H.264, 1 for VP9, 2 for AV1.
     */
    private record Picture(int height, int frameRate, int cost) {
    }

    private static final Map<Integer, Picture> PICTURES = Map.ofEntries(
            // H.264 in MP4.
            Map.entry(160, new Picture(144, 30, 0)),
            Map.entry(133, new Picture(240, 30, 0)),
            Map.entry(134, new Picture(360, 30, 0)),
            Map.entry(135, new Picture(480, 30, 0)),
            Map.entry(136, new Picture(720, 30, 0)),
            Map.entry(137, new Picture(1080, 30, 0)),
            Map.entry(264, new Picture(1440, 30, 0)),
            Map.entry(266, new Picture(2160, 30, 0)),
            Map.entry(298, new Picture(720, 60, 0)),
            Map.entry(299, new Picture(1080, 60, 0)),
            // VP9 in WebM.
            Map.entry(278, new Picture(144, 30, 1)),
            Map.entry(242, new Picture(240, 30, 1)),
            Map.entry(243, new Picture(360, 30, 1)),
            Map.entry(244, new Picture(480, 30, 1)),
            Map.entry(247, new Picture(720, 30, 1)),
            Map.entry(248, new Picture(1080, 30, 1)),
            Map.entry(271, new Picture(1440, 30, 1)),
            Map.entry(313, new Picture(2160, 30, 1)),
            Map.entry(302, new Picture(720, 60, 1)),
            Map.entry(303, new Picture(1080, 60, 1)),
            Map.entry(308, new Picture(1440, 60, 1)),
            Map.entry(315, new Picture(2160, 60, 1)),
            // AV1 in MP4; their frame rate follows the source, so 30 stands for "not known to be more".
            Map.entry(394, new Picture(144, 30, 2)),
            Map.entry(395, new Picture(240, 30, 2)),
            Map.entry(396, new Picture(360, 30, 2)),
            Map.entry(397, new Picture(480, 30, 2)),
            Map.entry(398, new Picture(720, 30, 2)),
            Map.entry(399, new Picture(1080, 30, 2)),
            Map.entry(400, new Picture(1440, 30, 2)),
            Map.entry(401, new Picture(2160, 30, 2)));

    /** Five channels and a low-frequency one. */
    private static final int SURROUND_CHANNELS = 6;

    private YoutubeVideoFormats() {
    }

    /**
     * The pair to play. The picture is the tallest no taller than {@code targetHeight}, or the
     * shortest there is when every one is taller; of those at that height, the lowest frame rate
     * (the copy runs at 30 at most) and then the codec cheapest to decode. The sound is as
     * {@link #sound} picks it. Empty without a picture-only or a sound-only stream.
     */
    public static Optional<Choice> choose(List<StreamFormat> formats, int targetHeight, boolean surround) {
        List<StreamFormat> pictures = formats.stream()
                .filter(format -> is(format, "video/") && PICTURES.containsKey(format.getItag()))
                .toList();
        Optional<StreamFormat> audio = sound(formats, surround);
        if (pictures.isEmpty() || audio.isEmpty()) {
            return Optional.empty();
        }
        // For 720 wanted from 360, 720 and 1080, the 720; from 1080 alone, the 1080.
        int height = pictures.stream().mapToInt(format -> picture(format).height())
                .filter(h -> h <= targetHeight).max()
                .orElseGet(() -> pictures.stream().mapToInt(format -> picture(format).height()).min().getAsInt());
        StreamFormat video = pictures.stream()
                .filter(format -> picture(format).height() == height)
                .min(Comparator.<StreamFormat>comparingInt(format -> picture(format).frameRate())
                        .thenComparingInt(format -> picture(format).cost())
                        .thenComparing(Comparator.comparingLong(StreamFormat::getBitrate).reversed()))
                .orElseThrow();
        return Optional.of(new Choice(video, audio.get(), height));
    }

    /**
     * The sound-only stream to play: with {@code surround}, one of six channels or more when there
     * is one, else stereo or fewer when there is; the default audio track when the video marks
     * one; then the highest bitrate.
     */
    static Optional<StreamFormat> sound(List<StreamFormat> formats, boolean surround) {
        List<StreamFormat> sounds = formats.stream().filter(format -> is(format, "audio/")).toList();
        sounds = preferred(sounds, surround
                ? format -> format.getAudioChannels() >= SURROUND_CHANNELS
                : format -> format.getAudioChannels() <= 2);
        sounds = preferred(sounds, StreamFormat::isDefaultAudioTrack);
        return sounds.stream().max(Comparator.comparingLong(StreamFormat::getBitrate));
    }

    /** The formats that pass, or all of them when none does. */
    private static List<StreamFormat> preferred(List<StreamFormat> formats, Predicate<StreamFormat> test) {
        List<StreamFormat> passing = formats.stream().filter(test).toList();
        return passing.isEmpty() ? formats : passing;
    }

    private static Picture picture(StreamFormat format) {
        return PICTURES.get(format.getItag());
    }

    /** Whether the format's MIME type is of this kind ("video/" or "audio/"). */
    private static boolean is(StreamFormat format, String kind) {
        String mime = format.getType() == null ? null : format.getType().getMimeType();
        return mime != null && mime.toLowerCase(Locale.ROOT).startsWith(kind);
    }
}
