/*
 * Carries a client's volume setting for the speaker at one position, as an integer percentage. The
 * sender builds it with the field constructor and encodes it with write. The receiver rebuilds it
 * with the buffer constructor, which reads the position and then the percentage in that same
 * order.
 */
package com.callaza.soundstage.network;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

public class SpeakerVolumeC2SPacket implements class_8710 {

    public static final class_2960 ID = class_2960.method_60655("soundstage", "speaker_volume_c2s");
    public static final class_8710.class_9154<SpeakerVolumeC2SPacket> TYPE = new class_8710.class_9154<>(ID);
    public static final class_9139<class_2540, SpeakerVolumeC2SPacket> STREAM_CODEC = class_9139.method_56438(
            (packet, buf) -> packet.write(buf),
            buf -> new SpeakerVolumeC2SPacket(buf)
    );

    public final class_2338 pos;
    public final int volumePercent;

    /**
     * Creates a packet for the given speaker position and volume percentage.
     */
    public SpeakerVolumeC2SPacket(class_2338 pos, int volumePercent) {
        this.pos = pos;
        this.volumePercent = volumePercent;
    }

    /** Decodes a packet from the buffer. */
    public SpeakerVolumeC2SPacket(class_2540 buf) {
        this.pos = buf.method_10811();
        // No range is enforced on the decoded value here; any int the encoding can carry is
        // accepted.
        this.volumePercent = buf.method_10816();
    }

    /** Encodes the speaker position and volume percent onto the buffer. */
    public void write(class_2540 buf) {
        buf.method_10807(pos);
        buf.method_10804(volumePercent);
    }

    @Override
    public @NotNull class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
