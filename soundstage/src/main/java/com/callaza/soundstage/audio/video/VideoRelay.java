package com.callaza.soundstage.audio.video;

import com.callaza.soundstage.audio.SpeakerAudience;
import com.callaza.soundstage.audio.media.PictureCopies;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.TrackDuration;
import com.callaza.soundstage.core.video.CpuPressure;
import com.callaza.soundstage.core.video.CueTrack;
import com.callaza.soundstage.core.video.PictureAdmission;
import com.callaza.soundstage.core.video.PictureSize;
import com.callaza.soundstage.core.video.PictureSlots;
import com.callaza.soundstage.core.video.PictureStepMemory;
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
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;

import dev.calbevel.armalib.platform.network.Network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Carries a receiver's picture from its track's {@link VideoSink} to the players
 * near its screens, on its own daemon thread, together with the display info and
 * the subtitles of the track playing there.
 */
public final class VideoRelay {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    // How long a carried place waits for the next track to take it up before it is given back.
    static final long CARRY_NANOS = 10L * 1_000_000_000L;

    /** How long the relay thread parks between passes. */
    private static final long PARK_NANOS = 20_000_000L;

    /** The encoding places shared by every relay on this server. */
    private static final PictureSlots PLACES = new PictureSlots();

    /** Decides whether a relay may take a place. */
    private static final PictureAdmission ADMISSION = new PictureAdmission();

    private static final CpuPressure PROCESSORS = CpuPressure.ofThisMachine();

    /**
     * What admission weighs besides the count: whether every picture copy is held back, and a
     * processor reading taken at the moment of asking.
     */
    private static final PictureAdmission.Room ROOM = new PictureAdmission.Room() {
        @Override
        public boolean copiesHeldBack() {
            return PictureCopies.allHeldBack();
        }

        @Override
        public CpuPressure.Reading processors() {
            return PROCESSORS.read(PictureCopies.processes(), System.nanoTime());
        }
    };

    /**
     * Guards placesClosed, lastAnswer, the carry fields, and every change of currentSink and of
     * this relay's place in PLACES.
     */
    private final Object placeLock = new Object();

    // Set when this relay stops; no place is taken after that.
    private boolean placesClosed;

    // The last admission answer, logged only when it changes, since takePicturePlace may be
    // called often.
    private PictureAdmission.Kind lastAnswer;

    /*
     * A place kept from one track for the receiver's next one, so the picture does not lose
     * its place across the load. It is given back after CARRY_NANOS if it is not taken up,
     * and reset by stop().
     */

    // The track whose place is carried when it is detached.
    private @Nullable AudioTrack carryFrom;
    // A kept place waiting for the next track's sink.
    private boolean carrying;
    // The sink a carried place was handed to, until it takes the place itself.
    private @Nullable TrackSink carriedTo;
    // When a carried place goes back unused.
    private long carryUntilNanos;

    private final ServerLevel level;
    private final BlockPos pos;
    private final List<BlockPos> screens;
    private final VideoRelayState<ServerPlayer> state;

    // Watching players by id.
    private final Map<UUID, ServerPlayer> watcherPlayers = new HashMap<>();

    private final Thread thread;
    private volatile boolean running;

    private final SurroundBuffer surround = new SurroundBuffer();

    /**
     * This counts failed sends of every kind, and only the first one is logged.
     */
    private long deliveryFailures;
    private long pollFailures;
    private boolean tooLargeReported;

    // The picture generation the subtitle cues were sent for.
    private int subtitlesGeneration = -1;
    // The next cue to send, walking the track in start order.
    private int subtitlesCueIndex;
    // The cue version the sent cues came from; a change resends from the start.
    private int subtitlesCuesVersion = -1;

    // Subtitle choices remembered per track identifier.
    private final SubtitleChoice.Memory subtitleMemory;
    // The controller's language, used to pick subtitles automatically.
    private final Supplier<String> playerLanguage;

    // Picture steps remembered across tracks on this receiver.
    private final PictureStepMemory steps;

