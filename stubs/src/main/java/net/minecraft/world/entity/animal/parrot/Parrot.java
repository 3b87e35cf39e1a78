// Stand-in for Minecraft's Parrot: dances while a jukebox nearby plays, and stops once it is gone or too far.
package net.minecraft.world.entity.animal.parrot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public class Parrot extends Mob {
    /** How near a jukebox must be for a parrot to dance. */
    private static final double JUKEBOX_RADIUS = 3.46;

    private boolean partyParrot;
    private BlockPos jukebox;

    public Parrot(Level level) {
        super(level);
    }

    @Override
    public void setRecordPlayingNearby(BlockPos pos, boolean playing) {
        this.jukebox = pos;
        this.partyParrot = playing;
    }

    public boolean isPartyParrot() {
        return partyParrot;
    }

    @Override
    public void aiStep() {
        if (jukebox == null || !jukebox.closerToCenterThan(position(), JUKEBOX_RADIUS)
                || !level().getBlockState(jukebox).is(Blocks.JUKEBOX)) {
            partyParrot = false;
            jukebox = null;
        }
        super.aiStep();
    }
}
