// Stand-in for Minecraft's ResourceManagerReloadListener: a reload listener that runs on the game thread.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager resources);

    @Override
    default CompletableFuture<Void> reload(ResourceManager resources, Executor background, Executor game) {
        return CompletableFuture.runAsync(() -> onResourceManagerReload(resources), game);
    }
}
