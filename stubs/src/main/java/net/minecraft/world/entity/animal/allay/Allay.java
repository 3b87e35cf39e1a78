// Stand-in for Minecraft's Allay: dances while a jukebox it hears plays.
package net.minecraft.world.entity.animal.allay;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Allay extends Mob {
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
}
