package com.callaza.soundstage.block;

import com.mojang.serialization.MapCodec;
import com.callaza.soundstage.client.SoundstageClientInit;
import com.callaza.soundstage.item.SpeakerLinkItem;
import com.callaza.soundstage.registry.ModBlockEntities;
import com.callaza.soundstage.util.WorldAccess;

import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2383;
import net.minecraft.class_2464;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2754;
import net.minecraft.class_2769;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

import org.jetbrains.annotations.Nullable;

/**
 * A thin wall-mounted screen. Neighbouring screens facing the same way join a
 * receiver's video surface (see {@link ScreenBlockEntity}).
 * Using it without the speaker-link item opens the display screen.
 */
public class ScreenBlock extends class_2237 {

    public static final class_2754<class_2350> FACING = class_2383.field_11177;

    /**
     * Each shape is a 2-unit panel against the wall side opposite the facing. NORTH occupies z
     * 14–16 of the 16-unit block, and SOUTH occupies z 0–2.
     */
    private static final class_265 NORTH_SHAPE = class_2248.method_9541(0.0, 0.0, 14.0, 16.0, 16.0, 16.0);
    private static final class_265 SOUTH_SHAPE = class_2248.method_9541(0.0, 0.0, 0.0, 16.0, 16.0, 2.0);
    private static final class_265 WEST_SHAPE  = class_2248.method_9541(14.0, 0.0, 0.0, 16.0, 16.0, 16.0);
    private static final class_265 EAST_SHAPE  = class_2248.method_9541(0.0, 0.0, 0.0, 2.0, 16.0, 16.0);

    public static final MapCodec<ScreenBlock> CODEC = method_54094(ScreenBlock::new);

    protected MapCodec<? extends class_2237> method_53969() {
        return CODEC;
    }

    public ScreenBlock(class_4970.class_2251 settings) {
        super(settings);
        this.method_9590((class_2680)((class_2680)this.field_10647.method_11664()).method_11657(FACING, class_2350.field_11043));
    }

    public class_2680 method_9605(class_1750 ctx) {
        // Face away from the clicked surface when you place against the side of a block;
        // when placing onto the top/bottom of a block, face back toward the player.
        class_2350 clicked = ctx.method_8038();
        class_2350 facing = (clicked.method_10166().method_10179()) ? clicked : ctx.method_8042().method_10153();
        return (class_2680)this.method_9564().method_11657(FACING, facing);
    }

    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(new class_2769<?>[]{FACING});
    }

    public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        class_2350 facing = (class_2350)state.method_11654(FACING);
        class_265 shape;
        switch (facing) {
            case field_11035:
                shape = SOUTH_SHAPE;
                break;
            case field_11039:
                shape = WEST_SHAPE;
                break;
            case field_11034:
                shape = EAST_SHAPE;
                break;
            // The default branch covers north.
            default:
                shape = NORTH_SHAPE;
                break;
        }
        return shape;
    }

    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return (class_2586)((class_2591) ModBlockEntities.SCREEN_BLOCK_ENTITY.get()).method_11032(pos, state);
    }

    public class_2464 method_9604(class_2680 state) {
        return class_2464.field_11455;
    }

    @Nullable
    public <T extends class_2586> class_5558<T> method_31645(class_1937 world, class_2680 state, class_2591<T> type) {
        // No ticker on the client. Screens tick only on the server.
        if (world.method_8608()) return null;
        return method_31618(type, (class_2591)ModBlockEntities.SCREEN_BLOCK_ENTITY.get(), (w, p, s, be) -> ((ScreenBlockEntity)be).tick(w, p, s));
    }

    // Placing a screen auto-links it to an adjacent screen already hooked to a receiver,
    // so a wall of screens joins the video surface without a manual link.
    @Override
    public void method_9567(class_1937 level, class_2338 pos, class_2680 state, @Nullable class_1309 placer, class_1799 stack) {
        super.method_9567(level, pos, state, placer, stack);
        // Only player placement auto-links. Other placers leave the screen unlinked, because
        // permission is checked against the player.
        if (level.method_8608() || !(placer instanceof class_1657 player)) return;
        if (!(level.method_8321(pos) instanceof ScreenBlockEntity screen)) return;
        class_2350 facing = (class_2350)state.method_11654(FACING);
        // The first neighbour that has the same facing, a linked receiver, and a receiver the
        // player may control wins. If none qualifies, the screen stays unlinked.
        for (class_2338 candidate : ScreenBlockEntity.inPlaneNeighbours(pos, facing)) {
            if (!(WorldAccess.blockEntityIfLoaded(level, candidate) instanceof ScreenBlockEntity neigh
                    && neigh.method_11010().method_11654(FACING) == facing && neigh.getReceiverPos() != null)) {
                continue;
            }
            class_2338 receiverPos = neigh.getReceiverPos();
            // The receiver must be loaded and controllable by the placer. Otherwise the next
            // candidate is tried.
            if (!(WorldAccess.blockEntityIfLoaded(level, receiverPos) instanceof ReceiverBlockEntity receiver)
                    || !receiver.mayControl(player)) continue;
            // The receiver's list is updated and resent before the screen stores its link, so both
            // ends agree once the method returns.
            receiver.getScreens().add(pos);
            receiver.method_5431();
            level.method_8413(receiverPos, receiver.method_11010(), receiver.method_11010(), 3);
            screen.setReceiverPos(receiverPos);
            return;
        }
    }

    // A placed screen can reshape neighbouring surfaces; bump the tile epoch.
    @Override
    public void method_9615(class_2680 state, class_1937 level, class_2338 pos, class_2680 oldState, boolean movedByPiston) {
        super.method_9615(state, level, pos, oldState, movedByPiston);
        // Runs with no side check, so the epoch moves on whichever side processes the placement.
        ScreenBlockEntity.bumpEpoch(level);
    }

    protected class_1269 method_55766(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit) {
        class_1799 held = player.method_6047();
        class_1799 offhand = player.method_6079();
        // Holding the link item is the link flow; pass so the item handles it.
        if (held.method_7909() instanceof SpeakerLinkItem || offhand.method_7909() instanceof SpeakerLinkItem) {
            return class_1269.field_5811;
        }
        // Otherwise open the display screen (client side).
        if (world.method_8608() && world.method_8321(pos) instanceof ScreenBlockEntity screen) {
            SoundstageClientInit.openDisplayScreen(screen);
        }
        // Success is returned on both sides, including when no screen entity is present, and
        // nothing opens on the server.
        return class_1269.field_5812;
    }
}
