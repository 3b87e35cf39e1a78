package dev.calbevel.armalib.platform.client.event;

import dev.calbevel.armalib.core.event.Event;

/**
 * Stages of the world render pass. Each listener receives a
 * {@link LevelRenderContext} with the stage's matrices and camera.
 *
 * <ul>
 *   <li>{@link #AFTER_BLOCK_ENTITIES}: fired once block entities have been
 *       rendered.
 *   <li>{@link #AFTER_LEVEL}: fired after the level has been rendered.
 * </ul>
 */
public final class LevelRenderEvents {
    private LevelRenderEvents() {}

    /** Right after block entities have been rendered. */
    public static final Event<Stage> AFTER_BLOCK_ENTITIES = Event.create("level render: after block entities");

    /** After the level render pass. */
    public static final Event<Stage> AFTER_LEVEL = Event.create("level render: after level");

    @FunctionalInterface
    public interface Stage {
        /**
         * The same listener type serves both stages; ctx carries that stage's model-view,
         * projection and camera.
         */
        void on(LevelRenderContext ctx);
    }
}
