package com.callaza.soundstage.core.video;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * The shape of a multi-cell play area: which of its grid cells a Playback covers.
 *
 * <p>A layout is the set of ({@code col}, {@code row}) cells, <i>normalised</i> so its bounding box
 * starts at (0,0); holes in an L/T shape stay holes. The start cell is kept in the same local frame.
 *
 * <p>Pure geometry. {@link #of} grows the set by BFS from the start cell under an edge cap;
 * {@link #fit} / {@link #fill} / {@link #slice} compute the aspect math a renderer needs. Everything
 * is in "cell units" (one grid cell = 1.0).
 */
public final class DisplayLayout {

    /** Largest bounding-box edge, in cells, for a grown layout. */
    public static final int MAX_SPAN = 16;

    private final int minCol;
    private final int minRow;
    private final int widthCells;
    private final int heightCells;
    private final int startCol;
    private final int startRow;
    private final Set<Long> localCells;
    private final int anchorCol;
    private final int anchorRow;

    private DisplayLayout(int minCol, int minRow, int widthCells, int heightCells,
                          int startCol, int startRow, Set<Long> localCells) {
        this.minCol = minCol;
        this.minRow = minRow;
        this.widthCells = widthCells;
        this.heightCells = heightCells;
        this.startCol = startCol;
        this.startRow = startRow;
        this.localCells = localCells;
        // Both seeds lie past every local coordinate, so the first cell always replaces them. The
        // set is never empty, because of() always includes the start cell.
        int ac = widthCells;
        int ar = heightCells;
        for (long key : localCells) {       // lowest row first, then left-most within the row
            int c = unpackCol(key);
            int r = unpackRow(key);
            if (r < ar || (r == ar && c < ac)) {
                ar = r;
                ac = c;
            }
        }
        this.anchorCol = ac;
        this.anchorRow = ar;
    }

    /** Pack a ({@code col}, {@code row}) cell into one key. {@link #unpackCol} / {@link #unpackRow} invert it. */
    public static long pack(int col, int row) {
        // The row is masked to its low 32 bits so a negative row cannot sign-extend over the
        // column: pack(2, -1) is 0x00000002FFFFFFFF.
        return ((long) col << 32) | (row & 0xFFFFFFFFL);
    }

    /**
     * The arithmetic shift restores the sign of a negative column.
     */
    public static int unpackCol(long key)  { return (int) (key >> 32); }

    public static int unpackRow(long key)  { return (int) key; }

    /**
     * Grow the layout around {@code start} by BFS over 4-connectivity of {@code cells}, capping its
     * bounding box at {@code max} cells per side: a neighbour that would exceed it is skipped, and the
     * search goes on with the others. Throws if {@code start} is not one of {@code cells}.
     */
    public static DisplayLayout of(Set<Long> cells, long start, int max) {
        if (!cells.contains(start)) throw new IllegalArgumentException("start must be one of cells");
        int startAbsCol = unpackCol(start);
        int startAbsRow = unpackRow(start);
        Set<Long> included = new HashSet<>();
        included.add(start);
        Deque<Long> frontier = new ArrayDeque<>();
        frontier.add(start);
        int minCol = startAbsCol, maxCol = startAbsCol, minRow = startAbsRow, maxRow = startAbsRow;
        while (!frontier.isEmpty()) {
            long cur = frontier.poll();
            int c = unpackCol(cur);
            int r = unpackRow(cur);
            for (long next : new long[] { pack(c + 1, r), pack(c - 1, r), pack(c, r + 1), pack(c, r - 1) }) {
                // The included set also serves as the visited set, so each cell is queued at most
                // once.
                if (included.contains(next) || !cells.contains(next)) continue;
                int nc = unpackCol(next);
                int nr = unpackRow(next);
                int newMinCol = Math.min(minCol, nc), newMaxCol = Math.max(maxCol, nc);
                int newMinRow = Math.min(minRow, nr), newMaxRow = Math.max(maxRow, nr);
                // Bounds only widen, so a neighbour skipped here would be skipped again if it were
                // reached from another cell. Which cells get the budget therefore follows BFS
                // order from the start. With max of 1 or less, only the start cell remains.
                if (newMaxCol - newMinCol + 1 > max || newMaxRow - newMinRow + 1 > max) continue;   // would blow the bbox; skip
                included.add(next);
                minCol = newMinCol; maxCol = newMaxCol; minRow = newMinRow; maxRow = newMaxRow;
                frontier.add(next);
            }
        }
        // Shift the cells so the bounding box starts at (0,0): cells at columns 5..7 and rows
        // -2..0 become columns 0..2 and rows 0..2.
        Set<Long> localCells = new HashSet<>(included.size());
        for (long cell : included) {
            localCells.add(pack(unpackCol(cell) - minCol, unpackRow(cell) - minRow));
        }
        return new DisplayLayout(minCol, minRow, maxCol - minCol + 1, maxRow - minRow + 1,
                startAbsCol - minCol, startAbsRow - minRow, localCells);
    }

    /** Lowest column, in absolute grid coordinates. */
    public int minCol() { return minCol; }

    /** Lowest row, in absolute grid coordinates. */
    public int minRow() { return minRow; }

    /**
     * Bounding-box width, holes included.
     */
    public int widthCells() { return widthCells; }

    public int heightCells() { return heightCells; }

    /** The start cell's column within the local bounding box ([0, widthCells)). */
    public int startCol() { return startCol; }

    /** The start cell's row within the local bounding box ([0, heightCells)). */
    public int startRow() { return startRow; }

    /** Whether normalised cell ({@code localCol}, {@code localRow}) is part of the filled set. */
    public boolean contains(int localCol, int localRow) {
        return localCells.contains(pack(localCol, localRow));
    }

    /** The lowest occupied row's left-most column (local coords). */
    public int anchorCol() { return anchorCol; }

    /**
     * Always 0, since normalisation leaves at least one cell in local row 0.
     */
    public int anchorRow() { return anchorRow; }

    /** An axis-aligned rectangle in cell units. */
    public record Rect(double x, double y, double width, double height) {}

    /**
     * Where a caption strip can go: rows are scanned upward from row 0, and the first row holding a
     * run of filled cells within {@code visible}'s horizontal extent wins; within it, the widest run
     * (clipped to {@code visible}) is taken, the left-most one on ties. The strip spans that run and
     * reaches from the row up to {@code visible}'s far edge. {@code visible} is in the layout's local
     * cell units. {@code null} when no row has such a run.
     */
    public Rect captionArea(Rect visible) {
        double eps = 1e-9;
        double left = visible.x();
        double right = visible.x() + visible.width();
        double bottom = visible.y() + visible.height();
        // The eps keeps rounding noise from adding a column: a left edge of 2.9999999999 starts at
        // column 3, and a right edge of 5.0000000001 ends at column 4.
        int firstCol = (int) Math.floor(left + eps);
        int lastCol = (int) Math.ceil(right - eps) - 1;
        // Rows are counted from 0, not from visible's y, and stop before its far edge.
        for (int row = 0; row < bottom - eps; row++) {
            double bestLeft = 0, bestRight = 0;
            int start = Integer.MIN_VALUE;
            // The extra pass at lastCol + 1 counts as empty, which closes a run that reaches the
            // last column.
            for (int col = firstCol; col <= lastCol + 1; col++) {
                boolean filled = col <= lastCol && contains(col, row);
                if (filled && start == Integer.MIN_VALUE) start = col;
                if (!filled && start != Integer.MIN_VALUE) {
                    double runLeft = Math.max(left, start);
                    double runRight = Math.min(right, col);
                    // Strictly greater, so the left-most of equal runs is kept and a run clipped
                    // to zero width never counts.
                    if (runRight - runLeft > bestRight - bestLeft) {
                        bestLeft = runLeft;
                        bestRight = runRight;
                    }
                    start = Integer.MIN_VALUE;
                }
            }
            if (bestRight > bestLeft) {
                return new Rect(bestLeft, row, bestRight - bestLeft, bottom - row);
            }
        }
        return null;
    }

    /**
     * The picture rectangle that fits {@code videoW × videoH} inside {@code displayW × displayH} (same
     * units) preserving aspect ratio, centred in the box whose origin is (0,0).
     */
    public static Rect fit(int videoW, int videoH, double displayW, double displayH) {
        // Example: 1920×1080 into 4×3 takes scale 4/1920, giving a 4×2.25 picture at y 0.375.
        double scale = Math.min(displayW / videoW, displayH / videoH);
        double w = videoW * scale;
        double h = videoH * scale;
        return new Rect((displayW - w) / 2.0, (displayH - h) / 2.0, w, h);
    }

    /**
     * The picture rectangle that <i>covers</i> {@code displayW × displayH} with {@code videoW × videoH}
     * (same units) preserving aspect ratio — so it overflows the box on one axis — centred in the box
     * whose origin is (0,0).
     */
    public static Rect fill(int videoW, int videoH, double displayW, double displayH) {
        // Same example: scale 3/1080 gives a 5.33×3 picture at x -0.67, with the overflow split
        // evenly past both sides.
        double scale = Math.max(displayW / videoW, displayH / videoH);
        double w = videoW * scale;
        double h = videoH * scale;
        return new Rect((displayW - w) / 2.0, (displayH - h) / 2.0, w, h);
    }

    /**
     * One cell's share of a picture: {@code cellX}/{@code cellY} are the overlap's offset within the
     * cell, {@code cellWidth}/{@code cellHeight} its size, and {@code u0..v1} the overlap's texture
     * coordinates within the picture (V measured down from the picture's top edge).
     */
    public record Slice(double cellX, double cellY, double cellWidth, double cellHeight,
                        double u0, double v0, double u1, double v1) {}

    /**
     * The part of {@code picture} that falls in cell ({@code col}, {@code row}), or {@code null} when
     * the cell and the picture do not overlap.
     */
    public static Slice slice(Rect picture, int col, int row) {
        // Rows grow upward: a cell's bottom edge is row and its top edge is row + 1.
        double cellLeft = col;
        double cellRight = col + 1.0;
        double cellBottom = row;
        double cellTop = row + 1.0;
        double overlapLeft = Math.max(cellLeft, picture.x());
        double overlapRight = Math.min(cellRight, picture.x() + picture.width());
        double overlapBottom = Math.max(cellBottom, picture.y());
        double overlapTop = Math.min(cellTop, picture.y() + picture.height());
        // Edges that only touch give null, so no zero-area slice is returned.
        if (overlapLeft >= overlapRight || overlapBottom >= overlapTop) return null;
        double u0 = (overlapLeft - picture.x()) / picture.width();
        double u1 = (overlapRight - picture.x()) / picture.width();
        // V counts down from the top, so v0 comes from the overlap's top. Example: picture (0,
        // 0.375, 4, 2.25) in cell (1, 0) gives u 0.25..0.5, v 0.722..1, offset (0, 0.375) and size
        // 1×0.625.
        double v0 = (picture.y() + picture.height() - overlapTop) / picture.height();
        double v1 = (picture.y() + picture.height() - overlapBottom) / picture.height();
        return new Slice(overlapLeft - cellLeft, overlapBottom - cellBottom,
                overlapRight - overlapLeft, overlapTop - overlapBottom, u0, v0, u1, v1);
    }
}
