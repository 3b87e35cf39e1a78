package com.callaza.soundstage.audio.video;

import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.TrackDuration;
import com.callaza.soundstage.core.video.CueTrack;
import com.callaza.soundstage.core.video.DisplayResolution;
import com.callaza.soundstage.core.video.SubtitleChoice;
import com.callaza.soundstage.core.video.SubtitleCue;
import com.callaza.soundstage.core.video.SurroundBuffer;
import com.callaza.soundstage.core.video.VideoAccessUnit;
import com.callaza.soundstage.core.video.VideoRelayState;
import com.callaza.soundstage.network.DisplayInfoS2CPacket;
import com.callaza.soundstage.network.SubtitleOptionsS2CPacket;
import com.callaza.soundstage.network.SubtitlePacket;
import com.callaza.soundstage.network.VideoPacket;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import dev.calbevel.armalib.platform.network.Network;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streams a track's video pictures, display info and subtitles to the players
 * near a receiver's screens. {@linkplain VideoRelayState The decisions live there};
 * this holds the player, the receiver and the network, and sends from its own thread.
 */
public final class VideoRelay {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /**
     * Poll interval, about 50 Hz.
     */
    private static final long PARK_NANOS = 20_000_000L;

    private final class_3218 level;
    private final class_2338 pos;
    private final java.util.List<class_2338> screens;
    private final VideoRelayState<class_3222> state;
    private final Thread thread;
    /**
     * Written by the caller's thread in start() and stop(), read by the relay loop.
     */
    private volatile boolean running;

    // Counted per player a start is sent to, across all relays.
    private static final AtomicLong STARTS_SENT = new AtomicLong();

    /**
     * Video starts sent to players, across all relays.
     */
    public static long startsSent() {
        return STARTS_SENT.get();
    }

    // Video packets that failed to reach a player, across all relays.
    private static final AtomicLong PICTURE_FAILURES = new AtomicLong();

    /**
     * Failed video packet deliveries, across all relays.
     */
    public static long pictureDeliveryFailures() {
        return PICTURE_FAILURES.get();
    }

    // Surround state shared with this relay's track sinks.
    private final SurroundBuffer surround = new SurroundBuffer();

    // Logged once per relay, counted after.
    private long deliveryFailures;
    private long pollFailures;
    private boolean tooLargeReported;

    // Subtitle streaming: cues go out in order as the clock passes them, one
    // window ahead.
    private int subtitlesGeneration = -1;
    private int subtitlesCueIndex;
    private int subtitlesCuesVersion = -1;

    // Subtitle choices remembered per track, and the controller's language used
    // to resolve auto.
    private final SubtitleChoice.Memory subtitleMemory;
    private final Supplier<String> playerLanguage;

    // Subtitle options: sent once to each player in the audience, and again when
    // they change.
    private SubtitleOptionsS2CPacket lastSentSubtitleOptions;
    private final Set<class_3222> subtitleOptionsTold = new HashSet<>();
    /**
     * Written by the callers of attach, detach and endPicture, and read by the relay thread, hence
     * volatile.
     */
    @Nullable private volatile TrackSink currentSink;

    /**
     * Asked each time rather than read once at construction, so a settings change applies without a new relay.
     */
    private final BooleanSupplier wantsPicture;

    private record DisplaySnapshot(int generation, String title, String author,
                           @Nullable String artworkUrl, long durationMillis, boolean stream,
                           boolean pictureExpected, @Nullable TrackSink sink) {
        /**
         * Takes a fresh generation, so pollDisplayInfo treats it as a new snapshot and tells every
         * player again that no picture is coming.
         */
        DisplaySnapshot withoutPicture(int newGeneration) {
            return new DisplaySnapshot(newGeneration, title, author, artworkUrl,
                    durationMillis, stream, false, sink);
        }
    }

    // Display info: the current track's title, artwork and so on, sent once to
    // each player in the audience.
    private final AtomicReference<DisplaySnapshot> currentDisplay = new AtomicReference<>();
    private final AtomicInteger displayGenerationCounter = new AtomicInteger();
    /**
     * Relay-thread only. A null here means no display info is standing with any player, so there
     * is nothing to clear.
     */
    private DisplaySnapshot lastSentDisplay;
    private final Set<class_3222> displayInfoTold = new HashSet<>();

    /**
     * How far ahead of the clock cues are sent.
     */
    private static final long SUBTITLE_WINDOW_MILLIS = 10_000L;

