package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.client.audio.AudioDecoder;
import com.callaza.soundstage.client.audio.ClientAudioReceiver;
import com.callaza.soundstage.item.RemoteItem;
import com.callaza.soundstage.util.ItemData;
import com.callaza.soundstage.util.WorldAccess;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The handheld Remote model, built from {@link RemoteRenderer}'s painters.
 *
 * <p>The panel mirrors the paired receiver's state, and the lenses flash briefly when a
 * transmission is sent from the held unit. The inventory sprite is drawn dark, without flash or
 * glow.
 */
public final class RemoteItemRenderer implements SpecialModelRenderer<RemoteItemRenderer.Look> {
    /**
     * What a unit looks like: its finish, how bright the "transmitting" flash currently is, its
     * panel state, and whether it is drawn as the inventory sprite. {@link #flash()} is 0 while the
     * unit is idle.
     */
    public record Look(SpeakerFinish finish, float flash, RemoteRenderer.Panel panel, boolean icon) {}

    /**
     * Key for BODY: the casing, light and overlay the body builder is drawn with.
     */
    private record BodyKey(Identifier casing, int light, int overlay) {
    }

    private record PanelKey(RemoteRenderer.Panel panel, int light, int overlay) {
    }

    /**
     * No light field, because the panel glow builder is never given the light value.
     */
    private record PanelGlowKey(RemoteRenderer.Panel panel, int overlay) {
    }

    private record IconKey(Identifier casing, int light, int overlay) {
    }

    /**
     * Only the overlay is in the key; the flash brightness goes to renderBlended at draw time, so
     * one entry serves every brightness.
     */
    private record GlowKey(int overlay) {
    }

    private static final StaticMesh BODY = new StaticMesh(16);
    private static final StaticMesh PANEL = new StaticMesh(16);
    private static final StaticMesh PANEL_GLOW = new StaticMesh(8);
    private static final StaticMesh ICON = new StaticMesh(8);

    private static final StaticMesh GLOW = new StaticMesh(4);

    /** How long the flash lasts, from the transmission until it has faded out. */
    static final long FLASH_NANOS = 150_000_000L;
    /** How long the flash stays at full brightness before it starts to fade. */
    static final long FLASH_FULL_NANOS = 110_000_000L;

    private final boolean held;
    private final boolean level;
    private final boolean icon;

    /**
     * Every flag defaults to false when it is absent from the model definition; bake copies them
     * unchanged.
     */
    public record Unbaked(boolean held, boolean level, boolean icon) implements SpecialModelRenderer.Unbaked<Look> {
        public static final MapCodec<Unbaked> CODEC = RecordCodecBuilder.mapCodec(i -> i
                .group(
                        Codec.BOOL.optionalFieldOf("held", false).forGetter(Unbaked::held),
                        Codec.BOOL.optionalFieldOf("level", false).forGetter(Unbaked::level),
                        Codec.BOOL.optionalFieldOf("icon", false).forGetter(Unbaked::icon))
                .apply(i, Unbaked::new));

        public SpecialModelRenderer<Look> bake(SpecialModelRenderer.BakingContext ctx) {
            return new RemoteItemRenderer(held, level, icon);
        }

        public MapCodec<? extends SpecialModelRenderer.Unbaked<Look>> type() {
            return CODEC;
        }
    }

    public RemoteItemRenderer(boolean held, boolean level, boolean icon) {
        this.held = held;
        this.level = level;
        this.icon = icon;
    }

    /**
     * A renderer baked with level=true lets StaticMesh defer its draws; all others draw
     * immediately.
     */
    private boolean queuedWithTheLevel() {
        return this.level;
    }

    @Override
    public Look extractArgument(ItemStack stack) {
        // The sprite ignores the stack's link and flash, so it stays dark whatever the unit is
        // paired to.
        if (this.icon) {
            return new Look(finishOf(stack), 0.0f, RemoteRenderer.Panel.DARK, true);
        }
        // Only the held variant reads the flash; other non-icon variants still mirror the
        // receiver's panel.
        return new Look(finishOf(stack), this.held ? flashOf(stack) : 0.0f, panelOf(stack), false);
    }

    @Override
    public void submit(Look look, PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, boolean foil, int outlineColor) {
        // A null look draws nothing.
        if (look == null) {
            return;
        }

        GeometrySink sink = GeometrySinks.submit(poseStack, collector);
        if (look.icon()) {
            drawIcon(look.finish(), poseStack, sink, light, overlay);
            return;
        }

        draw(look.finish(), look.flash(), look.panel(), poseStack, sink, light, overlay, queuedWithTheLevel());
    }

    /**
     * Eight corners of the box from (0.35, 0.45625, 0.125) to (0.65, 0.55625, 0.81875); bit 0
     * picks x, bit 1 y, bit 2 z, so corner 5 (binary 101) is (0.65, 0.45625, 0.81875).
     */
    public void getExtents(Consumer<Vector3fc> output) {
        for (int corner = 0; corner < 8; corner++) {
            float x = (corner & 1) == 0 ? 0.35F : 0.65F;
            float y = ((corner >> 1) & 1) == 0 ? 0.45625F : 0.55625F;
            float z = ((corner >> 2) & 1) == 0 ? 0.125F : 0.81875F;
            output.accept(new Vector3f(x, y, z));
        }
    }

    /**
     * Stacks with no stored finish render as SpeakerFinish.DEFAULT.
     */
    private static SpeakerFinish finishOf(ItemStack stack) {
        SpeakerFinish stored = ItemData.finish(stack);
        return stored != null ? stored : SpeakerFinish.DEFAULT;
    }

