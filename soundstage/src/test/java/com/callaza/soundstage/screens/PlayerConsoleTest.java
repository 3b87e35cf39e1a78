/*
 * Drives the receiver's player console in the example host from end to end. Each test joins a
 * player at its own x range, places and links blocks through console verbs, opens the console,
 * then clicks and types through its tabs. Each step is checked on the server, by reading the
 * receiver's block entity on the server thread through server, or on the client, through the
 * widgets and text the screen draws. Because packets cross threads, steps poll with await before
 * the next click, so each step waits until the previous one has landed. Playable audio comes from
 * tones and files that UiStage writes into the media folder.
 */
package com.callaza.soundstage.screens;

import static com.callaza.soundstage.screens.UiStage.*;
import static org.junit.jupiter.api.Assertions.*;

import com.callaza.soundstage.audio.LiveInputSessions;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.client.audio.LiveInputClient;
import com.callaza.soundstage.client.gui.AudioPlayerScreen;
import com.callaza.soundstage.client.gui.LiveInputScreen;
import com.callaza.soundstage.client.gui.MediaBrowseScreen;
import com.callaza.soundstage.config.SoundstageAppearance;
import com.callaza.soundstage.core.video.AudioChoice;

import dev.calbevel.armalib.ui.UiDropdown;

import host.ExampleHost;
import host.FileCaptureDevice;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The player console opened by using a receiver in the example host, its tabs driven by clicks and typing at the
 * host's 640x360 GUI (panel at 120,64; tab rows as each tab lays them out). What reaches the server is read from the
 * receiver there; what comes back is read from the screen's widgets and drawn text.
 */
class PlayerConsoleTest {

    /** The host's capture device, offered as the host starts: a file the console test makes. */
    @BeforeAll
    static void microphone() {
        // Runs before any host starts and claims the same game folder that joined uses later, so
        // mediaFolder below resolves inside it.
        com.callaza.soundstage.hearing.Stage.ownGameFolder("ui-game");
        // The property names the file the capture device will read; the settings test writes that
        // file with tone just before it presses the share button.
        System.setProperty(FileCaptureDevice.PROPERTY, mediaFolder().resolve("ui-mic.wav").toString());
    }

    /**
     * Applies read to the receiver at pos on the server thread, so the block entity is never
     * touched from the test thread; a position holding another kind of block entity fails the
     * cast.
     */
    static <T> T server(ExampleHost host, BlockPos pos, Function<ReceiverBlockEntity, T> read) {
        return ExampleHost.call(host.server, () -> read.apply((ReceiverBlockEntity) host.server.overworld().getBlockEntity(pos)));
    }

    /** Types each source into the Queue tab's field and presses Add, one loaded before the next. */
    static void add(ExampleHost host, BlockPos r, String... sources) throws InterruptedException {
        for (String source : sources) {
            // Counts the queue plus one for a current track, so a source that starts playing at
            // once still counts. For example, on an idle receiver the first add moves the count
            // from 0 to 1 through the current track, not the queue.
            int before = server(host, r, be -> be.getQueueData().size() + (be.getCurrentTrackData().isEmpty() ? 0 : 1));
            // The console's type verb takes the field's host number and the text to enter.
            run(host, "type " + number(host, "player.source") + " " + source);
            // Add is expected to be active only while the field holds text, which the empty-field
            // check in the test confirms.
            assertTrue(widget(host, "player.add").isActive());
            click(host, "player.add");
            assertEquals("", ((net.minecraft.client.gui.components.EditBox) widget(host, "player.source")).getValue(), "the field empties");
            // Requires exactly one more entry, so each source is confirmed on the server before
            // the next is typed.
            await(source + " queued", () -> server(host, r, be -> be.getQueueData().size()
                    + (be.getCurrentTrackData().isEmpty() ? 0 : 1)) == before + 1);
        }
    }

