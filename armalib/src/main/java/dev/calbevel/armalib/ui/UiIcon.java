package dev.calbevel.armalib.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

/**
 * A resolution-independent icon: a named set of vector {@link Shape}s on a 24×24 grid, rasterised
 * to an alpha mask at any pixel size. Filled shapes compose in layers (a layer's {@code add}s are
 * united, its {@code holes} cut out), and the icon is the union of its layers.
 *
 * <p>Common glyphs ship as {@link UiIcon} constants; custom ones are built from the same
 * primitives via {@link #of}.
 */
public final class UiIcon {

    /** Icon names are lower case letters, digits and the path characters {@code _ / . -}. */
    private static final Pattern NAME = Pattern.compile("[a-z0-9_/.-]+");

    /** The stock set. */
    public static final UiIcon PLAY = of("play",
            i -> i.add(poly(8, 5, 19, 12, 8, 19)));
    /**
     * Every constant here calls of() during class initialisation, and of() reads NAME, so NAME
     * must stay declared above the first constant or it is still null when that constant is built.
     */
    public static final UiIcon PAUSE = of("pause",
            i -> i.add(box(6.5, 5, 10.5, 19, 1.0)).add(box(13.5, 5, 17.5, 19, 1.0)));
    public static final UiIcon STOP = of("stop",
            i -> i.add(box(6, 6, 18, 18, 2.0)));
    public static final UiIcon NEXT = of("next",
            i -> i.add(poly(5.5, 6, 15, 12, 5.5, 18)).add(box(15.5, 6, 18.5, 18, 1.0)));
    public static final UiIcon SHUFFLE = of("shuffle", i -> i
            .add(capsule(4, 17.5, 15.2, 7.3, 1.1)).add(arrowHead(19.5, 4.5, 1, -0.93, 6.4, 3.4))
            .add(capsule(4, 6.5, 8.2, 10.4, 1.1))
            .add(capsule(11.4, 13.4, 15.2, 16.9, 1.1)).add(arrowHead(19.5, 19.5, 1, 0.93, 6.4, 3.4)));
    public static final UiIcon REPEAT = of("repeat", UiIcon::repeat);
    // Repeat-one is the repeat loop with a "1" drawn in its middle.
    public static final UiIcon REPEAT_ONE = of("repeat_one", i -> repeat(i)
            .add(box(11.3, 9.8, 12.9, 14.6, 0.3)).add(capsule(10.2, 10.9, 12.1, 9.8, 0.8)));
    public static final UiIcon VOLUME = of("volume", i -> i
            .add(box(3, 9, 7, 15, 0.6)).add(poly(6, 9, 11.5, 4.5, 11.5, 19.5, 6, 15))
            .add(arc(11.5, 12, 4.4, 1.05, -55, 55)).add(arc(11.5, 12, 8.2, 1.05, -55, 55)));
    public static final UiIcon VOLUME_OFF = of("volume_off", i -> i
            .add(box(3, 9, 7, 15, 0.6)).add(poly(6, 9, 11.5, 4.5, 11.5, 19.5, 6, 15))
            .add(capsule(15, 9, 21, 15, 1.05)).add(capsule(21, 9, 15, 15, 1.05)));
    public static final UiIcon MUSIC = of("music", i -> i
            .add(disc(8.5, 17, 3.3)).add(box(10.6, 4, 12.6, 17, 0.0))
            .add(poly(12.6, 4, 18.5, 6.5, 18.5, 9.6, 12.6, 7.1)));
    public static final UiIcon QUEUE = of("queue", i -> i
            .add(box(3.5, 5.5, 16, 7.5, 1.0)).add(box(3.5, 10.5, 16, 12.5, 1.0))
            .add(box(3.5, 15.5, 10.5, 17.5, 1.0)).add(poly(13.5, 13.5, 20.5, 17.5, 13.5, 21.5)));
    // The display is a frame with a screen panel cut out of its centre: the cut stays empty no
    // matter what is behind the glyph.
    public static final UiIcon DISPLAY = of("display", i -> i
            .layer(List.of(box(2.5, 4, 21.5, 17, 1.8)), List.of(box(4.6, 6.1, 19.4, 14.9, 0.4)))
            .add(box(11, 17, 13, 19.6, 0.0)).add(box(7.5, 19.4, 16.5, 21, 0.8)));
    // The speaker is a hollow body with a ring-and-dot woofer and a small tweeter above it.
    public static final UiIcon SPEAKER = of("speaker", i -> i
            .layer(List.of(box(5.5, 2.5, 18.5, 21.5, 2.2)), List.of(box(7.4, 4.4, 16.6, 19.6, 1.0)))
            .add(arc(12, 14.6, 3.3, 1.05, 0, 360)).add(disc(12, 14.6, 1.0)).add(disc(12, 8.2, 1.5)));
    public static final UiIcon SETTINGS = of("settings", UiIcon::gear);
    public static final UiIcon LOCK = of("lock", i -> i
            .layer(List.of(box(5.5, 10.5, 18.5, 20.5, 1.8)), List.of(disc(12, 14.4, 1.6), box(11.3, 14.4, 12.7, 17.6, 0.3)))
            .add(arc(12, 10.5, 4.2, 1.15, 180, 360)));
    // The open padlock: the shackle raised above the body, its left leg reaching down to it.
    public static final UiIcon UNLOCK = of("unlock", i -> i
            .layer(List.of(box(5.5, 10.5, 18.5, 20.5, 1.8)), List.of(disc(12, 14.4, 1.6), box(11.3, 14.4, 12.7, 17.6, 0.3)))
            .add(arc(12, 7.2, 4.2, 1.15, 180, 360)).add(capsule(7.8, 7.2, 7.8, 10.8, 1.15)));
    public static final UiIcon CLOSE = of("close", i -> i
            .add(capsule(6.5, 6.5, 17.5, 17.5, 1.3)).add(capsule(17.5, 6.5, 6.5, 17.5, 1.3)));
    public static final UiIcon PLUS = of("plus", i -> i
            .add(box(11, 5, 13, 19, 1.0)).add(box(5, 11, 19, 13, 1.0)));
    public static final UiIcon FOLDER = of("folder", i -> i
            .add(poly(3, 5.5, 9.5, 5.5, 11.5, 7.5, 21, 7.5, 21, 19, 3, 19)));
    public static final UiIcon UP = of("up", i -> i
            .add(capsule(6.5, 15, 12, 9.5, 1.4)).add(capsule(12, 9.5, 17.5, 15, 1.4)));
    public static final UiIcon DOWN = of("down", i -> i
            .add(capsule(6.5, 9, 12, 14.5, 1.4)).add(capsule(12, 14.5, 17.5, 9, 1.4)));
    public static final UiIcon CHEVRON_RIGHT = of("chevron_right", i -> i
            .add(capsule(9.5, 6.5, 15, 12, 1.4)).add(capsule(15, 12, 9.5, 17.5, 1.4)));
    // A dot with two arcs on each side, left and right: waves radiating out from the centre.
    public static final UiIcon SHARE = of("share", i -> i
            .add(disc(12, 12, 2.3)).add(arc(12, 12, 5.6, 1.1, -50, 50)).add(arc(12, 12, 5.6, 1.1, 130, 230))
            .add(arc(12, 12, 9.2, 1.1, -45, 45)).add(arc(12, 12, 9.2, 1.1, 135, 225)));
    public static final UiIcon CHECK = of("check", i -> i
            .add(capsule(5.5, 12.5, 10, 17, 1.4)).add(capsule(10, 17, 18.5, 7, 1.4)));
    public static final UiIcon RESET = of("reset", i -> i
            .add(arc(12, 12, 6.5, 1.15, -60, 200)).add(arrowHead(18.2, 5.6, 0.45, -1.0, 5.0, 3.2)));
    public static final UiIcon INFO = of("info", i -> i
            .layer(List.of(disc(12, 12, 9)), List.of(disc(12, 7.6, 1.4), box(10.9, 10.4, 13.1, 17.2, 0.6))));

