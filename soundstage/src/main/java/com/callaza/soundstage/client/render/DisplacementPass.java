package com.callaza.soundstage.client.render;

import com.callaza.soundstage.RigStaging;

import dev.calbevel.armalib.platform.client.render.RenderBackend;
import dev.calbevel.armalib.platform.client.render.RetainedMesh;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryUtil;

/**
 * Displaces {@link StaticMesh} suspension meshes by OpenGL transform feedback: for every travel
 * registered in a frame, one copy of the rest mesh is written with each vertex's position moved
 * by its weight times that travel, so a shader pack's program can draw the copies.
 *
 * <p>The rig {@code soundstage:woofer-excursion/no-feedback} switches the pass off
 * ({@link NoFeedback}).</p>
 */
final class DisplacementPass {

    private DisplacementPass() {}

    /** False for the rest of the session once a program build or a pass fails (see {@link #displaceAll}). */
    private static boolean usable = true;

    /**
     * The pass runs only when the session flag is still set and the current backend is OpenGL;
     * with any other backend it never runs.
     */
    static boolean isUsable() {
        return usable && RenderBackend.isOpenGl();
    }

    private static boolean enabled = true;

    static void setEnabled(final boolean on) {
        enabled = on;
    }

    /**
     * Travels per instanced draw: the length of the shader's {@code Travel} uniform array. More
     * travels in a frame are drawn in further chunks.
     */
    private static final int TRAVELS_PER_DRAW = 64;

    /**
     * This one upload buffer is shared by every chunk of travels and is refilled from position
     * zero before each draw.
     */
    private static final FloatBuffer TRAVEL_UPLOAD = BufferUtils.createFloatBuffer(TRAVELS_PER_DRAW);

    private static long passes;
    private static long displacedCopies;
    private static long passNanos;
    private static boolean loggedFirstPass;

    /** The staged control that leaves the suspension undisplaced under a shader pack. */
    private static final class NoFeedback {
        /**
         * This is read once, when displaceAll first touches this holder, so the warning is logged
         * at most once per session.
         */
        static final boolean STAGED = RigStaging.sessionStages("soundstage:woofer-excursion", "no-feedback");

        static {
            if (STAGED) {
                StaticMesh.LOGGER.warn("Soundstage: red control \u2014 the suspension is not displaced under a shader pack (rig soundstage:woofer-excursion, no-feedback)");
            }
        }
    }

    static long passes() {
        return passes;
    }

    static long displacedCopies() {
        return displacedCopies;
    }

    static long passNanos() {
        return passNanos;
    }

    /**
     * One suspension to displace: the rest mesh, a weight per vertex, the vertex layout (stride
     * and position offset) the program is built for, and the buffer holding one displaced copy
     * per travel registered this frame.
     */
    static final class Source implements AutoCloseable {
        final RetainedMesh rest;
        final int vertexCount;
        /** Bytes per rest-state vertex — the variant-cache key with {@link #positionOffset}. */
        final int stride;
        /** The position field's byte offset inside that stride. */
        final int positionOffset;
        private final IntFunction<RetainedMesh> uploader;
        /** Created lazily on this source's first pass. */
        private int vertexArray;
        private final float[] weights;
        private final int weightBuffer;
        private RetainedMesh copies;
        /** This frame's travels, deduplicated bit-exactly. */
        private float[] travels = new float[4];
        private int used;
        private boolean displaced;
        private boolean closed;

        private Source(
                final RetainedMesh rest,
                final int vertexCount,
                final int stride,
                final int positionOffset,
                final float[] weights,
                final int weightBuffer,
                final IntFunction<RetainedMesh> uploader
        ) {
            this.rest = rest;
            this.vertexCount = vertexCount;
            this.stride = stride;
            this.positionOffset = positionOffset;
            this.weights = weights;
            this.weightBuffer = weightBuffer;
            this.uploader = uploader;
        }

