// Stand-in for Resonance's DirectionalSound: what a sound tells Resonance about the way it radiates.
package dev.callaza.resonance.api;

public interface DirectionalSound {
    RadiationPattern radiationPattern();

    /** The way the source points, in world axes. */
    Facing facing();

    double directivity();

    /** Half the beam's opening angle, in degrees. */
    double beamHalfAngleDegrees();

    double apertureRadiusMetres();
}