    // The subtitle options last sent to the audience.
    private @Nullable SubtitleOptionsS2CPacket lastSentSubtitleOptions;
    // Every player who already has lastSentSubtitleOptions.
    private final Set<ServerPlayer> subtitleOptionsTold = new HashSet<>();

    // The sink of the track now attached, or null.
    private volatile @Nullable TrackSink currentSink;

    private final BooleanSupplier wantsPicture;

    private VideoRelay(AudioPlayer player, ServerLevel level, BlockPos pos, List<BlockPos> screens,
            BooleanSupplier wantsPicture, SubtitleChoice.Memory subtitleMemory, Supplier<String> playerLanguage,
            PictureStepMemory steps) {
        this.subtitleMemory = subtitleMemory;
        this.playerLanguage = playerLanguage;
        this.steps = steps;
        this.level = level;
        this.pos = pos.immutable();
        this.screens = screens;
        this.wantsPicture = wantsPicture;
        // The state reads pauses from the audio player and keys watchers by UUID. 1000000 is the
        // same figure reportTooLarge gives as what one video packet carries.
        this.state = new VideoRelayState<>(1000000,
                player::isPaused, Entity::getUUID);
        this.thread = new Thread(this::relay, "Soundstage-Video-" + this.pos.toShortString());
        this.thread.setDaemon(true);
    }

    /**
     * The relay for a receiver, or null when the receiver is not a {@link ReceiverBlockEntity}.
     */
    @Nullable
    public static VideoRelay forReceiver(AudioPlayer player, ServerLevel level, BlockPos pos,
            @Nullable IAudioReceiver receiver) {
        if (!(receiver instanceof ReceiverBlockEntity be))
            return null;
        return new VideoRelay(player, level, pos, be.getScreens(),
                () -> SoundstageConfig.enableVideo() && be.isPictureEnabled(),
                be.subtitleChoices(), be::controllerLanguage, be.pictureSteps());
    }

    /** The surround buffer shared with the track's sink. */
    public SurroundBuffer surround() {
        return surround;
    }

    public void start() {
        running = true;
        thread.start();
    }

    /**
     * Stops the relay and gives back its place.
     */
    public void stop() {
        // This is cleared before the unpark below, so the woken loop sees it and ends.
        running = false;
        // This runs under placeLock, so no takePicturePlace can take a place after it is released
        // here.
        synchronized (placeLock) {
            placesClosed = true;
            carrying = false;
            carriedTo = null;
            PLACES.release(this);
        }
        // The relay thread never ran, so nothing was ever sent, and what close queues is not
        // delivered.
        if (thread.getState() == Thread.State.NEW) {
            // Never started, so the state is closed here instead of on the relay thread.
            state.close(new ArrayList<>());
            return;
        }
        // Wake the relay thread so it sees that it stopped.
        LockSupport.unpark(thread);
    }

    /**
     * Attaches a track: its display info is published, and a video capable track
     * gets a sink and the picture target.
     */
    public void attach(AudioTrack track, @Nullable String artworkUrl) {
        // Only a VideoCapableTrack gets a sink. Any other track ends the picture below.
        TrackSink sink = track instanceof VideoCapableTrack ? new TrackSink(track) : null;
        // Whether a picture is expected is read once, when the track is attached.
        boolean pictureExpected = sink != null && wantsPicture.getAsBoolean();
        AudioTrackInfo displayInfo = track.getInfo();
        long duration = com.callaza.soundstage.core.TrackDuration.reported(track.getDuration());
        currentDisplay.set(new DisplaySnapshot(displayGenerationCounter.incrementAndGet(), displayInfo.title,
                displayInfo.author, artworkUrl, duration, displayInfo.isStream, pictureExpected, sink));
        if (sink == null) {
            // A track without a picture gives up the place and ends the picture.
            dropPlace();
            state.endPicture();
        } else {
            VideoCapableTrack videoTrack = (VideoCapableTrack) track;
            videoTrack.setPictureTarget(pictureTarget());
            state.attach(track, track::getPosition);
            synchronized (placeLock) {
                // This is set before the sink is handed to the track, because takePicturePlace
                // refuses any sink that is not current.
                currentSink = sink;
                // A place kept by keepPlaceFor passes to this sink. The sink then has CARRY_NANOS
                // from now to take it before expireCarriedPlace gives it back.
                if (carrying) {
                    carrying = false;
                    carriedTo = sink;
                    carryUntilNanos = System.nanoTime() + CARRY_NANOS;
                }
            }
            videoTrack.setVideoSink(sink);
        }
    }