        /** Registers a drawn travel, growing the copies buffer when needed, and returns its slot. */
        int slotFor(final float travel) {
            for (int i = 0; i < used; i++) {
                // Travels are compared by their bits, so 0.0 and -0.0 take separate slots, while
                // every NaN shares one slot because floatToIntBits collapses them.
                if (Float.floatToIntBits(travels[i]) == Float.floatToIntBits(travel)) {
                    return i;
                }
            }
            // The array starts at four and doubles, so it never has zero length here.
            if (used == travels.length) {
                travels = Arrays.copyOf(travels, used * 2);
            }
            travels[used] = travel;
            final int slot = used++;
            // Growing replaces the copies buffer, so any copies captured before this call are gone
            // until the next pass; the buffer never shrinks.
            if (copies == null || copies.copies() < used) {
                // Capacity is rounded up to a power of two: 1 travel gives 1 copy, 3 or 4 give 4,
                // and 5 gives 8. highestOneBit(0) is 0, hence the max with 1.
                final int capacity = Math.max(1, Integer.highestOneBit(used - 1) << 1);
                if (copies != null) {
                    copies.close();
                }
                copies = uploader.apply(capacity);
            }
            return slot;
        }

        boolean displaced() {
            return displaced;
        }

        /** The buffer holding this source's displaced copies, one per slot. */
        RetainedMesh copies() {
            return copies;
        }

        /** Whether any travel was registered this frame. */
        boolean hasTravels() {
            return used > 0;
        }

        /** Clears this frame's travels. */
        void endFrame() {
            // The travel array and the copies buffer are kept for the next frame; only the count
            // and the flag reset, so slots are numbered from zero again.
            used = 0;
            displaced = false;
        }

        /** The uploaded weight of a vertex; used by the probe. */
        float weight(final int vertex) {
            return weights[vertex];
        }

        boolean isClosed() {
            return closed;
        }

        /** Releases this source's GPU objects exactly once. */
        @Override
        public void close() {
            // Repeated calls are no-ops. The rest mesh and the copies are released here too, so
            // the source owns them.
            if (closed) {
                return;
            }
            closed = true;
            if (vertexArray != 0) {
                GL30.glDeleteVertexArrays(vertexArray);
            }
            if (weightBuffer != 0) {
                GL15.glDeleteBuffers(weightBuffer);
            }
            vertexArray = 0;
            rest.close();
            if (copies != null) {
                copies.close();
            }
            copies = null;
        }
    }

