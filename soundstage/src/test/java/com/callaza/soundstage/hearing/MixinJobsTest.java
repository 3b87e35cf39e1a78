package com.callaza.soundstage.hearing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.client.audio.StreamingSoundInstance;
import com.callaza.soundstage.client.render.SodiumRebuilds;
import com.callaza.soundstage.network.SpeakerControlC2SPacket.Action;

import host.ExampleHost;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.parrot.Parrot;

import org.junit.jupiter.api.Test;

/** The jobs that run through Soundstage's mixins, applied by the host's mixin runtime as the game loads. */
class MixinJobsTest {

    /** AllayMixin and ParrotMixin: a speaker is a music source as far as its range reaches. */
    @Test
    void allaysAndParrotsDanceWithinAPlayingSpeakersRange() throws Exception {
        ExampleHost host = Stage.joined("HearDance", 41000, 41000);
        BlockPos receiver = new BlockPos(41000, 1, 41004);
        Stage.rig(host, receiver, "soundstage:speaker 41002 1 41000");
        // 20 blocks off: past a jukebox's 10, within the speaker's 32. The parrot 3 blocks off, within 3.46.
        Allay allay = ExampleHost.call(host.server, () -> {
            Allay mob = new Allay(host.server.overworld());
            mob.setPos(41022.5, 1, 41000.5);
            host.server.overworld().addFreshEntity(mob);
            return mob;
        });
        Parrot parrot = ExampleHost.call(host.client, () -> {
            Parrot mob = new Parrot(host.client.level);
            mob.setPos(41002.5, 1, 41003.5);
            host.client.level.addFreshEntity(mob);
            return mob;
        });
        Stage.control(receiver, Action.QUEUE, Stage.media("dance.wav", "-f", "lavfi", "-i", "sine=f=440:d=20"));
        Stage.await("the allay dancing", 10000, allay::isDancing);
        Stage.await("the parrot dancing", 10000, parrot::isPartyParrot);
        // Each checks its source again at least once a second.
        Thread.sleep(1500);
        assertTrue(allay.isDancing() && parrot.isPartyParrot());
        Stage.control(receiver, Action.STOP, "");
        Stage.await("the allay stopped", 5000, () -> !allay.isDancing());
    }

    /** LibraryMixin: more speakers than the device's 8 streaming sources all play. */
    @Test
    void nineSpeakersAroundAPlayerAllPlay() throws Exception {
        ExampleHost host = Stage.joined("HearNine", 41100, 41000);
        BlockPos receiver = new BlockPos(41100, 1, 41004);
        List<String> speakers = new ArrayList<>();
        for (int i = 0; i < 9; i++) speakers.add("soundstage:speaker " + (41091 + 2 * i) + " 1 40998");
        Stage.rig(host, receiver, speakers.toArray(String[]::new));
        Stage.control(receiver, Action.QUEUE, Stage.media("nine.wav", "-f", "lavfi", "-i", "sine=f=440:d=20"));
        List<StreamingSoundInstance> sounds = new ArrayList<>();
        for (int i = 0; i < 9; i++) sounds.add(Stage.speakerSound(receiver, new BlockPos(41091 + 2 * i, 1, 40998)));
        Thread.sleep(500);
        long playing = ExampleHost.call(host.client, () -> sounds.stream().filter(host.client.getSoundManager()::isActive).count());
        Stage.control(receiver, Action.STOP, "");
        assertEquals(9, playing);
    }

    /** SodiumRebuildMixin: an unbuilt section with no update pending keeps its rebuild request, unless dropped. */
    @Test
    void sodiumKeepsARebuildRequestForAnUnbuiltSection() {
        RenderSectionManager manager = new RenderSectionManager();
        RenderSection section = new RenderSection();
        manager.scheduleRebuild(section, true);
        assertEquals(2, section.getPendingUpdate());
        RenderSection other = new RenderSection();
        SodiumRebuilds.DROPPED = true;
        manager.scheduleRebuild(other, true);
        SodiumRebuilds.DROPPED = false;
        assertEquals(0, other.getPendingUpdate());
    }
}
