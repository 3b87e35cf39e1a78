/*
 * Record payload listing subtitle options for a block position, the selected choice key and an
 * optional automatic key. The compact constructor caps and copies the option list, and write clips
 * every string to the same limits that read enforces. The presence of autoKey travels as a boolean
 * ahead of its text, and clear builds the empty state.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.core.video.SubtitleChoice;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Server -> client: the subtitle options available to a viewer, plus the viewer's current
 * selection and the automatic default's choice key.
 */
public record SubtitleOptionsS2CPacket(BlockPos pos, List<SubtitleChoice.Option> options,
                                       String choice, @Nullable String autoKey)
        implements CustomPacketPayload {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("soundstage", "subtitle_options");
    public static final Type<SubtitleOptionsS2CPacket> TYPE = new Type<>(ID);
    public static final StreamCodec<FriendlyByteBuf, SubtitleOptionsS2CPacket> STREAM_CODEC =
            StreamCodec.ofMember(SubtitleOptionsS2CPacket::write, SubtitleOptionsS2CPacket::read);

    /**
     * Caps both the constructor's list and the decoder's count, and write never sends more because
     * the constructor has already truncated.
     */
    public static final int MAX_OPTIONS = 64;
    static final int MAX_KEY = 64;
    static final int MAX_LABEL = 120;

    public SubtitleOptionsS2CPacket {
        // immutable() keeps a mutable position passed in from changing the record afterwards.
        pos = pos.immutable();
        // List.copyOf makes the list unmodifiable and rejects null options: for example, 70
        // options keep only the first 64.
        options = List.copyOf(options.size() > MAX_OPTIONS ? options.subList(0, MAX_OPTIONS) : options);
    }

    public static SubtitleOptionsS2CPacket clear(BlockPos pos) {
        // Empty options, choice "auto" and no auto key, which write encodes as a false flag with
        // no string after it.
        return new SubtitleOptionsS2CPacket(pos, List.of(), "auto", null);
    }

    private static SubtitleOptionsS2CPacket read(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        int count = Math.min(buf.readVarInt(), MAX_OPTIONS);
        List<SubtitleChoice.Option> options = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            options.add(new SubtitleChoice.Option(buf.readUtf(MAX_KEY), buf.readUtf(MAX_LABEL)));
        }
        String choice = buf.readUtf(MAX_KEY);
        // A false flag means no string follows, which gives a null autoKey.
        String autoKey = buf.readBoolean() ? buf.readUtf(MAX_KEY) : null;
        return new SubtitleOptionsS2CPacket(pos, options, choice, autoKey);
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeVarInt(options.size());
        for (SubtitleChoice.Option option : options) {
            // Clipping before writeUtf keeps the encoder from rejecting long text and keeps each
            // string within what read accepts.
            buf.writeUtf(clip(option.key(), MAX_KEY), MAX_KEY);
            buf.writeUtf(clip(option.label(), MAX_LABEL), MAX_LABEL);
        }
        buf.writeUtf(clip(choice, MAX_KEY), MAX_KEY);
        buf.writeBoolean(autoKey != null);
        if (autoKey != null) buf.writeUtf(clip(autoKey, MAX_KEY), MAX_KEY);
    }

    private static String clip(String text, int max) {
        // Cuts by UTF-16 char count, so a 130-character label becomes its first 120 characters.
        return text.length() <= max ? text : text.substring(0, max);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }
}
