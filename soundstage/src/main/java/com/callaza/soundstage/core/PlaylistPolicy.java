package com.callaza.soundstage.core;

import java.util.Locale;

/**
 * What a loaded playlist puts in the queue. A watch link that also names a list
 * ({@code watch?v=…&list=…}) and a search result both mean the player picked one track, so only
 * that track is queued; a genuine playlist link queues the list, starting at its selected track.
 */
public final class PlaylistPolicy {

    private PlaylistPolicy() {
    }

    public enum Decision {
        /** Queue the selected track alone. */
        SELECTED_ONLY,
        /** Queue the playlist, up to the admission limits, in {@link #order} order. */
        WHOLE_PLAYLIST
    }

    /**
     * SELECTED_ONLY for a search result or a single-video link carrying a list, when a track is
     * selected; WHOLE_PLAYLIST otherwise, including for any playlist without a selection.
     */
    public static Decision decide(String url, boolean isSearchResult, boolean hasSelectedTrack) {
        if (!hasSelectedTrack) return Decision.WHOLE_PLAYLIST;
        return isSearchResult || videoInList(url) ? Decision.SELECTED_ONLY : Decision.WHOLE_PLAYLIST;
    }

    /**
     * The queueing order as indices into a playlist of {@code available} tracks: the selected
     * track first, then the ones after it, wrapping round to those before it, so a truncated
     * queue keeps what follows the selection. Without a selection (-1), plain list order.
     */
    public static int[] order(int available, int selectedIndex) {
        int[] order = new int[Math.max(0, available)];
        int start = selectedIndex >= 0 && selectedIndex < order.length ? selectedIndex : 0;
        // For example 5 tracks with index 3 selected gives 3, 4, 0, 1, 2.
        for (int i = 0; i < order.length; i++) order[i] = (start + i) % order.length;
        return order;
    }

    /**
     * Whether the URL names one video and a list around it: a {@code list} parameter together
     * with a {@code v} parameter, or a {@code list} parameter on a youtu.be short link.
     */
    private static boolean videoInList(String url) {
        if (url == null) return false;
        String s = url.toLowerCase(Locale.ROOT);
        int query = s.indexOf('?');
        if (query < 0) return false;
        int fragment = s.indexOf('#', query);
        String params = "&" + s.substring(query + 1, fragment < 0 ? s.length() : fragment);
        if (!params.contains("&list=")) return false;
        return params.contains("&v=") || s.substring(0, query).matches("(https?://)?(www\\.)?youtu\\.be/[^/]+/?");
    }
}
