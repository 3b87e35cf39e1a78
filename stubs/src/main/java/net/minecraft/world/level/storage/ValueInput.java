// Stand-in for Minecraft's ValueInput: where a block entity reads its saved values back.
package net.minecraft.world.level.storage;

import java.util.List;
import java.util.Optional;

/**
 * Only plain, array and child reads; Minecraft's ValueInput also has codec-based reads.
 */
public interface ValueInput {
    String getStringOr(String key, String fallback);

    Optional<String> getString(String key);

    boolean getBooleanOr(String key, boolean fallback);

    int getIntOr(String key, int fallback);

    Optional<Integer> getInt(String key);

    long getLongOr(String key, long fallback);

    Optional<Long> getLong(String key);

    float getFloatOr(String key, float fallback);

    Optional<int[]> getIntArray(String key);

    Optional<long[]> getLongArray(String key);

    Optional<ValueInput> child(String key);

    ValueInput childOrEmpty(String key);

    List<ValueInput> childrenListOrEmpty(String key);

    boolean has(String key);
}
