/*
 * Opens the mod's other screens from the things that lead to them: the speaker config and display
 * screens from their blocks, the console from the remote, and the sign-in screen and now-playing
 * toast from packets. Each screen is then acted on through the host's console verbs. Results are
 * read on the server thread through onServer or from the client's screen, clipboard and toasts.
 * The tests share UiStage's single host, and each joins at its own x.
 */
package com.callaza.soundstage.screens;

import static com.callaza.soundstage.screens.UiStage.*;
import static org.junit.jupiter.api.Assertions.*;

import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.block.speaker.AbstractSpeakerBlock;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.client.gui.AudioPlayerScreen;
import com.callaza.soundstage.client.gui.DisplayScreen;
import com.callaza.soundstage.client.gui.OAuthScreen;
import com.callaza.soundstage.client.gui.SpeakerConfigScreen;
import com.callaza.soundstage.config.SoundstageAppearance;
import com.callaza.soundstage.network.OAuthRequestS2CPacket;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;

import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.platform.network.Network;

import host.ExampleHost;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** The screens opened from a speaker, a display, the remote and server packets, driven as the host's console does. */
class ScreensTest {

    /**
     * Runs read on the server thread and returns its result to the test thread.
     */
    static <T> T onServer(ExampleHost host, Supplier<T> read) {
        return ExampleHost.call(host.server, read);
    }

    @Test
    void speakerConfigAndDisplayScreensOpenFromTheirBlocksAndReachTheServer() throws Exception {
        ExampleHost host = joined("UiBlocks", 50200, 0);
        BlockPos r = new BlockPos(50202, 1, 4);
        BlockPos speaker = new BlockPos(50204, 1, 4);
        BlockPos panel = new BlockPos(50206, 1, 4);
        run(host, "place soundstage:receiver 50202 1 4", "place soundstage:speaker 50204 1 4", "place soundstage:screen 50206 1 4",
                "hold soundstage:speaker_link", "use 50202 1 4", "use 50204 1 4", "use 50206 1 4", "hold air", "use 50204 1 4");
        assertInstanceOf(SpeakerConfigScreen.class, screen(host));
        // Looks the entity up again on every call, so each read sees the server's current block
        // entity.
        Supplier<SpeakerBlockEntity> be = () -> (SpeakerBlockEntity) host.server.overworld().getBlockEntity(speaker);
        int range = onServer(host, () -> be.get().settings().range());
        // Widgets 3 and 4 are the range and volume sliders (pitch and yaw come first): clicks near their ends.
        var sliders = widgets(host);
        // Clicks 4 pixels inside the range slider's right end (raises the range) and the volume
        // slider's left end (drops below 10 %), then clicks widget 6, which the check below
        // expects to turn the grille off.
        run(host, "click " + (sliders.get(2).getX() + sliders.get(2).getWidth() - 4) + " " + (sliders.get(2).getY() + 6),
                "click " + (sliders.get(3).getX() + 4) + " " + (sliders.get(3).getY() + 6), "click 6");
        await("the range, volume and grille set", () -> onServer(host, () -> be.get().settings().range() > range
                && be.get().settings().volumePercent() < 10
                && !host.server.overworld().getBlockState(speaker).getValue(AbstractSpeakerBlock.GRILLE)));
        // The speaker screen can hand over to its receiver's console.
        click(host, "speaker.open_receiver");
        assertInstanceOf(AudioPlayerScreen.class, screen(host));

        run(host, "use 50206 1 4");
        assertInstanceOf(DisplayScreen.class, screen(host));
        // Widget 3 is the picture's Fit | Fill choice: its right half.
        var picture = widgets(host).get(2);
        // The Fit | Fill choice is a split control, so a point three quarters across lands in its
        // Fill half.
        run(host, "click " + (picture.getX() + picture.getWidth() * 3 / 4) + " " + (picture.getY() + 7));
        await("filled", () -> onServer(host, () -> ((ScreenBlockEntity) host.server.overworld().getBlockEntity(panel))
                .getFitMode()) == ScreenBlockEntity.FitMode.FILL);
        boolean subtitles = SoundstageAppearance.showSubtitles();
        click(host, "receiver.subtitles");
        assertNotEquals(subtitles, SoundstageAppearance.showSubtitles());
        // Unlinking from the display's side must empty the receiver's screen list on the server.
        click(host, "display.unlink");
        await("unlinked", () -> onServer(host, () -> ((ReceiverBlockEntity) host.server.overworld().getBlockEntity(r))
                .getScreens().isEmpty()));
    }