    /**
     * Covers the Queue tab (add, reorder, remove, play now, Enter, two-step Clear) and the Now
     * Playing tab (volume, seek, pause and play, up next, skip, stop), using 30-second tones so
     * that a track is still playing during the seek.
     */
    @Test
    void queueTabAndNowPlayingControlsReachTheServerAndTheScreenShowsWhatComesBack() throws Exception {
        ExampleHost host = joined("UiConsole", 50000, 0);
        BlockPos r = new BlockPos(50002, 1, 4);
        // The link item is used on the receiver and then on the speaker. The hand is emptied
        // before the last use so that the use opens the console instead of linking.
        run(host, "place soundstage:receiver 50002 1 4", "place soundstage:speaker 50004 1 4",
                "hold soundstage:speaker_link", "use 50002 1 4", "use 50004 1 4", "hold air", "use 50002 1 4");
        assertInstanceOf(AudioPlayerScreen.class, screen(host));
        click(host, "tab.queue");
        assertFalse(widget(host, "player.add").isActive(), "Add with an empty field");
        // After three adds, ui-a plays and ui-b and ui-c wait in the queue, which is why both ui-c
        // and ui-a are expected in the drawn text.
        add(host, r, tone("ui-a.wav", 440, 30), tone("ui-b.wav", 550, 30), tone("ui-c.wav", 660, 30));
        await("the queue shown", () -> shown(host).contains("ui-c"));
        assertTrue(shown(host).contains("ui-a"), "the playing track's title");

        // Queue rows start at y 136, 15 apart; at the right of each: remove, move down, move up; elsewhere: play now.
        List<String> queued = server(host, r, be -> List.copyOf(be.getQueueData()));
        // y 143 lies in the first row (136 to 150), and x 484 is its move-down control, so the
        // queue goes from [first, second] to [second, first].
        run(host, "click 484 143");
        await("the first entry moved down", () -> server(host, r, be -> List.of(queued.get(1), queued.get(0)).equals(be.getQueueData())));
        // The first row now holds the original second entry, and x 500 removes it, leaving only
        // the original first entry.
        run(host, "click 500 143");
        await("the first entry removed", () -> server(host, r, be -> List.of(queued.get(0)).equals(be.getQueueData())));
        // x 300 is the row's body: its entry becomes the current track and the queue is left
        // empty.
        run(host, "click 300 143");
        await("the entry played now", () -> server(host, r, be -> be.getQueueData().isEmpty()
                && be.getCurrentTrackData().equals(queued.get(0))));
        // One entry waits behind the playing track, so the Enter below should bring the queue to
        // 2.
        add(host, r, "media:ui-c.wav");
        // Enter in the field queues as Add does.
        run(host, "type " + number(host, "player.source") + " media:ui-a.wav");
        // The key goes straight to the open screen's keyPressed on the client thread, with
        // scancode and modifiers both 0.
        ExampleHost.call(host.client, () -> host.client.screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ENTER, 0, 0)));
        await("queued on Enter", () -> server(host, r, be -> be.getQueueData().size()) == 2);
        // Clear is awaited because it turns active only once the client shows a non-empty queue.
        await("the queue shown", () -> widget(host, "receiver.clear").isActive());
        click(host, "receiver.clear");
        // Read right after the first click: the queue must still be full, because that click only
        // brings up the confirm button.
        assertFalse((boolean) server(host, r, be -> be.getQueueData().isEmpty()), "one click only arms Clear");
        click(host, "receiver.clear_confirm");
        await("the queue cleared", () -> server(host, r, be -> be.getQueueData().isEmpty()));

        click(host, "tab.now_playing");
        // Volume 0-200 %: a click three quarters along the rail.
        var volume = widget(host, "player.volume");
        // The rail spans 0 to 200 %, so a click three quarters along aims at about 150 %. The
        // check accepts anything above 140 to allow for where the click lands, and y + 6 falls
        // within the rail's height.
        run(host, "click " + (volume.getX() + volume.getWidth() * 3 / 4) + " " + (volume.getY() + 6));
        await("the volume set", () -> server(host, r, ReceiverBlockEntity::getVolume) > 140);
        // The drawn label is the server's value followed by %, for example 150%.
        assertTrue(shown(host).contains(server(host, r, ReceiverBlockEntity::getVolume) + "%"));
        // The seek bar is found by its class's simple name rather than by a message key.
        var seek = widgets(host).stream().filter(w -> w.getClass().getSimpleName().equals("SeekBar")).findFirst().orElseThrow();
        await("the seek bar active", seek::isActive);
        // Three quarters of a 30-second tone is about 22.5 seconds, so a position past 15000
        // (counted in milliseconds here) shows that the seek landed in the later part of the
        // track.
        run(host, "click " + (seek.getX() + seek.getWidth() * 3 / 4) + " " + (seek.getY() + 5));
        await("the seek", () -> server(host, r, ReceiverBlockEntity::getCurrentTrackPosition) > 15000);
        click(host, "player.pause");
        await("paused", () -> !server(host, r, ReceiverBlockEntity::isPlaying));
        // Pause is confirmed on the client when some widget's text equals the translated Play
        // label.
        await("the screen shows paused", () -> widgets(host).stream().anyMatch(w -> w.getMessage().getString()
                .equals(net.minecraft.network.chat.Component.translatable("gui.soundstage.player.play").getString())));
        click(host, "player.play");
        await("playing", () -> server(host, r, ReceiverBlockEntity::isPlaying));
        // Up next: its first row (y 234) plays now; skip then moves on; stop ends it.
        click(host, "tab.queue");
        // The queue is now [ui-a, ui-b] behind the track that is still playing, so next is ui-a
        // and after is ui-b.
        add(host, r, "media:ui-a.wav", "media:ui-b.wav");
        click(host, "tab.now_playing");
        String next = server(host, r, be -> be.getQueueData().get(0));
        String after = server(host, r, be -> be.getQueueData().get(1));
        await("up next shown", () -> shown(host).contains("ui-b"));
        // y 240 falls within the first up-next row, which starts at y 234.
        run(host, "click 300 240");
        await("up next played now", () -> server(host, r, ReceiverBlockEntity::getCurrentTrackData).equals(next));
        click(host, "player.skip");
        await("skipped", () -> server(host, r, ReceiverBlockEntity::getCurrentTrackData).equals(after));
        click(host, "player.stop");
        // Stop must both halt playback and clear the current track, so the screen can show its
        // no-track text.
        await("stopped", () -> server(host, r, be -> !be.isPlaying() && be.getCurrentTrackData().isEmpty()));
        await("the screen shows no track", () -> shown(host).contains(
                net.minecraft.network.chat.Component.translatable("gui.soundstage.player.no_track").getString()));
    }

    /**
     * Drives the Speakers, Displays and Settings tabs, the live input screen and the media
     * browser, and checks each result on the server or in the client's settings.
     */
    @Test
    void speakersDisplaysAndSettingsTabsAndTheMediaBrowserReachTheServer() throws Exception {
        ExampleHost host = joined("UiTabs", 50100, 0);
        BlockPos r = new BlockPos(50102, 1, 4);
        BlockPos speaker = new BlockPos(50104, 1, 4);
        BlockPos panel = new BlockPos(50106, 1, 4);
        run(host, "place soundstage:receiver 50102 1 4", "place soundstage:speaker 50104 1 4", "place soundstage:screen 50106 1 4",
                "hold soundstage:speaker_link", "use 50102 1 4", "use 50104 1 4", "use 50106 1 4", "hold air", "use 50102 1 4");
        // Speakers: the first row's channel field (x 430-508, y 113-127) cycles the speaker's channel.
        click(host, "tab.speakers");
        // The speaker's channel mode is read before the click so that any change afterwards counts
        // as a cycle.
        var before = ExampleHost.call(host.server, () -> ((SpeakerBlockEntity) host.server.overworld().getBlockEntity(speaker)).settings().channelMode());
        // gui.click's result is what await polls, so the click is retried until the speaker's row
        // is laid out and takes it.
        await("the speaker listed", () -> ExampleHost.call(host.client, () -> host.client.gui.click(469, 120)));
        await("the channel changed", () -> ExampleHost.call(host.server,
                () -> ((SpeakerBlockEntity) host.server.overworld().getBlockEntity(speaker)).settings().channelMode()) != before);

        // Displays: picture off; the display's row (controls at y 165-179): Fill, then unlink; the subtitle preference.
        click(host, "tab.displays");
        click(host, "receiver.video");
        await("the picture off", () -> !server(host, r, ReceiverBlockEntity::isPictureEnabled));
        // The same retrying click, at x 469 on the display row, hits Fill.
        await("the display listed", () -> ExampleHost.call(host.client, () -> host.client.gui.click(469, 172)));
        await("filled", () -> ExampleHost.call(host.server, () -> ((ScreenBlockEntity) host.server.overworld()
                .getBlockEntity(panel)).getFitMode()) == ScreenBlockEntity.FitMode.FILL);
        // The subtitle preference is a client setting, so it is read locally before and after the
        // click, with no server involved.
        boolean subtitles = SoundstageAppearance.showSubtitles();
        click(host, "receiver.subtitles");
        assertNotEquals(subtitles, SoundstageAppearance.showSubtitles());
        // x 500 on the same display row is the unlink control.
        run(host, "click 500 172");
        await("unlinked", () -> server(host, r, be -> be.getScreens().isEmpty()));

        // Settings: levelling and lock switches, and the share button opens the live input screen.
        click(host, "tab.settings");
        click(host, "receiver.levelling");
        await("levelling on", () -> server(host, r, ReceiverBlockEntity::isLevelling));
        click(host, "receiver.lock");
        await("locked", () -> server(host, r, ReceiverBlockEntity::isLocked));
        // A second click unlocks the receiver again for the rest of the test.
        click(host, "receiver.lock");
        // The host's capture device plays a file.
        tone("ui-mic.wav", 600, 5);
        click(host, "receiver.share_open");
        assertInstanceOf(LiveInputScreen.class, screen(host));
        assertTrue(shown(host).contains(LiveInputClient.RIG_DEVICE), "the device listed");
        int start = number(host, "share.start");
        // widgets is zero-based while number is one-based, hence start - 1.
        String label = widgets(host).get(start - 1).getMessage().getString();
        run(host, "click " + start);
        await("sharing", () -> LiveInputSessions.of(host.player.getUUID()) != null);
        // The same button keeps its number but changes its label once sharing has begun.
        await("the button turned to stop", () -> !widgets(host).get(start - 1).getMessage().getString().equals(label));
        run(host, "click " + start);
        await("the share stopped", () -> LiveInputSessions.of(host.player.getUUID()) == null);

        // The media browser, from the Queue tab: a search narrows the listing, a click queues the file.
        run(host, "use 50102 1 4");
        click(host, "tab.queue");
        tone("ui-browse.wav", 330, 5);
        click(host, "player.browse");
        assertInstanceOf(MediaBrowseScreen.class, screen(host));
        // The search field is widget 0, which is host number 1 in the type verb below.
        var search = widgets(host).get(0);
        run(host, "type 1 ui-browse");
        await("the file listed", () -> shown(host).contains("ui-browse.wav"));
        // The first listing row sits 32 below the search field's top; clicking it queues the file
        // and returns to the console.
        run(host, "click 320 " + (search.getY() + 32));
        assertInstanceOf(AudioPlayerScreen.class, screen(host));
        // Nothing else plays on this receiver, so the queued file starts at once and isPlaying
        // shows that it arrived.
        await("the file queued", () -> server(host, r, ReceiverBlockEntity::isPlaying));
        click(host, "tab.now_playing");
        // Playback is stopped so the tone does not keep running after the test.
        click(host, "player.stop");
    }

    @Test
    void theAudioTrackDropdownChoosesAnotherSoundLanguage() throws Exception {
        // Uses z 50 so its blocks stay apart from the tabs test, which uses the same x at z 0.
        ExampleHost host = joined("UiDub", 50100, 50);
        BlockPos r = new BlockPos(50102, 1, 54);
        run(host, "place soundstage:receiver 50102 1 54", "place soundstage:speaker 50104 1 54",
                "hold soundstage:speaker_link", "use 50102 1 54", "use 50104 1 54", "hold air", "use 50102 1 54");
        click(host, "tab.queue");
        // Two lavfi sine inputs are mapped into one Matroska file as two FLAC audio streams,
        // tagged English and French.
        add(host, r, media("ui-dub.mka", "-f", "lavfi", "-i", "sine=f=440:d=30", "-f", "lavfi", "-i", "sine=f=660:d=30",
                "-map", "0", "-map", "1", "-c:a", "flac", "-metadata:s:a:0", "language=eng", "-metadata:s:a:1", "language=fra"));
        click(host, "tab.now_playing");
        var dropdown = (UiDropdown<?>) widget(host, "player.audio_track");
        // Both conditions are polled together, because the offer reaches the client after the
        // track has loaded.
        await("the audio tracks offered", () -> dropdown.isActive() && ((AudioPlayerScreen) screen(host)).audioOffer().options().size() == 2);
        AudioChoice.Offer offer = ((AudioPlayerScreen) screen(host)).audioOffer();
        // Rows: the default, then each track; the one not selected now.
        int row = offer.options().get(0).key().equals(offer.selected()) ? 2 : 1;
        String chosen = offer.options().get(row - 1).key();
        click(host, "player.audio_track");
        // The row's centre is read on the client thread once the click above has opened the list.
        run(host, "click " + (dropdown.getX() + 10) + " " + ExampleHost.call(host.client, () -> dropdown.rowCentreY(row)));
        // The selection is read back from the screen's offer, so the choice has made the round
        // trip through the server.
        await("the choice back from the server", () -> chosen.equals(((AudioPlayerScreen) screen(host)).audioOffer().selected()));
        click(host, "player.stop");
    }
}
