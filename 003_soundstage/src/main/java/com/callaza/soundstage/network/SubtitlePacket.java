/*
 * Sends subtitle cues for one receiver, tagged with a generation number and a reset flag. The
 * reset factory builds a packet with no cues, and cues builds one carrying cues without reset.
 * Each cue goes out as start, end, text and a list of reveals, whose times travel relative to the
 * cue start and are turned back into absolute times when decoded. The constructor keeps at most
 * MAX_CUES_PER_PACKET cues, and the decoder throws DecoderException on counts or reveal values
 * outside the limits that write keeps.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.core.video.SubtitleCue;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

/**
 * Delta of subtitle cues for one receiver. Cue timing is in milliseconds.
 */
public class SubtitlePacket implements class_8710 {

    public static final class_2960 ID = class_2960.method_60655("soundstage", "subtitle");
    public static final class_8710.class_9154<SubtitlePacket> TYPE = new class_8710.class_9154<>(ID);
    public static final class_9139<class_2540, SubtitlePacket> STREAM_CODEC =
            class_9139.method_56438((packet, buf) -> packet.write(buf), SubtitlePacket::new);

    public static final int MAX_CUES_PER_PACKET = 64;
    public static final int MAX_CUE_TEXT_LENGTH = 500;

    public final class_2338 receiverPos;
    public final int generation;
    public final boolean reset;
    public final List<SubtitleCue> cues;

    public SubtitlePacket(class_2338 receiverPos, int generation, boolean reset, List<SubtitleCue> cues) {
        this.receiverPos = receiverPos;
        this.generation = generation;
        this.reset = reset;
        // Cues beyond the first 64 are dropped, not sent, so a caller with more cues needs several
        // packets to send them all.
        this.cues = List.copyOf(cues.size() > MAX_CUES_PER_PACKET
                ? cues.subList(0, MAX_CUES_PER_PACKET) : cues);
    }

    public static SubtitlePacket reset(class_2338 receiverPos, int generation) {
        return new SubtitlePacket(receiverPos, generation, true, List.of());
    }

    public static SubtitlePacket cues(class_2338 receiverPos, int generation, List<SubtitleCue> cues) {
        return new SubtitlePacket(receiverPos, generation, false, cues);
    }

    public SubtitlePacket(class_2540 buf) {
        receiverPos = buf.method_10811();
        generation = buf.readInt();
        reset = buf.readBoolean();
        int count = buf.method_10816();
        if (count < 0 || count > MAX_CUES_PER_PACKET) {
            throw new DecoderException("SubtitlePacket carries " + count + " cues, more than " + MAX_CUES_PER_PACKET);
        }
        List<SubtitleCue> read = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            long start = buf.method_10792();
            long end = buf.method_10792();
            // The text is bounded by MAX_CUE_TEXT_LENGTH, the same limit write passes, and its
            // length is used below to check each reveal.
            String text = buf.method_10800(MAX_CUE_TEXT_LENGTH);
            int revealCount = buf.method_10816();
            if (revealCount < 0 || revealCount > MAX_CUES_PER_PACKET) {
                throw new DecoderException("SubtitlePacket cue carries " + revealCount + " reveals, more than " + MAX_CUES_PER_PACKET);
            }
            List<SubtitleCue.Reveal> reveals = new ArrayList<>(revealCount);
            for (int r = 0; r < revealCount; r++) {
                long after = buf.method_10792();
                int length = buf.method_10816();
                // A reveal must point inside its own cue - neither before it
                // nor past the text.
                if (after < 0 || length < 0 || length > text.length()) {
                    throw new DecoderException("SubtitlePacket reveal outside its cue: +" + after + " ms, " + length + " of " + text.length() + " characters");
                }
                // Turns the relative offset back into an absolute time; for example, a cue
                // starting at 1000 ms with offset 500 gives a reveal at 1500 ms.
                reveals.add(new SubtitleCue.Reveal(start + after, length));
            }
            read.add(new SubtitleCue(start, end, text, reveals));
        }
        cues = List.copyOf(read);
    }

    public void write(class_2540 buf) {
        buf.method_10807(receiverPos);
        buf.method_53002(generation);
        buf.method_52964(reset);
        buf.method_10804(cues.size());
        for (SubtitleCue cue : cues) {
            buf.method_10791(cue.startMs());
            buf.method_10791(cue.endMs());
            buf.method_10788(cue.text(), MAX_CUE_TEXT_LENGTH);
            buf.method_10804(cue.reveals().size());
            for (SubtitleCue.Reveal reveal : cue.reveals()) {
                // Reveal times are sent relative to the cue start.
                buf.method_10791(Math.max(0L, reveal.atMillis() - cue.startMs()));
                // The offset above is clamped to at least 0, and the length here to the text
                // length, which matches the decoder's checks. For example, a reveal at 900 ms in a
                // cue starting at 1000 ms is sent as 0 and decodes as 1000 ms.
                buf.method_10804(Math.min(reveal.length(), cue.text().length()));
            }
        }
    }

    @Override
    public @NotNull class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
