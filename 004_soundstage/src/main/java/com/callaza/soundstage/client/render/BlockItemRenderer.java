package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;
import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.util.ItemData;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3f;
import org.joml.Vector3fc;

// Renders speaker and receiver block items by drawing a cached display block entity through
// the matching block entity renderer's drawItem.
public final class BlockItemRenderer implements SpecialModelRenderer<BlockItemRenderer.Display> {

  /**
   * Built with a null context; this class only calls its drawItem.
   */
  private final SpeakerBlockEntityRenderer<SpeakerBlockEntity> renderer =
      new SpeakerBlockEntityRenderer<>(null);

  private final ReceiverBlockEntityRenderer receiverRenderer = new ReceiverBlockEntityRenderer(null);

  private static final int MAX_DISPLAYS = 64;

  /** Distinguishes the cached display block entity by finish so a re-skin re-keys instead of collides. */
  record Display(Block block, SpeakerFinish finish) {}

  private final Map<Display, BlockEntity> displays = new HashMap<>();
  private final Map<Block, SpeakerFinish> defaults = new HashMap<>();

  @Override
  public Display extractArgument(ItemStack stack) {
    if (!(stack.getItem() instanceof BlockItem item)
        || !(item.getBlock() instanceof EntityBlock entityBlock)) {
      // A null key makes submit draw nothing for this stack.
      return null;
    }
    Block block = item.getBlock();
    SpeakerFinish stored = storedFinish(stack);
    // A finish stored on the stack wins; otherwise the block's probed default, which may be null.
    return new Display(block, stored != null ? stored : defaultFinish(block, entityBlock));
  }

  @Override
  public void submit(
      Display key,
      ItemDisplayContext context,
      PoseStack poseStack,
      SubmitNodeCollector collector,
      int light,
      int overlay,
      boolean foil,
      int outline) {
    // Counts every submit, including ones with nothing to draw.
    DRAWN.incrementAndGet();
    if (key == null || !(key.block() instanceof EntityBlock entityBlock)) {
      return;
    }
    draw(key, entityBlock, poseStack, GeometrySinks.submit(poseStack, collector), light, overlay);
  }

  @Override
  public void getExtents(Consumer<Vector3fc> output) {
    for (int corner = 0; corner < 8; corner++) {
      // Each corner index's bits 0, 1 and 2 give x, y and z, so the eight corners span the unit
      // cube; corner 5 (binary 101) yields (1, 0, 1).
      output.accept(new Vector3f(corner & 1, (corner >> 1) & 1, (corner >> 2) & 1));
    }
  }

  private void draw(
      Display key,
      EntityBlock entityBlock,
      PoseStack poseStack,
      GeometrySink sink,
      int light,
      int overlay) {
    // Once the cache is full, release and drop every cached display.
    if (displays.size() >= MAX_DISPLAYS) {
      // Only speaker displays hold a render cache to close; other cached displays are simply
      // dropped by the clear below.
      displays.values().forEach(BlockItemRenderer::release);
      displays.clear();
    }
    // One display block entity per block and finish, created on first use.
    BlockEntity display =
        displays.computeIfAbsent(
            key,
            k -> {
              // Created at the origin with the block's default state; a null finish leaves
              // whatever finish the new entity starts with.
              BlockEntity created = entityBlock.newBlockEntity(BlockPos.ZERO, k.block().defaultBlockState());
              if (created instanceof SpeakerBlockEntity createdSpeaker && k.finish() != null) {
                createdSpeaker.setFinish(k.finish());
              } else if (created instanceof ReceiverBlockEntity createdReceiver && k.finish() != null) {
                createdReceiver.setFinish(k.finish());
              }
              return created;
            });
    // Static mesh deferral is switched off while the item is drawn and restored afterwards.
    StaticMesh.setDeferralAvailable(false);
    try {
      if (display instanceof SpeakerBlockEntity speaker) {
        renderer.drawItem(speaker, poseStack, sink, light, overlay);
      } else if (display instanceof ReceiverBlockEntity receiver) {
        receiverRenderer.drawItem(receiver, poseStack, sink, light, overlay);
      }
    } finally {
      // Runs even if drawItem throws, so deferral is never left switched off for later drawing.
      StaticMesh.setDeferralAvailable(true);
    }
  }

  // Rig fault: treat the stack as carrying no stored finish.
  private static SpeakerFinish storedFinish(ItemStack stack) {
    // When this rig fault is on, every stack falls back to its block's default finish.
    if (RigStaging.fault("item-finish-unread")) {
      return null;
    }
    return ItemData.finish(stack);
  }

  /** Number of submit calls made on item renderers. */
  public static final AtomicLong DRAWN = new AtomicLong();

  private SpeakerFinish defaultFinish(Block block, EntityBlock entityBlock) {
    SpeakerFinish known = defaults.get(block);
    if (known != null) {
      return known;
    }
    BlockEntity probe = entityBlock.newBlockEntity(BlockPos.ZERO, block.defaultBlockState());
    SpeakerFinish found = null;
    if (probe instanceof SpeakerBlockEntity speaker) {
      found = speaker.getFinish();
    } else if (probe instanceof ReceiverBlockEntity receiver) {
      found = receiver.getFinish();
    }
    // Only a non-null finish is remembered, so a block whose probe has no finish is probed again
    // on every call.
    if (found != null) {
      defaults.put(block, found);
    }
    return found;
  }

  private static void release(BlockEntity display) {
    if (display instanceof SpeakerBlockEntity speaker) {
      speaker.renderCache.close();
    }
  }

  /** The item renderer's configuration: it carries no settings, baking yields a fresh renderer. */
  public record Unbaked() implements SpecialModelRenderer.Unbaked {
    /**
     * The renderer has no settings, so the codec always decodes to the same empty instance.
     */
    public static final MapCodec<BlockItemRenderer.Unbaked> CODEC = MapCodec.unit(new BlockItemRenderer.Unbaked());

    @Override
    public SpecialModelRenderer<?> bake(SpecialModelRenderer.BakingContext context) {
      return new BlockItemRenderer();
    }

    @Override
    public MapCodec<? extends SpecialModelRenderer.Unbaked> type() {
      return CODEC;
    }
  }
}
