package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.callaza.soundstage.RigStaging;

import dev.calbevel.armalib.platform.client.render.RenderBackend;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL32;
import org.lwjgl.system.MemoryUtil;

/**
 * The displaced suspension under a shader pack, produced on the GPU.
 *
 * <p>A transform-feedback pass reads the rest shape and the per-vertex weight, adds
 * weight times the instance's travel to each vertex's z, and writes the result into a
 * buffer holding one copy per travel. Each instance is then drawn with
 * {@code glDrawElementsBaseVertex} from the copy belonging to its travel.
 *
 * <p>Position is a byte offset into the vertex and need not be word-aligned, so the pass
 * reads the vertex as whole 32-bit words and rewrites the words that hold z.
 *
 * <p>A vertex too wide for the pass, a driver that cannot build it, or a pass that fails
 * marks it unusable for the rest of the session.
 */
final class DisplacementPass {
    /**
     * Set false on any refusal or failure and never set true again.
     */
    private static boolean usable = true;

    /** Travels uploaded per instanced draw; the size of the shader's {@code Travel} array. */
    private static final int TRAVELS_PER_DRAW = 64;
    /** The per-instance travels, refilled for each draw and uploaded to its uniform. */
    private static final FloatBuffer TRAVEL_UPLOAD = BufferUtils.createFloatBuffer(TRAVELS_PER_DRAW);

    private DisplacementPass() {
    }

    /**
     * May the displacement pass run: it has not failed, it is enabled, the session is not
     * staged with {@code no-feedback} on {@code soundstage:woofer-excursion}, and the
     * backend is OpenGL?
     */
    static boolean isUsable() {
        // Short-circuits before NoFeedback, so its holder, and its one warning, load only once the
        // pass is usable and enabled.
        return usable && enabled && !NoFeedback.STAGED && RenderBackend.isOpenGl();
    }

    private static boolean enabled = true;

    /** Turns the displacement pass on or off. */
    static void setEnabled(boolean on) {
        enabled = on;
    }

    /** Held as a constant holder so the staging is queried once and told once. */
    private static final class NoFeedback {
        static final boolean STAGED;

        static {
            STAGED = RigStaging.sessionStages("soundstage:woofer-excursion", "no-feedback");
            if (STAGED) {
                StaticMesh.LOGGER.warn("Soundstage: red control — the suspension is not displaced under a shader pack (rig soundstage:woofer-excursion, no-feedback)");
            }
        }
    }

    /** Feedback passes run. */
    static long passes() {
        return passes;
    }

    /** Driven copies produced — travels touched, summed over passes. */
    static long displacedCopies() {
        return displacedCopies;
    }

    /** Time inside {@link #displaceAll}, nanoseconds, summed. */
    static long passNanos() {
        return passNanos;
    }

    private static long passes;
    private static long displacedCopies;
    private static long passNanos;

    private static boolean loggedFirstPass;

    /**
     * One mesh's rest shape and weights on the GPU, with a buffer of displaced copies, one
     * per travel used this frame.
     */
    static final class Source implements AutoCloseable {
        final int restVbo;
        final int weightVbo;
        final int vertexCount;
        final int stride;
        final int positionOffset;
        final VertexFormat format;

        private final float[] weights;
        /** The feedback pass, its inputs bound once. */
        private int feedbackVao;
        /** One copy of the suspension per touched travel, packed back to back. Reallocated only as it grows. */
        private int copiesVbo;
        private int copiesCapacity;
        /** The draw over the copies. */
        private int drawVao;
        /** The draw over the rest shape. */
        private int restVao;
        /** Touched travels, in buffer-slot order: the program reads {@code Travel[instance]}. */
        private float[] travels = new float[4];
        private int used;

        /** Has this frame's pass written the copies? Only then do they carry the movement. */
        private boolean displaced;

        private boolean closed;