    private VideoRelay(AudioPlayer player, class_3218 level, class_2338 pos, java.util.List<class_2338> screens,
                       BooleanSupplier wantsPicture, SubtitleChoice.Memory subtitleMemory,
                       Supplier<String> playerLanguage) {
        this.subtitleMemory = subtitleMemory;
        this.playerLanguage = playerLanguage;
        this.level = level;
        this.pos = pos.method_10062();
        this.screens = screens;
        this.wantsPicture = wantsPicture;
        // The same 1_000_000 appears in the too-large warning as what one video packet carries.
        // Change both together.
        this.state = new VideoRelayState<>(1_000_000, player::isPaused);
        this.thread = new Thread(this::relay, "Soundstage-Video-" + this.pos.method_23854());
        this.thread.setDaemon(true);
    }

    /**
     * A relay for the receiver's screens, or null when the receiver is not a {@link ReceiverBlockEntity}.
     */
    @Nullable
    public static VideoRelay forReceiver(AudioPlayer player, class_3218 level, class_2338 pos,
                                         @Nullable IAudioReceiver receiver) {
        return receiver instanceof ReceiverBlockEntity withScreens
                ? new VideoRelay(player, level, pos, withScreens.getScreens(),
                () -> SoundstageConfig.enableVideo() && withScreens.isPictureEnabled(),
                withScreens.subtitleChoices(), withScreens::controllerLanguage) : null;
    }

    /**
     * A relay for a receiver at {@code pos} with the screens named directly, gated by the video config.
     */
    static VideoRelay of(AudioPlayer player, class_3218 level, class_2338 pos, java.util.List<class_2338> screens) {
        return of(player, level, pos, screens, SoundstageConfig::enableVideo);
    }

    /**
     * A relay for a receiver at {@code pos} with the screens named directly and an explicit video gate.
     */
    static VideoRelay of(AudioPlayer player, class_3218 level, class_2338 pos, java.util.List<class_2338> screens,
                         BooleanSupplier wantsPicture) {
        return new VideoRelay(player, level, pos, screens, wantsPicture, new SubtitleChoice.Memory(),
                () -> null);
    }

    /**
     * The surround buffer shared with this relay's track sinks.
     */
    public SurroundBuffer surround() {
        return surround;
    }

    public void start() {
        // Set before the thread starts, so the loop does not see false and exit at once.
        running = true;
        thread.start();
    }

    public void stop() {
        running = false;
        // Only a thread that was never started can be closed from the caller's thread, because no
        // relay loop exists to race with.
        if (thread.getState() == Thread.State.NEW) {
            // The thread never ran, so nothing else can touch the state: close it here.
            state.close(new java.util.ArrayList<>());
        } else {
            // Let it observe the flag and close, rather than killing it mid-send.
            LockSupport.unpark(thread);
        }
    }

    /**
     * Attaches a freshly loaded track: announces its display info and, if it can carry video, hands it a sink.
     */
    public void attach(AudioTrack track, @Nullable String artworkUrl) {
        var sink = track instanceof VideoCapableTrack ? new TrackSink(track) : null;
        // Only a video-capable track with the picture wanted is expected to show one.
        boolean pictureExpected = sink != null && wantsPicture.getAsBoolean();
        var info = track.getInfo();
        long duration = TrackDuration.reported(track.getDuration());
        // Display info goes out for every track, with or without a picture.
        currentDisplay.set(new DisplaySnapshot(displayGenerationCounter.incrementAndGet(),
                info.title, info.author, artworkUrl, duration, info.isStream, pictureExpected, sink));
        // A track that cannot carry video gets no sink, yet its title is still shown.
        if (sink == null) {
            // No picture: drop the previous track's sink, so its cues are not used
            // for this track.
            currentSink = null;
            // And end any picture still standing.
            state.endPicture();
        } else {
            var video = (VideoCapableTrack) track;
            // Set before any frame is decoded, so the first one already fits these screens.
            video.setTargetHeight(targetHeight());
            // The state learns of the track before the sink is handed over at the end, so the
            // track's first begin or accept finds the state already attached.
            state.attach(track, track::getPosition);
            currentSink = sink;
            video.setVideoSink(sink);
        }
    }

