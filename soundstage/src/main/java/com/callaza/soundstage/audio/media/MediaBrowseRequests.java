package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.core.video.MediaListing;
import com.callaza.soundstage.network.MediaBrowseReplyS2CPacket;

import dev.calbevel.armalib.platform.network.Network;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Handler for a client-initiated media listing: the listing runs on the media I/O pool and
 * the reply is sent to the asking player from the server thread.
 */
public final class MediaBrowseRequests {
    private MediaBrowseRequests() {
    }

    public static void handle(final ServerLevel level, final ServerPlayer player, final BlockPos pos) {
        // Rate-limited per player before any work is queued; throttled requests are dropped silently.
        if (!MediaBrowseThrottle.tryAcquire(player.getUUID())) {
            return;
        }
        // The listing runs off the server thread. Only the reply send goes back through
        // getServer().execute.
        MediaBrowseIo.execute(() -> {
            final MediaListing.Result result = MediaFolder.listNames();
            // pos is returned unchanged in the reply, together with the names and the truncated
            // flag from the listing.
            level.getServer().execute(() -> Network.sendToPlayer(player,
                    new MediaBrowseReplyS2CPacket(pos, result.names(), result.truncated())));
        });
    }
}
