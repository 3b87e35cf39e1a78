package com.callaza.soundstage.client.audio;

import com.callaza.soundstage.network.LiveInputStateS2CPacket;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;

import dev.calbevel.armalib.platform.client.ClientNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * The sharing, one player's half of it: the state of what they themselves have started,
 * the capture thread feeding the server, and the device they have selected.
 *
 * <p><b>Truth comes from the server.</b> A share is only marked as running once the
 * server says so, and a stop or a dying device is reported to it.</p>
 *
 * <p><b>Preview.</b> The selected input can be captured for a meter without being sent.</p>
 */
public final class LiveInputClient {

    private LiveInputClient() {}

    /** The one device listed while a test source stands in. */
    public static final String RIG_DEVICE = "Soundstage rig tone";

    /** Where frames come from. Null means an OpenAL capture device. */
    public static volatile java.util.function.Function<String, LiveInputCapture.Source> sourceOverride;

    /** How long a start request waits for the server's answer. */
    private static final long START_TIMEOUT_MILLIS = 5000L;

    public enum State { IDLE, STARTING, SHARING }

    private static State state = State.IDLE;
    private static BlockPos sharingTo;
    /**
     * -1 means no share. A server packet carrying -1 is a refusal.
     */
    private static long shareId = -1;
    /** Where the request currently in flight was aimed, and when it was sent. */
    private static BlockPos askedFor;
    private static long askedAt;
    private static LiveInputCapture capture;
    private static boolean previewing;
    /** Why the device stopped, for a screen that may still be open. */
    private static net.minecraft.network.chat.Component lastFailure;

    public static State state() { return state; }

    /** Where the audio is going, whether it has been accepted yet or not. */
    public static BlockPos target() {
        // While starting, this is the requested position; otherwise it is the accepted one, or
        // null.
        return state == State.STARTING ? askedFor : sharingTo;
    }
    public static boolean isSharingTo(BlockPos pos) {
        return sharingTo != null && sharingTo.equals(pos);
    }

    /** The saved device, or null for the default input when none or an empty one is saved. */
    public static String device() {
        String saved = com.callaza.soundstage.config.SoundstageAppearance.shareDevice();
        return saved == null || saved.isEmpty() ? null : saved;
    }

    /** The meter, live whenever a device runs — shared or merely being watched. */
    public static float level() {
        LiveInputCapture c = capture;
        return c == null ? 0f : c.level();
    }

    /** Why capture has stopped, for the screen that may still be open to hear it. */
    public static net.minecraft.network.chat.Component lastFailure() { return lastFailure; }

    // ----- state transitions, all driven by the server's answers -----

    public static void requestStart(BlockPos pos) {
        if (!com.callaza.soundstage.core.OpusCodec.available()) {
            tell(net.minecraft.network.chat.Component.translatable("chat.soundstage.audio_unavailable"));
            return;
        }
        state = State.STARTING;
        // An immutable copy, so a mutable position passed in cannot change the target later.
        askedFor = pos.immutable();
        askedAt = System.currentTimeMillis();
        lastFailure = null;
        // Sends only if a share is already running; the server's answer decides the rest.
        ensureCapture(sharingTo != null);
        ClientNetwork.sendToServer(new SpeakerControlC2SPacket(pos,
                SpeakerControlC2SPacket.Action.SHARE_START));
    }

    public static void requestStop() {
        // Nothing to stop and nothing sent while idle.
        if (state == State.IDLE) return;
        // The stop is aimed at the running share, else at the request in flight, else at
        // BlockPos.ZERO.
        BlockPos at = sharingTo != null ? sharingTo : askedFor;
        // Ends locally before the server answers; a wanted preview keeps capturing without
        // sending.
        endLocally(true);
        ClientNetwork.sendToServer(new SpeakerControlC2SPacket(
                at == null ? BlockPos.ZERO : at,
                SpeakerControlC2SPacket.Action.SHARE_STOP));
    }

    /** Chosen in the menu: records the choice, clears the last error, and restarts the
     *  capture on the new device if one was wanted. */
    public static void selectDevice(String device) {
        com.callaza.soundstage.config.SoundstageAppearance.setShareDevice(device);
        lastFailure = null;
        // Released first, since ensureCapture() would otherwise only change sending on the old
        // device's capture.
        releaseCapture();
        if (previewing || sharingTo != null) ensureCapture(sharingTo != null);
    }

