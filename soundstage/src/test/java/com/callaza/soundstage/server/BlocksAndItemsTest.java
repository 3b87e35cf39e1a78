/*
 * Checks on the example host what the mod registers and what a player's hands do with its blocks
 * and items. Each test takes a named player through ServerHost.as, moves it and places blocks with
 * console verbs, then reads block entities, block states and chat through ServerHost helpers. Work
 * happens on the server thread via onServer, with onClient used where the client's copy of a hand
 * or screen matters. Each test places its blocks at its own offset from X so the tests never share
 * a position.
 */
package com.callaza.soundstage.server;

import static com.callaza.soundstage.server.ServerHost.HOST;
import static com.callaza.soundstage.server.ServerHost.as;
import static com.callaza.soundstage.server.ServerHost.await;
import static com.callaza.soundstage.server.ServerHost.entity;
import static com.callaza.soundstage.server.ServerHost.onServer;
import static com.callaza.soundstage.server.ServerHost.run;
import static com.callaza.soundstage.server.ServerHost.state;
import static com.callaza.soundstage.server.ServerHost.told;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.audio.AudioManager;
import com.callaza.soundstage.audio.MetadataViewers;
import com.callaza.soundstage.audio.TrackScheduler;
import com.callaza.soundstage.block.PartyBoxBlockEntity;
import com.callaza.soundstage.block.ReceiverBlock;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.ScreenBlock;
import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.block.speaker.AbstractSpeakerBlock;
import com.callaza.soundstage.block.speaker.CenterSpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SatelliteSpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SubwooferBlockEntity;
import com.callaza.soundstage.client.gui.AudioPlayerScreen;
import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.core.PlacementFacing;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;
import com.callaza.soundstage.registry.ModItems;
import com.callaza.soundstage.registry.ModTabs;
import com.callaza.soundstage.util.ItemData;
import com.callaza.soundstage.util.PlayerLanguage;


import host.ExampleHost;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

import org.junit.jupiter.api.Test;

/** What the mod registers, and what a player's hands do with its blocks and items on the example host. */
class BlocksAndItemsTest {

    /**
     * Base x for every test here. The tests use offsets 0, 20, 40, 60 and 80, plus linking targets
     * out to X + 300.
     */
    private static final int X = 20000;

