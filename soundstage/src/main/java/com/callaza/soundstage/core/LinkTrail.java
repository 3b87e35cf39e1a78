package com.callaza.soundstage.core;

/**
 * Engine-agnostic core of a link trail: dots along the straight path between two block
 * positions.
 */
public final class LinkTrail {

    private LinkTrail() {
    }

    /**
     * The samples along the trail from one block to another: flat interleaved world
     * coordinates of block centres, about one dot per block of distance and at most
     * {@code budget} dots; empty for a zero-length segment or a non-positive budget.
     */
    public static double[] sample(int fromX, int fromY, int fromZ, int toX, int toY, int toZ, int budget) {
        if (budget <= 0) {
            return new double[0];
        }
        // Widened to long so the differences and their squares cannot overflow int.
        long dx = (long) toX - fromX;
        long dy = (long) toY - fromY;
        long dz = (long) toZ - fromZ;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance <= 0) {
            return new double[0];
        }
        // Whole-block coordinates make any non-zero distance at least 1, so steps is at least 1.
        // Example: 10 blocks with a budget of 4 sample t = 0, 0.25, 0.5 and 0.75. t never reaches
        // 1, so the end block gets no dot.
        int steps = (int) Math.min(Math.max(1, Math.round(distance)), budget);
        double[] points = new double[steps * 3];
        for (int i = 0; i < steps; i++) {
            double t = (double) i / steps;
            // The 0.5 offsets put dots at block centres rather than corners.
            points[i * 3] = fromX + 0.5 + dx * t;
            points[i * 3 + 1] = fromY + 0.5 + dy * t;
            points[i * 3 + 2] = fromZ + 0.5 + dz * t;
        }
        return points;
    }
}
