/*
 * Writes a value into a buffer, taking the buffer first and the value second.
 */
package dev.calbevel.armalib.platform.network.compat;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
