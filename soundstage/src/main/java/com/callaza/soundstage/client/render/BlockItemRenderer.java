package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.util.ItemData;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Renders speaker and receiver block items by drawing a cached block entity per display. */
public final class BlockItemRenderer implements SpecialModelRenderer<BlockItemRenderer.Display> {
    /** Per-display state rendered as an item: the block state to draw and its finish. */
    record Display(BlockState state, SpeakerFinish finish) {
        Block block() {
            return state.getBlock();
        }
    }

    private static final int MAX_DISPLAYS = 64;

    /**
     * Keyed by Display record equality, so each distinct pair of state and finish gets one block
     * entity.
     */
    private final Map<Display, BlockEntity> displays = new HashMap<>();

    /**
     * Holds only non-null finishes, so a block that yields no finish is probed again on every
     * lookup.
     */
    private final Map<Block, SpeakerFinish> defaults = new HashMap<>();

    private final SpeakerBlockEntityRenderer<SpeakerBlockEntity> renderer = new SpeakerBlockEntityRenderer<>(null);

    private final ReceiverBlockEntityRenderer receiverRenderer = new ReceiverBlockEntityRenderer(null);

    /** True when the caller queues this renderer with the level. */
    private final boolean level;

    /** Codec-backed unbaked form of this renderer. */
    public record Unbaked(boolean level) implements SpecialModelRenderer.Unbaked<Display> {
        public static final MapCodec<BlockItemRenderer.Unbaked> CODEC =
                RecordCodecBuilder.mapCodec(instance -> instance.group(
                        Codec.BOOL.optionalFieldOf("level", false).forGetter(BlockItemRenderer.Unbaked::level)
                ).apply(instance, BlockItemRenderer.Unbaked::new));

        @Override
        public SpecialModelRenderer<BlockItemRenderer.Display> bake(SpecialModelRenderer.BakingContext context) {
            return new BlockItemRenderer(level);
        }

        @Override
        public MapCodec<? extends SpecialModelRenderer.Unbaked<Display>> type() {
            return CODEC;
        }
    }

    /**
     * @param level whether the caller queues this renderer with the level
     */
    public BlockItemRenderer(boolean level) {
        this.level = level;
    }

    /// True when the caller queues this renderer with the level.
    private boolean queuedWithTheLevel() {
        return level;
    }

    @Override
    public Display extractArgument(ItemStack stack) {
        // Items that are not blocks, or whose block has no block entity, yield null, and submit
        // then draws nothing.
        if (!(stack.getItem() instanceof BlockItem item) || !(item.getBlock() instanceof EntityBlock entityBlock))
            return null;
        Block block = item.getBlock();
        SpeakerFinish stored = ItemData.finish(stack);
        // A finish stored on the stack wins over the block's probed default.
        return new BlockItemRenderer.Display(
                ItemData.blockState(stack, block.defaultBlockState()),
                stored != null ? stored : defaultFinish(block, entityBlock)
        );
    }

    @Override
    public void submit(Display key, PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, boolean foil, int outline) {
        if (key == null || !(key.block() instanceof EntityBlock entityBlock)) return;
        draw(key, entityBlock, poseStack, GeometrySinks.submit(poseStack, collector), light, overlay);
    }

    /** Reports the corners of the unit cube. */
    public void getExtents(Consumer<Vector3fc> output) {
        for (int corner = 0; corner < 8; corner++) {
            // Each of the three low bits picks one axis, and >> binds tighter than &. For example,
            // corner 5 (0b101) gives (1, 0, 1).
            output.accept(new Vector3f(corner & 1, corner >> 1 & 1, corner >> 2 & 1));
        }
    }

    /**
     * Every display keeps its own block entity, reused across frames. Entries accumulate across
     * displays, so the map is capped: on overflow the whole cache is cleared.
     */
    private void draw(Display key, EntityBlock entityBlock, PoseStack poseStack, GeometrySink sink, int light, int overlay) {
        // Clearing before inserting keeps the map at 64 entries or fewer. Speaker render caches
        // are closed first because the cleared entries are no longer reachable from here.
        if (displays.size() >= MAX_DISPLAYS) {
            displays.values().forEach(BlockItemRenderer::release);
            displays.clear();
        }
        // The factory runs only on a miss, so the finish is applied once, when the entity is
        // created.
        BlockEntity display = displays.computeIfAbsent(key, k -> {
            BlockEntity created = entityBlock.newBlockEntity(BlockPos.ZERO, k.state());
            // Apply the item's finish to the new block entity.
            if (created instanceof SpeakerBlockEntity speaker && k.finish() != null) {
                speaker.setFinish(k.finish());
            } else if (created instanceof ReceiverBlockEntity receiver && k.finish() != null) {
                receiver.setFinish(k.finish());
            }
            return created;
        });
        // Static mesh deferral is only allowed while queued with the level; it is restored afterwards.
        StaticMesh.setDeferralAvailable(queuedWithTheLevel());
        try {
            if (display instanceof SpeakerBlockEntity speaker) {
                renderer.drawItem(speaker, poseStack, sink, light, overlay);
            } else if (display instanceof ReceiverBlockEntity receiver) {
                receiverRenderer.drawItem(receiver, poseStack, sink, light, overlay);
            }
        } finally {
            // Runs even if drawing throws, so deferral is always left enabled afterwards.
            StaticMesh.setDeferralAvailable(true);
        }
    }

    /** The block's default finish, probed from a scratch block entity and cached per block. */
    private SpeakerFinish defaultFinish(Block block, EntityBlock entityBlock) {
        SpeakerFinish known = defaults.get(block);
        if (known != null) return known;
        // The scratch entity is used only to read its finish and is not kept.
        BlockEntity probe = entityBlock.newBlockEntity(BlockPos.ZERO, block.defaultBlockState());
        SpeakerFinish found = probe instanceof SpeakerBlockEntity speaker
                ? speaker.getFinish()
                : probe instanceof ReceiverBlockEntity receiver ? receiver.getFinish() : null;
        if (found != null) defaults.put(block, found);
        return found;
    }

    /** Frees the render cache of an evicted speaker display. */
    private static void release(BlockEntity display) {
        // Only speaker displays hold a render cache, so other block entities need nothing
        // released.
        if (display instanceof SpeakerBlockEntity speaker) speaker.renderCache.close();
    }

}
