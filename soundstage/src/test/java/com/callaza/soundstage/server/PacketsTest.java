/*
 * Sends each client-to-server packet from the client side, as the screens do, and checks its
 * effect on the receiver, speaker and screen blocks. Each test first places and links its own row
 * of blocks, then joins the player whose rights are being tested. The first test sends as the
 * owner and expects every change to apply. The second locks the receiver and checks three things:
 * a guest changes nothing, an operator gets past the lock, and the owner is refused once too far
 * away.
 */
package com.callaza.soundstage.server;

import static com.callaza.soundstage.server.ServerHost.HOST;
import static com.callaza.soundstage.server.ServerHost.as;
import static com.callaza.soundstage.server.ServerHost.entity;
import static com.callaza.soundstage.server.ServerHost.run;
import static com.callaza.soundstage.server.ServerHost.send;
import static com.callaza.soundstage.server.ServerHost.state;
import static com.callaza.soundstage.server.ServerHost.told;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.block.speaker.AbstractSpeakerBlock;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.network.DisplayUnlinkC2SPacket;
import com.callaza.soundstage.network.MediaBrowseRequestC2SPacket;
import com.callaza.soundstage.network.QueueOpC2SPacket;
import com.callaza.soundstage.network.ScreenFitModeC2SPacket;
import com.callaza.soundstage.network.SpeakerAimC2SPacket;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;
import com.callaza.soundstage.network.SpeakerControlC2SPacket.Action;
import com.callaza.soundstage.network.SpeakerDelayC2SPacket;
import com.callaza.soundstage.network.SpeakerGrilleC2SPacket;
import com.callaza.soundstage.network.SpeakerRangeC2SPacket;
import com.callaza.soundstage.network.SpeakerRoutingC2SPacket;
import com.callaza.soundstage.network.SpeakerVolumeC2SPacket;
import com.callaza.soundstage.network.SubtitleChoiceC2SPacket;
import com.callaza.soundstage.network.VideoWatchC2SPacket;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/**
 * Each client-to-server packet, sent from the client as the screens send it: decoded on the server, passed through its
 * reach, lock and owner checks, and applied to the block; refused ones change nothing.
 */
class PacketsTest {

    /**
     * The three blocks sit side by side in one row at z 0, three blocks from where rig puts the
     * player.
     */
    private static final BlockPos RECEIVER = new BlockPos(20100, 1, 0);
    private static final BlockPos SPEAKER = new BlockPos(20101, 1, 0);
    private static final BlockPos SCREEN = new BlockPos(20102, 1, 0);

    /**
     * Puts the player beside the row and places the three blocks. It then uses the link tool on
     * the receiver first and on the speaker and screen after; the later checks show both end up
     * linked to the receiver. The hand is emptied at the end.
     */
    private static void rig() {
        run("tp 20100.5 1 3.5", "look 180 0", "place soundstage:receiver 20100 1 0", "place soundstage:speaker 20101 1 0",
                "place soundstage:screen 20102 1 0", "hold soundstage:speaker_link", "use 20100 1 0", "use 20101 1 0",
                "use 20102 1 0", "hold air");
    }

    @Test
    void theOwnersPacketsChangeTheBlocks() {
        // Joined before rig, so this player places and links the blocks and owns the receiver.
        ServerPlayer owner = as("SrvOwner", 0);
        rig();
        SpeakerBlockEntity speaker = entity(SPEAKER, SpeakerBlockEntity.class);
        ReceiverBlockEntity receiver = entity(RECEIVER, ReceiverBlockEntity.class);
        send(new SpeakerAimC2SPacket(SPEAKER, 10f, 20f));
        send(new SpeakerRangeC2SPacket(SPEAKER, 64));
        send(new SpeakerDelayC2SPacket(SPEAKER, 120));
        send(new SpeakerVolumeC2SPacket(SPEAKER, 40));
        send(new SpeakerGrilleC2SPacket(SPEAKER, false));
        send(new SpeakerRoutingC2SPacket(RECEIVER, SPEAKER, "RIGHT"));
        // All six values are compared as one list, so a failure shows every field at once.
        assertEquals(List.of(10f, 20f, 64, 120, 40, ChannelMode.RIGHT), List.of(speaker.getPitch(), speaker.getYawOffset(),
                speaker.getRange(), speaker.getDelayMs(), speaker.getVolumePercent(), speaker.getChannelMode()));
        assertFalse(state(SPEAKER).getValue(AbstractSpeakerBlock.GRILLE));
        // A mode this kind of speaker does not list is refused.
        send(new SpeakerRoutingC2SPacket(RECEIVER, SPEAKER, "LFE"));
        assertEquals(ChannelMode.RIGHT, speaker.getChannelMode());

        // The fit mode travels as an index into FitMode's values, so 1 selects the second mode.
        send(new ScreenFitModeC2SPacket(SCREEN, 1));
        assertEquals(ScreenBlockEntity.FitMode.values()[1], entity(SCREEN, ScreenBlockEntity.class).getFitMode());
        send(new SpeakerControlC2SPacket(RECEIVER, Action.SET_VOLUME, "", 150));
        // 150 is kept as sent, so this volume is not limited to 100.
        assertEquals(150, receiver.getVolume());
        send(new SpeakerControlC2SPacket(RECEIVER, Action.TOGGLE_LEVELLING));
        // Levelling is off on a new receiver, so one toggle turns it on.
        assertTrue(receiver.isLevelling());
        // This packet and the browse and watch requests below have no check of their own; send
        // still fails the test if the client cannot send them.
        send(new QueueOpC2SPacket(RECEIVER, QueueOpC2SPacket.Action.CLEAR, 0, 0));
        send(new SubtitleChoiceC2SPacket(SCREEN, "en"));
        // With nothing playing, the subtitle choice is answered with this message instead of being
        // applied.
        assertTrue(told(owner, "Nothing playing has subtitles to choose."));
        send(new MediaBrowseRequestC2SPacket(RECEIVER));
        send(new VideoWatchC2SPacket(RECEIVER, true));
        send(new DisplayUnlinkC2SPacket(SCREEN));
        // Unlinking from the screen's side empties the receiver's screen list, and the message
        // counts the one screen that was linked.
        assertEquals(List.of(), receiver.getScreens());
        assertTrue(told(owner, "Display unlinked (1 screens)."));
    }