    /** The sink's picture will not come; the display info is published again without it. */
    private void noPictureComing(TrackSink sink) {
        DisplaySnapshot current = currentDisplay.get();
        // A sink that has been replaced, or a snapshot that already expects no picture, is left
        // alone.
        if (current == null || current.sink() != sink || !current.pictureExpected())
            return;
        // This replaces only the snapshot this sink was published in. If attach has published
        // another one meanwhile, that one is kept. The new generation makes every player be told
        // again.
        currentDisplay.compareAndSet(current, current.withoutPicture(displayGenerationCounter.incrementAndGet()));
    }

    /**
     * Detaches a track; its place is kept for the next track if carryPlace marked it.
     */
    public void detach(AudioTrack track, boolean reclaimed) {
        // The track stops feeding the sink before its place is settled.
        if (track instanceof VideoCapableTrack videoTrack)
            videoTrack.setVideoSink(null);
        if (!keepPlaceFor(track))
            dropPlace();
        state.detach(track, reclaimed);
        if (!reclaimed)
            // Nothing is playing here any longer.
            currentDisplay.set(null);
    }

    /**
     * Marks the track whose place is carried to the next one when it is detached;
     * null carries none.
     */
    public void carryPlace(@Nullable AudioTrack from) {
        synchronized (placeLock) {
            carryFrom = from;
        }
    }

    private boolean keepPlaceFor(AudioTrack track) {
        synchronized (placeLock) {
            // A stopped relay keeps no place.
            boolean keep = track != null && track == carryFrom && !placesClosed && PLACES.holds(this);
            // A mark applies to one detach only, whether the place is kept or not.
            carryFrom = null;
            if (!keep)
                return false;
            // With no current sink, the old track's sink can neither take nor give back the
            // carried place.
            currentSink = null;
            carrying = true;
            carriedTo = null;
            carryUntilNanos = System.nanoTime() + CARRY_NANOS;
            return true;
        }
    }

    /** Gives back a carried place that was not taken up in time. */
    void expireCarriedPlace(long now) {
        synchronized (placeLock) {
            if (!carrying && carriedTo == null)
                return;
            // Compared as a difference so the test stays right when System.nanoTime wraps. The
            // place goes back at the deadline, never before it.
            if (now - carryUntilNanos < 0)
                return;
            carrying = false;
            carriedTo = null;
            PLACES.release(this);
        }
        LOGGER.debug("Soundstage: receiver {} gives back the picture place its replayed track did not take up.",
                pos.toShortString());
    }

    /**
     * A seek reads the picture target again and tells the state.
     */
    public void seeking(AudioTrack track) {
        if (track instanceof VideoCapableTrack videoTrack)
            videoTrack.setPictureTarget(pictureTarget());
        state.seeking(track);
    }

    /**
     * Forgets the current sink and gives back any place this relay holds.
     */
    private void dropPlace() {
        synchronized (placeLock) {
            currentSink = null;
            carrying = false;
            carriedTo = null;
            PLACES.release(this);
        }
    }

    /**
     * Applies a subtitle choice to the current track and remembers it for that track.
     * Returns false when there is no track offering subtitles.
     */
    public boolean chooseSubtitles(String choice) {
        TrackSink sink = currentSink;
        if (sink == null || !sink.offersSubtitles())
            return false;
        // The choice is remembered before it is applied, so a later source for the same identifier
        // picks it up too.
        subtitleMemory.put(sink.identifier(), choice);
        sink.applyChoice(choice);
        return true;
    }

