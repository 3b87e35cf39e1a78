// Stand-in for Resonance's Facing: the direction a directional sound points, in world axes.
package dev.callaza.resonance.api;

public record Facing(double x, double y, double z) {
}
