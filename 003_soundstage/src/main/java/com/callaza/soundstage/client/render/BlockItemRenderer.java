/*
 * Turns an item stack into a Display key made of its block and finish, then draws that key through
 * a cached block entity handed to the speaker or receiver renderer's drawItem. method_65695 builds
 * the key, and method_65694 counts the call in DRAWN before passing the key to draw. A finish
 * stored on the stack wins; otherwise a per-block default is read from a probe entity. The display
 * cache is released and emptied once it holds 64 entries.
 */
package com.callaza.soundstage.client.render;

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

import net.minecraft.class_10515;
import net.minecraft.class_11659;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2586;
import net.minecraft.class_4587;
import net.minecraft.class_811;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * GUI, hand and dropped-item rendering for Soundstage entity blocks. Display block entities
 * are cached per block and finish.
 */
public final class BlockItemRenderer implements class_10515<BlockItemRenderer.Display> {
    /**
     * Once 64 keys are cached, the next draw releases and clears all of them, then builds one
     * entry, so the size drops to 1.
     */
    private static final int MAX_DISPLAYS = 64;

    /**
     * Records compare by block and finish, so each finish of a block gets its own cached entity,
     * and a null finish is its own key.
     */
    record Display(class_2248 block, SpeakerFinish finish) {
    }

    private final Map<Display, class_2586> displays = new HashMap<>();
    /**
     * Holds only non-null finishes, so a block whose probe has no finish is probed again on every
     * lookup.
     */
    private final Map<class_2248, SpeakerFinish> defaults = new HashMap<>();
    private final SpeakerBlockEntityRenderer<SpeakerBlockEntity> renderer = new SpeakerBlockEntityRenderer<>(null);
    private final ReceiverBlockEntityRenderer receiverRenderer = new ReceiverBlockEntityRenderer(null);

    public record Unbaked() implements class_10515.class_10516 {
        public static final MapCodec<Unbaked> CODEC = MapCodec.unit(new Unbaked());

        public class_10515<?> method_65698(class_10515.class_11695 context) {
            return new BlockItemRenderer();
        }

        public MapCodec<? extends class_10515.class_10516> method_65696() {
            return CODEC;
        }
    }

    @Override
    public Display method_65695(class_1799 stack) {
        // Returns null for items that are not class_1747 or whose block is not a class_2343;
        // method_65694 then draws nothing.
        if (!(stack.method_7909() instanceof class_1747 item) || !(item.method_7711() instanceof class_2343 entityBlock)) {
            return null;
        }
        class_2248 block = item.method_7711();
        SpeakerFinish stored = storedFinish(stack);
        return new Display(block, stored != null ? stored : defaultFinish(block, entityBlock));
    }

    @Override
    public void method_65694(Display key, class_811 context, class_4587 poseStack, class_11659 collector, int light, int overlay, boolean foil, int outline) {
        DRAWN.incrementAndGet();
        // The key is checked again because method_65694 can receive the null that method_65695
        // returns.
        if (key == null || !(key.block() instanceof class_2343 entityBlock)) return;
        draw(key, entityBlock, poseStack, GeometrySinks.submit(poseStack, collector), light, overlay);
    }

    public void method_72175(Consumer<Vector3fc> output) {
        // Bits 0, 1 and 2 of the index give x, y and z, so corner 5 (binary 101) yields (1,0,1),
        // covering the eight corners of the unit cube.
        for (int corner = 0; corner < 8; corner++) {
            output.accept(new Vector3f(corner & 1, corner >> 1 & 1, corner >> 2 & 1));
        }
    }

    private void draw(Display key, class_2343 entityBlock, class_4587 poseStack, GeometrySink sink, int light, int overlay) {
        // Checked before computeIfAbsent, and each speaker's render cache is closed before its
        // entry is dropped.
        if (displays.size() >= MAX_DISPLAYS) {
            displays.values().forEach(BlockItemRenderer::release);
            displays.clear();
        }
        class_2586 display = displays.computeIfAbsent(key, k -> {
            class_2586 created = entityBlock.method_10123(class_2338.field_10980, k.block().method_9564());
            // A null finish leaves the entity with whatever finish it was created with.
            if (created instanceof SpeakerBlockEntity speaker && k.finish() != null) {
                speaker.setFinish(k.finish());
            } else if (created instanceof ReceiverBlockEntity receiver && k.finish() != null) {
                receiver.setFinish(k.finish());
            }
            return created;
        });
        // Item draws turn off mesh deferral for their duration and restore it afterwards.
        StaticMesh.setDeferralAvailable(false);
        // The finally block restores deferral even if a renderer throws.
        try {
            // Display entities of any other type draw nothing.
            if (display instanceof SpeakerBlockEntity speaker) {
                renderer.drawItem(speaker, poseStack, sink, light, overlay);
            } else if (display instanceof ReceiverBlockEntity receiver) {
                receiverRenderer.drawItem(receiver, poseStack, sink, light, overlay);
            }
        } finally {
            StaticMesh.setDeferralAvailable(true);
        }
    }

    private static SpeakerFinish storedFinish(class_1799 stack) {
        if (RigStaging.fault("item-finish-unread")) return null;  // staged fault: ignore the stored finish
        return ItemData.finish(stack);
    }

    /** Counts item draw calls. */
    public static final AtomicLong DRAWN = new AtomicLong();

    private SpeakerFinish defaultFinish(class_2248 block, class_2343 entityBlock) {
        SpeakerFinish known = defaults.get(block);
        if (known != null) return known;
        // The probe is built only to read its finish and is not kept.
        class_2586 probe = entityBlock.method_10123(class_2338.field_10980, block.method_9564());
        SpeakerFinish found = null;
        if (probe instanceof SpeakerBlockEntity speaker) found = speaker.getFinish();
        else if (probe instanceof ReceiverBlockEntity receiver) found = receiver.getFinish();
        if (found != null) defaults.put(block, found);
        return found;
    }

    /**
     * Only speaker entities own a renderCache to close; other entities are simply dropped.
     */
    private static void release(class_2586 display) {
        if (display instanceof SpeakerBlockEntity speaker) {
            speaker.renderCache.close();
        }
    }
}