    /**
     * The sink gave up on its picture: re-announce the display info without one, unless the display has moved on.
     */
    private void noPictureComing(TrackSink sink) {
        if (RigStaging.fault("picture-unannounced")) {
            return;
        }
        DisplaySnapshot display = currentDisplay.get();
        if (display != null && display.sink() == sink && display.pictureExpected()) {
            // compareAndSet, so a snapshot replaced meanwhile by attach, detach or endPicture is
            // not overwritten with the old track's info.
            currentDisplay.compareAndSet(display, display.withoutPicture(displayGenerationCounter.incrementAndGet()));
        }
    }

    public void detach(AudioTrack track, boolean reclaimed) {
        if (track instanceof VideoCapableTrack video) {
            video.setVideoSink(null);
        }
        currentSink = null;
        state.detach(track, reclaimed);
        // A reclaimed track keeps its display info. Only a track that is really gone clears the
        // title.
        if (!reclaimed) {
            // The title leaves with the track.
            currentDisplay.set(null);
        }
    }

    public void seeking(AudioTrack track) {
        // Re-read the screen height before the seek, so frames after it decode at
        // the current size.
        if (track instanceof VideoCapableTrack video) {
            video.setTargetHeight(targetHeight());
        }
        state.seeking(track);
    }

    /**
     * Applies the controller's subtitle choice to the current track and remembers it by the track's identifier. Returns false when the track offers no subtitles.
     */
    public boolean chooseSubtitles(String choice) {
        var sink = currentSink;
        if (sink == null || !sink.offersSubtitles()) {
            return false;
        }
        if (RigStaging.fault("subtitle-choice-ignored")) {
            return true; // claimed done, never applied
        }
        subtitleMemory.put(sink.identifier(), choice);
        sink.applyChoice(choice);
        return true;
    }

    /**
     * The picture has ended: drop the sink, stop the stream and clear the display info.
     */
    public void endPicture() {
        currentSink = null;
        state.endPicture();
        currentDisplay.set(null);
    }

    /**
     * The target decode height for the tallest of the screens.
     */
    private int targetHeight() {
        // -1 tells DisplayResolution.targetHeight that screens exist but none has reported a
        // height yet, which is distinct from having no screens at all.
        int tallest = screens.isEmpty() ? 0 : -1; // 0 with no screens, -1 while none reports a height
        for (class_2338 screen : screens) {
            var height = ScreenDisplays.heightCellsFor(level, screen);
            if (height.isPresent()) {
                tallest = Math.max(tallest, height.getAsInt());
            }
        }
        return DisplayResolution.targetHeight(tallest, SoundstageConfig.maxVideoHeight());
    }

    private void relay() {
        // Reused across iterations and cleared before each poll, so no send is delivered twice.
        var sends = new java.util.ArrayList<VideoRelayState.Send<class_3222>>();
        while (running) {
            // A failed poll is logged once and the loop carries on.
            try {
                sends.clear();
                // The audience is only collected when the state asks for it.
                state.poll(System.nanoTime(), state.wantsAudience() ? audience() : List.of(), sends);
                deliver(sends);
                reportTooLarge();
                // Display info and subtitle options go to whoever is in range.
                pollDisplayInfo();
                pollSubtitleOptions();
            } catch (RuntimeException e) {
                // Post-increment, so only the first failure is logged. Later ones only raise the
                // count shown in the stop summary.
                if (pollFailures++ == 0) {
                    LOGGER.error("Video relay for receiver {} failed; it carries on, and later failures are counted, not logged", pos, e);
                }
            }
            // Woken early by stop().
            LockSupport.parkNanos(PARK_NANOS);
        }
        // Close the state and send what closing produces.
        sends.clear();
        state.close(sends);
        deliver(sends);
        closeDisplayInfo();
        closeSubtitleOptions();
        // One summary line for everything counted during the relay's life.
        long tooLarge = state.tooLargeUnits();
        long shed = state.shedUnits();
        // The summary is logged only when something was counted, so a clean relay stops quietly.
        if (tooLarge > 0 || shed > 0 || deliveryFailures > 0 || pollFailures > 0) {
            LOGGER.info("Soundstage: video relay for receiver {} stopped: {} pictures too large to send, {} shed from a full queue, {} failed deliveries, {} failed polls", pos.method_23854(), tooLarge, shed, deliveryFailures, pollFailures);
        }
    }

    /**
     * The players near the screens, minus disconnected players and those in other levels.
     */
    private java.util.Collection<class_3222> audience() {
        if (screens.isEmpty()) {
            return List.of(); // no screens, no audience
        }
        var near = com.callaza.soundstage.audio.SpeakerAudience.collect(level, screens);
        near.removeIf(player -> player.method_14239() || player.method_51469() != level);
        return near;
    }