    @Test
    void aLockedReceiverRefusesOthersAndReachRefusesTheFar() {
        ServerPlayer owner = as("SrvLockOwner", 0);
        BlockPos receiverPos = new BlockPos(20120, 1, 0);
        BlockPos speakerPos = new BlockPos(20121, 1, 0);
        // A row of its own at x 20120, placed and linked as in rig but without the look line.
        run("tp 20120.5 1 3.5", "place soundstage:receiver 20120 1 0", "place soundstage:speaker 20121 1 0",
                "place soundstage:screen 20122 1 0", "hold soundstage:speaker_link", "use 20120 1 0", "use 20121 1 0",
                "use 20122 1 0", "hold air");
        // The owner locks the receiver, so every later packet from another player meets the lock.
        send(new SpeakerControlC2SPacket(receiverPos, Action.TOGGLE_LOCK));
        assertTrue(told(owner, "Receiver is now Locked"));

        // The guest stands where the owner stood, so reach passes and only the lock can refuse
        // these packets.
        ServerPlayer guest = as("SrvGuest", 0);
        run("tp 20120.5 1 3.5");
        SpeakerBlockEntity speaker = entity(speakerPos, SpeakerBlockEntity.class);
        ReceiverBlockEntity receiver = entity(receiverPos, ReceiverBlockEntity.class);
        send(new SpeakerRangeC2SPacket(speakerPos, 90));
        send(new SpeakerGrilleC2SPacket(speakerPos, false));
        send(new SpeakerRoutingC2SPacket(receiverPos, speakerPos, "LEFT"));
        send(new SpeakerControlC2SPacket(receiverPos, Action.SET_VOLUME, "", 7));
        send(new SpeakerControlC2SPacket(receiverPos, Action.TOGGLE_LOCK));
        send(new ScreenFitModeC2SPacket(new BlockPos(20122, 1, 0), 1));
        send(new DisplayUnlinkC2SPacket(new BlockPos(20122, 1, 0)));
        // Every field keeps its value from placing: default range, mono routing, volume 50, still
        // locked, and one screen linked.
        assertEquals(List.of(SpeakerBlockEntity.DEFAULT_RANGE, ChannelMode.MONO, 50, true, 1),
                List.of(speaker.getRange(), speaker.getChannelMode(), receiver.getVolume(), receiver.isLocked(), receiver.getScreens().size()));
        assertTrue(state(speakerPos).getValue(AbstractSpeakerBlock.GRILLE));
        assertEquals(ScreenBlockEntity.FitMode.values()[0], entity(new BlockPos(20122, 1, 0), ScreenBlockEntity.class).getFitMode());
        // Both refusal wordings reach the guest.
        assertTrue(told(guest, "Receiver is locked!"));
        assertTrue(told(guest, "This receiver is locked by the owner."));

        // An operator passes the lock; the owner out of reach (over 96 blocks) does not.
        as("SrvLockOp", 4);
        run("tp 20120.5 1 3.5");
        send(new SpeakerRangeC2SPacket(speakerPos, 90));
        assertEquals(90, speaker.getRange());
        // Calling as with the owner's name makes the owner leave and join again in place of the
        // operator.
        as("SrvLockOwner", 0);
        // From x 20220.5 the speaker at 20121 is 99.5 blocks away along x alone.
        run("tp 20220.5 1 3.5");
        send(new SpeakerRangeC2SPacket(speakerPos, 100));
        send(new SpeakerControlC2SPacket(receiverPos, Action.TOGGLE_LOCK));
        // The range stays at the operator's 90, and the lock stays on.
        assertEquals(90, speaker.getRange());
        assertTrue(receiver.isLocked());
    }
}