        private Source(int restVbo, int weightVbo, int vertexCount, int stride,
                       int positionOffset, VertexFormat format, float[] weights) {
            this.restVbo = restVbo;
            this.weightVbo = weightVbo;
            this.vertexCount = vertexCount;
            this.stride = stride;
            this.positionOffset = positionOffset;
            this.format = format;
            this.weights = weights;
        }

        /** The buffer slot holding {@code travel}'s copy, assigning one if it is new. */
        int slotFor(float travel) {
            for (int i = 0; i < used; i++) {
                // Compares bits, so 0.0 and -0.0 take separate slots and NaN matches NaN.
                if (Float.floatToIntBits(travels[i]) == Float.floatToIntBits(travel)) {
                    return i;
                }
            }
            if (used == travels.length) {
                travels = Arrays.copyOf(travels, used * 2);
            }
            travels[used] = travel;
            int slot = used++;
            if (copiesVbo == 0 || copiesCapacity < used) {
                // Rounds up to a power of two: used 1 gives 1, used 3 gives 4, used 5 gives 8.
                int capacity = Math.max(1, Integer.highestOneBit(used - 1) << 1);
                growCopies(capacity);
            }
            return slot;
        }

        private void growCopies(int capacity) {
            // Saved and restored around the allocation so the caller's array binding is left as it
            // was.
            int previous = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
            int fresh = GL15.glGenBuffers();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, fresh);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, (long) capacity * vertexCount * stride, GL15.GL_STREAM_COPY);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previous);
            // The new buffer is not filled from the old one, so existing copies are lost; only
            // this frame's pass writes them.
            if (copiesVbo != 0) {
                GL15.glDeleteBuffers(copiesVbo);
            }
            copiesVbo = fresh;
            copiesCapacity = capacity;
            // The draw array pointed at the old buffer, so drawVao() rebuilds it against the new
            // one.
            if (drawVao != 0) {
                GL30.glDeleteVertexArrays(drawVao);
                drawVao = 0;
            }
        }

        boolean displaced() {
            return displaced;
        }

        boolean hasTravels() {
            return used > 0;
        }

        /** Frame over: the travels are forgotten and the copies no longer count as displaced. */
        void endFrame() {
            // The copies buffer and its capacity are kept for reuse; slots are handed out again
            // from 0.
            used = 0;
            displaced = false;
        }

        /** The displacement weight of a vertex. */
        float weight(int vertex) {
            return weights[vertex];
        }

        boolean isClosed() {
            return closed;
        }

        // --- gl state, built once and bound by call -------------------------

        private int feedbackVao(Program program) {
            if (feedbackVao != 0) {
                return feedbackVao;
            }
            feedbackVao = GL30.glGenVertexArrays();
            GL30.glBindVertexArray(feedbackVao);
            int groupBytes = program.group * stride;
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, restVbo);
            for (int i = 0; i < program.wordAttributes; i++) {
                // Attribute i covers words 4i to 4i+3 at byte 16 * i; the last may hold fewer than
                // four.
                int words = Math.min(4, program.words - 4 * i);
                GL20.glEnableVertexAttribArray(i);
                // Each point reads a whole group of vertices, so the stride steps over the group.
                GL30.glVertexAttribIPointer(i, words, GL11.GL_UNSIGNED_INT, groupBytes, (long) i * 16);
            }
            // The weight takes the location right after the word attributes, matching build().
            int weight = program.wordAttributes;
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, weightVbo);
            GL20.glEnableVertexAttribArray(weight);
            // One weight per vertex, so a point of group vertices reads group floats.
            GL20.glVertexAttribPointer(weight, program.group, GL11.GL_FLOAT, false, program.group * 4, 0L);
            GL30.glBindVertexArray(0);
            return feedbackVao;
        }

        private int formatVao(int buffer) {
            int vao = GL30.glGenVertexArrays();
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
            int index = 0;
            for (VertexFormatElement element : format.m_86023_()) {
                int offset = offsetOf(format, element);
                // Padding still takes an attribute index, so later elements keep the index of
                // their place in the format.
                if (element.m_86048_() == VertexFormatElement.Usage.PADDING) {
                    index++;
                    continue;
                }
                setupElement(element, index, offset, stride);
                GL20.glEnableVertexAttribArray(index);
                index++;
            }
            GL30.glBindVertexArray(0);
            return vao;
        }

        int drawVao() {
            if (drawVao == 0) {
                drawVao = formatVao(copiesVbo);
            }
            return drawVao;
        }

        int restVao() {
            if (restVao == 0) {
                restVao = formatVao(restVbo);
            }
            return restVao;
        }

        @Override
        public void close() {
            // A second close does nothing, so the buffers are never deleted twice.
            if (closed) {
                return;
            }
            closed = true;
            if (feedbackVao != 0) GL30.glDeleteVertexArrays(feedbackVao);
            if (drawVao != 0) GL30.glDeleteVertexArrays(drawVao);
            if (restVao != 0) GL30.glDeleteVertexArrays(restVao);
            if (copiesVbo != 0) GL15.glDeleteBuffers(copiesVbo);
            feedbackVao = drawVao = restVao = copiesVbo = 0;
            // The Source owns the rest and weight buffers from create() on and deletes them here.
            GL15.glDeleteBuffers(restVbo);
            GL15.glDeleteBuffers(weightVbo);
        }
    }

    /**
     * Uploads a mesh's rest shape and weights for the pass.
     *
     * @return the source, or {@code null} where the weights do not match the vertices or
     *         the vertices do not come in whole groups
     */
    static Source create(BufferBuilder.RenderedBuffer mesh, float[] weights) {
        VertexFormat format = mesh.m_231198_().f_85733_();
        // Throws IllegalArgumentException if the format has no Position element.
        int positionOffset = offsetOf(format, DefaultVertexFormat.f_85804_);
        int stride = format.m_86020_();
        int vertexCount = mesh.m_231198_().f_85734_();
        int group = group(stride);
        // Each point reads a whole group, so a count that is not a multiple of group would leave a
        // partial point.
        if (vertexCount != weights.length || vertexCount % group != 0) {
            return null;
        }
        ByteBuffer bytes = mesh.m_231196_();

        int previous = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        int restVbo = GL15.glGenBuffers();
        int weightVbo = 0;
        try {
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, restVbo);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, bytes, GL15.GL_STATIC_DRAW);

            weightVbo = GL15.glGenBuffers();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, weightVbo);
            FloatBuffer weightData = BufferUtils.createFloatBuffer(weights.length);
            weightData.put(weights).flip();
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, weightData, GL15.GL_STATIC_DRAW);
        } finally {
            // Restores the caller's binding even if an upload throws.
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previous);
        }

        // The copy keeps probe's weights fixed if the caller later changes its array.
        return new Source(restVbo, weightVbo, vertexCount, stride, positionOffset,
            format, weights.clone());
    }

    /** Vertices per pass point: the fewest whose combined stride is a whole number of 32-bit words. */
    static int group(int stride) {
        // Stride 32 gives 1, stride 30 gives 2 (60 bytes, 15 words), stride 27 gives 4 (108 bytes,
        // 27 words).
        return stride % 4 == 0 ? 1 : stride % 2 == 0 ? 2 : 4;
    }

    /**
     * Writes every source's displaced copies for this frame's travels with transform
     * feedback, restoring the GL state it touched. A failure marks the pass unusable for
     * the rest of the session.
     */
    static void displaceAll(List<Source> sources) {
        if (!isUsable()) {
            return;
        }
        long startedAt = System.nanoTime();
        int program0 = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int vertexArray0 = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int arrayBuffer0 = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        int feedbackBuffer0 = GL11.glGetInteger(GL30.GL_TRANSFORM_FEEDBACK_BUFFER_BINDING);
        boolean discarding0 = GL11.glIsEnabled(GL30.GL_RASTERIZER_DISCARD);
        boolean feedbackBegun = false;
        try {
            // Only the feedback output matters; discarding keeps the points off the framebuffer.
            GL11.glEnable(GL30.GL_RASTERIZER_DISCARD);
            for (Source source : sources) {
                if (source.closed || source.used == 0 || source.copiesVbo == 0) {
                    continue;
                }
                Program program = program(source.stride, source.positionOffset);
                if (program == null) {
                    // The return still runs the finally below, so GL state is restored, but passes
                    // is not counted.
                    usable = false;
                    return;
                }
                GL20.glUseProgram(program.id);
                GL30.glBindVertexArray(source.feedbackVao(program));
                // One point per group, e.g. 480 vertices in groups of 2 give 240 points.
                int points = source.vertexCount / program.group;
                // Bytes in one copy; long because capacity times copy size can exceed int.
                long copyBytes = (long) source.vertexCount * source.stride;
                // Chunked to the size of the Travel array; each chunk writes its copies at
                // the slots its travels own.
                for (int base = 0; base < source.used; base += TRAVELS_PER_DRAW) {
                    int count = Math.min(TRAVELS_PER_DRAW, source.used - base);
                    TRAVEL_UPLOAD.clear();
                    // Only count values are uploaded; entries of Travel past count keep older
                    // values, but no instance past count reads them.
                    TRAVEL_UPLOAD.put(source.travels, base, count).flip();
                    GL20.glUniform1fv(program.travel, TRAVEL_UPLOAD);
                    // Slot i's copy starts at i * copyBytes, so chunk base writes from slot base
                    // on. With used 100 the chunks hold 64 and 36 travels, and in the second one
                    // instance 0 is slot 64.
                    GL30.glBindBufferRange(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0,
                        source.copiesVbo, base * copyBytes, count * copyBytes);
                    GL30.glBeginTransformFeedback(GL11.GL_POINTS);
                    feedbackBegun = true;
                    // One point per vertex group, one instance per travel.
                    GL31.glDrawArraysInstanced(GL11.GL_POINTS, 0, points, count);
                    GL30.glEndTransformFeedback();
                    feedbackBegun = false;
                }
                // Set only once every chunk of this source has been written.
                source.displaced = true;
                displacedCopies += source.used;
            }
            passes++;
            if (!loggedFirstPass) {
                loggedFirstPass = true;
                StaticMesh.LOGGER.info("Soundstage: driver suspension displaced by transform feedback under a shader pack; the pack's program draws it");
            }
        } catch (Throwable t) {
            // Every source goes back to undisplaced, so draws and probes this frame use the rest
            // shape.
            usable = false;
            for (Source source : sources) {
                source.displaced = false;
            }
            StaticMesh.LOGGER.warn("Soundstage: transform feedback failed; the driver suspension is drawn at rest under a shader pack for the rest of the session", t);
        } finally {
            // Closes a feedback left open by a throw between begin and end, before any other state
            // is restored.
            if (feedbackBegun) {
                GL30.glEndTransformFeedback();
            }
            if (!discarding0) {
                GL11.glDisable(GL30.GL_RASTERIZER_DISCARD);
            }
            // Binding a range or base also sets the generic binding, so the saved generic binding
            // is restored only after this.
            GL30.glBindBufferBase(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, 0);
            GL15.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, feedbackBuffer0);
            GL30.glBindVertexArray(vertexArray0);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer0);
            GL20.glUseProgram(program0);
            passNanos += System.nanoTime() - startedAt;
        }
    }

    // --- the pass program, compiled once per vertex layout ----------------

    private record Program(int id, int travel, int group, int words, int wordAttributes) {
    }

    /** Compiled layouts by stride and position offset; {@code null} caches a refusal. */
    private static final Map<Integer, Program> PROGRAMS = new HashMap<>();

    private static Program program(int stride, int positionOffset) {
        // Stride goes in the high 16 bits and the Position offset in the low 16, e.g. stride 32
        // with Position at 0 gives key 0x200000.
        int key = (stride << 16) | positionOffset;
        Program program = PROGRAMS.get(key);
        // A cached null means this layout was already refused, so it is not rebuilt; containsKey
        // tells that apart from a layout never tried.
        if (program == null && !PROGRAMS.containsKey(key)) {
            program = build(stride, positionOffset);
            PROGRAMS.put(key, program);
        }
        return program;
    }

    private static Program build(int stride, int positionOffset) {
        int group = group(stride);
        // Words per point: stride 30 in groups of 2 gives 15 words, held in 4 attributes of 4, 4,
        // 4 and 3 words, with the weight at location 4.
        int words = stride * group / 4;
        int wordAttributes = (words + 3) / 4;
        // The word attributes and the weight must fit the 16 vertex attributes GL guarantees.
        if (wordAttributes + 1 > 16 || words > 64) {
            StaticMesh.LOGGER.warn("Soundstage: a {}-byte vertex is too wide for the displacement pass", stride);
            return null;
        }
        String source = source(group, stride, positionOffset, words, wordAttributes);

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
            for (int i = 0; i < wordAttributes; i++) {
                // Locations must be bound before linking to match the arrays feedbackVao() sets
                // up.
                GL20.glBindAttribLocation(id, i, "aWords" + i);
            }
            GL20.glBindAttribLocation(id, wordAttributes, "aWeight");
            // Interleaved, so each point's words land back to back in the one bound buffer,
            // laid out as the source vertices are.
            CharSequence[] varyings = new CharSequence[wordAttributes];
            for (int i = 0; i < wordAttributes; i++) {
                varyings[i] = "oWords" + i;
            }
            // Feedback varyings likewise only take effect at link.
            GL30.glTransformFeedbackVaryings(id, varyings, GL30.GL_INTERLEAVED_ATTRIBS);
            GL20.glLinkProgram(id);
            if (GL20.glGetProgrami(id, GL20.GL_LINK_STATUS) == 0) {
                StaticMesh.LOGGER.warn("Soundstage: the displacement pass failed to link: {}",
                    GL20.glGetProgramInfoLog(id));
                GL20.glDeleteProgram(id);
                return null;
            }
            int travel = GL20.glGetUniformLocation(id, "Travel");
            StaticMesh.LOGGER.info("Soundstage: displacement pass ready for {}-byte vertices, Position at {} ({} a run, {} words; program {})",
                stride, positionOffset, group, words, id);
            return new Program(id, travel, group, words, wordAttributes);
        } catch (Throwable t) {
            // Compile and link failures are handled above; this catches a driver that
            // refuses the pass outright.
            StaticMesh.LOGGER.warn("Soundstage: the displacement pass is unavailable", t);
            if (id != 0) {
                GL20.glDeleteProgram(id);
            }
            return null;
        } finally {
            if (shader != 0) {
                // The shader object can go once linking is done or abandoned; a linked program
                // keeps what it needs.
                GL20.glDeleteShader(shader);
            }
        }
    }

    private static String source(int group, int stride, int positionOffset,
                                 int words, int wordAttributes) {
        StringBuilder glsl = new StringBuilder();
        glsl.append("#version 330 core\n\n");
        for (int i = 0; i < wordAttributes; i++) {
            glsl.append("in ").append(uintType(Math.min(4, words - 4 * i))).append(" aWords").append(i).append(";\n");
        }
        glsl.append("in ").append(group == 1 ? "float" : "vec" + group).append(" aWeight;\n");
        glsl.append("uniform float Travel[").append(TRAVELS_PER_DRAW).append("];\n");
        for (int i = 0; i < wordAttributes; i++) {
            // flat: integer outputs cannot be interpolated.
            glsl.append("flat out ").append(uintType(Math.min(4, words - 4 * i))).append(" oWords").append(i).append(";\n");
        }
        // Words are gathered into one array so a z straddling two attributes can be edited by
        // index.
        glsl.append("\nvoid main() {\n    uint w[").append(words).append("];\n");
        for (int i = 0; i < words; i++) {
            glsl.append("    w[").append(i).append("] = aWords").append(i / 4)
                .append(component(words, i)).append(";\n");
        }
        glsl.append("    float travel = Travel[gl_InstanceID];\n");
        for (int v = 0; v < group; v++) {
            // Position is three floats, so z starts 8 bytes past its offset; v steps through the
            // vertices of the group.
            int at = v * stride + positionOffset + 8; // the z component's byte offset
            int word = at / 4;
            // Shift is 0, 8, 16 or 24. With stride 30, group 2 and Position at 0, vertex 1 has z
            // at byte 38: word 9, shift 16.
            int shift = at % 4 * 8;
            String weight = group == 1 ? "aWeight" : "aWeight." + "xyzw".charAt(v);
            glsl.append("    {\n        float d = ").append(weight).append(" * travel;\n");
            if (shift == 0) {
                // Word-aligned: add to the float in place.
                glsl.append("        w[").append(word).append("] = floatBitsToUint(uintBitsToFloat(w[")
                    .append(word).append("]) + d);\n");
            } else {
                // The component straddles two words: read-modify-write across the pair,
                // keeping the neighbouring bytes untouched.
                String low = "((1u << " + shift + "u) - 1u)";
                // Rebuilds z's 32 bits from the high bytes of one word and the low bytes of the
                // next; shifting by 32 never happens because shift is never 0 here.
                glsl.append("        uint bits = (w[").append(word).append("] >> ").append(shift)
                    .append("u) | (w[").append(word + 1).append("] << ").append(32 - shift).append("u);\n");
                glsl.append("        uint moved = floatBitsToUint(uintBitsToFloat(bits) + d);\n");
                // The low mask keeps the bytes of word before z; the inverted mask on word + 1
                // keeps the bytes after it.
                glsl.append("        w[").append(word).append("] = (w[").append(word).append("] & ").append(low)
                    .append(") | (moved << ").append(shift).append("u);\n");
                glsl.append("        w[").append(word + 1).append("] = (w[").append(word + 1).append("] & ~")
                    .append(low).append(") | (moved >> ").append(32 - shift).append("u);\n");
            }
            glsl.append("    }\n");
        }
        // Output words go in the same order as the input words, so each written point matches the
        // layout of the source group.
        for (int i = 0; i < wordAttributes; i++) {
            int n = Math.min(4, words - 4 * i);
            glsl.append("    oWords").append(i).append(" = ").append(uintType(n)).append("(");
            for (int j = 0; j < n; j++) {
                if (j > 0) glsl.append(", ");
                glsl.append("w[").append(4 * i + j).append("]");
            }
            glsl.append(");\n");
        }
        glsl.append("}\n");
        return glsl.toString();
    }

    private static String uintType(int words) {
        return words == 1 ? "uint" : "uvec" + words;
    }

    private static String component(int words, int word) {
        int i = word / 4;
        int n = Math.min(4, words - 4 * i);
        // A one-word attribute is a plain uint and takes no swizzle.
        return n == 1 ? "" : "." + "xyzw".charAt(word % 4);
    }

    /** Points vertex attribute {@code index} at one element of the interleaved format. */
    private static void setupElement(VertexFormatElement element, int index, int offset, int stride) {
        int count = element.m_166969_();
        switch (element.m_86041_()) {
            case FLOAT -> GL20.glVertexAttribPointer(index, count, GL11.GL_FLOAT, false, stride, offset);
            case UBYTE -> GL20.glVertexAttribPointer(index, count, GL11.GL_UNSIGNED_BYTE, true, stride, offset);
            case BYTE -> GL20.glVertexAttribPointer(index, count, GL11.GL_BYTE, true, stride, offset);
            case USHORT -> GL30.glVertexAttribIPointer(index, count, GL11.GL_UNSIGNED_SHORT, stride, offset);
            case SHORT -> GL30.glVertexAttribIPointer(index, count, GL11.GL_SHORT, stride, offset);
            case UINT -> GL30.glVertexAttribIPointer(index, count, GL11.GL_UNSIGNED_INT, stride, offset);
            case INT -> GL30.glVertexAttribIPointer(index, count, GL11.GL_INT, stride, offset);
            default -> {
            }
        }
    }

    private static int offsetOf(VertexFormat format, VertexFormatElement element) {
        int offset = 0;
        for (VertexFormatElement candidate : format.m_86023_()) {
            if (candidate.equals(element)) {
                return offset;
            }
            offset += candidate.m_86050_();
        }
        throw new IllegalArgumentException("no " + element + " in " + format);
    }

    // --- the draw ----------------------------------------------------------

    /**
     * The base vertex handed to {@code glDrawElementsBaseVertex} for one instance: the
     * first vertex of its copy's slot, or 0 for the rest shape.
     */
    static int baseVertex(Source source, int slot, boolean displaced) {
        // Copies sit back to back with the source's stride, e.g. slot 3 of a 480-vertex mesh
        // starts at vertex 1440.
        return displaced ? slot * source.vertexCount : 0;
    }

    /** Binds the vertex array over the displaced copies, or over the rest shape. */
    static void bindForDraw(Source source, int slot, boolean displaced) {
        GL30.glBindVertexArray(displaced ? source.drawVao() : source.restVao());
    }

    /** Draws from the bound element buffer, starting at its first index. */
    static void drawElementsBaseVertex(int glMode, int indexCount, int glIndexType, int baseVertex) {
        GL32.glDrawElementsBaseVertex(glMode, indexCount, glIndexType, 0L, baseVertex);
    }

    /** Unbinds the vertex array and resets the buffer uploader's cached state. */
    static void unbind() {
        GL30.glBindVertexArray(0);
        BufferUploader.m_231208_();
        RenderSystem.assertOnRenderThread();
    }

    /**
     * Reads back the copy at {@code slot}, or the rest shape if this frame's pass has not
     * run, and returns {requested, median z movement per unit weight over the vertices
     * weighted at least 0.5, 1 if displaced else 0, the number of those vertices}.
     */
    static float[] probe(Source source, int slot, float requested) {
        // Without this frame's pass the drawn data is the rest shape, so the movement reads 0.
        boolean displaced = source.displaced && source.copiesVbo != 0;
        int drawnVbo = displaced ? source.copiesVbo : source.restVbo;
        long drawnOffset = displaced ? (long) slot * source.vertexCount * source.stride : 0;
        int bytes = source.vertexCount * source.stride;
        ByteBuffer rest = MemoryUtil.memAlloc(bytes);
        ByteBuffer drawn = MemoryUtil.memAlloc(bytes);
        int bound = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        try {
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, source.restVbo);
            GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, 0, rest);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, drawnVbo);
            GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, drawnOffset, drawn);

            // z movement of each strongly weighted vertex, divided by its weight.
            float[] moved = new float[source.vertexCount];
            int n = 0;
            for (int vertex = 0; vertex < source.vertexCount; vertex++) {
                float weight = source.weight(vertex);
                // Only weights of at least 0.5 count, so dividing by the weight cannot blow up a
                // small movement.
                if (weight < 0.5f) {
                    continue;
                }
                int at = vertex * source.stride + source.positionOffset + 8;
                moved[n++] = (drawn.getFloat(at) - rest.getFloat(at)) / weight;
            }
            Arrays.sort(moved, 0, n);
            // For even n this takes the upper of the two middle values, e.g. index 2 of 4.
            return new float[] { requested, n == 0 ? 0f : moved[n / 2], displaced ? 1 : 0, n };
        } finally {
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, bound);
            MemoryUtil.memFree(rest);
            MemoryUtil.memFree(drawn);
        }
    }
}
