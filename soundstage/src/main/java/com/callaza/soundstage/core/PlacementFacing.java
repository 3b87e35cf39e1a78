package com.callaza.soundstage.core;

/**
 * The rotation math for placed blocks: a placed block faces toward its placer, snapped to a number
 * of evenly spaced facings on the 16-step rotation scale (rotation 0 faces -Z, each step is 22.5°).
 */
public final class PlacementFacing {
    private static final int STEPS = 16;

    private PlacementFacing() {
    }

    /** A speaker's aim: its tilt (positive faces up) and its yaw offset from the block's rotation. */
    public record Aim(float pitch, float yawOffset) {
    }

    /**
     * The rotation, in 0..15, that faces back toward a placer looking along {@code placerYaw}, snapped
     * to {@code facings} directions.
     */
    public static int rotationToward(float placerYaw, int facings) {
        // The placer looks along (-sin yaw, 0, cos yaw); rotation r faces (-sin(r*22.5), 0, -cos(r*22.5)),
        // so facing back at the placer is rotation -yaw/22.5.
        int stride = STEPS / facings;
        int snapped = Math.round(-placerYaw / (22.5F * stride)) * stride;
        return Math.floorMod(snapped, STEPS);
    }

    /**
     * The aim a speaker takes when placed: a fresh item tilts toward the placer's eye, so it looks up
     * when the placer looks down; an item that carries a saved aim keeps it.
     */
    public static Aim aimAfterPlacement(float placerPitch, Aim saved) {
        return saved != null ? saved : new Aim(placerPitch, 0.0F);
    }
}
