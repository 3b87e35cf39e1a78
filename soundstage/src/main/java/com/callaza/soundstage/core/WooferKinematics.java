package com.callaza.soundstage.core;

/**
 * Mechanical kinematics of the woofer model: dimensions of its parts and the local poses of the
 * moving and stationary parts for a given excursion.
 */
public final class WooferKinematics {

    /** Maximum travel of the moving parts in either direction. */
    public static final float MAX_TRAVEL = 0.050F;

    /** Outer half-width of the woofer basket flange. */
    public static final float FLANGE_OUTER_HALF = 0.482F;

    /** Half-width of the frame opening. */
    public static final float FRAME_OPENING_HALF = 0.430F;

    /** Outer half-width of the surround. */
    public static final float SURROUND_OUTER_HALF = 0.438F;

    /** Throat and outer cone radii. */
    public static final float CONE_THROAT_RADIUS = 0.175F;
    public static final float CONE_OUTER_RADIUS = 0.345F;

    /** Thickness of the cone shell. */
    public static final float DIAPHRAGM_THICKNESS = 0.008F;

    /** Fold amplitude and fold count of the corrugated spider. */
    public static final float SPIDER_FOLD_AMPLITUDE = 0.017F;
    public static final float SPIDER_FOLDS = 7.0F;

    /** Former and voice-coil radii. */
    public static final float FORMER_RADIUS = 0.125F;
    public static final float COIL_RADIUS = 0.138F;

    /** Radius of the top-plate gap around the coil. */
    public static final float TOP_PLATE_GAP_RADIUS = 0.150F;

    public static final float POLE_RADIUS = 0.112F;
    public static final float SPIDER_INNER_RADIUS = 0.133F;
    public static final float SPIDER_COLLAR_OUTER_RADIUS = 0.145F;
    public static final float SPIDER_OUTER_RADIUS = 0.415F;
    public static final float SPIDER_LANDING_INNER_RADIUS = 0.402F;
    public static final float MAGNET_RADIUS = 0.345F;
    public static final float PLATE_RADIUS = 0.360F;

    /** Front/back top-plate offsets. */
    public static final float TOP_PLATE_FRONT_OFFSET = -0.025F;
    public static final float TOP_PLATE_BACK_OFFSET = 0.030F;

    private WooferKinematics() {
    }

    public record Pose(float displacement, float frameZ, float surroundOuterZ, float surroundInnerZ,
                       float coneOuterZ, float coneInnerZ, float dustCenterZ, float formerFrontZ,
                       float formerBackZ, float coilFrontZ, float coilBackZ, float spiderOuterZ,
                       float spiderInnerZ, float magnetFrontZ, float magnetBackZ) {
    }

    /** Back face of the cone shell at a radius, interpolated from the rim to the throat. */
    public static float coneBackZ(Pose pose, float radius) {
        // t is 0 at the outer rim and 1 at the throat, and it is clamped beyond both. For example,
        // radius 0.26 gives t = 0.5.
        float t = (CONE_OUTER_RADIUS - radius) / (CONE_OUTER_RADIUS - CONE_THROAT_RADIUS);
        t = Math.max(0F, Math.min(1F, t));
        // Adding the thickness places the back face on the +z side of the interpolated shell.
        return pose.coneOuterZ() + (pose.coneInnerZ() - pose.coneOuterZ()) * t + DIAPHRAGM_THICKNESS;
    }

    /** Front face of the spider at a radius, interpolated from its inner to its outer edge. */
    public static float spiderFrontZ(Pose pose, float radius) {
        // t is 0 at the inner edge (0.133) and 1 at the outer edge (0.415), and it is clamped
        // beyond both.
        float t = (radius - SPIDER_INNER_RADIUS) / (SPIDER_OUTER_RADIUS - SPIDER_INNER_RADIUS);
        t = Math.max(0F, Math.min(1F, t));
        // The result is shifted toward -z by the fold amplitude.
        return pose.spiderInnerZ() + (pose.spiderOuterZ() - pose.spiderInnerZ()) * t - SPIDER_FOLD_AMPLITUDE;
    }

    /**
     * Resolves the woofer pose for an excursion in [-1, 1] (clamped). The moving parts shift by up
     * to {@link #MAX_TRAVEL}; frame, spider rim and magnet stay put.
     */
    public static Pose atExcursion(float excursion) {
        float clamped = Math.max(-1F, Math.min(1F, excursion));
        // A positive excursion moves the parts toward -z. For example, 0.5 gives d = -0.025.
        float d = -clamped * MAX_TRAVEL;
        // The frame, the outer surround, the outer spider and the magnet stay fixed. Every other z
        // gets the same d, so the spacing between moving parts never changes.
        return new Pose(d, -0.405F, -0.400F,
                -0.425F + d, -0.425F + d, -0.300F + d, -0.380F + d,
                -0.290F + d, -0.050F + d, -0.140F + d, -0.060F + d,
                -0.200F, -0.205F + d, -0.095F, 0.205F);
    }
}
