// Stand-in for Minecraft's ClientLevel: the client's copy of the level.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel() {
        super(true);
    }

    /** One client tick: client-side block entity tickers run, then the entities tick. */
    public void tick() {
        tickBlockEntities();
        tickEntities();
    }

    /** Host side: the server's state at {@code pos}, and its block entity's update tag, arrive. */
    public void mirror(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state,
                       net.minecraft.nbt.CompoundTag update) {
        if (!getBlockState(pos).equals(state)) setBlock(pos, state, 3);
        net.minecraft.world.level.block.entity.BlockEntity blockEntity = getBlockEntity(pos);
        if (blockEntity != null && update != null) {
            blockEntity.handleUpdateTag(net.minecraft.world.level.storage.TagValueInput.create(update));
        }
    }

    @Override
    public java.util.List<net.minecraft.world.entity.player.Player> players() {
        net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
        return player == null ? java.util.List.of() : java.util.List.of(player);
    }
}
