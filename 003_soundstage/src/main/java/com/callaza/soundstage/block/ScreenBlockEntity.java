package com.callaza.soundstage.block;

import com.callaza.soundstage.audio.SpeakerAudience;
import com.callaza.soundstage.audio.video.ScreenDisplays;
import com.callaza.soundstage.core.video.DisplayLayout;
import com.callaza.soundstage.core.video.EpochCache;
import com.callaza.soundstage.registry.ModBlockEntities;
import com.callaza.soundstage.util.WorldAccess;

import dev.calbevel.armalib.platform.block.LoadAware;
import dev.calbevel.armalib.platform.block.SaveView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2596;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7225;

import org.jetbrains.annotations.Nullable;

/**
 * One panel of an auto-detected video screen.
 *
 * <p>Every panel is equal: each one works out from its {@linkplain #findDisplay connected
 * neighbours} which display it belongs to.</p>
 */
public class ScreenBlockEntity extends class_2586 implements LoadAware {

    /** Players at this distance or further are not part of the audience. */
    public static final int AUDIENCE_RANGE = 64;

    @Nullable private class_2338 receiverPos;
    private FitMode fitMode = FitMode.FIT;

    /** Skips re-walking the display layout when nothing in the world has changed. */
    private static final AtomicLong SERVER_LAYOUT_EPOCH = new AtomicLong();
    /**
     * Kept apart from the server counter so loads and removals on one side never flush the other
     * side's caches. Both counters are static, so one bump invalidates every panel on that side,
     * not only nearby ones.
     */
    private static final AtomicLong CLIENT_LAYOUT_EPOCH = new AtomicLong();
    private final EpochCache<DisplayLayout> displayLayoutCache = new EpochCache<>();

    /** Invalidates every cached display layout. Call this whenever a screen block is loaded or
     *  removed. */
    static void bumpEpoch(class_1937 level) {
        (level.method_8608() ? CLIENT_LAYOUT_EPOCH : SERVER_LAYOUT_EPOCH).incrementAndGet();
    }

    private static long currentEpoch(class_1937 level) {
        return (level.method_8608() ? CLIENT_LAYOUT_EPOCH : SERVER_LAYOUT_EPOCH).get();
    }

    public ScreenBlockEntity(class_2338 pos, class_2680 state) {
        super(ModBlockEntities.SCREEN_BLOCK_ENTITY.get(), pos, state);
    }

    // --------------------------------------------------------------------------
    //  Linked video source
    // --------------------------------------------------------------------------

    @Nullable
    public class_2338 getReceiverPos() {
        return receiverPos;
    }

    public void setReceiverPos(@Nullable class_2338 pos) {
        // Objects.equals covers null on either side; an unchanged value neither marks the entity
        // dirty nor resends it.
        if (Objects.equals(this.receiverPos, pos)) {
            return;
        }
        this.receiverPos = pos;
        method_5431();
        syncToClients();
    }

    // --------------------------------------------------------------------------
    //  Presentation
    // --------------------------------------------------------------------------

    public FitMode getFitMode() {
        return fitMode;
    }

    public void setFitMode(FitMode mode) {
        if (this.fitMode == mode) {
            return;
        }
        this.fitMode = mode;
        method_5431();
        syncToClients();
    }

    /**
     * The position of the layout's anchor cell, reached by offsetting from {@code clicked}.
     */
    public static class_2338 anchorPosition(class_2338 clicked, class_2350 facing, DisplayLayout layout) {
        // Offsets are anchor minus start along the right axis and then upward. With anchorCol 0
        // and startCol 2 the result lies two steps against the right axis.
        return clicked
                .method_10079(rightAxis(facing), layout.anchorCol() - layout.startCol())
                .method_10079(class_2350.field_11036, layout.anchorRow() - layout.startRow());
    }

    /**
     * The display this panel belongs to.
     *
     * <p>Cached until the layout epoch or the panel's facing changes.</p>
     */
    @Nullable
    public DisplayLayout getDisplayLayout() {
        class_1937 lvl = this.field_11863;
        if (lvl == null) {
            return null;
        }
        class_2350 facing = method_11010().method_11654(ScreenBlock.FACING);
        // The epoch sits above the low 3 bits and the facing ordinal in them. Epoch 5 with ordinal
        // 2 gives (5 << 3) | 2 = 42. A rotated panel gets a new key without any epoch bump.
        long key = (currentEpoch(lvl) << 3) | (facing.ordinal() & 0x7L);
        return displayLayoutCache.get(key, () -> findDisplay(lvl, method_11016(), facing));
    }

