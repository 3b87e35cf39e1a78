/*
 * Carries one speaker command from client to server: a position, an action and three generic
 * argument slots. Every action sends all three slots, so the wire layout is fixed as position,
 * action, string, int and long. The buffer constructor reads the fields in that order. This class
 * gives the slots no meaning of its own.
 */
package com.callaza.soundstage.network;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

/**
 * Client -> server packet for speaker control actions.
 * Action arguments travel in stringData, intData and longData.
 */
public class SpeakerControlC2SPacket implements class_8710 {

    public static final class_2960 ID = class_2960.method_60655("soundstage", "speaker_control_c2s");

    public static final class_8710.class_9154<SpeakerControlC2SPacket> TYPE = new class_8710.class_9154<>(ID);

    public static final class_9139<class_2540, SpeakerControlC2SPacket> STREAM_CODEC =
            class_9139.method_56438(
                    (packet, buf) -> packet.write(buf),
                    SpeakerControlC2SPacket::new
            );

    /**
     * Actions are encoded through the enum helpers by constant, so inserting or reordering
     * constants changes what an already-encoded value means.
     */
    public enum Action {
        PLAY_PAUSE, SKIP, SET_VOLUME, QUEUE, REQUEST_SYNC, CLOSE_SYNC, STOP,
        TOGGLE_LOOP, TOGGLE_SHUFFLE, TOGGLE_LOCK, SEEK,
        SHARE_START, SHARE_STOP, TOGGLE_PICTURE, TOGGLE_LEVELLING
    }

    public final class_2338 pos;
    public final Action action;
    public final String stringData;
    public final int intData;
    public final long longData;

    /**
     * Shorthand for commands without arguments. It sets stringData to "", intData to 0 and
     * longData to 0L.
     */
    public SpeakerControlC2SPacket(class_2338 pos, Action action) {
        this(pos, action, "", 0, 0L);
    }

    /**
     * For commands with a string and an int argument; longData is set to 0L.
     */
    public SpeakerControlC2SPacket(class_2338 pos, Action action, String stringData, int intData) {
        this(pos, action, stringData, intData, 0L);
    }

    /**
     * Every field is stored as given, and write sends stringData unconditionally. The shorter
     * constructors supply "" for it.
     */
    public SpeakerControlC2SPacket(class_2338 pos, Action action, String stringData, int intData, long longData) {
        this.pos = pos;
        this.action = action;
        this.stringData = stringData;
        this.intData = intData;
        this.longData = longData;
    }

    public SpeakerControlC2SPacket(class_2540 buf) {
        this.pos = buf.method_10811();
        this.action = buf.method_10818(Action.class);
        this.stringData = buf.method_19772();
        // intData and longData are read at fixed width with readInt and readLong, matching
        // method_53002 and method_52974 in write. The string before them is read with no explicit
        // length limit.
        this.intData = buf.readInt();
        this.longData = buf.readLong();
    }

    public void write(class_2540 buf) {
        buf.method_10807(pos);
        buf.method_10817(action);
        buf.method_10814(stringData);
        buf.method_53002(intData);
        buf.method_52974(longData);
    }

    @Override
    public class_8710.@NotNull class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
