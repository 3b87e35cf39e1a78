// Stand-in for Minecraft's Allay: dances while a jukebox it hears plays, and stops once the jukebox is gone or out of hearing.
package net.minecraft.world.entity.animal.allay;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public class Allay extends Mob {
    /** How far a jukebox's play event is heard. */
    private static final double JUKEBOX_RADIUS = 10.0;

    private BlockPos jukeboxPos;
    private boolean dancing;

    public Allay(Level level) {
        super(level);
    }

    public void setJukeboxPlaying(BlockPos pos, boolean playing) {
        if (playing) {
            if (!dancing) {
                jukeboxPos = pos;
                dancing = true;
            }
        } else if (pos.equals(jukeboxPos) || jukeboxPos == null) {
            jukeboxPos = null;
            dancing = false;
        }
    }

    public boolean isDancing() {
        return dancing;
    }

    /** Once a second on the server, a dancing allay checks that its jukebox still plays near it. */
    @Override
    public void aiStep() {
        super.aiStep();
        if (!level().isClientSide() && dancing && tickCount % 20 == 0 && shouldStopDancing()) {
            jukeboxPos = null;
            dancing = false;
        }
    }

    private boolean shouldStopDancing() {
        return jukeboxPos == null || !jukeboxPos.closerToCenterThan(position(), JUKEBOX_RADIUS)
                || !level().getBlockState(jukeboxPos).is(Blocks.JUKEBOX);
    }
}
