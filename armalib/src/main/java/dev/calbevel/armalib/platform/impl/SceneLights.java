/*
 * Builds and caches GPU uniform buffers holding two light directions turned by a normal matrix.
 * record stores a direction pair per mode and select picks the active one; lightsFor turns the
 * pair, quantises each normalised direction to 10 bits per axis and packs them into a 60-bit cache
 * key. Buffers are built at once when mayCreate is set, otherwise queued for createPending. bind
 * sets a found buffer as the Lighting uniform and restore puts back the render system's shader
 * lights.
 */
package dev.calbevel.armalib.platform.impl;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import org.joml.Matrix3fc;
import org.lwjgl.system.MemoryStack;

public final class SceneLights {

    private static final int MODES = 8;
    private static final float[][] DIRECTIONS = new float[MODES][];
    /**
     * Starts at -1, so lightsFor returns null until a mode in 0..7 is selected; a mode never
     * recorded also yields null.
     */
    private static int selected = -1;

    private SceneLights() {
    }

    /** Records the two light directions of a mode; out-of-range modes are ignored. */
    public static void record(int mode, float x0, float y0, float z0, float x1, float y1, float z1) {
        if (mode < 0 || mode >= MODES) return;
        DIRECTIONS[mode] = new float[]{x0, y0, z0, x1, y1, z1};
    }

    /**
     * Not range-checked here; current treats any out-of-range mode as no selection.
     */
    public static void select(int mode) {
        selected = mode;
    }

    private static float[] current() {
        return selected >= 0 && selected < MODES ? DIRECTIONS[selected] : null;
    }

    private static int quantise(float v) {
        // Maps [-1, 1] onto [0, 1023]: -1 gives 0, 0 gives round(511.5) = 512, 1 gives 1023.
        int q = Math.round((Math.max(-1.0f, Math.min(1.0f, v)) + 1.0f) * 511.5f);
        return Math.max(0, Math.min(1023, q));
    }

    private static float unquantise(int q) {
        // Inverse of quantise within about 0.001: 0 gives -1, 1023 gives 1, 512 gives about 0.001.
        return q / 511.5f - 1.0f;
    }

    private static long turnedKey(Matrix3fc normal) {
        float[] directions = current();
        if (directions == null) return -1;

        long key = 0;
        for (int light = 0; light < 2; light++) {
            float lx = directions[light * 3];
            float ly = directions[light * 3 + 1];
            float lz = directions[light * 3 + 2];

            float x = normal.m00() * lx + normal.m01() * ly + normal.m02() * lz;
            float y = normal.m10() * lx + normal.m11() * ly + normal.m12() * lz;
            float z = normal.m20() * lx + normal.m21() * ly + normal.m22() * lz;

            float len = (float) Math.sqrt(x * x + y * y + z * z);
            // The negated test also rejects NaN, so a degenerate matrix gives no key.
            if (!(len > 1.0E-6f)) return -1;

            // Each light adds 30 bits, leaving the first light in bits 30-59; the key is never
            // negative, so -1 can signal failure. Example: direction (0, 1, 0) with the identity
            // matrix packs 512, 1023, 512.
            key = (key << 30)
                    | ((long) quantise(x / len) << 20)
                    | ((long) quantise(y / len) << 10)
                    | ((long) quantise(z / len));
        }
        return key;
    }

    private static final Long2ObjectOpenHashMap<GpuBuffer> BUFFERS = new Long2ObjectOpenHashMap<>();
    /** Keys requested while buffers could not be created; built by createPending. */
    private static final LongArrayList PENDING = new LongArrayList();

    /**
     * Checked with >, so buffers are dropped only once the map holds 4097.
     */
    static final int MAX_BUFFERS = 4096;

    /**
     * Null when no light mode is selected or the key cannot be built; without {@code mayCreate} a
     * missing buffer is queued for createPending and null is returned.
     */
    public static Object lightsFor(Matrix3fc normal, boolean mayCreate) {
        if (normal == null) return null;
        long key = turnedKey(normal);
        if (key < 0) return null;
        GpuBuffer buffer = BUFFERS.get(key);
        if (buffer == null) {
            if (!mayCreate) {
                // Linear scan, but keeps each key queued once.
                if (!PENDING.contains(key)) PENDING.add(key);
                return null;
            }
            // Past the cap, createPending closes and drops every buffer before building the queued ones.
            if (BUFFERS.size() > MAX_BUFFERS) createPending();
            buffer = create(key);
        }
        return buffer;
    }

    /**
     * Callers must pass a RenderPass and a GpuBuffer; null lights leave the pass's Lighting
     * uniform unchanged.
     */
    public static void bind(Object pass, Object lights) {
        if (lights != null) {
            ((RenderPass) pass).setUniform("Lighting", (GpuBuffer) lights);
        }
    }

    public static void restore(Object pass) {
        GpuBufferSlice lights = RenderSystem.getShaderLights();
        if (lights != null) {
            ((RenderPass) pass).setUniform("Lighting", lights);
        }
    }

    /**
     * Must run where buffers can be created; keys built since queuing are skipped and the queue is
     * always emptied.
     */
    public static void createPending() {
        if (BUFFERS.size() > MAX_BUFFERS) {
            for (GpuBuffer buffer : BUFFERS.values()) {
                buffer.close();
            }
            BUFFERS.clear();
        }
        for (int i = 0; i < PENDING.size(); i++) {
            long key = PENDING.getLong(i);
            if (!BUFFERS.containsKey(key)) {
                create(key);
            }
        }
        PENDING.clear();
    }

    private static GpuBuffer create(long key) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            Std140Builder builder = Std140Builder.onStack(stack, Lighting.UBO_SIZE);
            // The first light sits in the high bits of the key, so it is unpacked first.
            for (int light = 1; light >= 0; light--) {
                // A shift of 30 picks the first light and 0 the second; the 0x3FF masks then take
                // each 10-bit axis.
                long bits = key >>> (light * 30);
                builder.putVec3(
                        unquantise((int) (bits >>> 20) & 0x3FF),
                        unquantise((int) (bits >>> 10) & 0x3FF),
                        unquantise((int) bits & 0x3FF));
            }
            GpuBuffer buffer = RenderSystem.getDevice().createBuffer(
                    () -> "ArmaLib turned lights",
                    128,
                    builder.get());
            BUFFERS.put(key, buffer);
            return buffer;
        }
    }
}