    private void pollDisplayInfo() {
        DisplaySnapshot snapshot = currentDisplay.get();
        // A cleared display tells everyone already told to drop their display info.
        if (snapshot == null) {
            closeDisplayInfo();
            return;
        }
        // Compared by generation, not by content, so a re-announcement with the same title is
        // still sent to everyone.
        if (lastSentDisplay == null || lastSentDisplay.generation() != snapshot.generation()) {
            // A new snapshot: everyone has to be told again.
            displayInfoTold.clear();
            lastSentDisplay = snapshot;
        }
        for (class_3222 player : audience()) {
            // Set.add is true only for players not yet told, so each player gets this generation
            // once. Players who later leave range stay in the set, so the clear still reaches
            // them.
            if (displayInfoTold.add(player)) {
                sendDisplayInfo(new DisplayInfoS2CPacket(pos, snapshot.generation(),
                        snapshot.title(), snapshot.author(), snapshot.artworkUrl(),
                        snapshot.durationMillis(), snapshot.stream(),
                        snapshot.pictureExpected(), false), player);
            }
        }
    }

    private void closeDisplayInfo() {
        if (lastSentDisplay == null) {
            return;
        }
        var clear = DisplayInfoS2CPacket.clear(pos, lastSentDisplay.generation());
        for (class_3222 player : displayInfoTold) {
            sendDisplayInfo(clear, player);
        }
        displayInfoTold.clear();
        lastSentDisplay = null;
    }

    private void pollSubtitleOptions() {
        var sink = currentSink;
        var now = sink == null ? null : sink.optionsPacket(pos);
        if (now == null) { // no captions for this track
            closeSubtitleOptions();
            return;
        }
        // Compared by value, so a freshly built but identical packet does not resend to everyone.
        if (!now.equals(lastSentSubtitleOptions)) { // options, choice or auto changed
            subtitleOptionsTold.clear();
            lastSentSubtitleOptions = now;
        }
        for (class_3222 player : audience()) {
            if (subtitleOptionsTold.add(player)) {
                sendSubtitleOptions(now, player);
            }
        }
    }

    private void closeSubtitleOptions() {
        if (lastSentSubtitleOptions == null) {
            return;
        }
        var clear = SubtitleOptionsS2CPacket.clear(pos);
        for (class_3222 player : subtitleOptionsTold) {
            sendSubtitleOptions(clear, player);
        }
        subtitleOptionsTold.clear();
        lastSentSubtitleOptions = null;
    }

    private void sendSubtitleOptions(SubtitleOptionsS2CPacket packet, class_3222 player) {
        try {
            Network.sendToPlayer(player, packet);
        } catch (RuntimeException e) {
            if (deliveryFailures++ == 0) {
                LOGGER.error("Subtitle options delivery for receiver {} failed; later failures are counted, not logged", pos, e);
            }
        }
    }

    private void sendDisplayInfo(DisplayInfoS2CPacket packet, class_3222 player) {
        // One player failing must not deny the rest their display info.
        try {
            Network.sendToPlayer(player, packet);
        } catch (RuntimeException e) {
            if (deliveryFailures++ == 0) {
                LOGGER.error("Display info delivery for receiver {} failed; later failures are counted, not logged", pos, e);
            }
        }
    }

    private void deliver(java.util.List<VideoRelayState.Send<class_3222>> sends) {
        for (var send : sends) {
            VideoPacket packet = switch (send.kind()) {
                case START -> VideoPacket.start(pos, send.generation(), 0, 0);
                case FRAME -> VideoPacket.frame(pos, send.generation(), send.millis(), send.flag(), send.data());
                case CLOCK -> VideoPacket.clock(pos, send.generation(), send.millis(), send.flag());
                case STOP -> VideoPacket.stop(pos, send.generation());
            };
            if (send.kind() == VideoRelayState.Kind.START) {
                // Counted per recipient before sending, so a start that then fails to deliver is
                // still counted here.
                STARTS_SENT.addAndGet(send.to().size());
            }
            // One player failing must not starve the rest.
            for (class_3222 player : send.to()) {
                try {
                    Network.sendToPlayer(player, packet);
                } catch (RuntimeException e) {
                    // The static counter covers only video packets across all relays.
                    // deliveryFailures is per relay and also counts display info and subtitle
                    // failures.
                    PICTURE_FAILURES.incrementAndGet();
                    if (deliveryFailures++ == 0) {
                        LOGGER.error("Video delivery for receiver {} failed; later failures are counted, not logged", pos, e);
                    }
                }
            }
            deliverSubtitles(send);
        }
    }