    public void onLoad() {
        // Flush cached layouts so they are rebuilt with this panel in place.
        if (this.field_11863 != null) {
            bumpEpoch(this.field_11863);
        }
    }

    private void syncToClients() {
        if (field_11863 != null && !field_11863.method_8608()) {
            // Server only: clients never push these values out themselves.
            field_11863.method_8413(method_11016(), method_11010(), method_11010(), 2);
        }
    }

    // --------------------------------------------------------------------------
    //  Persistence
    // --------------------------------------------------------------------------

    @Override
    protected void method_11007(class_11372 output) {
        super.method_11007(output);
        save(SaveView.writer(output));
    }

    @Override
    protected void method_11014(class_11368 input) {
        super.method_11014(input);
        load(SaveView.reader(input));
    }

    private void save(SaveView.Writer out) {
        if (receiverPos != null) {
            // No key is written while unlinked; load reads the missing key back as null, so an
            // unlink survives a reload.
            out.putLong("receiverPos", receiverPos.method_10063());
        }
        // Stored by ordinal, so reordering FitMode changes what saved worlds mean; load only
        // guards against out-of-range values.
        out.putInt("fitMode", fitMode.ordinal());
    }

    private void load(SaveView.Reader in) {
        Long packedReceiver = in.getLongOrNull("receiverPos");
        receiverPos = packedReceiver == null ? null : class_2338.method_10092(packedReceiver);
        // Ordinal is looked up defensively; a stale value after a re-order must not throw.
        FitMode[] modes = FitMode.values();
        int saved = in.getInt("fitMode", FitMode.FIT.ordinal());
        fitMode = (saved >= 0 && saved < modes.length) ? modes[saved] : FitMode.FIT;
    }

    @Nullable
    public class_2622 getUpdatePacket() {
        return class_2622.method_38585(this);
    }

    public class_2487 method_16887(class_7225.class_7874 registries) {
        return method_58692(registries);
    }

    // --------------------------------------------------------------------------
    //  Audience
    // --------------------------------------------------------------------------

    /**
     * Every fourth tick on the server, publishes the audience around this panel and, when linked,
     * the height of its display.
     */
    public void tick(class_1937 level, class_2338 pos, class_2680 state) {
        // Clients leave here at once, and the server works only on ticks divisible by 4.
        if (level.method_8608() || level.method_75260() % 4 != 0) {
            return;
        }

        // The cast holds because client levels returned above.
        class_3218 serverLevel = (class_3218) level;
        publishAudience(serverLevel, pos);

        // Unlinked panels publish only their audience, never a display height.
        if (receiverPos != null) {
            DisplayLayout display = getDisplayLayout();
            if (display != null) {
                ScreenDisplays.publish(serverLevel, pos, display.heightCells());
            }
        }
    }

