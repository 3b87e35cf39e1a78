// Stand-in for Minecraft's LevelRenderer: runs the registered block entity renderers over the client level (their submissions are recorded, nothing is drawn), then posts the level stages.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class LevelRenderer {
    private final Minecraft minecraft;
    private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> providers = new LinkedHashMap<>();
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers = new HashMap<>();
    private volatile SubmitNodeStorage lastFrame = new SubmitNodeStorage();

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Host side: the providers EntityRenderersEvent.RegisterRenderers collected; each renderer is made on first use. */
    public synchronized void registerBlockEntityRenderers(Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> registered) {
        providers.putAll(registered);
        renderers.clear();
    }

    /** The renderer bound to {@code type}, or null when none is. */
    public synchronized BlockEntityRenderer<?, ?> getRenderer(BlockEntityType<?> type) {
        BlockEntityRendererProvider<?, ?> provider = providers.get(type);
        if (provider == null) return null;
        return renderers.computeIfAbsent(type, t -> provider.create(new BlockEntityRendererProvider.Context()));
    }

    /**
     * Every block entity of the client level within its renderer's view distance of the camera: its state is
     * extracted, then submitted with a pose at its position relative to the camera. Then the after-block-entities
     * and after-level stages are posted on the game bus. A renderer's failure is not caught.
     */
    public void renderLevel(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer,
                            LightTexture lightTexture, Matrix4f modelViewMatrix, Matrix4f projectionMatrix) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        SubmitNodeStorage storage = new SubmitNodeStorage();
        CameraRenderState cameraState = new CameraRenderState();
        cameraState.pos = camera.position();
        cameraState.orientation = new Quaternionf(camera.rotation());
        cameraState.initialized = true;
        ClientLevel level = minecraft.level;
        if (level != null) {
            for (BlockEntity blockEntity : List.copyOf(level.blockEntities())) {
                submit(blockEntity, partialTick, cameraState, storage);
            }
        }
        lastFrame = storage;
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterBlockEntities());
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterLevel());
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity, S extends BlockEntityRenderState> void submit(BlockEntity blockEntity, float partialTick,
            CameraRenderState camera, SubmitNodeStorage storage) {
        BlockEntityRenderer<T, S> renderer = (BlockEntityRenderer<T, S>) getRenderer(blockEntity.getType());
        if (renderer == null || blockEntity.isRemoved()) return;
        BlockPos pos = blockEntity.getBlockPos();
        Vec3 cam = camera.pos;
        double range = renderer.getViewDistance();
        double dx = pos.getX() + 0.5 - cam.x, dy = pos.getY() + 0.5 - cam.y, dz = pos.getZ() + 0.5 - cam.z;
        if (dx * dx + dy * dy + dz * dz > range * range) return;
        S state = renderer.createRenderState();
        renderer.extractRenderState((T) blockEntity, state, partialTick, cam, null);
        PoseStack poseStack = new PoseStack();
        poseStack.translate(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);
        renderer.submit(state, poseStack, storage, camera);
    }

    /** Host side: what the last {@link #renderLevel} submitted. */
    public SubmitNodeStorage lastFrame() {
        return lastFrame;
    }
}
