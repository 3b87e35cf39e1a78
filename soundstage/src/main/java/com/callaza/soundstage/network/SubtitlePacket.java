/*
 * Payload of subtitle cues for one receiver position, tagged with a generation number and a reset
 * flag. The reset factory sends an empty list with the flag set, and the cues factory sends cues
 * with it cleared. Both go through the main constructor, which caps and copies the list. write and
 * the buffer constructor, joined by STREAM_CODEC, must keep the same field order. Decoding checks
 * every count and reveal it reads and fails the whole packet with DecoderException instead of
 * building a partial one.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.core.video.SubtitleCue;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

/**
 * Server -> client: timed subtitle cues for one video receiver.
 *
 * <p>Carries at most {@link #MAX_CUES_PER_PACKET} cues. Each reveal marker travels as an
 * offset from its cue's start plus the length of the revealed prefix.
 */
public class SubtitlePacket implements CustomPacketPayload {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("soundstage", "subtitle");
    public static final Type<SubtitlePacket> TYPE = new Type<>(ID);
    public static final StreamCodec<FriendlyByteBuf, SubtitlePacket> STREAM_CODEC =
            StreamCodec.ofMember(SubtitlePacket::write, SubtitlePacket::new);

    /** Maximum cues per packet; the constructor drops any beyond it. */
    public static final int MAX_CUES_PER_PACKET = 64;

    /** Maximum cue text length on the wire. */
    public static final int MAX_CUE_TEXT_LENGTH = 500;

    public final BlockPos receiverPos;
    /**
     * Sent as a fixed four-byte int, unlike the VarInt counts.
     */
    public final int generation;
    public final boolean reset;
    public final List<SubtitleCue> cues;

    public SubtitlePacket(BlockPos receiverPos, int generation, boolean reset, List<SubtitleCue> cues) {
        this.receiverPos = receiverPos;
        this.generation = generation;
        this.reset = reset;
        // Keeps the first 64 cues and stores an unmodifiable copy, so later changes to the
        // caller's list do not reach the packet.
        this.cues = cues.size() > MAX_CUES_PER_PACKET
                ? List.copyOf(cues.subList(0, MAX_CUES_PER_PACKET))
                : List.copyOf(cues);
    }

    public static SubtitlePacket reset(BlockPos receiverPos, int generation) {
        return new SubtitlePacket(receiverPos, generation, true, List.of());
    }

    public static SubtitlePacket cues(BlockPos receiverPos, int generation, List<SubtitleCue> cues) {
        return new SubtitlePacket(receiverPos, generation, false, cues);
    }

    public SubtitlePacket(FriendlyByteBuf buf) {
        this.receiverPos = buf.readBlockPos();
        this.generation = buf.readInt();
        this.reset = buf.readBoolean();
        // readVarInt can yield a negative value from malformed bytes, so the check needs a lower
        // bound as well as the cap.
        int count = buf.readVarInt();
        if (count < 0 || count > MAX_CUES_PER_PACKET) {
            throw new DecoderException(
                    "SubtitlePacket carries " + count + " cues, more than " + MAX_CUES_PER_PACKET);
        }
        List<SubtitleCue> read = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            long start = buf.readVarLong();
            long end = buf.readVarLong();
            String text = buf.readUtf(MAX_CUE_TEXT_LENGTH);
            int revealCount = buf.readVarInt();
            // Reveals per cue share the 64 limit used for cues per packet.
            if (revealCount < 0 || revealCount > MAX_CUES_PER_PACKET) {
                throw new DecoderException(
                        "SubtitlePacket cue carries " + revealCount + " reveals, more than " + MAX_CUES_PER_PACKET);
            }
            List<SubtitleCue.Reveal> reveals = new ArrayList<>(revealCount);
            for (int r = 0; r < revealCount; r++) {
                long after = buf.readVarLong();
                int length = buf.readVarInt();
                // after must be non-negative and length must fit in the decoded text, while a
                // length of 0 is allowed.
                if (after < 0 || length < 0 || length > text.length()) {
                    throw new DecoderException(
                            "SubtitlePacket reveal outside its cue: +" + after
                                    + " ms, " + length + " of " + text.length() + " characters");
                }
                // The absolute reveal time is rebuilt from the offset: a start of 10000 ms plus
                // 750 gives 10750 ms.
                reveals.add(new SubtitleCue.Reveal(start + after, length));
            }
            read.add(new SubtitleCue(start, end, text, reveals));
        }
        this.cues = List.copyOf(read);
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(receiverPos);
        buf.writeInt(generation);
        buf.writeBoolean(reset);
        buf.writeVarInt(cues.size());
        for (SubtitleCue cue : cues) {
            buf.writeVarLong(cue.startMs());
            buf.writeVarLong(cue.endMs());
            // writeUtf rejects cue text longer than 500 characters, so cues must be shortened
            // before they reach this point.
            buf.writeUtf(cue.text(), MAX_CUE_TEXT_LENGTH);
            buf.writeVarInt(cue.reveals().size());
            for (SubtitleCue.Reveal reveal : cue.reveals()) {
                // Offsets are clamped at 0, so a reveal at 9900 ms in a cue starting at 10000 ms
                // is sent as 0 and decodes at 10000 ms, which keeps write within the decoder's
                // check on after.
                buf.writeVarLong(Math.max(0, reveal.atMillis() - cue.startMs()));
                // Clamping to the text length keeps every written length within the decoder's
                // bound, so 12 on a 9-character cue is sent as 9.
                buf.writeVarInt(Math.min(reveal.length(), cue.text().length()));
            }
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }
}