    /** Every icon draws on this grid. */
    public static final double GRID = 24.0;

    /** Sub-samples per axis: 16 coverage samples per pixel smooth diagonals and curves. */
    private static final int SAMPLES = 4;

    private final String name;
    private final List<Layer> layers;

    private UiIcon(String name, List<Layer> layers) {
        this.name = name;
        // Only the outer list is copied, and List.copyOf rejects a null layer. The add and hole
        // lists inside each Layer are kept as passed.
        this.layers = List.copyOf(layers);
    }

    /**
     * A custom icon: shapes in grid coordinates, composed with the {@link Builder}.
     *
     * @throws NullPointerException     on a null name
     * @throws IllegalArgumentException on a name outside the lower case alias alphabet
     */
    public static UiIcon of(String name, UnaryOperator<Builder> build) {
        // The null check runs before the pattern, so a null name throws NullPointerException and
        // never IllegalArgumentException.
        if (!NAME.matcher(Objects.requireNonNull(name, "name")).matches())
            throw new IllegalArgumentException(
                    "an icon name is lower case letters, digits and _ / . -: '" + name + "'");
        // Whatever builder the operator returns supplies the layers, not necessarily the one
        // passed in. A builder with no layers gives an icon that rasterises to all zeros.
        return new UiIcon(name, build.apply(new Builder()).layers);
    }

    /** This icon's name. */
    public String name() {
        return name;
    }

