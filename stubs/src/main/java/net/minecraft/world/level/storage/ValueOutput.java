// Stand-in for Minecraft's ValueOutput: where a block entity writes its saved values.
package net.minecraft.world.level.storage;

public interface ValueOutput {
    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putIntArray(String key, int[] value);

    void putLongArray(String key, long[] value);

    ValueOutput child(String key);

    ValueOutputList childrenList(String key);

    void discard(String key);

    /** A list of child outputs. */
    interface ValueOutputList {
        ValueOutput addChild();
    }
}
