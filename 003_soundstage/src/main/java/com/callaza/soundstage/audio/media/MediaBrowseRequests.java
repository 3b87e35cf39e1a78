package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.core.video.MediaListing;
import com.callaza.soundstage.network.MediaBrowseReplyS2CPacket;

import dev.calbevel.armalib.platform.network.Network;

import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Handler for a client-initiated media listing: the listing runs on the media I/O pool and
 * the reply is sent to the asking player from the server thread.
 */
public final class MediaBrowseRequests {
    private MediaBrowseRequests() {
    }

    public static void handle(final class_3218 level, final class_3222 player, final class_2338 pos) {
        // Rate-limited per player before any work is queued; throttled requests are dropped silently.
        if (!MediaBrowseThrottle.tryAcquire(player.method_5667())) {
            return;
        }
        // The listing runs off the server thread. Only the reply send goes back through
        // method_8503().execute.
        MediaBrowseIo.execute(() -> {
            final MediaListing.Result result = MediaFolder.listNames();
            // pos is returned unchanged in the reply, together with the names and the truncated
            // flag from the listing.
            level.method_8503().execute(() -> Network.sendToPlayer(player,
                    new MediaBrowseReplyS2CPacket(pos, result.names(), result.truncated())));
        });
    }
}
