// Stand-in for Minecraft's GameEvent.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.world.level.block.state.BlockState;

public record GameEvent(String name) {
    public static final Holder<GameEvent> JUKEBOX_PLAY = Holder.direct(new GameEvent("jukebox_play"));
    public static final Holder<GameEvent> JUKEBOX_STOP_PLAY = Holder.direct(new GameEvent("jukebox_stop_play"));

    /**
     * Unlike Minecraft's Context, this one carries no source entity.
     */
    public record Context(BlockState affectedState) {
        public static Context of(BlockState state) {
            return new Context(state);
        }
    }
}
