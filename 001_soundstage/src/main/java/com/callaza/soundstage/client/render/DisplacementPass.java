package com.callaza.soundstage.client.render;

import dev.calbevel.armalib.platform.client.render.RenderBackend;
import dev.calbevel.armalib.platform.client.render.RetainedMesh;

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
 * Displaces retained meshes on the GPU with transform feedback: each distinct travel
 * staged for a source this frame gets its own displaced copy of the rest mesh, written
 * into the source's copies buffer, so a shader pack's program can draw the copies.
 *
 * <p>Rasterisation is discarded during the pass. Once a pass fails, the pass retires
 * for the session and the meshes are drawn at rest.
 */
final class DisplacementPass {
    private DisplacementPass() {}

    /**
     * Once cleared, nothing here sets it again; the pass stays off until the class is reloaded.
     */
    private static boolean usable = true;

    /** Whether the pass can run: it hasn't failed this session and the backend is OpenGL. */
    static boolean isUsable() {
        return usable && RenderBackend.isOpenGl();
    }

    // Travels uploaded per instanced draw; the shader's Travel array has the same size.
    private static final int TRAVELS_PER_DRAW = 64;
    private static final FloatBuffer TRAVEL_UPLOAD = BufferUtils.createFloatBuffer(TRAVELS_PER_DRAW);

    /** Programs per (stride, position offset); a null entry records a failed build. */
    private static final Map<Integer, Program> PROGRAMS = new HashMap<>();

    private static boolean loggedFirstPass = false;

    /**
     * A retained mesh with its per-vertex displacement weights and a buffer of displaced
     * copies, one copy per <em>distinct</em> travel staged this frame.
     */
    static final class Source implements AutoCloseable {
        /** The pristine cache the copies are written out of. */
        final RetainedMesh rest;
        /** The displaced copies, one per slot; grown on demand. */
        private RetainedMesh copies;
        final int vertexCount;
        final int stride;
        final int positionOffset;

        private final float[] weights;
        private final int weightBuffer;
        private final IntFunction<RetainedMesh> uploader;
        /** This source's feedback VAO, built on first use. */
        private int vertexArray;

        /** Distinct travels staged this frame, in first-seen order — the slot order. */
        private float[] travels = new float[4];
        private int used;
        private boolean displaced;
        private boolean closed;

        private Source(RetainedMesh rest, int vertexCount, int stride, int positionOffset,
                       float[] weights, int weightBuffer, IntFunction<RetainedMesh> uploader) {
            this.rest = rest;
            this.vertexCount = vertexCount;
            this.stride = stride;
            this.positionOffset = positionOffset;
            this.weights = weights;
            this.weightBuffer = weightBuffer;
            this.uploader = uploader;
        }

        /** This frame's slot for a travel, allocating one the first time it's asked. */
        int slotFor(float travel) {
            for (int i = 0; i < used; i++) {
                // Compared by bits: 0.0 and -0.0 get separate slots, and every NaN shares one slot
                // because floatToIntBits folds NaNs together.
                if (Float.floatToIntBits(travels[i]) == Float.floatToIntBits(travel)) return i;
            }
            // Doubling from the initial length of 4, so the array is never empty when grown.
            if (used == travels.length) travels = Arrays.copyOf(travels, used * 2);
            travels[used] = travel;
            int slot = used++;
            // Grow the copies buffer to the next power of two that holds every slot.
            if (copies == null || copies.copies() < used) {
                // Smallest power of two not below used: used 5 gives highestOneBit(4) << 1 = 8,
                // used 4 gives 4, and used 1 gives highestOneBit(0) = 0, which max lifts to 1.
                int capacity = Math.max(1, Integer.highestOneBit(used - 1) << 1);
                // The old copies are closed and replaced, not extended, so nothing written to them
                // earlier survives a regrow.
                if (copies != null) copies.close();
                copies = uploader.apply(capacity);
            }
            return slot;
        }

