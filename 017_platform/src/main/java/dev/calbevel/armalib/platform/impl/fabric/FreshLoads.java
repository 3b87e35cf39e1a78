package dev.calbevel.armalib.platform.impl.fabric;

import dev.calbevel.armalib.platform.block.LoadAware;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1937;
import net.minecraft.class_2586;

/**
 * Defers {@link LoadAware#onLoad()} for fresh block entities until the level's queue is drained,
 * or runs it at once while {@link #immediateForRedControl} is set.
 */
public final class FreshLoads {
    /** While true, {@link #queue} runs {@link LoadAware#onLoad()} immediately instead of queueing. */
    public static volatile boolean immediateForRedControl;

    /**
     * Static helpers only; no instances.
     */
    private FreshLoads() {}

    /** Mixin accessor for the level's fresh queue. */
    public interface Holder {
        Set<class_2586> armalib$freshLoads();
    }

    /** Queue a fresh block entity (a no-op unless it is a {@link LoadAware}). */
    public static void queue(final class_2586 blockEntity, final class_1937 level) {
        // Only LoadAware block entities ever enter the queue, so run() can cast every element.
        if (!(blockEntity instanceof LoadAware)) {
            return;
        }
        // The flag is read on every call. The immediate path skips the removed and detached checks
        // that run() applies.
        if (FreshLoads.immediateForRedControl) {
            ((LoadAware) blockEntity).onLoad();
        } else {
            ((Holder) level).armalib$freshLoads().add(blockEntity);
        }
    }

    /** Drain — called via {@link dev.calbevel.armalib.platform.impl.fabric.mixin.LevelFreshLoadsMixin}. */
    public static void run(final Set<class_2586> fresh) {
        // An empty queue costs no allocation.
        if (fresh.isEmpty()) {
            return;
        }
        // snapshot: onLoad may queue new fresh entries, which are drained on the next run
        List<class_2586> due = new ArrayList<>(fresh);
        fresh.clear();
        for (class_2586 blockEntity : due) {
            // skip block entities removed or detached from their level before the drain
            if (!blockEntity.method_11015() && blockEntity.method_11002()) {
                ((LoadAware) blockEntity).onLoad();
            }
        }
    }
}