    /**
     * The icon rasterised at {@code size × size}, one alpha value (0–255) per pixel, row-major:
     * {@link Shape#contains} decides coverage, four position samples per axis set the alpha.
     */
    public int[] rasterise(int size) {
        // A size of 0 gives an empty array, and a negative size throws NegativeArraySizeException.
        int[] alpha = new int[size * size];
        double unit = GRID / size;
        for (int py = 0; py < size; py++)
            for (int px = 0; px < size; px++) {
                int inside = 0;
                for (int sy = 0; sy < SAMPLES; sy++) {
                    // Samples sit at sub-cell centres. At size 24 one unit is one grid cell, and
                    // pixel 0's first sample is at 0.125.
                    double y = (py + (sy + 0.5) / SAMPLES) * unit;
                    for (int sx = 0; sx < SAMPLES; sx++)
                        if (contains((px + (sx + 0.5) / SAMPLES) * unit, y)) inside++;
                }
                // This rounds to nearest. 8 of 16 samples gives (2040 + 8) / 16 = 128, all 16
                // gives 255, and none gives 0.
                alpha[py * size + px] = (inside * 255 + SAMPLES * SAMPLES / 2) / (SAMPLES * SAMPLES);
            }
        return alpha;
    }

    private boolean contains(double x, double y) {
        // Layers are united: the first layer that covers the point decides.
        for (Layer layer : layers) if (layer.contains(x, y)) return true;
        return false;
    }

    @Override
    public String toString() {
        return "UiIcon[" + name + "]";
    }

    /** A filled area in grid units. */
    public interface Shape {
        boolean contains(double x, double y);
    }

    /** One layer: its {@code add}s united, its {@code holes} cut out of them. */
    private record Layer(List<Shape> add, List<Shape> holes) {

        /**
         * A layer's holes cut only its own adds. Another layer covering the same point still fills
         * it, and an empty add list never covers anything.
         */
        boolean contains(double x, double y) {
            boolean in = false;
            for (Shape shape : add)
                if (shape.contains(x, y)) {
                    in = true;
                    break;
                }
            if (!in) return false;
            for (Shape hole : holes) if (hole.contains(x, y)) return false;
            return true;
        }
    }

    /** Composes a layered icon; methods chain ({@code UiIcon.of("…", i -> i.add(…).add(…))}). */
    public static final class Builder {

        private final List<Layer> layers = new ArrayList<>();

        /** Fills a shape as a layer of its own, with no holes. */
        public Builder add(Shape shape) {
            // Each added shape is its own layer, so no earlier layer's holes can cut it. SPEAKER's
            // woofer ring shows inside the hollow body this way.
            layers.add(new Layer(List.of(shape), List.of()));
            return this;
        }

        /** A layer of its own: {@code add}s united, {@code holes} cut out. */
        public Builder layer(List<Shape> add, List<Shape> holes) {
            layers.add(new Layer(add, holes));
            return this;
        }
    }

    /** A polygon outline from flat {@code x, y} grid pairs — nonzero fill. */
    public static Shape poly(double... xy) {
        return (x, y) -> {
            int winding = 0;
            // An odd trailing value is ignored. With fewer than two points the shape never reports
            // a hit.
            int n = xy.length / 2;
            for (int i = 0; i < n; i++) {
                double x0 = xy[i * 2], y0 = xy[i * 2 + 1];
                double x1 = xy[((i + 1) % n) * 2], y1 = xy[((i + 1) % n) * 2 + 1];
                double side = (x1 - x0) * (y - y0) - (x - x0) * (y1 - y0);
                // The half-open test y0 <= y < y1 counts a vertex lying on the sample row once,
                // not twice. The sign of side tells which way the edge passes the point, so the
                // nonzero rule holds whichever way the vertices are ordered.
                if (y0 <= y) {
                    if (y1 > y && side > 0) winding++;
                } else if (y1 <= y && side < 0) {
                    winding--;
                }
            }
            return winding != 0;
        };
    }

    /** A segment of the given stroke radius, rounded at both ends. */
    public static Shape capsule(double x0, double y0, double x1, double y1, double radius) {
        // length is the squared length. When it is zero, t stays 0 and the capsule becomes a disc
        // at (x0, y0).
        double dx = x1 - x0, dy = y1 - y0, length = dx * dx + dy * dy;
        return (x, y) -> {
            // t is the projection of the point onto the segment, clamped to [0, 1], so beyond the
            // ends the distance is taken to the end point and the ends come out round.
            double t = length == 0 ? 0 : Math.max(0, Math.min(1, ((x - x0) * dx + (y - y0) * dy) / length));
            double ex = x - (x0 + t * dx), ey = y - (y0 + t * dy);
            return ex * ex + ey * ey <= radius * radius;
        };
    }

    /** A filled circle. */
    public static Shape disc(double cx, double cy, double radius) {
        return (x, y) -> (x - cx) * (x - cx) + (y - cy) * (y - cy) <= radius * radius;
    }

