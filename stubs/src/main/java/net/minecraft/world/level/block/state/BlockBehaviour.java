// Stand-in for Minecraft's BlockBehaviour: a block's properties and the hooks the game calls.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hitResult) {
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return InteractionResult.PASS;
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        return new ItemStack(((Block) this).asItem());
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
    }

    /** Host side: the game's calls into the protected hooks. */
    public static final class Calls {
        private Calls() {
        }

        public static InteractionResult useItemOn(BlockBehaviour block, ItemStack stack, BlockState state, Level level,
                                                  BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
            return block.useItemOn(stack, state, level, pos, player, hand, hit);
        }

        public static InteractionResult useWithoutItem(BlockBehaviour block, BlockState state, Level level, BlockPos pos,
                                                       Player player, BlockHitResult hit) {
            return block.useWithoutItem(state, level, pos, player, hit);
        }

        public static ItemStack getCloneItemStack(BlockBehaviour block, LevelReader level, BlockPos pos, BlockState state) {
            return block.getCloneItemStack(level, pos, state, true);
        }

        public static void onPlace(BlockBehaviour block, BlockState state, Level level, BlockPos pos, BlockState old) {
            block.onPlace(state, level, pos, old, false);
        }

        public static void affectNeighborsAfterRemoval(BlockBehaviour block, BlockState state, ServerLevel level, BlockPos pos) {
            block.affectNeighborsAfterRemoval(state, level, pos, false);
        }

        public static RenderShape getRenderShape(BlockBehaviour block, BlockState state) {
            return block.getRenderShape(state);
        }
    }

    public Properties properties() {
        return properties;
    }

    public static class Properties {
        ResourceKey<Block> id;
        SoundType soundType = SoundType.STONE;
        boolean canOcclude = true;

        public boolean canOcclude() {
            return canOcclude;
        }

        public static Properties of() {
            return new Properties();
        }

        /**
         * Copies only the sound type; the game's copy takes the other settings too, such as
         * occlusion.
         */
        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties copy = new Properties();
            copy.soundType = block.properties.soundType;
            return copy;
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        /**
         * Both strength overloads ignore their values here; the game sets hardness and explosion
         * resistance.
         */
        public Properties strength(float hardness, float resistance) {
            return this;
        }

        public Properties strength(float strength) {
            return this;
        }

        public Properties noOcclusion() {
            canOcclude = false;
            return this;
        }

        /**
         * The colour is ignored; the game stores it for maps.
         */
        public Properties mapColor(MapColor color) {
            return this;
        }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public ResourceKey<Block> id() {
            return id;
        }

        public SoundType soundType() {
            return soundType;
        }
    }
}
