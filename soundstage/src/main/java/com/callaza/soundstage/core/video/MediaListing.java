package com.callaza.soundstage.core.video;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Sorting, bounding and filtering a directory's listing of names.
 */
public final class MediaListing {

    /**
     * The most names kept in a listing.
     */
    public static final int MAX_ENTRIES = 2_000;

    private MediaListing() {
    }

    /**
     * A bounded listing.
     *
     * @param names     the names which were kept, sorted
     * @param truncated {@code true} when the directory held more than was kept
     */
    public record Result(List<String> names, boolean truncated) {
    }

    /**
     * Sorts a directory's names and keeps at most {@code max} of them.
     *
     * @param names the names found, in no particular order
     * @param max   the most to keep
     * @return the survivors, and whether any fell off the end
     */
    public static Result cap(List<String> names, int max) {
        // The sort works on a copy, so the caller's list is left as it was.
        var sorted = new ArrayList<>(names);
        // Sorted without regard to case.
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        // For example, 2,001 names with a max of 2,000 keep 2,000 and report truncated. A max of 0
        // keeps nothing.
        var truncated = sorted.size() > max;
        // The result cannot be modified and does not depend on sorted.
        var kept = truncated ? List.copyOf(sorted.subList(0, max)) : List.copyOf(sorted);
        return new Result(kept, truncated);
    }

    /**
     * The names containing the query, ignoring case.
     *
     * @param names the names to narrow
     * @param query the text to look for, if anything
     * @return the names containing it, case-blind — or all of them when the
     *         query is missing or blank
     */
    public static List<String> filter(List<String> names, String query) {
        if (query == null || query.isBlank()) {
            // The same list instance is returned, not a copy.
            return names;
        }
        // Locale.ROOT keeps the case folding the same on every platform locale.
        var needle = query.toLowerCase(Locale.ROOT);
        var kept = new ArrayList<String>();
        for (var name : names) {
            // The query is not stripped, so any spaces around it must also appear in the name.
            if (name.toLowerCase(Locale.ROOT).contains(needle)) {
                kept.add(name);
            }
        }
        return kept;
    }
}
