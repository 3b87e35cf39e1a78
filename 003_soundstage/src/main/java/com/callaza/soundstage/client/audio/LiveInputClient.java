package com.callaza.soundstage.client.audio;

import com.callaza.soundstage.config.SoundstageAppearance;
import com.callaza.soundstage.core.OpusCodec;
import com.callaza.soundstage.network.LiveInputStateS2CPacket;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;

import dev.calbevel.armalib.platform.client.ClientNetwork;

import java.util.function.Function;

import net.minecraft.class_124;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Client side of microphone sharing: the start/stop requests to the server, the single capture that
 * feeds the shared seat, and the level readout for the editor.
 */
public final class LiveInputClient {
    /**
     * devices() lists this as the only device whenever sourceOverride is set.
     */
    public static final String RIG_DEVICE = "Soundstage rig tone";

    /** Milliseconds without a server answer before a start request is dropped. */
    private static final long START_TIMEOUT_MILLIS = 5000L;

    /** Where this client's share stands. */
    public enum State {
        IDLE,
        /** Asked the server for the seat; no answer yet. */
        STARTING,
        /** Capturing and in the seat. */
        SHARING
    }

    private static State state = State.IDLE;
    /**
     * sharingTo and askedFor can both be set when a new request is made while already sharing.
     */
    private static class_2338 sharingTo;
    private static long shareId = -1L;
    private static class_2338 askedFor;
    private static long askedAt;
    private static LiveInputCapture capture;
    /** True while a page is open that can pick — capture runs for display even with no seat at all. */
    private static boolean previewing;
    /** The last reason a capture broke or failed to open, so the editor can say so instead of going quiet. */
    private static class_2561 lastFailure;

    /**
     * When non-null, captures are produced here instead of from a real OpenAL device.
     */
    public static volatile Function<String, LiveInputCapture.Source> sourceOverride;

    private LiveInputClient() {}

    public static State state() {
        return state;
    }

    /** The seat a capture is being sent into or was asked for; {@code null} when idle. */
    public static class_2338 target() {
        // During STARTING this returns the requested seat even while an older share is still live.
        return state == State.STARTING ? askedFor : sharingTo;
    }

    /** Whether this client is the one feeding {@code pos}'s current seat. */
    public static boolean isSharingTo(class_2338 pos) {
        return sharingTo != null && sharingTo.equals(pos);
    }

    /** The selected microphone, or {@code null} for the system default. */
    public static String device() {
        String saved = SoundstageAppearance.shareDevice();
        return saved == null || saved.isEmpty() ? null : saved;
    }

    public static float level() {
        // Read once into a local, because capture may be replaced between a null check and the
        // call.
        LiveInputCapture running = capture;
        return running == null ? 0F : running.level();
    }

    /** The reason the most recent capture broke or failed to open, or {@code null} — read by the editor. */
    public static class_2561 lastFailure() {
        return lastFailure;
    }

    public static void requestStart(class_2338 pos) {
        if (!OpusCodec.available()) {
            tell(class_2561.method_43471("chat.soundstage.audio_unavailable"));
            return;
        }
        state = State.STARTING;
        askedFor = pos.method_10062();
        askedAt = System.currentTimeMillis();
        lastFailure = null;
        // Sends only if already sharing; a fresh request just drives the meter until the server
        // confirms a seat.
        ensureCapture(sharingTo != null);
        ClientNetwork.sendToServer(new SpeakerControlC2SPacket(pos, SpeakerControlC2SPacket.Action.SHARE_START));
    }

    public static void requestStop() {
        if (state == State.IDLE) return;
        class_2338 at = sharingTo != null ? sharingTo : askedFor;
        // State is cleared first, so the stop goes out for the seat saved in at.
        endLocally(true);
        // Falls back to class_2338.field_10980 when neither seat is known.
        ClientNetwork.sendToServer(new SpeakerControlC2SPacket(
                at == null ? class_2338.field_10980 : at, SpeakerControlC2SPacket.Action.SHARE_STOP));
    }

    /** The picker moved to another microphone. Re-opens only when something is holding a capture. */
    public static void selectDevice(String device) {
        SoundstageAppearance.setShareDevice(device);
        lastFailure = null;
        // The old capture stops even while sharing. The new one opens on the chosen device with
        // the same sending flag.
        releaseCapture();
        if (previewing || sharingTo != null) ensureCapture(sharingTo != null);
    }