    /**
     * Starts or stops a player watching. Only a player in the audience may start watching.
     */
    public void watch(ServerPlayer player, boolean watching) {
        if (!running)
            return;
        UUID uuid = player.getUUID();
        synchronized (watcherPlayers) {
            // The audience is collected outside the lock, and a player already watching skips that
            // check.
            if (watching && watcherPlayers.containsKey(uuid)) {
                // Already watching: only the player object is refreshed.
                watcherPlayers.put(uuid, player);
                return;
            }
        }
        if (watching && !audience().contains(player))
            return;
        // A stop is always applied. A start is applied only for a player found in the audience
        // above.
        synchronized (watcherPlayers) {
            if (watching)
                watcherPlayers.put(uuid, player);
            else
                watcherPlayers.remove(uuid);
            // The state hears of each change under the same lock as the map, so the two stay in
            // step.
            state.watch(uuid, watching);
        }
    }

    /**
     * Ends the picture and the display info, and gives back the place.
     */
    public void endPicture() {
        dropPlace();
        state.endPicture();
        currentDisplay.set(null);
    }

    /**
     * The displays of this receiver's screens, read again each time.
     */
    private PictureSize.Target pictureTarget() {
        // No screens gives an empty target. Screens none of which has a display give UNKNOWN
        // instead.
        if (screens.isEmpty())
            return PictureSize.Target.of(List.of());
        // The set keeps the order of the screens and holds each display once, even when several
        // screens share it.
        Set<PictureSize.Display> displays = new LinkedHashSet<>();
        for (BlockPos screen : screens) {
            // A screen without a display adds nothing.
            ScreenDisplays.displayFor(level, screen).ifPresent(displays::add);
        }
        if (displays.isEmpty())
            return PictureSize.Target.UNKNOWN;
        return PictureSize.Target.of(List.copyOf(displays));
    }

    private void relay() {
        List<VideoRelayState.Send<ServerPlayer>> sends = new ArrayList<>();
        while (running) {
            try {
                sends.clear();
                forgetDepartedWatchers();
                expireCarriedPlace(System.nanoTime());
                // The audience is only collected when the state needs it.
                state.poll(System.nanoTime(), state.wantsAudience() ? audience() : List.of(), sends);
                deliver(sends);
                reportTooLarge();
                pollDisplayInfo();
                pollSubtitleOptions();
            } catch (RuntimeException e) {
                // The relay carries on; the first failure is logged and the rest counted.
                if (pollFailures++ == 0)
                    LOGGER.error("Video relay for receiver {} failed; it carries on, and later failures are counted, not logged", pos, e);
            }
            // The thread parks even after a failure, so a failing pass repeats about once per
            // PARK_NANOS unless it is woken early.
            LockSupport.parkNanos(PARK_NANOS);
        }
        sends.clear();
        // Close the state and send what it queued on the way out.
        state.close(sends);
        // This is cleared after close, so no watcher remains once the relay thread ends.
        synchronized (watcherPlayers) {
            watcherPlayers.clear();
        }
        // The last video packets go out before the display info and subtitle options are cleared.
        deliver(sends);
        closeDisplayInfo();
        closeSubtitleOptions();
        long skipped = state.tooLargeUnits();
        long shed = state.shedUnits();
        // The summary is logged only when something was counted.
        if ((skipped > 0) || (shed > 0) || (deliveryFailures > 0) || (pollFailures > 0)) {
            LOGGER.info("Soundstage: video relay for receiver {} stopped: {} pictures too large to send, {} shed from a full queue, {} failed deliveries, {} failed polls",
                    pos.toShortString(), skipped, shed, deliveryFailures, pollFailures);
        }
    }

    /** Drops watchers that disconnected or left this level. */
    private void forgetDepartedWatchers() {
        synchronized (watcherPlayers) {
            Iterator<Map.Entry<UUID, ServerPlayer>> entries = watcherPlayers.entrySet().iterator();
            while (entries.hasNext()) {
                var entry = entries.next();
                ServerPlayer watcher = entry.getValue();
                if (watcher.hasDisconnected() || watcher.level() != level) {
                    entries.remove();
                    state.forgetWatcher(entry.getKey());
                }
            }
        }
    }