        /** Whether the copies were displaced this frame. */
        boolean displaced() { return displaced; }

        RetainedMesh copies() { return copies; }

        boolean hasTravels() { return used > 0; }

        void endFrame() {
            // Only the counters reset; the travels array and the copies buffer keep their capacity
            // for the next frame.
            used = 0;
            displaced = false;
        }

        float weight(int vertex) { return weights[vertex]; }

        /** True once {@code close()} has run. */
        boolean isClosed() { return closed; }

        @Override
        public void close() {
            // Idempotent: a second close releases nothing twice.
            if (closed) return;
            closed = true;
            if (vertexArray != 0) GL30.glDeleteVertexArrays(vertexArray);
            if (weightBuffer != 0) GL15.glDeleteBuffers(weightBuffer);
            vertexArray = 0;
            // The source owns its rest mesh and copies and releases both.
            rest.close();
            if (copies != null) copies.close();
            copies = null;
        }
    }

    /**
     * Uploads a source's rest mesh and weights, or returns null for a layout the pass
     * can't service.
     */
    static Source create(IntFunction<RetainedMesh> uploader,
                         float[] weights, int stride, int positionOffset) {
        // A single copy is the pristine mesh the displaced copies are written from.
        RetainedMesh probe = uploader.apply(1);
        // create rejects a mesh that doesn't split into whole runs, so displaceAll can divide the
        // vertex count by the run length.
        int group = group(stride);
        // The weights must cover every vertex, the mesh must split into whole runs,
        // and the cache must have a GL buffer.
        if (probe.vertexCount() != weights.length
                || probe.vertexCount() % group != 0
                || probe.glVertexBuffer() == 0) {
            probe.close();
            return null;
        }

        // Upload the weights as a static vertex buffer.
        FloatBuffer data = MemoryUtil.memAllocFloat(weights.length);
        // Saved so the weight upload leaves the caller's array buffer binding as it found it, even
        // if the upload throws.
        int previousBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        int weightBuffer = 0;
        try {
            data.put(weights).flip();
            weightBuffer = GL15.glGenBuffers();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, weightBuffer);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data, GL15.GL_STATIC_DRAW);
        } finally {
            // Restore the caller's array buffer binding.
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousBuffer);
            MemoryUtil.memFree(data);
        }

        // The weights are cloned, so later writes to the caller's array don't change weight().
        return new Source(probe, probe.vertexCount(), stride,
                          positionOffset, weights.clone(), weightBuffer, uploader);
    }

    /** Vertices per run: the fewest whose combined size is a whole number of four-byte words. */
    static int group(int stride) {
        // A run's bytes must divide into words: stride 8 gives 1, stride 6 gives 2 (12 bytes, 3
        // words), and stride 7 gives 4 (28 bytes, 7 words).
        return stride % 4 == 0 ? 1 : stride % 2 == 0 ? 2 : 4;
    }

    /**
     * Runs the pass: for each source, instanced feedback draws with one instance per
     * distinct travel (up to {@link #TRAVELS_PER_DRAW} per draw), each writing its
     * displaced copy into that travel's slot.
     *
     * <p>Rasterisation is discarded and every piece of GL state touched here is restored.
     */
    static void displaceAll(List<Source> sources) {
        if (!isUsable()) return;

        // The restore set is this method's whole effect on GL state.
        int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int previousVertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int previousArrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        int previousFeedbackBuffer = GL11.glGetInteger(GL30.GL_TRANSFORM_FEEDBACK_BUFFER_BINDING);
        boolean discardWasOn = GL11.glIsEnabled(GL30.GL_RASTERIZER_DISCARD);

        boolean feedbackBegun = false;
        try {
            GL11.glEnable(GL30.GL_RASTERIZER_DISCARD);

            for (Source source : sources) {
                if (source.closed || source.used == 0 || source.copies == null) continue;
                int target = source.copies.glVertexBuffer();
                int input = source.rest.glVertexBuffer();
                if (target == 0 || input == 0) continue;

                Program program = program(source.stride, source.positionOffset);
                if (program == null) {
                    // Returning here still runs the finally block. Sources already drawn this call
                    // keep displaced set; the rest stay false.
                    usable = false;
                    return;
                }
                GL20.glUseProgram(program.id);
                GL30.glBindVertexArray(vertexArray(source, program, input));

                // Exact, because create only accepts meshes whose vertex count is a multiple of
                // the run length.
                int points = source.vertexCount / program.group;
                // Bytes of one displaced copy of the mesh.
                long copyBytes = (long) source.vertexCount * source.stride;

                // Batches of at most TRAVELS_PER_DRAW, since gl_InstanceID restarts at 0 in each
                // draw and indexes the Travel array directly.
                for (int base = 0; base < source.used; base += TRAVELS_PER_DRAW) {
                    int count = Math.min(TRAVELS_PER_DRAW, source.used - base);
                    TRAVEL_UPLOAD.clear();
                    TRAVEL_UPLOAD.put(source.travels, base, count).flip();
                    // Only count floats are uploaded. Later array entries keep stale values, but
                    // they are never read because gl_InstanceID stays below count.
                    GL20.glUniform1fv(program.travel, TRAVEL_UPLOAD);

                    // Each travel's copy lands in its own slot range.
                    GL30.glBindBufferRange(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0,
                            target, (long) base * copyBytes, (long) count * copyBytes);
                    GL30.glBeginTransformFeedback(GL11.GL_POINTS);
                    // Tracked so the finally block ends feedback only when an exception lands
                    // between begin and end.
                    feedbackBegun = true;
                    GL31.glDrawArraysInstanced(GL11.GL_POINTS, 0, points, count);
                    GL30.glEndTransformFeedback();
                    feedbackBegun = false;
                }
                source.displaced = true;
            }
            // Logged once per session, after the first pass that reaches this point, even when
            // every source was skipped.
            if (!loggedFirstPass) {
                loggedFirstPass = true;
                StaticMesh.LOGGER.info("Soundstage: driver suspension displaced by transform feedback under a shader pack; the pack's program draws it");
            }
        } catch (Throwable t) {
            usable = false;
            // The copies can't be trusted this frame.
            for (Source source : sources) source.displaced = false;
            StaticMesh.LOGGER.warn("Soundstage: transform feedback failed; the driver suspension is drawn at rest under a shader pack for the rest of the session", t);
        } finally {
            // Every exit unwinds the same state, in reverse.
            if (feedbackBegun) GL30.glEndTransformFeedback();
            // Discard is turned off again only if the caller didn't already have it on.
            if (!discardWasOn) GL11.glDisable(GL30.GL_RASTERIZER_DISCARD);
            // Binding by index also replaces the generic feedback binding, so the generic restore
            // on the next line has to come after it.
            GL30.glBindBufferBase(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, 0);
            GL15.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, previousFeedbackBuffer);
            GL30.glBindVertexArray(previousVertexArray);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousArrayBuffer);
            GL20.glUseProgram(previousProgram);
        }
    }

    /**
     * The source's feedback VAO, built once: word attributes over the rest buffer, one
     * point per run, plus the weight attribute.
     */
    private static int vertexArray(Source source, Program program, int input) {
        // Built once per source; the program key depends only on stride and position offset, which
        // a source never changes, so the layout stays valid.
        if (source.vertexArray != 0) return source.vertexArray;

        int vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);

        // One point reads a whole run: stride 6 with a run of 2 gives 12 bytes per point.
        int groupBytes = program.group * source.stride;
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, input);
        for (int word = 0; word < program.wordAttributes(); word++) {
            // The last attribute may carry fewer than four words: 7 words give one attribute of 4
            // and one of 3.
            int fields = Math.min(4, program.words() - word * 4);
            GL20.glEnableVertexAttribArray(word);
            // Integer fetch, verbatim: a position moves as bits and never round-trips a float.
            GL30.glVertexAttribIPointer(word, fields, GL11.GL_UNSIGNED_INT, groupBytes, (long) word * 16);
        }
        int weightAttribute = program.wordAttributes();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, source.weightBuffer);
        GL20.glEnableVertexAttribArray(weightAttribute);
        // One float per vertex of the run, tightly packed, so a point takes group floats from the
        // weight buffer.
        GL20.glVertexAttribPointer(weightAttribute, program.group, GL11.GL_FLOAT,
                false, program.group * 4, 0L);

        source.vertexArray = vao;
        return vao;
    }

    /**
     * A linked displacement program with its Travel uniform location and the vertex
     * layout it was built for.
     */
    private record Program(int id, int travel, int group, int words, int wordAttributes) {}

    /** Compiled and linked on first use, keyed by stride and position offset; failures stay cached. */
    private static Program program(int stride, int positionOffset) {
        // Keys stay distinct only while positionOffset fits in 16 bits.
        int key = stride << 16 | positionOffset;
        Program cached = PROGRAMS.get(key);
        // containsKey tells a cached failure (null value) from a key never built, so a failed
        // build isn't retried.
        if (cached != null || PROGRAMS.containsKey(key)) return cached;
        cached = build(stride, positionOffset);
        PROGRAMS.put(key, cached);
        return cached;
    }

    private static Program build(int stride, int positionOffset) {
        int group = group(stride);
        // Stride 6 with a run of 2 gives 2·6/4 = 3 words.
        int words = group * stride / 4;
        // Each unsigned-int attribute carries up to four words.
        int wordAttributes = (words + 3) / 4;
        // The word attributes plus the weight must fit in sixteen attribute slots.
        if (wordAttributes + 1 > 16 || words > 64) {
            StaticMesh.LOGGER.warn("Soundstage: a {}-byte vertex is too wide for the displacement pass", stride);
            return null;
        }

        String source = source(group, stride, positionOffset, words, wordAttributes);
        int shader = 0;
        int program = 0;
        try {
            shader = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
            GL20.glShaderSource(shader, source);
            GL20.glCompileShader(shader);
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
                StaticMesh.LOGGER.warn("Soundstage: the displacement pass failed to compile: {}",
                        GL20.glGetShaderInfoLog(shader));
                return null;
            }
            program = GL20.glCreateProgram();
            GL20.glAttachShader(program, shader);
            // Bind attribute locations explicitly so they match the VAO layout.
            for (int word = 0; word < wordAttributes; word++) {
                GL20.glBindAttribLocation(program, word, "aWords" + word);
            }
            GL20.glBindAttribLocation(program, wordAttributes, "aWeight");
            CharSequence[] varyings = new CharSequence[wordAttributes];
            for (int word = 0; word < wordAttributes; word++) varyings[word] = "oWords" + word;
            // Interleaved, so each run's words are written contiguously.
            GL30.glTransformFeedbackVaryings(program, varyings, GL30.GL_INTERLEAVED_ATTRIBS);
            GL20.glLinkProgram(program);
            if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
                StaticMesh.LOGGER.warn("Soundstage: the displacement pass failed to link: {}",
                        GL20.glGetProgramInfoLog(program));
                GL20.glDeleteProgram(program);
                return null;
            }
            int travel = GL20.glGetUniformLocation(program, "Travel");
            StaticMesh.LOGGER.info("Soundstage: displacement pass ready for {}-byte vertices, Position at {} ({} a run, {} words; program {})",
                    stride, positionOffset, group, words, program);
            return new Program(program, travel, group, words, wordAttributes);
        } catch (Throwable t) {
            StaticMesh.LOGGER.warn("Soundstage: the displacement pass is unavailable", t);
            if (program != 0) GL20.glDeleteProgram(program);
            return null;
        } finally {
            // Deleting the shader after it is attached only flags it; the linked program keeps
            // working.
            if (shader != 0) GL20.glDeleteShader(shader);
        }
    }

    private static String source(int group, int stride, int positionOffset, int words, int wordAttributes) {
        // GLSL 3.30 is needed for floatBitsToUint and uintBitsToFloat.
        StringBuilder glsl = new StringBuilder("#version 330 core\n\n");
        for (int word = 0; word < wordAttributes; word++) {
            glsl.append("in ").append(uintType(Math.min(4, words - word * 4)))
                    .append(" aWords").append(word).append(";\n");
        }
        // The weight's width matches the run length, one component per vertex.
        glsl.append("in ").append(group == 1 ? "float" : "vec" + group).append(" aWeight;\n");
        glsl.append("uniform float Travel[").append(TRAVELS_PER_DRAW).append("];\n");

        // Flat, so the unmoved bytes stream through untouched.
        for (int word = 0; word < wordAttributes; word++) {
            // GLSL also requires integer vertex outputs to be flat.
            glsl.append("flat out ").append(uintType(Math.min(4, words - word * 4)))
                    .append(" oWords").append(word).append(";\n");
        }

        // The words are unpacked into one array so a float that straddles two attributes can be
        // addressed by word index.
        glsl.append("\nvoid main() {\n    uint w[").append(words).append("];\n");
        for (int word = 0; word < words; word++) {
            glsl.append("    w[").append(word).append("] = aWords")
                    .append(word / 4).append(component(words, word)).append(";\n");
        }

        // Each displaced float is rebuilt from its bits; when it straddles two words,
        // the neighbouring bytes in both are preserved.
        glsl.append("    float travel = Travel[gl_InstanceID];\n");
        for (int member = 0; member < group; member++) {
            // The third position float's four bytes, wherever the alignment puts them.
            int at = member * stride + positionOffset + 8;
            int word = at / 4;
            int shift = (at % 4) * 8;
            String weight = group == 1 ? "aWeight" : "aWeight." + "xyzw".charAt(member);
            glsl.append("    {\n        float d = ").append(weight).append(" * travel;\n");
            // Word-aligned: the float is exactly one word and is rewritten in place.
            if (shift == 0) {
                glsl.append("        w[").append(word).append("] = floatBitsToUint(uintBitsToFloat(w[")
                        .append(word).append("]) + d);\n");
            } else {
                // Mask of the low shift bits, which belong to the preceding field and must be
                // kept.
                String low = "((1u << " + shift + "u) - 1u)";
                glsl.append("        uint bits = (w[").append(word).append("] >> ")
                        .append(shift).append("u) | (w[").append(word + 1)
                        .append("] << ").append(32 - shift).append("u);\n");
                glsl.append("        uint moved = floatBitsToUint(uintBitsToFloat(bits) + d);\n");
                glsl.append("        w[").append(word).append("] = (w[").append(word).append("] & ")
                        .append(low).append(") | (moved << ").append(shift).append("u);\n");
                // Only the low shift bits of the next word are the float's; its higher bits are
                // kept.
                glsl.append("        w[").append(word + 1).append("] = (w[").append(word + 1)
                        .append("] & ~").append(low).append(") | (moved >> ")
                        .append(32 - shift).append("u);\n");
            }
            glsl.append("    }\n");
        }

        for (int word = 0; word < wordAttributes; word++) {
            int fields = Math.min(4, words - word * 4);
            glsl.append("    oWords").append(word).append(" = ").append(uintType(fields)).append("(");
            for (int field = 0; field < fields; field++) {
                if (field > 0) glsl.append(", ");
                glsl.append("w[").append(word * 4 + field).append("]");
            }
            glsl.append(");\n");
        }
        return glsl + "}\n";
    }

    private static String uintType(int fields) {
        return fields == 1 ? "uint" : "uvec" + fields;
    }

    private static String component(int words, int word) {
        int used = Math.min(4, words - (word / 4) * 4);
        // A one-word attribute is a scalar uint and takes no swizzle.
        return used == 1 ? "" : "." + "xyzw".charAt(word % 4);
    }
}
