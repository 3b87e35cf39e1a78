package com.callaza.soundstage.core.video;

import java.util.Locale;
import java.util.Optional;

/**
 * The container kinds the stream can carry, and which demuxer reads each. Unknown MIME types
 * return {@code Optional.empty()}.
 */
public enum StreamContainer {

    MP4("mp4"),
    WEBM("webm");

    private final String demuxer;

    StreamContainer(String demuxer) {
        this.demuxer = demuxer;
    }

    /** The demuxer name for this container. */
    public String demuxer() {
        return demuxer;
    }

    /** The container for a MIME type; empty for null or unknown. */
    public static Optional<StreamContainer> ofMime(String mimeType) {
        if (mimeType == null) return Optional.empty();
        // Strip plus Locale.ROOT lowercasing ignore case and whitespace. A type with parameters,
        // such as "video/mp4; codecs=...", does not match and gives empty.
        return switch (mimeType.strip().toLowerCase(Locale.ROOT)) {
            case "video/mp4", "audio/mp4" -> Optional.of(MP4);
            case "video/webm", "audio/webm" -> Optional.of(WEBM);
            default -> Optional.empty();
        };
    }
}
