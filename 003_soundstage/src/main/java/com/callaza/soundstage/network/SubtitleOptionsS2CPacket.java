/*
 * Sends the subtitle options for one receiver, with the selected key and an optional automatic
 * key. The compact constructor caps and copies the option list, and write clips every string to
 * its limit before encoding. Read bounds each string and the option count by the same limits, so
 * anything write sends can be read back.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.core.video.SubtitleChoice;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Available subtitle options plus the current and automatic choices for one receiver. */
public record SubtitleOptionsS2CPacket(
        class_2338 pos,
        List<SubtitleChoice.Option> options,
        String choice,
        @Nullable String autoKey) implements class_8710 {

    public static final class_2960 ID = class_2960.method_60655("soundstage", "subtitle_options");
    public static final class_8710.class_9154<SubtitleOptionsS2CPacket> TYPE = new class_8710.class_9154<>(ID);
    public static final class_9139<class_2540, SubtitleOptionsS2CPacket> STREAM_CODEC =
            class_9139.method_56438((packet, buf) -> packet.write(buf), SubtitleOptionsS2CPacket::read);

    public static final int MAX_OPTIONS = 64;
    static final int MAX_KEY = 64;
    static final int MAX_LABEL = 120;

    public SubtitleOptionsS2CPacket {
        pos = pos.method_10062();
        // Lists longer than MAX_OPTIONS keep only their first 64 entries, and List.copyOf stores
        // an unmodifiable list, so write never sends more options than read accepts.
        options = List.copyOf(options.size() > MAX_OPTIONS ? options.subList(0, MAX_OPTIONS) : options);
    }

    public static SubtitleOptionsS2CPacket clear(class_2338 pos) {
        return new SubtitleOptionsS2CPacket(pos, List.of(), "auto", null);
    }

    private static SubtitleOptionsS2CPacket read(class_2540 buf) {
        class_2338 pos = buf.method_10811();
        // Never read more options than the limit, whatever count is claimed.
        int count = Math.min(buf.method_10816(), MAX_OPTIONS);
        List<SubtitleChoice.Option> options = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            options.add(new SubtitleChoice.Option(buf.method_10800(MAX_KEY), buf.method_10800(MAX_LABEL)));
        }
        String choice = buf.method_10800(MAX_KEY);
        // autoKey travels as a presence flag, followed by the key only when the flag is true; this
        // is how a null autoKey survives the round trip.
        String autoKey = buf.readBoolean() ? buf.method_10800(MAX_KEY) : null;
        return new SubtitleOptionsS2CPacket(pos, options, choice, autoKey);
    }

    private void write(class_2540 buf) {
        buf.method_10807(pos);
        buf.method_10804(options.size());
        for (SubtitleChoice.Option option : options) {
            buf.method_10788(clip(option.key(), MAX_KEY), MAX_KEY);
            buf.method_10788(clip(option.label(), MAX_LABEL), MAX_LABEL);
        }
        buf.method_10788(clip(choice, MAX_KEY), MAX_KEY);
        buf.method_52964(autoKey != null);
        if (autoKey != null) buf.method_10788(clip(autoKey, MAX_KEY), MAX_KEY);
    }

    /**
     * Cuts by char count; for example, a 70-character key clipped with max 64 keeps its first 64
     * characters, and shorter text is returned unchanged.
     */
    private static String clip(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max);
    }

    @Override
    public @NotNull class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