    /** Whether the screen wants a meter running. Turning it off keeps the capture while
     *  a share is starting or running. */
    public static void setPreviewing(boolean wanted) {
        if (wanted == previewing) return;
        previewing = wanted;
        if (wanted) {
            lastFailure = null;
            ensureCapture(sharingTo != null);
        } else if (state == State.IDLE) {
            releaseCapture();
        }
    }

    /** From the screen: forget the recorded failure and listen again. */
    public static void retry() {
        lastFailure = null;
        if (previewing || sharingTo != null) ensureCapture(sharingTo != null);
    }

    /** From the packet — the only authority. */
    public static void onServerState(LiveInputStateS2CPacket packet) {
        if (packet.sharing) {
            state = State.SHARING;
            sharingTo = packet.pos;
            shareId = packet.shareId;
            askedFor = null;
            // Accepted: the capture now sends.
            ensureCapture(true);
        } else if (packet.shareId == -1) {
            // Refused: the request in flight ends.
            if (state == State.STARTING) {
                askedFor = null;
                if (sharingTo != null) {
                    // A share of ours is still running; only the request ends.
                    state = State.SHARING;
                } else {
                    endLocally(true);
                }
            }
        } else if (packet.shareId == shareId) {
            endLocally(true);
        }
    }

    /** From the client tick — the timeout lives nowhere else. */
    public static void tick() {
        // Measured by wall clock; an unanswered request ends after 5000 ms.
        if (state == State.STARTING && System.currentTimeMillis() - askedAt > START_TIMEOUT_MILLIS) {
            askedFor = null;
            if (sharingTo != null) {
                // A share of ours is still running; only the unanswered request ends.
                state = State.SHARING;
            } else {
                endLocally(true);
            }
            tell(net.minecraft.network.chat.Component.translatable("chat.soundstage.share.no_answer"));
        }
        // Device loss, reported rather than papered over.
        LiveInputCapture c = capture;
        // An ended capture is handled once and then dropped. A null failure means it stopped
        // because it was asked to.
        if (c != null && c.ended()) {
            capture = null;
            String failure = c.failure();
            if (failure != null) {
                // Kept for the open screen, and told in chat if a share was starting or running.
                String name = c.device() == null
                        ? net.minecraft.network.chat.Component.translatable("gui.soundstage.share.default_device").getString()
                        : c.device();
                lastFailure = net.minecraft.network.chat.Component.translatable(failure.equals("open")
                                ? "chat.soundstage.share.device_failed" : "chat.soundstage.share.device_lost", name);
                if (state != State.IDLE) tell(lastFailure);
                // A device that died while sharing ends the share, and the server is told.
                if (state != State.IDLE) {
                    BlockPos at = sharingTo != null ? sharingTo : askedFor;
                    // Releases even a wanted preview, so a dead device is not reopened until
                    // retry() or a new selection.
                    endLocally(false);
                    ClientNetwork.sendToServer(new SpeakerControlC2SPacket(
                            at == null ? BlockPos.ZERO : at,
                            SpeakerControlC2SPacket.Action.SHARE_STOP));
                }
            }
        }
    }

    /** Disconnect: the server's promises end with the connection. */
    public static void shutdown() {
        // Clears everything without telling the server, which ends the share with the connection.
        previewing = false;
        lastFailure = null;
        state = State.IDLE;
        shareId = -1;
        sharingTo = null;
        askedFor = null;
        releaseCapture();
    }

    /**
     * The share ended, for whatever reason arrived first. With {@code keepPreview} and a
     * preview wanted, the capture keeps running without sending; otherwise it is released.
     */
    private static void endLocally(boolean keepPreview) {
        state = State.IDLE;
        shareId = -1;
        sharingTo = null;
        askedFor = null;
        if (keepPreview && previewing) {
            ensureCapture(false);
        } else {
            releaseCapture();
        }
    }

    /**
     * Starts capturing if it is not running already, and sets whether the frames are sent.
     */
    private static void ensureCapture(boolean sending) {
        LiveInputCapture c = capture;
        // A replacement capture reads device() now, so it picks up the current selection.
        if (c == null || c.ended()) capture = new LiveInputCapture(device(), sending);
        else c.setSending(sending);
    }

    private static void releaseCapture() {
        LiveInputCapture c = capture;
        // Cleared before stopping, so level() stops reading the old capture at once.
        capture = null;
        if (c != null) c.stop();
    }

    private static void tell(net.minecraft.network.chat.Component message) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no player, the message is dropped.
        if (minecraft.player != null) {
            minecraft.player.sendSystemMessage(
                    message.copy().withStyle(net.minecraft.ChatFormatting.YELLOW));
        }
    }
}
