// Stand-in for NeoForge's RenderLevelStageEvent.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/**
 * These stage events carry no render state, unlike NeoForge's, which expose the level renderer.
 */
public abstract class RenderLevelStageEvent extends Event {
    public static class AfterBlockEntities extends RenderLevelStageEvent {
    }

    public static class AfterLevel extends RenderLevelStageEvent {
    }
}