    /**
     * The panel this unit is showing. Read from the paired receiver's block entity when it is
     * loaded, so the held unit reports the same playing, loop, shuffle and lock lights as the block;
     * {@linkplain RemoteRenderer.Panel#DARK dark} when unpaired, in another dimension, or the
     * receiver is not loaded.
     */
    static RemoteRenderer.Panel panelOf(ItemStack stack) {
        GlobalPos link = ItemData.remoteLink(stack);
        ClientLevel level = Minecraft.getInstance().level;
        if (link == null || level == null) {
            return RemoteRenderer.Panel.DARK;
        }

        // A position in another dimension cannot be looked up in this level, so the panel goes
        // dark.
        if (!level.dimension().equals(link.dimension())) {
            return RemoteRenderer.Panel.DARK;
        }
        // The instanceof also fails when nothing is loaded there or the block is no longer a
        // receiver.
        if (WorldAccess.blockEntityIfLoaded(level, link.pos()) instanceof ReceiverBlockEntity receiver) {
            ClientAudioReceiver heard = AudioDecoder.getReceiver(link.pos());
            // Loop counts as on for any nonzero mode; the last light is on only while the client
            // holds buffered audio for that receiver.
            return new RemoteRenderer.Panel(receiver.isPlaying(), receiver.getLoopMode() != 0, receiver.isShuffle(), receiver.isLocked(), heard != null && !heard.ring.isEmpty());
        }

        return RemoteRenderer.Panel.DARK;
    }

    /**
     * The lens-glow level for {@code stack}: 1 for {@link #FLASH_FULL_NANOS} after a transmission
     * leaves this unit, then fading to 0 by {@link #FLASH_NANOS}. Nonzero only for the stack in the
     * hand the transmission was sent from.
     */
    private static float flashOf(ItemStack stack) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return 0.0f;
        }

        // Reference comparison: a copy with the same contents does not flash, only the exact stack
        // in a hand.
        if (player.getMainHandItem() != stack && player.getOffhandItem() != stack) {
            return 0.0f;
        }

        // A null hand means no transmission has been recorded.
        InteractionHand hand = RemoteItem.flashHand();
        if (hand == null || player.getItemInHand(hand) != stack) {
            return 0.0f;
        }

        // Elapsed time below zero or at or past FLASH_NANOS gives no flash.
        long elapsed = System.nanoTime() - RemoteItem.flashNanos();
        if (elapsed < 0L || elapsed >= FLASH_NANOS) {
            return 0.0f;
        }
        if (elapsed <= FLASH_FULL_NANOS) {
            return 1.0f;
        }
        // Linear fade over the last 40 ms; at 130 ms elapsed this is (150 - 130) / 40 = 0.5.
        return (float) (FLASH_NANOS - elapsed) / (FLASH_NANOS - FLASH_FULL_NANOS);
    }

    /** The inventory-sprite framing: no flash and no panel glow. */
    private static void drawIcon(SpeakerFinish finish, PoseStack poseStack, GeometrySink sink, int light, int overlay) {
        poseStack.pushPose();
        // Moves the origin to the centre of the unit cube; the finally block pops it even if
        // drawing throws.
        poseStack.translate(0.5, 0.5, 0.5);

        // The sprite never defers; the finally block turns deferral back on for later draws.
        StaticMesh.setDeferralAvailable(false);
        try {
            ICON.render(new IconKey(finish.casing(), light, overlay), poseStack, sink, (ignored, target) -> RemoteRenderer.icon(finish, target, light, overlay));

            // Transparent finishes draw their trim separately, outside the cached mesh.
            if (finish.isTransparent()) {
                RemoteRenderer.iconClearTrim(finish, sink, light, overlay);
            }
        } finally {
            StaticMesh.setDeferralAvailable(true);
            poseStack.popPose();
        }
    }

    private static void draw(SpeakerFinish finish, float flash, RemoteRenderer.Panel panel, PoseStack poseStack, GeometrySink sink, int light, int overlay, boolean queued) {
        final int lit = light;
        poseStack.pushPose();
        poseStack.translate(0.5, 0.5, 0.5);

        // Deferral is on only for renderers queued with the level, and is turned back on
        // afterwards either way.
        StaticMesh.setDeferralAvailable(queued);
        try {
            BODY.render(new BodyKey(finish.casing(), lit, overlay), poseStack, sink, (ignored2, target) -> RemoteRenderer.body(finish, target, lit, overlay));

            // The panel's base; its glow is drawn blended below.
            PANEL.render(new PanelKey(panel, lit, overlay), poseStack, sink, (ignored2, target) -> RemoteRenderer.panel(panel, target, lit, overlay));

            if (finish.isTransparent()) {
                RemoteRenderer.clearTrim(finish, sink, lit, overlay);
            }

            // A DARK panel has no lights, so its glow pass is skipped.
            if (!panel.equals(RemoteRenderer.Panel.DARK)) {
                RenderType halo = SoundstageRenderTypes.eyes(RemoteRenderer.HALO);
                PANEL_GLOW.renderBlended(new PanelGlowKey(panel, overlay), poseStack, sink, (ignored2, target) -> RemoteRenderer.panelGlow(panel, target, halo, overlay));
            }

            if (flash > 0.0f) {
                RenderType lens = SoundstageRenderTypes.eyes(RemoteRenderer.LENS_LIGHT);
                RenderType halo = SoundstageRenderTypes.eyes(RemoteRenderer.HALO);
                // The flash is passed three times as the brightness; the builder itself never
                // reads it.
                GLOW.renderBlended(new GlowKey(overlay), flash, flash, flash, poseStack, sink, (ignored2, target) -> RemoteRenderer.glow(target, lens, halo, overlay));
            }
        } finally {
            StaticMesh.setDeferralAvailable(true);
            poseStack.popPose();
        }
    }
}