    /**
     * Uploads the rest mesh through {@code uploader} and the per-vertex weights into their own
     * buffer. Returns null, releasing the rest mesh, when the weights don't match its vertex
     * count, the count is not a whole number of groups, or the mesh has no GL buffer.
     */
    static Source create(
            final IntFunction<RetainedMesh> uploader,
            final float[] weights,
            final int stride,
            final int positionOffset
    ) {
        // A single copy, which is the rest mesh itself in the caller's layout.
        final RetainedMesh rest = uploader.apply(1);
        final int group = group(stride);
        // Each transform point covers group vertices, so the vertex count must divide evenly. A
        // mesh without a GL buffer cannot be bound as input.
        if (rest.vertexCount() != weights.length || rest.vertexCount() % group != 0
                || rest.glVertexBuffer() == 0) {
            rest.close();
            return null;
        }
        final FloatBuffer data = MemoryUtil.memAllocFloat(weights.length);
        // The caller's array-buffer binding is restored after the weight upload, even if the
        // upload throws.
        final int previous = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        final int weightBuffer;
        try {
            data.put(weights).flip();
            weightBuffer = GL15.glGenBuffers();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, weightBuffer);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data, GL15.GL_STATIC_DRAW);
        } finally {
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previous);
            MemoryUtil.memFree(data);
        }
        // Weights are cloned so the probe reads the values uploaded here, not later edits to the
        // caller's array.
        return new Source(rest, rest.vertexCount(), stride, positionOffset, weights.clone(),
                weightBuffer, uploader);
    }

    /**
     * Vertices per group, so that a group spans whole 4-byte words: {@code 1} when the stride is
     * a multiple of four, {@code 2} when it is even, {@code 4} otherwise.
     */
    static int group(final int stride) {
        // For example, stride 28 gives 1 (7 words), stride 14 gives 2 (28 bytes, 7 words), and
        // stride 13 gives 4 (52 bytes, 13 words).
        return stride % 4 == 0 ? 1 : stride % 2 == 0 ? 2 : 4;
    }

    /**
     * Captures each source's displaced copies by transform feedback, one instance per travel
     * registered this frame, restoring the GL state it touched. Any failure disables the pass
     * for the rest of the session.
     */
    static void displaceAll(final List<Source> sources) {
        // This check comes before any GL state is read, so a skipped pass touches nothing.
        if (!isUsable() || !enabled || NoFeedback.STAGED) {
            return;
        }
        final long startedAt = System.nanoTime();
        // Every binding saved here is restored in the finally block, whatever happens in between.
        final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        final int vertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        final int arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        final int feedbackBuffer = GL11.glGetInteger(GL30.GL_TRANSFORM_FEEDBACK_BUFFER_BINDING);
        final boolean discarding = GL11.glIsEnabled(GL30.GL_RASTERIZER_DISCARD);
        boolean feedbackBegun = false;
        try {
            // Rasterizer discard keeps the point draws from producing fragments; only the captured
            // vertices matter.
            GL11.glEnable(GL30.GL_RASTERIZER_DISCARD);
            for (final Source source : sources) {
                // Sources without travels or without a copies buffer keep their displaced flag
                // unchanged.
                if (source.closed || source.used == 0 || source.copies == null) {
                    continue;
                }
                final int outBuffer = source.copies.glVertexBuffer();
                final int restBuffer = source.rest.glVertexBuffer();
                if (outBuffer == 0 || restBuffer == 0) {
                    continue;
                }
                final Program draw = program(source.stride, source.positionOffset);
                if (draw == null) {
                    // A layout that cannot be built disables the pass. The return still runs the
                    // finally block's restore, and sources handled earlier in this call stay
                    // displaced.
                    usable = false;
                    return;
                }
                GL20.glUseProgram(draw.id);
                GL30.glBindVertexArray(vertexArray(source, draw, restBuffer));
                // Each point is one group of vertices, read and written as whole words.
                final int points = source.vertexCount / draw.group;
                // These are the bytes of one full copy. They are held in a long so slot offsets
                // such as base * copyBytes don't overflow int.
                final long copyBytes = (long) source.vertexCount * source.stride;
                // gl_InstanceID restarts at zero with each draw, so every chunk re-uploads its own
                // travels and binds the range that starts at its first slot. With 100 travels,
                // instances 0–63 go at offset 0, then 36 more at 64 * copyBytes.
                for (int base = 0; base < source.used; base += TRAVELS_PER_DRAW) {
                    final int count = Math.min(TRAVELS_PER_DRAW, source.used - base);
                    TRAVEL_UPLOAD.clear();
                    TRAVEL_UPLOAD.put(source.travels, base, count).flip();
                    GL20.glUniform1fv(draw.travel, TRAVEL_UPLOAD);
                    // Each chunk of instances is captured into its own slots of the copies buffer.
                    GL30.glBindBufferRange(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, outBuffer,
                            base * copyBytes, count * copyBytes);
                    GL30.glBeginTransformFeedback(GL11.GL_POINTS);
                    // The flag lets the finally block end a capture that an exception left open.
                    feedbackBegun = true;
                    GL31.glDrawArraysInstanced(GL11.GL_POINTS, 0, points, count);
                    GL30.glEndTransformFeedback();
                    feedbackBegun = false;
                }
                source.displaced = true;
                displacedCopies += source.used;
            }
            // This counts every completed call, including calls where no source had travels.
            passes++;
            if (!loggedFirstPass) {
                loggedFirstPass = true;
                StaticMesh.LOGGER.info("Soundstage: driver suspension displaced by transform"
                        + " feedback under a shader pack; the pack's program draws it");
            }
        } catch (final Throwable t) {
            // Every source is drawn at rest from now on.
            usable = false;
            // On failure every source is cleared, including those this pass already captured, so
            // all of them are drawn at rest.
            for (final Source source : sources) {
                source.displaced = false;
            }
            StaticMesh.LOGGER.warn("Soundstage: transform feedback failed; the driver suspension"
                    + " is drawn at rest under a shader pack for the rest of the session", t);
        } finally {
            if (feedbackBegun) {
                GL30.glEndTransformFeedback();
            }
            if (!discarding) {
                GL11.glDisable(GL30.GL_RASTERIZER_DISCARD);
            }
            // Binding the indexed point also changes the generic transform-feedback binding, so
            // the saved generic binding is restored after it.
            GL30.glBindBufferBase(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, 0);
            GL15.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, feedbackBuffer);
            GL30.glBindVertexArray(vertexArray);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
            GL20.glUseProgram(program);
            passNanos += System.nanoTime() - startedAt;
        }
    }

    /**
     * The source's vertex array, created on first use: each group's rest words as unsigned
     * integer attributes, then the group's weights as one float attribute.
     */
    private static int vertexArray(final Source source, final Program program, final int input) {
        // The vertex array is built once per source, against its rest buffer and the program for
        // its layout. Stride and position offset are final, so that layout never changes.
        if (source.vertexArray != 0) {
            return source.vertexArray;
        }
        final int array = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(array);
        // This is one point's byte stride in the rest buffer. With stride 14 and group 2 it is 28
        // bytes, or 7 words, read as a uvec4 at byte 0 and a uvec3 at byte 16.
        final int groupBytes = program.group * source.stride;
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, input);
        for (int attribute = 0; attribute < program.wordAttributes; attribute++) {
            final int size = Math.min(4, program.words - attribute * 4);
            GL20.glEnableVertexAttribArray(attribute);
            GL30.glVertexAttribIPointer(attribute, size, GL11.GL_UNSIGNED_INT, groupBytes, attribute * 16L);
        }
        final int weight = program.wordAttributes;
        // The attribute pointer captures whichever buffer is bound at the time, so the weights'
        // buffer must be bound first. The changed array-buffer binding is left for displaceAll to
        // restore.
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, source.weightBuffer);
        GL20.glEnableVertexAttribArray(weight);
        // Weights are tightly packed floats, group of them per point.
        GL20.glVertexAttribPointer(weight, program.group, GL11.GL_FLOAT, false, program.group * 4, 0L);
        source.vertexArray = array;
        return array;
    }

    /**
     * The transform's linked program with its travel uniform, the group width it was built for
     * and the buffer geometry that must agree with the copies' vertices: the 32-bit words a
     * group spans and the integer attributes those are read through.
     */
    private record Program(int id, int travel, int group, int words, int wordAttributes) {}

    /** Built programs by layout; a null entry records a failed build so it is not retried. */
    private static final Map<Integer, Program> PROGRAMS = new HashMap<>();

    private static Program program(final int stride, final int positionOffset) {
        // Keys stay distinct while positionOffset is below 65536.
        final int key = (stride << 16) | positionOffset;
        Program entry = PROGRAMS.get(key);
        // containsKey tells a cached failure (a null entry) apart from a layout that was never
        // tried.
        if (entry == null && !PROGRAMS.containsKey(key)) {
            entry = build(stride, positionOffset);
            PROGRAMS.put(key, entry);
        }
        return entry;
    }

    /**
     * Builds the transform program for one vertex layout: it reads every word of a group as an
     * unsigned integer attribute, adds weight times travel to the float at the position's
     * z offset of each vertex, and captures the words back, all others exactly as read.
     * Returns null, logged, when the layout is too wide or compiling or linking fails.
     */
    private static Program build(final int stride, final int positionOffset) {
        final int group = group(stride);
        // These are the words a group spans; group makes group * stride a multiple of four.
        final int words = group * stride / 4;
        // Up to four words per integer attribute.
        final int wordAttributes = (words + 3) / 4;
        // The weight takes one more attribute location after the word attributes.
        if (wordAttributes + 1 > 16 || words > 64) {
            // Core GL guarantees only 16 vertex attributes; wider vertices stay at rest.
            StaticMesh.LOGGER.warn("Soundstage: a {}-byte vertex is too wide for the displacement"
                    + " pass", stride);
            return null;
        }
        final String source = source(group, stride, positionOffset, words, wordAttributes);
        int shader = 0;
        int id = 0;
        try {
            shader = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
            GL20.glShaderSource(shader, source);
            GL20.glCompileShader(shader);
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
                StaticMesh.LOGGER.warn("Soundstage: the displacement pass failed to compile: {}",
                        GL20.glGetShaderInfoLog(shader));
                return null;
            }
            id = GL20.glCreateProgram();
            GL20.glAttachShader(id, shader);
            // Attribute locations are bound before the link.
            for (int attribute = 0; attribute < wordAttributes; attribute++) {
                // These locations match the ones vertexArray enables: word attributes from 0, then
                // the weight right after them.
                GL20.glBindAttribLocation(id, attribute, "aWords" + attribute);
            }
            GL20.glBindAttribLocation(id, wordAttributes, "aWeight");
            final CharSequence[] varyings = new CharSequence[wordAttributes];
            for (int attribute = 0; attribute < wordAttributes; attribute++) {
                varyings[attribute] = "oWords" + attribute;
            }
            // Interleaved in order, each point writes its words back in the sequence it read them.
            // The captured bytes therefore keep the rest mesh's layout, group * stride bytes per
            // point.
            GL30.glTransformFeedbackVaryings(id, varyings, GL30.GL_INTERLEAVED_ATTRIBS);
            GL20.glLinkProgram(id);
            if (GL20.glGetProgrami(id, GL20.GL_LINK_STATUS) == 0) {
                StaticMesh.LOGGER.warn("Soundstage: the displacement pass failed to link: {}",
                        GL20.glGetProgramInfoLog(id));
                GL20.glDeleteProgram(id);
                return null;
            }
            final int travel = GL20.glGetUniformLocation(id, "Travel");
            StaticMesh.LOGGER.info("Soundstage: displacement pass ready for {}-byte vertices, Position at {}"
                    + " ({} a run, {} words; program {})", stride, positionOffset, group, words, id);
            return new Program(id, travel, group, words, wordAttributes);
        } catch (final Throwable t) {
            StaticMesh.LOGGER.warn("Soundstage: the displacement pass is unavailable", t);
            if (id != 0) {
                GL20.glDeleteProgram(id);
            }
            return null;
        } finally {
            // The shader is deleted whether or not the build succeeded; a linked program keeps
            // working without it.
            if (shader != 0) {
                GL20.glDeleteShader(shader);
            }
        }
    }

    /** Generates the GLSL 3.30 vertex shader for {@link #build}. */
    private static String source(
            final int group,
            final int stride,
            final int positionOffset,
            final int words,
            final int wordAttributes
    ) {
        final StringBuilder glsl = new StringBuilder("#version 330 core\n\n");
        for (int attribute = 0; attribute < wordAttributes; attribute++) {
            glsl.append("in ")
                    .append(uintType(Math.min(4, words - attribute * 4)))
                    .append(" aWords").append(attribute).append(";\n");
        }
        // The weight is a float, vec2 or vec4, matching the number of weights per point.
        glsl.append("in ").append(group == 1 ? "float" : "vec" + group).append(" aWeight;\n");
        // One travel per instance of a draw.
        glsl.append("uniform float Travel[").append(TRAVELS_PER_DRAW).append("];\n");
        // GLSL requires integer outputs to be flat-qualified.
        for (int attribute = 0; attribute < wordAttributes; attribute++) {
            glsl.append("flat out ")
                    .append(uintType(Math.min(4, words - attribute * 4)))
                    .append(" oWords").append(attribute).append(";\n");
        }
        glsl.append("\nvoid main() {\n    uint w[").append(words).append("];\n");
        for (int word = 0; word < words; word++) {
            // Word i of the group is component i % 4 of attribute i / 4.
            glsl.append("    w[").append(word).append("] = aWords")
                    .append(word / 4).append(component(words, word)).append(";\n");
        }
        glsl.append("    float travel = Travel[gl_InstanceID];\n");
        // Add weight * travel to each vertex's position z, which may straddle two words.
        for (int vertex = 0; vertex < group; vertex++) {
            // This is the byte offset of the position's z, the third float after positionOffset.
            // With stride 14, group 2 and offset 0, vertex 1's z is at byte 22: word 5, shift 16.
            final int at = vertex * stride + positionOffset + 8;
            final int word = at / 4;
            final int shift = (at % 4) * 8;
            final String weight = group == 1 ? "aWeight" : "aWeight." + "xyzw".charAt(vertex);
            glsl.append("    {\n");
            glsl.append("        float d = ").append(weight).append(" * travel;\n");
            // An aligned z fills a whole word and is edited in place.
            if (shift == 0) {
                glsl.append("        w[").append(word)
                        .append("] = floatBitsToUint(uintBitsToFloat(w[").append(word)
                        .append("]) + d);\n");
            } else {
                final String low = "((1u << " + shift + "u) - 1u)";
                // A straddling float has its first bytes in the bits of w[word] above shift and
                // its last bytes in the low bits of w[word+1].
                glsl.append("        uint bits = (w[").append(word).append("] >> ").append(shift)
                        .append("u) | (w[").append(word + 1).append("] << ").append(32 - shift)
                        .append("u);\n");
                glsl.append("        uint moved = floatBitsToUint(uintBitsToFloat(bits) + d)")
                        .append(";\n");
                // Only the float's own bits are replaced; the low mask keeps the bytes of
                // neighbouring fields in both words.
                glsl.append("        w[").append(word).append("] = (w[").append(word)
                        .append("] & ").append(low).append(") | (moved << ").append(shift)
                        .append("u);\n");
                glsl.append("        w[").append(word + 1).append("] = (w[").append(word + 1)
                        .append("] & ~").append(low).append(") | (moved >> "
                        + (32 - shift)).append("u);\n");
            }
            glsl.append("    }\n");
        }
        // The outputs mirror the input packing, attribute by attribute.
        for (int attribute = 0; attribute < wordAttributes; attribute++) {
            final int size = Math.min(4, words - attribute * 4);
            glsl.append("    oWords").append(attribute).append(" = ").append(uintType(size))
                    .append("(");
            for (int i = 0; i < size; i++) {
                if (i > 0) {
                    glsl.append(", ");
                }
                glsl.append("w[").append(attribute * 4 + i).append("]");
            }
            glsl.append(");\n");
        }
        glsl.append("}\n");
        return glsl.toString();
    }

    private static String uintType(final int size) {
        return size == 1 ? "uint" : "uvec" + size;
    }

    /**
     * A one-word attribute is a scalar uint and takes no swizzle.
     */
    private static String component(final int words, final int word) {
        final int attribute = word / 4;
        final int size = Math.min(4, words - attribute * 4);
        return size == 1 ? "" : "." + "xyzw".charAt(word % 4);
    }

    /**
     * One copy's measured displacement against its rest state, for tests: the median of
     * (drawn − rest) / weight of the position z over the vertices weighted at least one half.
     */
    record Probe(float requested, float applied, boolean displaced, int vertices) {}

    /**
     * This reads both buffers back from the GPU. An undisplaced source compares the rest buffer
     * with itself, so applied comes out 0.
     */
    static Probe probe(final Source source, final int slot, final float requested) {
        final int restName = source.rest.glVertexBuffer();
        final boolean displaced = source.displaced && source.copies != null;
        final int drawnName = displaced ? source.copies.glVertexBuffer() : restName;
        // The slot offset matches displaceAll: slot * vertexCount * stride bytes.
        final long drawnOffset = displaced
                ? (long) slot * source.vertexCount * source.stride
                : 0L;
        final int bytes = source.vertexCount * source.stride;
        final ByteBuffer restBytes = MemoryUtil.memAlloc(bytes);
        final ByteBuffer copyBytes = MemoryUtil.memAlloc(bytes);
        final int copyRead = GL11.glGetInteger(GL31.GL_COPY_READ_BUFFER);
        try {
            GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, restName);
            GL15.glGetBufferSubData(GL31.GL_COPY_READ_BUFFER, 0L, restBytes);
            GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, drawnName);
            GL15.glGetBufferSubData(GL31.GL_COPY_READ_BUFFER, drawnOffset, copyBytes);
            final float[] ratios = new float[source.vertexCount];
            int n = 0;
            for (int vertex = 0; vertex < source.vertexCount; vertex++) {
                final float weight = source.weight(vertex);
                // Vertices with small weights are left out, because dividing by those weights
                // would magnify rounding error.
                if (weight < 0.5F) {
                    continue;
                }
                final int at = vertex * source.stride + source.positionOffset + 8;
                ratios[n++] = (copyBytes.getFloat(at) - restBytes.getFloat(at)) / weight;
            }
            Arrays.sort(ratios, 0, n);
            // This takes the upper median when the count is even. With no heavily weighted
            // vertices, both applied and vertices are 0.
            return new Probe(requested, n == 0 ? 0.0F : ratios[n / 2], displaced, n);
        } finally {
            // The copy-read binding is restored and the staging memory freed, even if a read
            // throws.
            GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, copyRead);
            MemoryUtil.memFree(restBytes);
            MemoryUtil.memFree(copyBytes);
        }
    }

}