    /** A stroke of the given width along a circle, between two angles in degrees (0 = east, increasing clockwise). */
    public static Shape arc(double cx, double cy, double radius, double halfWidth, double fromDegrees, double toDegrees) {
        return (x, y) -> {
            double dx = x - cx, dy = y - cy;
            // The band is radius ± halfWidth, so the stroke is twice halfWidth wide. The ends are
            // cut along the radius, not rounded.
            if (Math.abs(Math.sqrt(dx * dx + dy * dy) - radius) > halfWidth) return false;
            // atan2 gives -180..180. With y pointing down, angles grow clockwise on screen.
            double degrees = Math.toDegrees(Math.atan2(dy, dx)), sweep = toDegrees - fromDegrees;
            // A sweep of 360 or more, as in SPEAKER's 0 to 360, covers the whole ring without the
            // angle test.
            if (sweep >= 360) return true;
            // The double modulo maps Java's negative remainder into [0, 360). For -55 to 55, a
            // point at -60° gives 355 > 110 and is out, and one at 50° gives 105 and is in. A
            // negative sweep never matches.
            double from = ((degrees - fromDegrees) % 360 + 360) % 360;
            return from <= sweep;
        };
    }

    /** A filled rectangle with rounded corners. */
    public static Shape box(double x0, double y0, double x1, double y1, double radius) {
        return (x, y) -> {
            // The bounding-rectangle test comes first. The rounding step below only trims corners.
            if (x < x0 || x > x1 || y < y0 || y > y1) return false;
            // The point is clamped into the rectangle shrunk by radius, and it is inside if it is
            // within radius of that clamp. A radius of 0 leaves a plain rectangle.
            double cx = Math.max(x0 + radius, Math.min(x1 - radius, x));
            double cy = Math.max(y0 + radius, Math.min(y1 - radius, y));
            return (x - cx) * (x - cx) + (y - cy) * (y - cy) <= radius * radius;
        };
    }

    /** A filled arrowhead: a triangle whose apex sits at {@code (tipX, tipY)}, pointing along {@code (dx, dy)}. */
    public static Shape arrowHead(double tipX, double tipY, double dx, double dy, double length, double halfWidth) {
        // A zero direction makes every coordinate NaN, and poly then never reports a hit.
        double norm = Math.hypot(dx, dy);
        double ux = dx / norm, uy = dy / norm;
        // For example, arrowHead(20, 6.5, 1, 0, 4.6, 3.1) has its base at x 15.4, with corners at
        // (15.4, 9.6) and (15.4, 3.4).
        double baseX = tipX - ux * length, baseY = tipY - uy * length;
        return poly(tipX, tipY,
                baseX - uy * halfWidth, baseY + ux * halfWidth,
                baseX + uy * halfWidth, baseY - ux * halfWidth);
    }

    /** The repeat loop: a rounded top run ending in a right-pointing arrow, and a rounded bottom
     *  run ending in a left-pointing arrow. */
    private static Builder repeat(Builder i) {
        return i
                .add(capsule(5, 13.5, 5, 10, 1.1)).add(arc(8.5, 10, 3.5, 1.1, 180, 270))
                .add(capsule(8.5, 6.5, 16, 6.5, 1.1)).add(arrowHead(20, 6.5, 1, 0, 4.6, 3.1))
                .add(capsule(19, 10.5, 19, 14, 1.1)).add(arc(15.5, 14, 3.5, 1.1, 0, 90))
                .add(capsule(15.5, 17.5, 8, 17.5, 1.1)).add(arrowHead(4, 17.5, -1, 0, 4.6, 3.1));
    }

    /** The cog: a disc body with eight teeth reaching out to 9.8, and a hole in the middle. */
    private static Builder gear(Builder i) {
        List<Shape> body = new ArrayList<>();
        body.add(disc(12, 12, 6.6));
        for (int tooth = 0; tooth < 8; tooth++) {
            // The teeth sit every 45°. Each is a quad 3.4 wide from radius 5.5 to 9.8. The inner
            // end lies inside the 6.6 body, so body and teeth join with no gap.
            double angle = Math.toRadians(tooth * 45), ux = Math.cos(angle), uy = Math.sin(angle);
            double inner = 5.5, outer = 9.8, half = 1.7;
            body.add(poly(12 + ux * inner - uy * half, 12 + uy * inner + ux * half,
                    12 + ux * outer - uy * half, 12 + uy * outer + ux * half,
                    12 + ux * outer + uy * half, 12 + uy * outer - ux * half,
                    12 + ux * inner + uy * half, 12 + uy * inner - ux * half));
        }
        // Teeth and body share one layer so the centre hole cuts through all of them.
        return i.layer(body, List.of(disc(12, 12, 2.9)));
    }
}
