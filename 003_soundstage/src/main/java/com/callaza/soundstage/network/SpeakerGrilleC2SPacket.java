/*
 * Sends an on/off grille setting for the speaker at pos from client to server, as a position
 * followed by one boolean. write and the buffer constructor handle these in the same order.
 */
package com.callaza.soundstage.network;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

public class SpeakerGrilleC2SPacket implements class_8710 {

    public static final class_2960 ID = class_2960.method_60655("soundstage", "speaker_grille_c2s");

    public static final class_8710.class_9154<SpeakerGrilleC2SPacket> TYPE = new class_8710.class_9154<>(ID);

    public static final class_9139<class_2540, SpeakerGrilleC2SPacket> STREAM_CODEC =
            class_9139.method_56438(
                    (packet, buf) -> packet.write(buf),
                    SpeakerGrilleC2SPacket::new
            );

    public final class_2338 pos;
    /**
     * Read with readBoolean and written with method_52964 right after the position. Adding a field
     * means extending both ends at the same point so the flag stays aligned.
     */
    public final boolean grille;

    public SpeakerGrilleC2SPacket(class_2338 pos, boolean grille) {
        this.pos = pos;
        this.grille = grille;
    }

    public SpeakerGrilleC2SPacket(class_2540 buf) {
        this.pos = buf.method_10811();
        this.grille = buf.readBoolean();
    }

    public void write(class_2540 buf) {
        buf.method_10807(pos);
        buf.method_52964(grille);
    }

    @Override
    public class_8710.@NotNull class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
