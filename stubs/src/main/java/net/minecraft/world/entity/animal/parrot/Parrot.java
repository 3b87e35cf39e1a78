// Stand-in for Minecraft's Parrot: dances while a music source nearby plays.
package net.minecraft.world.entity.animal.parrot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Parrot extends Mob {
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
}
