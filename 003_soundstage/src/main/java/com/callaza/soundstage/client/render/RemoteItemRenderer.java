/*
 * Renders the remote-control item: the GUI context draws a cached icon, and every other context
 * draws the body, the panel and optional glow layers. The finish and the linked receiver position
 * come from the stack's item data, and the panel state is read from the client-side receiver block
 * entity and its audio receiver. Each layer goes through a StaticMesh cache keyed by a record of
 * the inputs its geometry is built from. StaticMesh deferral is switched for the duration of each
 * draw and set back to true in a finally block.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.client.audio.AudioDecoder;
import com.callaza.soundstage.client.audio.ClientAudioReceiver;
import com.callaza.soundstage.item.RemoteItem;
import com.callaza.soundstage.util.ItemData;
import com.callaza.soundstage.util.WorldAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws the remote-control item, with a separate icon in the GUI; {@link StaticMesh}-cached per finish + state. */
public final class RemoteItemRenderer extends BlockEntityWithoutLevelRenderer {

    /** The remote body's colour plus, in hand, the held look. */
    public record Look(SpeakerFinish finish, float flash, RemoteRenderer.Panel panel, boolean icon) {
    }

    public RemoteItemRenderer() {
        // Takes the client's block entity render dispatcher and entity models, so the Minecraft
        // instance must already exist when this is constructed.
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack poseStack, MultiBufferSource buffers,
                             int light, int overlay) {
        // One sink wraps this call's pose stack and buffers, and every layer below writes into it.
        GeometrySink sink = GeometrySinks.immediate(poseStack, buffers);
        if (context == ItemDisplayContext.GUI) {
            drawIcon(finishOf(stack), poseStack, sink, light, overlay);
            return;
        }
        // The flash only shows in first-person contexts and the two third-person hands; ground,
        // frame and other contexts always pass 0.
        boolean held = context.firstPerson()
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        // Passes queued as false, so deferral stays off while this item draws.
        draw(finishOf(stack), held ? flashOf(stack) : 0, panelOf(stack), poseStack, sink, light, overlay, false);
    }

    private static SpeakerFinish finishOf(ItemStack stack) {
        SpeakerFinish stored = ItemData.finish(stack);
        // A stack with no stored finish falls back to SpeakerFinish.DEFAULT.
        return stored != null ? stored : SpeakerFinish.DEFAULT;
    }

    /** The linked receiver's panel state; dark when unlinked, in another dimension, or not loaded. */
    static RemoteRenderer.Panel panelOf(ItemStack stack) {
        GlobalPos link = ItemData.remoteLink(stack);
        ClientLevel level = Minecraft.getInstance().level;
        if (link == null || level == null) return RemoteRenderer.Panel.DARK;
        if (!level.dimension().equals(link.dimension())) return RemoteRenderer.Panel.DARK; // held in another dimension
        // The pattern test also fails for a null or unloaded block entity, so any non-receiver
        // result gives DARK.
        if (!(WorldAccess.blockEntityIfLoaded(level, link.pos()) instanceof ReceiverBlockEntity receiver)) return RemoteRenderer.Panel.DARK;
        // The audio receiver may be absent; the last panel flag is true only when it exists and
        // its ring holds data.
        ClientAudioReceiver heard = AudioDecoder.getReceiver(link.pos());
        // Any non-zero loop mode counts as looping.
        return new RemoteRenderer.Panel(receiver.isPlaying(), receiver.getLoopMode() != 0,
                receiver.isShuffle(), receiver.isLocked(), heard != null && !heard.ring.isEmpty());
    }

    // ---------------- interaction flash ----------------

    static final long FLASH_NANOS = 150_000_000L;
    /**
     * The flash holds full strength for 110 ms, then fades linearly to zero over the remaining 40
     * ms of the 150 ms window.
     */
    static final long FLASH_FULL_NANOS = 110_000_000L;

    private static float flashOf(ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // The check compares by reference, so the flash appears only when this exact stack object
        // is in a hand.
        if (player == null || (player.getMainHandItem() != stack && player.getOffhandItem() != stack)) return 0;
        InteractionHand hand = RemoteItem.flashHand();
        // The hand recorded by RemoteItem must hold this stack, so a remote in the other hand does
        // not flash as well.
        if (hand == null || player.getItemInHand(hand) != stack) return 0;
        long elapsed = System.nanoTime() - RemoteItem.flashNanos();
        // A negative elapsed time, meaning the recorded time is later than now, gives no flash.
        if (elapsed < 0 || elapsed >= FLASH_NANOS) return 0;
        if (elapsed <= FLASH_FULL_NANOS) return 1;
        // Worked example: at 130 ms elapsed, (150 − 130) / 40 gives 0.5.
        return (FLASH_NANOS - elapsed) / (float) (FLASH_NANOS - FLASH_FULL_NANOS);
    }

