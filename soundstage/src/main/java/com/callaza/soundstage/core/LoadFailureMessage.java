package com.callaza.soundstage.core;

import java.util.Locale;

/**
 * Translates a resolver's load-failure detail into the message a listener sees. Chat gets
 * one line that tells them what is being refused and — when an operator can act — how to
 * unblock it.
 */
public final class LoadFailureMessage {

    public static final String GENERIC = "Could not load that track.";

    /** Source id whose sign-in complaints are recognised. */
    private static final String SIGN_IN_SOURCE = "youtube";

    /**
     * Longest single-line detail passed through to chat unchanged; anything longer or
     * spanning several lines gets {@link #GENERIC}.
     */
    public static final int MAX_PASSTHROUGH_LENGTH = 100;

    private LoadFailureMessage() {
    }

    /**
     * Whether this failure from the sign-in source asks for a sign-in or a bot check.
     */
    public static boolean looksLikeAuthFailure(String source, String detail) {
        // The source must equal SIGN_IN_SOURCE exactly (case-sensitive); null or blank details
        // never count.
        if (!SIGN_IN_SOURCE.equals(source) || detail == null || detail.isBlank()) {
            return false;
        }
        // Locale.ROOT keeps lowercasing independent of the default locale.
        String lower = detail.toLowerCase(Locale.ROOT);
        return lower.contains("sign in")
                || lower.contains("not a bot")
                || lower.contains("login required");
    }

    /**
     * A single short, player-safe line for {@code detail}: the reason for the common
     * refusals, or the detail itself when it already reads like one; {@link #GENERIC}
     * otherwise.
     */
    public static String forPlayer(String source, String detail) {
        if (detail == null || detail.isBlank()) {
            return GENERIC;
        }
        String lower = detail.toLowerCase(Locale.ROOT);
        // The first match wins, so a detail that matches several checks gets the earliest message.
        if (lower.contains("age") && lower.contains("restrict")) {
            return "That track is age-restricted and cannot be played.";
        }
        if (lower.contains("copyright") || lower.contains("blocked in")) {
            return "That track is blocked and cannot be played.";
        }
        // Only failures from SIGN_IN_SOURCE get the operator hint; elsewhere the wording falls
        // through to the checks below.
        if (looksLikeAuthFailure(source, detail)) {
            return "The source is asking this server to sign in. An operator can run /soundstage oauth.";
        }
        if (lower.contains("unavailable")
                || lower.contains("not available")
                || lower.contains("private")
                || lower.contains("removed")) {
            return "That track is unavailable.";
        }
        if (lower.contains("no supported formats") || lower.contains("all clients failed")) {
            return "This source cannot be played right now. The server log has the details.";
        }
        // \R splits on any line break. Example: "Timed out\nat ..." gives a first line shorter
        // than the trimmed detail, so GENERIC is returned.
        String firstLine = detail.split("\\R", 2)[0].trim();
        // Equal lengths mean the trimmed detail is a single line; surrounding whitespace is
        // dropped.
        if (firstLine.length() <= MAX_PASSTHROUGH_LENGTH && firstLine.length() == detail.trim().length()) {
            return firstLine;
        }
        return GENERIC;
    }

    /**
     * The message a listener sees while the source is suspended: how long the pause lasts
     * and the reason for the failure that caused it.
     */
    public static String suspended(String source, String reason, long secondsLeft) {
        // An empty reason, as after expiry, reads as GENERIC.
        return "Playback is paused for " + secondsLeft + "s after repeated failures. "
                + forPlayer(source, reason);
    }
}