    /**
     * Players near this receiver's screens that are still connected and in this level.
     */
    private Collection<ServerPlayer> audience() {
        if (screens.isEmpty())
            return List.of();
        Set<ServerPlayer> audience = SpeakerAudience.collect(level, screens);
        audience.removeIf(p -> p.hasDisconnected() || p.level() != level);
        return audience;
    }

    /**
     * Sends the current display info to each player in the audience once per generation.
     */
    private void pollDisplayInfo() {
        DisplaySnapshot current = currentDisplay.get();
        if (current == null) {
            closeDisplayInfo();
            return;
        }
        if (lastSentDisplay == null || lastSentDisplay.generation() != current.generation()) {
            // A new generation is told to everyone again.
            displayInfoTold.clear();
            lastSentDisplay = current;
        }
        for (ServerPlayer player : audience()) {
            // Set.add is true only the first time, so each player gets a generation once. A player
            // who joins the audience later still gets it.
            if (displayInfoTold.add(player)) {
                sendDisplayInfo(new DisplayInfoS2CPacket(pos, current.generation(), current.title(), current.author(),
                        current.artworkUrl(), current.durationMillis(), current.stream(), current.pictureExpected(),
                        false), player);
            }
        }
    }

    /** Clears the display info for everyone who was told it. */
    private void closeDisplayInfo() {
        if (lastSentDisplay == null)
            return;
        DisplayInfoS2CPacket cleared = DisplayInfoS2CPacket.clear(pos, lastSentDisplay.generation());
        // The clear goes to everyone who was told, including players who have since left the
        // audience.
        for (ServerPlayer player : displayInfoTold) {
            sendDisplayInfo(cleared, player);
        }
        displayInfoTold.clear();
        // With nothing sent, the next close does nothing.
        lastSentDisplay = null;
    }

    /**
     * Sends the current subtitle options to each player in the audience once per change.
     */
    private void pollSubtitleOptions() {
        TrackSink sink = currentSink;
        SubtitleOptionsS2CPacket packet = sink == null ? null : sink.optionsPacket(pos);
        if (packet == null) {
            closeSubtitleOptions();
            return;
        }
        // A packet equal to the one last sent is not sent again to the players who have it. A
        // changed one goes to the whole audience again.
        if (!packet.equals(lastSentSubtitleOptions)) {
            subtitleOptionsTold.clear();
            lastSentSubtitleOptions = packet;
        }
        for (ServerPlayer player : audience()) {
            if (subtitleOptionsTold.add(player)) {
                sendSubtitleOptions(packet, player);
            }
        }
    }

    /** Clears the subtitle options for everyone who was told them. */
    private void closeSubtitleOptions() {
        if (lastSentSubtitleOptions == null)
            return;
        SubtitleOptionsS2CPacket cleared = SubtitleOptionsS2CPacket.clear(pos);
        for (ServerPlayer player : subtitleOptionsTold) {
            sendSubtitleOptions(cleared, player);
        }
        subtitleOptionsTold.clear();
        lastSentSubtitleOptions = null;
    }

    private void sendSubtitleOptions(SubtitleOptionsS2CPacket packet, ServerPlayer player) {
        try {
            Network.sendToPlayer(player, packet);
        } catch (RuntimeException e) {
            // The first failure is logged and the rest counted.
            if (deliveryFailures++ == 0)
                LOGGER.error("Subtitle options delivery for receiver {} failed; later failures are counted, not logged", pos, e);
        }
    }

    private void sendDisplayInfo(DisplayInfoS2CPacket packet, ServerPlayer player) {
        try {
            Network.sendToPlayer(player, packet);
        } catch (RuntimeException e) {
            if (deliveryFailures++ == 0)
                LOGGER.error("Display info delivery for receiver {} failed; later failures are counted, not logged", pos, e);
        }
    }