    // ---------------- the static mesh, cached per finish + lighting + state ----------------

    private record BodyKey(ResourceLocation casing, int light, int overlay) { }

    /**
     * The body cache key holds the casing, light and overlay, so a change to any of these selects
     * a separate entry.
     */
    private static final StaticMesh BODY = new StaticMesh(16);

    private static final StaticMesh PANEL = new StaticMesh(16);

    private record PanelKey(RemoteRenderer.Panel panel, int light, int overlay) { }

    // Panel glow: keyed without light.
    private record PanelGlowKey(RemoteRenderer.Panel panel, int overlay) { }

    private static final StaticMesh PANEL_GLOW = new StaticMesh(8);

    private record IconKey(ResourceLocation casing, int light, int overlay) { }

    private static final StaticMesh ICON = new StaticMesh(8);

    // Interaction flash: keyed by overlay only; the flash strength is applied as a tint.
    private record GlowKey(int overlay) { }

    /**
     * The flash strength is not part of the key, so a single cached mesh per overlay serves every
     * flash level.
     */
    private static final StaticMesh GLOW = new StaticMesh(4);

    private static void drawIcon(SpeakerFinish finish, PoseStack poseStack, GeometrySink sink, int light, int overlay) {
        poseStack.pushPose();
        // Shifts to the centre of the unit cube before drawing, and the matching popPose undoes
        // the shift.
        poseStack.translate(0.5, 0.5, 0.5);
        StaticMesh.setDeferralAvailable(false);
        try {
            ICON.render(new IconKey(finish.casing(), light, overlay), poseStack, sink,
                    (slot, s) -> RemoteRenderer.icon(finish, s, light, overlay));
            // For transparent finishes the clear trim is drawn outside the cache on every call.
            if (finish.isTransparent()) RemoteRenderer.iconClearTrim(finish, sink, light, overlay);
        } finally {
            StaticMesh.setDeferralAvailable(true);
            poseStack.popPose();
        }
    }

    private static void draw(SpeakerFinish finish, float flash, RemoteRenderer.Panel panel,
                             PoseStack poseStack, GeometrySink sink, int light, int overlay, boolean queued) {
        // Body and panel use the item's own lighting; only the glow layers draw full-bright.
        final int lit = light;
        poseStack.pushPose();
        poseStack.translate(0.5, 0.5, 0.5);
        // The only caller passes false here, so body, panel and glow all draw with deferral off.
        StaticMesh.setDeferralAvailable(queued);
        try {
            BODY.render(new BodyKey(finish.casing(), lit, overlay), poseStack, sink,
                    (slot, s) -> RemoteRenderer.body(finish, s, lit, overlay));
            PANEL.render(new PanelKey(panel, lit, overlay), poseStack, sink,
                    (slot, s) -> RemoteRenderer.panel(panel, s, lit, overlay));
            if (finish.isTransparent()) {
                RemoteRenderer.clearTrim(finish, sink, lit, overlay);
            }
            // A DARK panel skips the glow pass entirely.
            if (!panel.equals(RemoteRenderer.Panel.DARK)) {
                RenderType halo = SoundstageRenderTypes.eyes(RemoteRenderer.HALO);
                PANEL_GLOW.renderBlended(new PanelGlowKey(panel, overlay), poseStack, sink,
                        (slot, v) -> RemoteRenderer.panelGlow(panel, v, halo, overlay));
            }
            if (flash > 0) {
                RenderType lens = SoundstageRenderTypes.eyes(RemoteRenderer.LENS_LIGHT);
                RenderType halo = SoundstageRenderTypes.eyes(RemoteRenderer.HALO);
                // The same flash value goes to all three tint channels, so a flash of 0.5 draws
                // the glow at half intensity.
                GLOW.renderBlended(new GlowKey(overlay), flash, flash, flash, poseStack, sink,
                        (slot, v) -> RemoteRenderer.glow(v, lens, halo, overlay));
            }
        } finally {
            // Deferral is restored to true whatever queued was, so later renders find it available
            // again.
            StaticMesh.setDeferralAvailable(true);
            poseStack.popPose();
        }
    }
}