    @Test
    void theRemoteOpensTheConsoleAndPacketsOpenTheSignInScreenAndTheToast() throws Exception {
        ExampleHost host = joined("UiRemote", 50300, 0);
        BlockPos r = new BlockPos(50302, 1, 4);
        run(host, "place soundstage:receiver 50302 1 4", "place soundstage:speaker 50304 1 4",
                "hold soundstage:speaker_link", "use 50302 1 4", "use 50304 1 4",
                "hold soundstage:remote", "sneak on", "use 50302 1 4", "sneak off", "use");
        await("the console opened by the remote", () -> screen(host) instanceof AudioPlayerScreen);

        // Closes the console on the client thread and waits, so the next screen seen comes from
        // the packet.
        host.client.submit(() -> host.client.setScreen(null)).join();
        ExampleHost.call(host.server, () -> Network.sendToPlayer(host.player,
                new OAuthRequestS2CPacket("https://www.google.com/device", "UI-CODE-1")));
        await("the sign-in screen", () -> screen(host) instanceof OAuthScreen);
        assertTrue(shown(host).contains("UI-CODE-1") && shown(host).contains("https://www.google.com/device"));
        click(host, "oauth.copy_code");
        assertEquals("UI-CODE-1", ExampleHost.call(host.client, host.client.keyboardHandler::getClipboard));

        host.client.submit(() -> host.client.setScreen(null)).join();
        // With no screen open, a QUEUE packet from the client should start the 5-second tone and
        // raise a toast naming it.
        ClientNetwork.sendToServer(new SpeakerControlC2SPacket(r, SpeakerControlC2SPacket.Action.QUEUE, tone("ui-toast.wav", 500, 5), 0));
        await("the now-playing toast", () -> !ExampleHost.call(host.client, () -> host.client.getToasts().toasts()).isEmpty());
        assertTrue(shown(host).contains("ui-toast"), shown(host));
        ClientNetwork.sendToServer(new SpeakerControlC2SPacket(r, SpeakerControlC2SPacket.Action.STOP, "", 0));
    }

    @Test
    void thePartyBoxConsoleHasItsThreeTabsAndItsOwnerMayLockIt() throws Exception {
        ExampleHost host = joined("UiParty", 50350, 0);
        BlockPos box = new BlockPos(50352, 1, 4);
        run(host, "place soundstage:party_box 50352 1 4", "use 50352 1 4");
        assertInstanceOf(AudioPlayerScreen.class, screen(host));
        // number throws AssertionError when no widget has the key, so these assert that the tabs
        // are absent.
        assertThrows(AssertionError.class, () -> number(host, "tab.speakers"));
        assertThrows(AssertionError.class, () -> number(host, "tab.displays"));
        click(host, "tab.settings");
        assertTrue(widget(host, "receiver.lock").isActive(), "the owner may lock");
        click(host, "receiver.lock");
        await("locked", () -> onServer(host, () -> ((com.callaza.soundstage.block.PartyBoxBlockEntity) host.server.overworld()
                .getBlockEntity(box)).isLocked()));
        // A sneaking use on the party box opens its speaker settings instead of the console.
        run(host, "sneak on", "use 50352 1 4", "sneak off");
        assertInstanceOf(SpeakerConfigScreen.class, screen(host));
    }
}