    /**
     * Sends each queued video packet to its players, then the subtitles that go with it.
     */
    private void deliver(List<VideoRelayState.Send<ServerPlayer>> sends) {
        for (VideoRelayState.Send<ServerPlayer> send : sends) {
            VideoPacket packet = switch (send.kind()) {
                // A start carries zero for both values.
                case START -> VideoPacket.start(pos, send.generation(), 0, 0);
                case FRAME -> VideoPacket.frame(pos, send.generation(), send.millis(), send.flag(), send.data());
                case CLOCK -> VideoPacket.clock(pos, send.generation(), send.millis(), send.flag());
                case STOP -> VideoPacket.stop(pos, send.generation());
            };
            for (ServerPlayer player : send.to()) {
                try {
                    Network.sendToPlayer(player, packet);
                } catch (RuntimeException e) {
                    // A failure for one player does not stop the others.
                    if (deliveryFailures++ == 0)
                        LOGGER.error("Video delivery for receiver {} failed; later failures are counted, not logged", pos, e);
                }
            }
            // The subtitles for a send always go out after its video packet.
            deliverSubtitles(send);
        }
    }

    /**
     * Subtitles follow the video sends: a start resets them, and each clock sends the cues
     * that start within SUBTITLE_WINDOW_MILLIS and are not over yet, in chunks of 64.
     */
    private void deliverSubtitles(VideoRelayState.Send<ServerPlayer> send) {
        // A send with no recipients leaves the subtitle position and generation untouched.
        if (send.to().isEmpty())
            return;
        if (send.kind() == VideoRelayState.Kind.START) {
            // A start for the generation already in use keeps the cue position, but the reset
            // packet is still sent to its recipients.
            if (send.generation() != subtitlesGeneration) {
                subtitlesGeneration = send.generation();
                subtitlesCueIndex = 0;
            }
            TrackSink startSink = currentSink;
            // Recording the version here keeps the next clock from resetting again for the same
            // cues.
            if (startSink != null)
                subtitlesCuesVersion = startSink.cuesVersion();
            sendSubtitlePacket(SubtitlePacket.reset(pos, send.generation()), send.to());
            return;
        }
        if (send.kind() != VideoRelayState.Kind.CLOCK)
            return;
        TrackSink sink = currentSink;
        // The cues changed since they were sent: start over.
        if (sink != null && send.generation() == subtitlesGeneration && sink.cuesVersion() != subtitlesCuesVersion) {
            subtitlesCuesVersion = sink.cuesVersion();
            subtitlesCueIndex = 0;
            sendSubtitlePacket(SubtitlePacket.reset(pos, send.generation()), send.to());
        }
        // The cue track is read once here, since applyChoice may replace it from another thread.
        CueTrack cueTrack = sink == null ? null : sink.cues;
        if (cueTrack == null || cueTrack.cues().isEmpty())
            return;
        if (send.generation() != subtitlesGeneration)
            // A clock of another generation than the one the cues were reset for.
            return;
        List<SubtitleCue> cues = cueTrack.cues();
        List<SubtitleCue> window = null;
        long horizon = send.millis() + SUBTITLE_WINDOW_MILLIS;
        // Cues are walked in start order and the index only moves forward, so each cue is looked
        // at once per generation and cue version. A clock at 5,000 ms gives a horizon of 15,000
        // ms: a cue starting at 14,000 ms is sent now, and one starting at 16,000 ms waits for a
        // later clock.
        while (subtitlesCueIndex < cues.size() && cues.get(subtitlesCueIndex).startMs() <= horizon) {
            SubtitleCue cue = cues.get(subtitlesCueIndex++);
            // The index has already moved past this cue, so a cue that has ended is never sent
            // later.
            if (cue.endMs() <= send.millis())
                // Already over.
                continue;
            if (window == null)
                window = new ArrayList<>();
            window.add(cue);
        }
        // At most 64 cues go in one packet, so 150 cues go out as 64, 64 and 22.
        for (int start = 0; window != null && start < window.size(); start += 64)
            sendSubtitlePacket(SubtitlePacket.cues(pos, send.generation(),
                    window.subList(start, Math.min(window.size(), start + 64))), send.to());
    }

