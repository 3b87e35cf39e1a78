// Stand-in for youtube-source's CannotBeLoaded: why one client could not load a video, the reason as its cause.
package dev.lavalink.youtube;

/**
 * Thrown by a client when it cannot load a video or its formats. The reason a listener may see (a
 * {@link com.sedmelluq.discord.lavaplayer.tools.FriendlyException} built from the endpoint's answer, or
 * the I/O failure) is the cause.
 */
public class CannotBeLoaded extends Exception {
    private static final long serialVersionUID = 1L;

    public CannotBeLoaded(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