    private void deliverSubtitles(VideoRelayState.Send<class_3222> send) {
        // Returns before the START handling, so a START with no recipients leaves the subtitle
        // generation unchanged.
        if (send.to().isEmpty()) {
            return; // nobody to hear it
        }
        if (send.kind() == VideoRelayState.Kind.START) {
            // A START with a generation already seen only reaches players who joined later, so the
            // cue index is kept rather than rewound.
            if (send.generation() != subtitlesGeneration) { // a fresh stream, not a later audience
                subtitlesGeneration = send.generation();
                subtitlesCueIndex = 0;
            }
            // Start from whichever cue version the current sink is at.
            TrackSink starting = currentSink;
            if (starting != null) {
                subtitlesCuesVersion = starting.cuesVersion();
            }
            sendSubtitlePacket(SubtitlePacket.reset(pos, send.generation()), send.to());
            return;
        }
        if (send.kind() != VideoRelayState.Kind.CLOCK) {
            return; // cues only go out on clock ticks
        }
        var sink = currentSink;
        // A new cue version within the same stream restarts from the first cue. The client is told
        // to reset first, so it does not keep the earlier choice's cues.
        if (sink != null && send.generation() == subtitlesGeneration
                && sink.cuesVersion() != subtitlesCuesVersion) {
            subtitlesCuesVersion = sink.cuesVersion();
            subtitlesCueIndex = 0;
            // The choice changed: the client's cues start over.
            sendSubtitlePacket(SubtitlePacket.reset(pos, send.generation()), send.to());
        }
        // cues is read once, so a concurrent replacement cannot change the list mid-send.
        CueTrack track = sink == null ? null : sink.cues;
        if (track == null || track.cues().isEmpty()) {
            return; // nothing parsed yet; the next clock tick has another try
        }
        // Checked after the version reset, so a clock tick from an older generation can neither
        // send cues nor move the index.
        if (send.generation() != subtitlesGeneration) {
            return; // not the stream the cues were reset for
        }
        java.util.List<SubtitleCue> all = track.cues();
        java.util.List<SubtitleCue> due = null;
        long horizon = send.millis() + SUBTITLE_WINDOW_MILLIS;
        // Cues must be sorted by start time: the loop stops at the first cue that starts past the
        // horizon, and the index only moves forward, so each cue is looked at once per stream.
        // With the clock at 5000 ms the horizon is 15000: a cue from 4000 to 6000 goes out, one
        // from 1000 to 3000 is passed over, and one starting at 16000 waits for a later tick.
        while (subtitlesCueIndex < all.size() && all.get(subtitlesCueIndex).startMs() <= horizon) {
            SubtitleCue cue = all.get(subtitlesCueIndex++);
            // A cue that ends exactly at the clock counts as over. At clock 5000 a cue ending at
            // 5000 is skipped, while one ending at 5001 is sent.
            if (cue.endMs() <= send.millis()) {
                continue; // already over
            }
            if (due == null) due = new java.util.ArrayList<>();
            due.add(cue);
        }
        // A dense burst goes out in packets of at most 64 cues.
        for (int from = 0; due != null && from < due.size(); from += 64) {
            java.util.List<SubtitleCue> chunk = due.subList(
                    from, Math.min(due.size(), from + 64));
            sendSubtitlePacket(SubtitlePacket.cues(pos, send.generation(), chunk), send.to());
        }
    }

    private void sendSubtitlePacket(SubtitlePacket packet, java.util.List<class_3222> to) {
        for (class_3222 player : to) {
            try {
                Network.sendToPlayer(player, packet);
            } catch (RuntimeException e) {
                // One player failing must not deny the rest their window.
                if (deliveryFailures++ == 0) {
                    LOGGER.error("Subtitle delivery for receiver {} failed; later failures are counted, not logged", pos, e);
                }
            }
        }
    }