    private void sendSubtitlePacket(SubtitlePacket packet, List<ServerPlayer> to) {
        for (ServerPlayer player : to) {
            try {
                Network.sendToPlayer(player, packet);
            } catch (RuntimeException e) {
                if (deliveryFailures++ == 0)
                    LOGGER.error("Subtitle delivery for receiver {} failed; later failures are counted, not logged", pos, e);
            }
        }
    }

    /**
     * This warns once per relay. Later pictures that are too large show only in the summary logged
     * at stop.
     */
    private void reportTooLarge() {
        if (tooLargeReported)
            return;
        else if (state.tooLargeUnits() == 0)
            return;
        tooLargeReported = true;
        LOGGER.warn("Soundstage: a picture of {} bytes for receiver {} is more than one video packet carries ({}); it was dropped, and its screens wait for the next keyframe. Any more are counted, not logged.",
                state.firstTooLargeBytes(), pos.toShortString(), 1000000);
    }

    /**
     * The sink a video capable track hands its pictures and subtitles to.
     */
    private final class TrackSink implements VideoSink {
        private final AudioTrack track;
        // The cue track currently delivered.
        private volatile CueTrack cues;
        // Where the track's subtitles come from, null until it offers some.
        private volatile @Nullable SubtitleSource subtitleSource;
        // The chosen subtitle option, or auto.
        private volatile String choice = "auto";
        // The option auto picks for the player's language.
        private volatile @Nullable String autoKey;
        // The source the current choice was applied to.
        private @Nullable SubtitleSource appliedSource;
        // Bumped on each new choice, so a late delivery for an older one is dropped.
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
            releasePicturePlace();
            // The display info no longer expects a picture.
            noPictureComing(this);
        }

        @Override
        public boolean takePicturePlace() {
            synchronized (placeLock) {
                // The sink of a detached track gets no place, and no sink gets one after stop.
                if (placesClosed || currentSink != this)
                    return false;
                // A carried place handed to this sink is its own now.
                if (carriedTo == this)
                    carriedTo = null;
                int ceiling = SoundstageConfig.maxPicturesEncoding();
                // This is read before take, so tell can see whether this call took a new place or
                // only kept one it had.
                int taken = PLACES.taken();
                var answer = PLACES.take(VideoRelay.this, ceiling,
                        ADMISSION, System.nanoTime(), ROOM);
                tell(answer, taken);
                return answer.admitted();
            }
        }

        /**
         * Logs the admission answer when it differs from the last one.
         */
        private void tell(PictureAdmission.Answer answer, int taken) {
            PictureAdmission.Kind kind = answer.kind();
            if (kind == lastAnswer)
                return;
            lastAnswer = kind;
            String processors = answer.reading() == null ? ""
                    : "; " + answer.reading().describe();
            switch (kind) {
                case ADMITTED -> {
                    // Only logged when a new place was taken.
                    if (PLACES.taken() > taken)
                        LOGGER.info("Soundstage: receiver {} may encode its picture, {} of them now{}.",
                                pos.toShortString(), PLACES.taken(), processors);
                }
                case CEILING -> LOGGER.info(
                        "Soundstage: receiver {} waits to encode its picture: {} are encoding, as many as maxPicturesEncoding allows.",
                        pos.toShortString(), taken);
                case SETTLING -> LOGGER.info(
                        "Soundstage: receiver {} waits to encode its picture: another one started under {} s ago.",
                        pos.toShortString(), 3L);
                case COPY_BEHIND -> LOGGER.info(
                        "Soundstage: receiver {} waits to encode its picture: a picture being made is not yet well ahead of playback.",
                        pos.toShortString());
                case BUSY -> LOGGER.info(
                        "Soundstage: receiver {} waits to encode its picture: the processors are busy{}.",
                        pos.toShortString(), processors);
                case NO_MEASURE -> LOGGER.info(
                        "Soundstage: receiver {} waits to encode its picture: nothing measures this server's processors, so no more than {} encode at once.",
                        pos.toShortString(), 4);
                default -> {
                }
            }
        }

