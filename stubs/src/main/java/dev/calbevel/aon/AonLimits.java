// Stand-in for the AON library's read limits, for armalib's config sync payload.
package dev.calbevel.aon;

/**
 * Bounds on what a read may build from untrusted bytes: the most entries in any one list or map,
 * the most bytes read in all, and how deep lists and maps may nest (a top-level map is depth 1).
 */
public record AonLimits(int maxEntries, int maxBytes, int maxDepth) {
    public AonLimits {
        if (maxEntries < 0 || maxBytes < 1 || maxDepth < 0) {
            throw new IllegalArgumentException("limits out of range: " + maxEntries + ", " + maxBytes + ", " + maxDepth);
        }
    }
}