    private void publishAudience(class_3218 level, class_2338 pos) {
        // Compared squared: 64 * 64 = 4096. The strict < in the loop keeps a player at exactly 64
        // out.
        double maxSqr = (double) AUDIENCE_RANGE * AUDIENCE_RANGE;
        List<class_3222> audience = new ArrayList<>();
        for (class_3222 player : level.method_18456()) {
            // Measured to the panel centre.
            if (player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) < maxSqr) {
                audience.add(player);
            }
        }
        SpeakerAudience.publish(level, pos, audience);
    }

    @Override
    public void method_11012() {
        super.method_11012();
        // The epoch is bumped on both sides, but only the server forgets the published data, since
        // tick publishes only there.
        if (field_11863 != null) {
            bumpEpoch(field_11863);
        }
        if (field_11863 != null && !field_11863.method_8608()) {
            SpeakerAudience.forget(field_11863, method_11016());
            ScreenDisplays.forget(field_11863, method_11016());
        }
    }

    // --------------------------------------------------------------------------
    //  Auto-detection
    // --------------------------------------------------------------------------

    /**
     * The axis this wall spreads along.
     */
    static class_2350 rightAxis(class_2350 facing) {
        return facing.method_10160();
    }

    /** The four panels orthogonally adjacent to {@code pos} within the plane of {@code facing}. */
    static class_2338[] inPlaneNeighbours(class_2338 pos, class_2350 facing) {
        class_2350 right = rightAxis(facing);
        return new class_2338[] {
                pos.method_10093(right),
                pos.method_10093(right.method_10153()),
                pos.method_10084(),
                pos.method_10074()
        };
    }

    /** A cell key for a block's position in the wall's own plane. */
    private static long packPos(class_2338 pos, class_2350 facing) {
        class_2350 right = rightAxis(facing);
        // Must stay consistent with DisplayLayout.unpackCol and unpackRow, which findDisplay uses
        // to measure distance from the start.
        return DisplayLayout.pack(
                pos.method_10263() * right.method_10148() + pos.method_10260() * right.method_10165(),
                pos.method_10264());
    }

    /**
     * Finds the panels connected to {@code start} that belong to {@code facing}.
     *
     * <p>The flood fill runs in wall coordinates, and only panels with the same facing join.</p>
     *
     * <p>It is bounded to 15 cells each way from {@code start}.</p>
     */
    public static DisplayLayout findDisplay(class_1937 level, class_2338 start, class_2350 facing) {
        long startKey = packPos(start, facing);
        int startCol = DisplayLayout.unpackCol(startKey);
        int startRow = DisplayLayout.unpackRow(startKey);

        // Visited is keyed by position, so a rejected neighbour is also never looked at again.
        Set<class_2338> visited = new HashSet<>();
        Set<Long> cells = new HashSet<>();
        Deque<class_2338> queue = new ArrayDeque<>();

        visited.add(start);
        cells.add(startKey);
        queue.add(start);

        while (!queue.isEmpty()) {
            class_2338 current = queue.poll();
            for (class_2338 neighbour : inPlaneNeighbours(current, facing)) {
                // Set.add returns false for a position seen before, which keeps the fill from
                // cycling.
                if (!visited.add(neighbour)) {
                    continue;
                }
                long key = packPos(neighbour, facing);
                int col = DisplayLayout.unpackCol(key);
                int row = DisplayLayout.unpackRow(key);
                // Starting at column 10 this allows columns -5 through 25, so at most 31 cells per
                // axis.
                if (Math.abs(col - startCol) > 15
                        || Math.abs(row - startRow) > 15) {
                    continue;
                }
                // A neighbour joins only as a ScreenBlockEntity with the same facing; anything
                // else ends the fill on that side.
                if (WorldAccess.blockEntityIfLoaded(level, neighbour) instanceof ScreenBlockEntity be
                        && be.method_11010().method_11654(ScreenBlock.FACING) == facing) {
                    cells.add(key);
                    queue.add(neighbour);
                }
            }
        }

        // The start cell is always included, even if no panel stands there.
        return DisplayLayout.of(cells, startKey, 16);
    }

    /**
     * The panels {@code layout} covers, as block positions.
     */
    public static List<class_2338> memberPositions(class_2338 startPos, class_2350 facing, DisplayLayout layout) {
        class_2350 right = rightAxis(facing);
        List<class_2338> positions = new ArrayList<>();
        // Cells are indexed from 0, and startCol/startRow place startPos among them: with startCol
        // 1, column 0 is one step against the right axis.
        for (int c = 0; c < layout.widthCells(); c++) {
            for (int r = 0; r < layout.heightCells(); r++) {
                if (layout.contains(c, r)) {
                    positions.add(startPos
                            .method_10079(right, c - layout.startCol())
                            .method_10079(class_2350.field_11036, r - layout.startRow()));
                }
            }
        }
        return positions;
    }

    @Nullable
    public class_2596 method_38235() {
        return getUpdatePacket();
    }

    // --------------------------------------------------------------------------
    //  Types
    // --------------------------------------------------------------------------

    /**
     * How a source of any aspect ratio fills a display.
     */
    public enum FitMode {
        /** Letterbox: the whole source, black bars rather than clipping. */
        FIT,
        /** Zoom to fill, cropping the overflow. */
        FILL
    }
}
