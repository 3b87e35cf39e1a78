// Stand-in for DataFixerUpper's MapCodec (only carried as a type token here).
package com.mojang.serialization;

public abstract class MapCodec<A> {
}