        @Override
        public void releasePicturePlace() {
            synchronized (placeLock) {
                if (currentSink != this)
                    // A sink that is no longer current has no place to give back.
                    return;
                // A carried place given back by the sink it was handed to is no longer waiting to
                // run out.
                if (carriedTo == this)
                    carriedTo = null;
                PLACES.release(VideoRelay.this);
            }
        }

        @Override
        public int rememberedStep() {
            return steps.remembered(System.nanoTime());
        }

        @Override
        public void stepped(int height) {
            steps.stepped(height, System.nanoTime());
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
            this.subtitleSource = source;
            // The remembered choice for this track's identifier is applied each time a source
            // arrives. When nothing is remembered, auto is used.
            applyChoice(subtitleMemory.get(identifier()));
        }

        @Override
        public String playerLanguage() {
            return playerLanguage.get();
        }

        boolean offersSubtitles() {
            return subtitleSource != null;
        }

        String identifier() {
            return track.getIdentifier();
        }

        /**
         * Synchronized with applyChoice, which changes the version while the relay thread reads
         * it.
         */
        synchronized int cuesVersion() {
            return cuesVersion;
        }

        /**
         * Applies a subtitle choice when the source, the choice or the auto option changed,
         * and starts fetching its cues. A delivery for an older choice is dropped.
         */
        void applyChoice(String chosen) {
            SubtitleSource source = subtitleSource;
            if (source == null)
                return;
            if (chosen == null)
                chosen = "auto";
            // This is worked out outside the lock. A change in the player's language alone also
            // fetches again.
            String lang = source.autoKey(playerLanguage());
            int version;
            synchronized (this) {
                // Nothing has changed, so the cues already fetched, or still being fetched, stay
                // as they are.
                if (source == appliedSource && chosen.equals(choice) && Objects.equals(lang, autoKey))
                    return;
                appliedSource = source;
                choice = chosen;
                autoKey = lang;
                // The new version drops any delivery still on its way for the old choice, and
                // makes the relay thread reset the subtitles on its next clock. Clearing the cues
                // keeps the old choice's cues from being sent meanwhile.
                version = ++cuesVersion;
                cues = null;
            }
            // Nothing is fetched when the choice resolves to no option, and the cues stay null
            // then.
            SubtitleChoice.resolve(chosen, source.options(), lang).ifPresent(key -> source.start(key, delivered -> {
                synchronized (this) {
                    if (cuesVersion == version)
                        cues = delivered;
                }
            }, () -> {
                // Lets the source see whether its fetch is still wanted.
                synchronized (this) {
                    return cuesVersion == version;
                }
            }));
        }

        /**
         * The subtitle options to send, or null when the track offers none.
         */
        @Nullable
        SubtitleOptionsS2CPacket optionsPacket(BlockPos pos) {
            SubtitleSource source = subtitleSource;
            if (source == null)
                return null;
            return new SubtitleOptionsS2CPacket(pos, source.options(), choice, autoKey);
        }

    }

    /**
     * What the audience is told about the track playing here; each change gets a new generation.
     */
    private record DisplaySnapshot(int generation, String title, String author, @Nullable String artworkUrl,
            long durationMillis, boolean stream, boolean pictureExpected, @Nullable TrackSink sink) {

        DisplaySnapshot withoutPicture(int generation) {
            return new DisplaySnapshot(generation, title, author, artworkUrl, durationMillis, stream,
                    false, sink);
        }

    }

    /**
     * Written by attach, detach, endPicture and a sink's abandon, and read on the relay thread.
     */
    private final AtomicReference<DisplaySnapshot> currentDisplay = new AtomicReference<>();

    /**
     * The counter only goes up, so each new snapshot gets a generation different from the one
     * before it.
     */
    private final AtomicInteger displayGenerationCounter = new AtomicInteger();

    // The display info last sent, and the players who have it.

    private @Nullable DisplaySnapshot lastSentDisplay;

    private final Set<ServerPlayer> displayInfoTold = new HashSet<>();

    /**
     * How far ahead of playback subtitle cues are sent.
     */
    private static final long SUBTITLE_WINDOW_MILLIS = 10_000;
}
