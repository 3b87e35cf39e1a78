/*
 * Checks that receiver and speaker block entities keep their state across a server stop and start.
 * It also checks that picking a tuned speaker gives an item that places it again with the same
 * casing, grille and range. Both tests set up their blocks with console lines and packets as a
 * player would. They then read the block entities and block state back on the server thread.
 */
package com.callaza.soundstage.server;

import static com.callaza.soundstage.server.ServerHost.HOST;
import static com.callaza.soundstage.server.ServerHost.as;
import static com.callaza.soundstage.server.ServerHost.entity;
import static com.callaza.soundstage.server.ServerHost.onServer;
import static com.callaza.soundstage.server.ServerHost.run;
import static com.callaza.soundstage.server.ServerHost.send;
import static com.callaza.soundstage.server.ServerHost.state;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.speaker.AbstractSpeakerBlock;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;
import com.callaza.soundstage.network.SpeakerRangeC2SPacket;

import host.ExampleHost;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Block entities saved on stop and loaded on the next start; a picked block carries its finish and tuning. */
class SaveAndRestartTest {

    private static final BlockPos RECEIVER = new BlockPos(20140, 1, 0);
    private static final BlockPos SPEAKER = new BlockPos(20141, 1, 0);

    @Test
    void blockEntitiesComeBackAfterARestart() {
        ServerPlayer owner = as("SrvKeeper", 0);
        // Links the speaker to the receiver, uses planks on both to set their casing, and uses
        // shears on the speaker to take off its grille.
        run("tp 20140.5 1 3.5", "place soundstage:receiver 20140 1 0", "place soundstage:speaker 20141 1 0",
                "hold soundstage:speaker_link", "use 20140 1 0", "use 20141 1 0", "hold minecraft:oak_planks", "use 20141 1 0",
                "use 20140 1 0", "hold minecraft:shears", "use 20141 1 0", "hold air");
        send(new SpeakerRangeC2SPacket(SPEAKER, 64));
        send(new SpeakerControlC2SPacket(RECEIVER, SpeakerControlC2SPacket.Action.SET_VOLUME, "", 120));
        send(new SpeakerControlC2SPacket(RECEIVER, SpeakerControlC2SPacket.Action.TOGGLE_LOCK));

        // Stopping saves the world and starting loads it again from the test's own game folder, so
        // the reads below see only what was stored.
        HOST.stopServer();
        HOST.startServer();
        // The same name joins again, so the owner UUID taken before the stop can be compared with
        // the reloaded receiver.
        as("SrvKeeper", 0);
        ReceiverBlockEntity receiver = entity(RECEIVER, ReceiverBlockEntity.class);
        SpeakerBlockEntity speaker = entity(SPEAKER, SpeakerBlockEntity.class);
        // Owner, lock, volume, the speaker link and the casing are read on the receiver side; the
        // link is checked again from the speaker side below.
        assertEquals(List.of(owner.getUUID(), true, 120, List.of(SPEAKER), Blocks.OAK_PLANKS),
                List.of(receiver.getOwnerUUID(), receiver.isLocked(), receiver.getVolume(), receiver.getSpeakers(),
                        receiver.getFinish().casingBlock()));
        assertEquals(List.of(RECEIVER, 64, Blocks.OAK_PLANKS),
                List.of(speaker.getReceiverPos(), speaker.getRange(), speaker.getFinish().casingBlock()));
        assertFalse(state(SPEAKER).getValue(AbstractSpeakerBlock.GRILLE));
    }

    @Test
    void aPickedSpeakerPlacesWithItsFinishAndTuning() {
        as("SrvPicker", 0);
        BlockPos from = new BlockPos(20160, 1, 0);
        BlockPos to = new BlockPos(20162, 1, 0);
        run("tp 20160.5 1 3.5", "place soundstage:speaker 20160 1 0", "hold minecraft:stripped_dark_oak_wood", "use 20160 1 0",
                "hold minecraft:shears", "use 20160 1 0");
        send(new SpeakerRangeC2SPacket(from, 48));
        // The pick-block item of the tuned speaker; the placement below must carry its casing,
        // grille and range.
        ItemStack picked = onServer(() -> HOST.server.overworld().getBlockState(from).getCloneItemStack(HOST.server.overworld(), from, true));
        // The same stack goes into the client's and the server's main hand, each as its own copy,
        // so the two sides share no instance.
        ExampleHost.call(HOST.client, () -> {
            HOST.client.player.setItemInHand(InteractionHand.MAIN_HAND, picked.copy());
            return null;
        });
        onServer(() -> {
            HOST.player.setItemInHand(InteractionHand.MAIN_HAND, picked.copy());
            return null;
        });
        // Uses the item on the top face of the block under to, which places the new speaker at to.
        HOST.useOn(to.below(), Direction.UP);
        SpeakerBlockEntity placed = entity(to, SpeakerBlockEntity.class);
        // The new speaker has the casing and range set on the first one, though no packet tuned
        // it.
        assertEquals(List.of(Blocks.STRIPPED_DARK_OAK_WOOD, 48), List.of(placed.getFinish().casingBlock(), placed.getRange()));
        assertFalse(state(to).getValue(AbstractSpeakerBlock.GRILLE));
    }
}
