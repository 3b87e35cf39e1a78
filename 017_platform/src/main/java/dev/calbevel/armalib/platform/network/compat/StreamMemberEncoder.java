/*
 * Encoder that takes the value first and the owner second, the reverse of StreamEncoder's argument
 * order.
 */
package dev.calbevel.armalib.platform.network.compat;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O owner);
}
