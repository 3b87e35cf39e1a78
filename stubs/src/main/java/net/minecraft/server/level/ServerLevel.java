// Stand-in for Minecraft's ServerLevel: the server's level, ticked by the server thread.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers().stream().filter(p -> p.level() == this).toList();
    }

    /** Particles sent to watching players; the host keeps how many were sent. */
    public int sendParticles(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, int count,
                             double dx, double dy, double dz, double speed) {
        particlesSent += count;
        return count;
    }

    public int particlesSent;

    private java.util.function.Consumer<net.minecraft.core.BlockPos> changeListener = pos -> { };

    /** Host side: told of every block or block entity change, to mirror it to the client. */
    public void setChangeListener(java.util.function.Consumer<net.minecraft.core.BlockPos> listener) {
        this.changeListener = listener;
    }

    @Override
    protected void blockChanged(net.minecraft.core.BlockPos pos) {
        changeListener.accept(pos);
    }

    /** One game tick of this level: its block entities tick, then its entities. */
    public void tick() {
        tickBlockEntities();
        tickEntities();
    }
}
