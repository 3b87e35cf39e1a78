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

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.Level;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.core.HolderLookup;

import org.jetbrains.annotations.Nullable;

/**
 * One panel of an auto-detected video screen.
 *
 * <p>Every panel is equal: each one works out from its {@linkplain #findDisplay connected
 * neighbours} which display it belongs to.</p>
 */
public class ScreenBlockEntity extends BlockEntity implements LoadAware {

    /** Players at this distance or further are not part of the audience. */
    public static final int AUDIENCE_RANGE = 64;

    @Nullable private BlockPos receiverPos;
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
    static void bumpEpoch(Level level) {
        (level.isClientSide() ? CLIENT_LAYOUT_EPOCH : SERVER_LAYOUT_EPOCH).incrementAndGet();
    }

    private static long currentEpoch(Level level) {
        return (level.isClientSide() ? CLIENT_LAYOUT_EPOCH : SERVER_LAYOUT_EPOCH).get();
    }

    public ScreenBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SCREEN_BLOCK_ENTITY.get(), pos, state);
    }

    // --------------------------------------------------------------------------
    //  Linked video source
    // --------------------------------------------------------------------------

    @Nullable
    public BlockPos getReceiverPos() {
        return receiverPos;
    }

    public void setReceiverPos(@Nullable BlockPos pos) {
        // Objects.equals covers null on either side; an unchanged value neither marks the entity
        // dirty nor resends it.
        if (Objects.equals(this.receiverPos, pos)) {
            return;
        }
        this.receiverPos = pos;
        setChanged();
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
        setChanged();
        syncToClients();
    }

    /**
     * The position of the layout's anchor cell, reached by offsetting from {@code clicked}.
     */
    public static BlockPos anchorPosition(BlockPos clicked, Direction facing, DisplayLayout layout) {
        // Offsets are anchor minus start along the right axis and then upward. With anchorCol 0
        // and startCol 2 the result lies two steps against the right axis.
        return clicked
                .relative(rightAxis(facing), layout.anchorCol() - layout.startCol())
                .relative(Direction.UP, layout.anchorRow() - layout.startRow());
    }

    /**
     * The display this panel belongs to.
     *
     * <p>Cached until the layout epoch or the panel's facing changes.</p>
     */
    @Nullable
    public DisplayLayout getDisplayLayout() {
        Level lvl = this.level;
        if (lvl == null) {
            return null;
        }
        Direction facing = getBlockState().getValue(ScreenBlock.FACING);
        // The epoch sits above the low 3 bits and the facing ordinal in them. Epoch 5 with ordinal
        // 2 gives (5 << 3) | 2 = 42. A rotated panel gets a new key without any epoch bump.
        long key = (currentEpoch(lvl) << 3) | (facing.ordinal() & 0x7L);
        return displayLayoutCache.get(key, () -> findDisplay(lvl, getBlockPos(), facing));
    }

    public void onLoad() {
        // Flush cached layouts so they are rebuilt with this panel in place.
        if (this.level != null) {
            bumpEpoch(this.level);
        }
    }

    private void syncToClients() {
        if (level != null && !level.isClientSide()) {
            // Server only: clients never push these values out themselves.
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), 2);
        }
    }

    // --------------------------------------------------------------------------
    //  Persistence
    // --------------------------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        save(SaveView.writer(output));
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        load(SaveView.reader(input));
    }

    private void save(SaveView.Writer out) {
        if (receiverPos != null) {
            // No key is written while unlinked; load reads the missing key back as null, so an
            // unlink survives a reload.
            out.putLong("receiverPos", receiverPos.asLong());
        }
        // Stored by ordinal, so reordering FitMode changes what saved worlds mean; load only
        // guards against out-of-range values.
        out.putInt("fitMode", fitMode.ordinal());
    }

    private void load(SaveView.Reader in) {
        Long packedReceiver = in.getLongOrNull("receiverPos");
        receiverPos = packedReceiver == null ? null : BlockPos.of(packedReceiver);
        // Ordinal is looked up defensively; a stale value after a re-order must not throw.
        FitMode[] modes = FitMode.values();
        int saved = in.getInt("fitMode", FitMode.FIT.ordinal());
        fitMode = (saved >= 0 && saved < modes.length) ? modes[saved] : FitMode.FIT;
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveCustomOnly(registries);
    }

    // --------------------------------------------------------------------------
    //  Audience
    // --------------------------------------------------------------------------

    /**
     * Every fourth tick on the server, publishes the audience around this panel and, when linked,
     * the size of its display.
     */
    public void tick(Level level, BlockPos pos, BlockState state) {
        // Clients leave here at once, and the server works only on ticks divisible by 4.
        if (level.isClientSide() || level.getGameTime() % 4 != 0) {
            return;
        }

        // The cast holds because client levels returned above.
        ServerLevel serverLevel = (ServerLevel) level;
        publishAudience(serverLevel, pos);

        // Unlinked panels publish only their audience, never a display size.
        if (receiverPos != null) {
            DisplayLayout display = getDisplayLayout();
            if (display != null) {
                ScreenDisplays.publish(serverLevel, pos, display.widthCells(), display.heightCells(), fitMode == FitMode.FILL);
            }
        }
    }

    private void publishAudience(ServerLevel level, BlockPos pos) {
        // Compared squared: 64 * 64 = 4096. The strict < in the loop keeps a player at exactly 64
        // out.
        double maxSqr = (double) AUDIENCE_RANGE * AUDIENCE_RANGE;
        List<ServerPlayer> audience = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            // Measured to the panel centre.
            if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) < maxSqr) {
                audience.add(player);
            }
        }
        SpeakerAudience.publish(level, pos, audience);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // The epoch is bumped on both sides, but only the server forgets the published data, since
        // tick publishes only there.
        if (level != null) {
            bumpEpoch(level);
        }
        if (level != null && !level.isClientSide()) {
            SpeakerAudience.forget(level, getBlockPos());
            ScreenDisplays.forget(level, getBlockPos());
        }
    }

    // --------------------------------------------------------------------------
    //  Auto-detection
    // --------------------------------------------------------------------------

    /**
     * The axis this wall spreads along.
     */
    static Direction rightAxis(Direction facing) {
        return facing.getCounterClockWise();
    }

    /** The four panels orthogonally adjacent to {@code pos} within the plane of {@code facing}. */
    static BlockPos[] inPlaneNeighbours(BlockPos pos, Direction facing) {
        Direction right = rightAxis(facing);
        return new BlockPos[] {
                pos.relative(right),
                pos.relative(right.getOpposite()),
                pos.above(),
                pos.below()
        };
    }

    /** A cell key for a block's position in the wall's own plane. */
    private static long packPos(BlockPos pos, Direction facing) {
        Direction right = rightAxis(facing);
        // Must stay consistent with DisplayLayout.unpackCol and unpackRow, which findDisplay uses
        // to measure distance from the start.
        return DisplayLayout.pack(
                pos.getX() * right.getStepX() + pos.getZ() * right.getStepZ(),
                pos.getY());
    }

    /**
     * Finds the panels connected to {@code start} that belong to {@code facing}.
     *
     * <p>The flood fill runs in wall coordinates, and only panels with the same facing join.</p>
     *
     * <p>It is bounded to 15 cells each way from {@code start}.</p>
     */
    public static DisplayLayout findDisplay(Level level, BlockPos start, Direction facing) {
        long startKey = packPos(start, facing);
        int startCol = DisplayLayout.unpackCol(startKey);
        int startRow = DisplayLayout.unpackRow(startKey);

        // Visited is keyed by position, so a rejected neighbour is also never looked at again.
        Set<BlockPos> visited = new HashSet<>();
        Set<Long> cells = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();

        visited.add(start);
        cells.add(startKey);
        queue.add(start);

        while (!queue.isEmpty()) {
            BlockPos current = queue.poll();
            for (BlockPos neighbour : inPlaneNeighbours(current, facing)) {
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
                        && be.getBlockState().getValue(ScreenBlock.FACING) == facing) {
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
    public static List<BlockPos> memberPositions(BlockPos startPos, Direction facing, DisplayLayout layout) {
        Direction right = rightAxis(facing);
        List<BlockPos> positions = new ArrayList<>();
        // Cells are indexed from 0, and startCol/startRow place startPos among them: with startCol
        // 1, column 0 is one step against the right axis.
        for (int c = 0; c < layout.widthCells(); c++) {
            for (int r = 0; r < layout.heightCells(); r++) {
                if (layout.contains(c, r)) {
                    positions.add(startPos
                            .relative(right, c - layout.startCol())
                            .relative(Direction.UP, r - layout.startRow()));
                }
            }
        }
        return positions;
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
