// Stand-in for Resonance's RadiationPattern: the shape in which a directional sound radiates.
package dev.callaza.resonance.api;

public enum RadiationPattern {
    OMNIDIRECTIONAL,
    CARDIOID,
    CONE,
    BIDIRECTIONAL
}