    @Test
    void theModRegistersItsContentAndItsServerHooksRun() {
        ServerPlayer player = as("SrvLoad", 4);
        // Each block id must name both a block and a block entity type.
        for (String id : List.of("receiver", "speaker", "satellite_speaker", "center_speaker", "subwoofer", "party_box", "screen")) {
            assertNotNull(BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("soundstage", id)), id);
            assertNotNull(BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(Identifier.fromNamespaceAndPath("soundstage", id)), id);
        }
        for (String id : List.of("speaker_finish", "speaker_settings", "remote_link")) {
            assertNotNull(BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.fromNamespaceAndPath("soundstage", id)), id);
        }
        // Builds the event for the mod's own creative tab and posts it on every loaded mod's bus,
        // then collects the stacks that were added.
        BuildCreativeModeTabContentsEvent tab = new BuildCreativeModeTabContentsEvent(ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                BuiltInRegistries.CREATIVE_MODE_TAB.getKey(ModTabs.SOUNDSTAGE_TAB.get())));
        ModList.get().getSortedMods().forEach(mod -> mod.getEventBus().post(tab));
        List<Item> shown = tab.entries().stream().map(ItemStack::getItem).toList();
        assertTrue(shown.containsAll(List.of(ModItems.RECEIVER_ITEM.get(), ModItems.SPEAKER_ITEM.get(), ModItems.SCREEN_ITEM.get(),
                ModItems.PARTY_BOX_ITEM.get(), ModItems.SPEAKER_LINK.get(), ModItems.REMOTE.get())), shown.toString());
        assertNotNull(ModItems.MIXTAPE.get());
        // The language the player's client reports is kept on the player.
        player.updateOptions(new ClientInformation("fr_fr", 8));
        assertEquals("fr_fr", ((PlayerLanguage) player).soundstage$language());
        // SERVER_STARTING made the media folder; opening a receiver's player makes a metadata viewer, LEAVE forgets them.
        assertTrue(Files.isDirectory(HOST.server.getServerDirectory().resolve("soundstage-media")));
        BlockPos viewed = new BlockPos(X + 10, 1, 0);
        run("tp 20010.5 1 2.5", "place soundstage:receiver 20010 1 0");
        // A sync request for the receiver's player registers the sender as a metadata viewer at
        // that position.
        ServerHost.send(new SpeakerControlC2SPacket(viewed, SpeakerControlC2SPacket.Action.REQUEST_SYNC));
        assertEquals(List.of(player), onServer(() -> MetadataViewers.of(HOST.server.overworld(), viewed)));
        // After the player leaves, no viewers remain at that position.
        HOST.leave();
        assertEquals(List.of(), onServer(() -> MetadataViewers.of(HOST.server.overworld(), viewed)));
    }

    @Test
    void placingEachBlockMakesItsEntityFacingAndOwned() {
        ServerPlayer player = as("SrvPlacer", 0);
        // Yaw 180 faces north, toward z 0, from the spot at z 4.5.
        run("tp " + (X + 0.5) + " 1 4.5", "look 180 0");
        run("place soundstage:receiver " + X + " 1 0", "place soundstage:speaker " + (X + 1) + " 1 0",
                "place soundstage:satellite_speaker " + (X + 2) + " 1 0", "place soundstage:center_speaker " + (X + 3) + " 1 0",
                "place soundstage:subwoofer " + (X + 4) + " 1 0", "place soundstage:party_box " + (X + 5) + " 1 0",
                "place soundstage:screen " + (X + 6) + " 1 0");
        ReceiverBlockEntity receiver = entity(new BlockPos(X, 1, 0), ReceiverBlockEntity.class);
        assertEquals(player.getUUID(), receiver.getOwnerUUID());
        // The receiver's rotation has 4 steps, so yaw 180 must map to rotationToward(180, 4);
        // speakers use SPEAKER_FACINGS steps instead.
        assertEquals(PlacementFacing.rotationToward(180, 4), state(new BlockPos(X, 1, 0)).getValue(ReceiverBlock.ROTATION));
        entity(new BlockPos(X + 1, 1, 0), SpeakerBlockEntity.class);
        assertEquals(PlacementFacing.rotationToward(180, AbstractSpeakerBlock.SPEAKER_FACINGS),
                state(new BlockPos(X + 1, 1, 0)).getValue(AbstractSpeakerBlock.ROTATION));
        entity(new BlockPos(X + 2, 1, 0), SatelliteSpeakerBlockEntity.class);
        entity(new BlockPos(X + 3, 1, 0), CenterSpeakerBlockEntity.class);
        entity(new BlockPos(X + 4, 1, 0), SubwooferBlockEntity.class);
        // The party box, like the receiver, records the placing player as its owner.
        assertEquals(player.getUUID(), entity(new BlockPos(X + 5, 1, 0), PartyBoxBlockEntity.class).getOwnerUUID());
        entity(new BlockPos(X + 6, 1, 0), ScreenBlockEntity.class);
        // Placed on top of a block by a player looking north, the screen faces back toward the player.
        assertEquals(Direction.SOUTH, state(new BlockPos(X + 6, 1, 0)).getValue(ScreenBlock.FACING));
        // Another facing from another look.
        run("look 90 0", "place soundstage:receiver " + X + " 1 2");
        assertEquals(PlacementFacing.rotationToward(90, 4), state(new BlockPos(X, 1, 2)).getValue(ReceiverBlock.ROTATION));
    }


    @Test
    void casingRestylesShearsStripAndSneakUseCyclesTheChannel() {
        as("SrvHands", 0);
        BlockPos speaker = new BlockPos(X + 20, 1, 0);
        BlockPos satellite = new BlockPos(X + 21, 1, 0);
        BlockPos sub = new BlockPos(X + 22, 1, 0);
        run("tp " + (X + 20.5) + " 1 3.5", "place soundstage:speaker 20020 1 0", "place soundstage:satellite_speaker 20021 1 0",
                "place soundstage:subwoofer 20022 1 0");
        // Planks used on a speaker become its casing, with the grille still on.
        run("hold minecraft:oak_planks", "use 20020 1 0");
        assertEquals(Blocks.OAK_PLANKS, entity(speaker, SpeakerBlockEntity.class).getFinish().casingBlock());
        assertTrue(state(speaker).getValue(AbstractSpeakerBlock.GRILLE));
        // Shears remove the grille and keep the casing.
        run("hold minecraft:shears", "use 20020 1 0");
        assertFalse(state(speaker).getValue(AbstractSpeakerBlock.GRILLE));
        assertEquals(Blocks.OAK_PLANKS, entity(speaker, SpeakerBlockEntity.class).getFinish().casingBlock());

        // Each of the three speakers gets exactly one sneaking use with an empty hand.
        run("hold air", "sneak on", "use 20020 1 0", "use 20021 1 0", "use 20022 1 0", "sneak off");
        // One cycle moves a plain speaker to LEFT.
        assertEquals(ChannelMode.LEFT, entity(speaker, SpeakerBlockEntity.class).getChannelMode());
        // A satellite starts on surround left, a subwoofer has only LFE.
        assertEquals(ChannelMode.SURROUND_RIGHT, entity(satellite, SpeakerBlockEntity.class).getChannelMode());
        // The subwoofer has only LFE, so cycling leaves it there.
        assertEquals(ChannelMode.LFE, entity(sub, SpeakerBlockEntity.class).getChannelMode());
    }


    @Test
    void theLinkJoinsSpeakersAndDisplaysInRangeRefusesPartyBoxesAndSneakUnlinks() {
        ServerPlayer player = as("SrvLinker", 0);
        BlockPos receiverPos = new BlockPos(X + 40, 1, 0);
        run("tp 20040.5 1 3.5", "look 180 0", "place soundstage:receiver 20040 1 0", "place soundstage:speaker 20041 1 0",
                "place soundstage:screen 20042 1 0", "place soundstage:screen 20043 1 0", "place soundstage:party_box 20044 1 0",
                "place soundstage:speaker 20170 1 0", "place soundstage:speaker 20300 1 0");
        // Links the receiver, then one speaker, one screen and the party box. The adjacent screen
        // at X + 43 joins as part of the same display, while the party box is refused.
        run("hold soundstage:speaker_link", "use 20040 1 0", "use 20041 1 0", "use 20042 1 0", "use 20044 1 0");
        ReceiverBlockEntity receiver = entity(receiverPos, ReceiverBlockEntity.class);
        assertEquals(List.of(new BlockPos(X + 41, 1, 0)), receiver.getSpeakers());
        assertEquals(2, receiver.getScreens().size(), "the whole two-panel display links");
        assertEquals(receiverPos, entity(new BlockPos(X + 43, 1, 0), ScreenBlockEntity.class).getReceiverPos());
        assertTrue(told(player, "Party Boxes are standalone speakers"));

        // 130 blocks from the receiver and 129 from its linked speaker: refused; 260 away: refused too.
        run("use 20170 1 0", "use 20300 1 0");
        assertNull(entity(new BlockPos(X + 170, 1, 0), SpeakerBlockEntity.class).getReceiverPos());
        assertTrue(told(player, "Too far from the receiver or any speaker already linked to it"));
        // A speaker within 128 of a linked speaker joins, and extends the reach for the next.
        run("place soundstage:speaker 20160 1 0", "hold soundstage:speaker_link", "use 20040 1 0", "use 20160 1 0", "use 20170 1 0");
        assertEquals(receiverPos, entity(new BlockPos(X + 170, 1, 0), SpeakerBlockEntity.class).getReceiverPos());

        // A sneaking use with the link item on a linked speaker unlinks it on both sides.
        run("sneak on", "use 20041 1 0", "sneak off");
        assertNull(entity(new BlockPos(X + 41, 1, 0), SpeakerBlockEntity.class).getReceiverPos());
        assertFalse(receiver.getSpeakers().contains(new BlockPos(X + 41, 1, 0)));
    }

    @Test
    void theRemoteLinksToAReceiverAndOpensItsPlayer() {
        as("SrvRemote", 0);
        BlockPos receiverPos = new BlockPos(X + 60, 1, 0);
        // A sneaking use with the remote on the receiver stores the receiver's position in the
        // remote's link data.
        run("tp 20060.5 1 3.5", "place soundstage:receiver 20060 1 0", "hold soundstage:remote", "sneak on", "use 20060 1 0", "sneak off");
        ItemStack remote = onServer(() -> HOST.player.getItemInHand(InteractionHand.MAIN_HAND));
        assertEquals(receiverPos, ItemData.remoteLink(remote).pos());
        // The client's hand holds its own copy: give it the linked stack, as the server's sync would.
        onClient(() -> HOST.client.player.setItemInHand(InteractionHand.MAIN_HAND, remote.copy()));
        // A bare use, with no target, uses the linked remote in the client's hand, which opens the
        // receiver's player.
        run("use");
        await("the receiver's player to open", () -> HOST.client.gui.screen() instanceof AudioPlayerScreen);
        onClient(() -> HOST.client.setScreen(null));
    }

    /**
     * Runs task on the client thread, wrapped to return null because call needs a value.
     */
    private static void onClient(Runnable task) {
        ExampleHost.call(HOST.client, () -> {
            task.run();
            return null;
        });
    }

    @Test
    void theMixtapeQueuesItsUrls() throws IOException {
        ServerPlayer player = as("SrvTape", 4);
        // The first test checks that this folder is made when the server starts.
        Path media = HOST.server.getServerDirectory().resolve("soundstage-media");
        Files.write(media.resolve("srv-tape-a.wav"), wav(3));
        Files.write(media.resolve("srv-tape-b.wav"), wav(3));
        BlockPos receiverPos = new BlockPos(X + 80, 1, 0);
        run("tp 20080.5 1 3.5", "place soundstage:receiver 20080 1 0", "hold soundstage:mixtape");
        // The tape's custom data gets a URLs list holding two media sources.
        onServer(() -> {
            ItemStack tape = HOST.player.getMainHandItem();
            CompoundTag data = new CompoundTag();
            ListTag urls = new ListTag();
            urls.add(StringTag.valueOf("media:srv-tape-a.wav"));
            urls.add(StringTag.valueOf("media:srv-tape-b.wav"));
            data.put("URLs", urls);
            ItemData.setCustomData(tape, data);
            return null;
        });
        // The receiver takes a plain click itself (its player opens); sneaking hands the click to the tape.
        run("sneak on", "use 20080 1 0", "sneak off");
        assertTrue(told(player, "Loaded mixtape into receiver!"), player.messages().toString());
        ReceiverBlockEntity receiver = entity(receiverPos, ReceiverBlockEntity.class);
        // The first URL plays as the current track and the second waits, which leaves a queue of
        // size 1.
        await("both tape tracks on the receiver", () -> onServer(() -> {
            TrackScheduler scheduler = AudioManager.get().getScheduler(receiverPos, HOST.server.overworld());
            return scheduler != null && !receiver.getCurrentTrackData().isEmpty() && receiver.getQueueData().size() == 1;
        }));
        // The tape is put away and the scheduler stopped so the tones do not play on into other
        // tests.
        run("hold minecraft:stone");
        onServer(() -> {
            AudioManager.get().getScheduler(receiverPos, HOST.server.overworld()).stop();
            return null;
        });
    }

    /** A 16-bit mono 48 kHz WAV of a quiet tone. */
    static byte[] wav(int seconds) throws IOException {
        // Worked example: 3 seconds gives 144000 samples, 288000 data bytes and a RIFF size of 36
        // + 288000.
        int samples = 48000 * seconds;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        // DataOutputStream writes big-endian, so each value is byte-reversed to give WAV's
        // little-endian fields.
        out.writeInt(Integer.reverseBytes(36 + samples * 2));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // Format 1 is PCM, followed by 1 channel.
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(48000));
        // Byte rate is 48000 samples × 2 bytes, and block align is 2 bytes for one 16-bit sample.
        out.writeInt(Integer.reverseBytes(96000));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples * 2));
        // Writes a 440 Hz sine at amplitude 3000, well under the 16-bit limit of 32767.
        for (int i = 0; i < samples; i++) out.writeShort(Short.reverseBytes((short) (3000 * Math.sin(i * 2 * Math.PI * 440 / 48000))));
        return bytes.toByteArray();
    }
}
