/*
 * Builds a thumbnail URL for a track. A well-formed identifier is used directly; otherwise an id
 * is pulled from the URI's youtu.be path, /shorts/ or /embed/ segment, or v= query parameter, then
 * passed through the same format check. When no id is found, an empty string is returned.
 */
package com.callaza.soundstage.core;

/**
 * Derives a YouTube thumbnail URL from a video id, using the predictable hqdefault endpoint.
 */
public final class YoutubeThumbnail {
    private static final String PATTERN = "https://i.ytimg.com/vi/%s/hqdefault.jpg";
    private static final int ID_LENGTH = 11;

    private YoutubeThumbnail() {
    }

    public static String forTrack(String identifier, String uri) {
        // The URI is consulted only when the identifier fails the id check.
        String videoId = looksLikeVideoId(identifier) ? identifier : videoIdFromUri(uri);
        return videoId == null ? "" : String.format(PATTERN, videoId);
    }

    public static String videoIdFromUri(String uri) {
        if (uri == null || uri.isEmpty()) {
            return null;
        }
        int idx = uri.indexOf("youtu.be/");
        if (idx != -1) {
            return trimId(uri.substring(idx + "youtu.be/".length()));
        }
        // The first marker found wins, even if its id fails validation; later forms are not tried.
        for (String marker : new String[]{"/shorts/", "/embed/"}) {
            idx = uri.indexOf(marker);
            if (idx != -1) {
                return trimId(uri.substring(idx + marker.length()));
            }
        }
        int query = uri.indexOf("?");
        if (query != -1) {
            for (String pair : uri.substring(query + 1).split("&")) {
                // Only the first v= pair is examined; an invalid value returns null rather than
                // continuing.
                if (pair.startsWith("v=")) {
                    return trimId(pair.substring(2));
                }
            }
        }
        return null;
    }

    private static String trimId(String raw) {
        int end = raw.length();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // For example, "abcdefghijk?t=5" cuts to "abcdefghijk", which then passes the check.
            if (c == '?' || c == '&' || c == '/' || c == '#') {
                end = i;
                break;
            }
        }
        String candidate = raw.substring(0, end);
        return looksLikeVideoId(candidate) ? candidate : null;
    }

    public static boolean looksLikeVideoId(String candidate) {
        // Requires exactly 11 characters, each a letter, digit, hyphen or underscore.
        if (candidate == null || candidate.length() != ID_LENGTH) {
            return false;
        }
        for (int i = 0; i < candidate.length(); i++) {
            char c = candidate.charAt(i);
            boolean ok = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_';
            if (!ok) {
                return false;
            }
        }
        return true;
    }
}
