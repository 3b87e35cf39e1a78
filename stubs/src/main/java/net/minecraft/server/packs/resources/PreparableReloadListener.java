// Stand-in for Minecraft's PreparableReloadListener: work done on a resource reload.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface PreparableReloadListener {
    CompletableFuture<Void> reload(ResourceManager resources, Executor background, Executor game);
}
