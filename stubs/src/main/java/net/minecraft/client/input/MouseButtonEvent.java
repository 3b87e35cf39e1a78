// Stand-in for Minecraft's MouseButtonEvent: a mouse button pressed or released at a GUI position.
package net.minecraft.client.input;

/** {@code button} 0 is the left button. */
public record MouseButtonEvent(double x, double y, int button) {
}