    /** A page that picks opened or closed. Idle capture exists only for the meter. */
    public static void setPreviewing(boolean value) {
        if (value == previewing) return;
        previewing = value;
        if (value) {
            lastFailure = null;
            ensureCapture(sharingTo != null);
        } else if (state == State.IDLE) {
            releaseCapture();
        }
    }

    /** Forgets the last failure and reopens capture if something is holding one. */
    public static void retry() {
        lastFailure = null;
        if (previewing || sharingTo != null) ensureCapture(sharingTo != null);
    }

    public static void onServerState(LiveInputStateS2CPacket packet) {
        if (packet.sharing) {
            state = State.SHARING;
            sharingTo = packet.pos;
            // Remembered so that an end notice matches only this share. Notices carrying other ids
            // fall through every branch and are ignored.
            shareId = packet.shareId;
            askedFor = null;
            // Switches a running preview capture to sending instead of opening a second one.
            ensureCapture(true);
        } else if (packet.shareId == -1L) {
            // The "not sharing" reply to a request.
            if (state == State.STARTING) {
                // A -1 reply that arrives outside STARTING changes nothing.
                askedFor = null;
                // A live share stays live; only the request is cleared.
                if (sharingTo != null) state = State.SHARING;
                else endLocally(true);
            }
        } else if (packet.shareId == shareId) {
            // Our own share ended server-side: free the capture.
            endLocally(true);
        }
    }

    public static void tick() {
        // A request unanswered for more than 5000 ms is dropped and the player is told.
        if (state == State.STARTING && System.currentTimeMillis() - askedAt > START_TIMEOUT_MILLIS) {
            // A live share stays live when only its request went unanswered.
            askedFor = null;
            if (sharingTo != null) {
                state = State.SHARING;
            } else {
                endLocally(true);
            }
            tell(class_2561.method_43471("chat.soundstage.share.no_answer"));
        }
        LiveInputCapture running = capture;
        if (running != null && running.ended()) {
            // A capture that died; its thread no longer touches the device.
            capture = null;
            String broke = running.failure();
            // A null failure means the capture was stopped, which needs no message.
            if (broke != null) {
                String device = running.device() == null
                        ? class_2561.method_43471("gui.soundstage.share.default_device").getString()
                        : running.device();
                lastFailure = class_2561.method_43469(broke.equals("open")
                        ? "chat.soundstage.share.device_failed" : "chat.soundstage.share.device_lost",
                        new Object[]{device});
                if (state != State.IDLE) tell(lastFailure);
                // Only a share or request ends here; a dead preview just loses its meter.
                if (state != State.IDLE) {
                    class_2338 at = sharingTo != null ? sharingTo : askedFor;
                    // false releases even while previewing, so a failed device is not reopened on
                    // its own. Only retry() or selectDevice() reopens it.
                    endLocally(false);
                    ClientNetwork.sendToServer(new SpeakerControlC2SPacket(
                            at == null ? class_2338.field_10980 : at, SpeakerControlC2SPacket.Action.SHARE_STOP));
                }
            }
        }
    }

    /** Client teardown: nothing may still hold a microphone. */
    public static void shutdown() {
        // Releases the capture whether or not a page is previewing.
        previewing = false;
        lastFailure = null;
        state = State.IDLE;
        shareId = -1L;
        sharingTo = null;
        askedFor = null;
        releaseCapture();
    }

    /** Drops the seat-side state. Keeps a non-sending capture for the meter while a page is open, unless
     * {@code keepCapture} is false. */
    private static void endLocally(boolean keepCapture) {
        state = State.IDLE;
        shareId = -1L;
        sharingTo = null;
        askedFor = null;
        // Reuses the live capture but turns its sending off.
        if (keepCapture && previewing) ensureCapture(false);
        else releaseCapture();
    }

    private static void ensureCapture(boolean sending) {
        // An ended capture is replaced rather than reused, since its thread is gone.
        if (capture == null || capture.ended()) capture = new LiveInputCapture(device(), sending);
        else capture.setSending(sending);
    }

    private static void releaseCapture() {
        LiveInputCapture running = capture;
        // Cleared before stop(), so tick() never picks up the stopped capture. stop() also leaves
        // its failure null.
        capture = null;
        if (running != null) running.stop();
    }

    private static void tell(class_2561 message) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1724 != null) {
            // The message is dropped when field_1724 is null.
            minecraft.field_1724.method_7353(message.method_27661().method_27692(class_124.field_1054), false);
        }
    }
}