    private void reportTooLarge() {
        // Once per relay: after the first warning, state.tooLargeUnits() only feeds the stop
        // summary.
        if (tooLargeReported || state.tooLargeUnits() == 0) {
            return;
        }
        tooLargeReported = true;
        // Warned once; later ones are counted.
        LOGGER.warn("Soundstage: a picture of {} bytes for receiver {} is more than one video packet carries ({}); it was dropped, and its screens wait for the next keyframe. Any more are counted, not logged.",
                state.firstTooLargeBytes(), pos.method_23854(), 1_000_000);
    }

    /**
     * The sink a video-capable track feeds its pictures and subtitles into.
     */
    private final class TrackSink implements VideoSink {

        private final AudioTrack track;
        private volatile CueTrack cues;

        // The track's subtitle source and the controller's choice; null and "auto"
        // until the track offers subtitles.
        private volatile SubtitleSource subtitleSource;
        private volatile String choice = "auto";
        // The key auto resolves to, shown to the controls.
        private volatile String autoKey;
        // Bumped on every choice change, so the relay resets the client's cues and
        // fetches for an earlier choice are ignored.
        private int cuesVersion;

        TrackSink(AudioTrack track) {
            this.track = track;
        }

        @Override
        public void begin(int generation, long startMillis) {
            state.begin(track, generation, startMillis);
        }

        @Override
        public void accept(int generation, long ptsMillis, VideoAccessUnit unit) {
            state.accept(track, generation, ptsMillis, unit.keyframe(), unit.annexB());
        }

        @Override
        public void end(int generation) {
            state.end(track, generation);
        }

        @Override
        public void abandon() {
            state.abandon(track);
            // The picture is not coming after all.
            noPictureComing(this);
        }

        @Override
        public boolean hasScreens() {
            return !screens.isEmpty();
        }

        @Override
        public boolean wantsPicture() {
            return wantsPicture.getAsBoolean();
        }

        @Override
        public SurroundBuffer surround() {
            return surround;
        }

        @Override
        public void subtitles(CueTrack cues) {
            this.cues = cues;
        }

        @Override
        public void subtitleSource(SubtitleSource source) {
            if (RigStaging.fault("subtitles-not-offered")) {
                return; // the controller never learns the track has subtitles
            }
            // Apply the choice remembered for this track.
            this.subtitleSource = source;
            applyChoice(subtitleMemory.get(identifier()));
        }

        @Override
        public String playerLanguage() {
            if (RigStaging.fault("subtitle-language-ignored")) {
                return null; // auto resolves without the controller's language
            }
            return playerLanguage.get();
        }

        /**
         * Whether the track has offered a subtitle source.
         */
        boolean offersSubtitles() {
            return subtitleSource != null;
        }

        String identifier() {
            return track.getIdentifier();
        }

        /**
         * Read by the relay thread, hence synchronized.
         */
        synchronized int cuesVersion() {
            return cuesVersion;
        }

        void applyChoice(String choice) {
            // With no source yet, nothing is applied and the version is not bumped.
            // subtitleSource() applies the remembered choice when the source arrives.
            var source = subtitleSource;
            if (source == null) {
                return;
            }
            int version;
            synchronized (this) {
                // A null choice, such as nothing remembered for the track, falls back to auto.
                this.choice = choice == null ? "auto" : choice;
                // The version is taken under the lock, so the fetch started below can tell whether
                // a later choice has replaced it.
                version = ++cuesVersion;
                // Off means off, not the previous language's cues still arriving.
                this.cues = null;
            }
            // Resolved outside the lock. The choice and version are already settled, and a late
            // fetch for this version is still discarded by the check above.
            String auto = source.autoKey(playerLanguage());
            autoKey = auto;
            SubtitleChoice.resolve(this.choice, source.options(), auto)
                    .ifPresent(key -> source.start(key, delivered -> {
                        // Keyed so a fetch the controller has since moved past cannot
                        // land cues from the previous language into the new list.
                        synchronized (this) {
                            if (cuesVersion == version) {
                                cues = delivered;
                            }
                        }
                    }, () -> {
                        synchronized (this) {
                            // Lets the source ask whether this fetch is still the current one, so
                            // it can give up once the controller has moved on.
                            return cuesVersion == version;
                        }
                    }));
        }

        /**
         * The options to show the controls, or null when the track offers no subtitles.
         */
        SubtitleOptionsS2CPacket optionsPacket(class_2338 receiverPos) {
            var source = subtitleSource;
            if (source == null) {
                return null;
            }
            return new SubtitleOptionsS2CPacket(receiverPos, source.options(), choice, autoKey);
        }

    }
}
