/*
 * Reads one value of type T from an input I, the read half of a codec.
 */
package dev.calbevel.armalib.platform.network.compat;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I input);
}
