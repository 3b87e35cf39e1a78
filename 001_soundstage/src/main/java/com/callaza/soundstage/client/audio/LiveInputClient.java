package com.callaza.soundstage.client.audio;

import com.callaza.soundstage.config.SoundstageAppearance;
import com.callaza.soundstage.core.OpusCodec;
import com.callaza.soundstage.network.LiveInputStateS2CPacket;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;

import dev.calbevel.armalib.platform.client.ClientNetwork;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * The client's half of live sharing: one capture device, the speaker being
 * shared to, and the request that asks the server for it.
 */
public final class LiveInputClient {

    public enum State {
        IDLE,
        STARTING,
        SHARING
    }

    /** How long a request may stand with no answer before it is forgotten. */
    private static final long START_TIMEOUT_MILLIS = 5000L;

    private static State state = State.IDLE;
    /** The block whose speaker we are pouring into. */
    private static BlockPos sharingTo;
    /**
     * -1 means no share; the server also uses -1 to refuse a request.
     */
    private static long shareId = -1L;

    /** A request in flight, and when we made it. */
    private static BlockPos askedFor;
    private static long askedAt;

    private static LiveInputCapture capture;
    /** Whether the settings panel is open and wants a meter. */
    private static boolean previewing;
    /** Why the last capture ended badly, kept so the panel can say so. */
    private static Component lastFailure;

    private LiveInputClient() {}

    public static State state() {
        return state;
    }

    /** The block whose speaker is being talked into, or null. */
    public static BlockPos target() {
        return state == State.STARTING ? askedFor : sharingTo;
    }

    public static boolean isSharingTo(final BlockPos pos) {
        return sharingTo != null && sharingTo.equals(pos);
    }

    /** The device to listen to, or null for the default input. */
    public static String device() {
        final String chosen = SoundstageAppearance.shareDevice();
        // An empty setting means the default input, just as null does.
        return chosen == null || chosen.isEmpty() ? null : chosen;
    }

    public static float level() {
        final LiveInputCapture c = capture;
        return c == null ? 0.0F : c.level();
    }

    public static Component lastFailure() {
        return lastFailure;
    }

    /** Ask the server whether it will carry us. */
    public static void requestStart(final BlockPos pos) {
        if (!OpusCodec.available()) {
            tell(Component.translatable("chat.soundstage.audio_unavailable"));
            return;
        }

        state = State.STARTING;
        askedFor = pos.immutable();
        askedAt = System.currentTimeMillis();
        lastFailure = null;
        // While a share is running it keeps sending; otherwise the device opens silent until the
        // server agrees.
        ensureCapture(sharingTo != null);

        ClientNetwork.sendToServer(new SpeakerControlC2SPacket(pos, SpeakerControlC2SPacket.Action.SHARE_START));
    }

    public static void requestStop() {
        if (state == State.IDLE) return;
        final BlockPos at = sharingTo != null ? sharingTo : askedFor;
        // Reset locally first, so the stop is sent even though the state is already idle.
        endLocally(true);
        // With no known block, BlockPos.ZERO stands in as the position.
        ClientNetwork.sendToServer(new SpeakerControlC2SPacket(at == null ? BlockPos.ZERO : at, SpeakerControlC2SPacket.Action.SHARE_STOP));
    }

    /** Switch device, keeping any sharing already underway. */
    public static void selectDevice(final String device) {
        SoundstageAppearance.setShareDevice(device);
        lastFailure = null;
        releaseCapture();
        // Reopened only if the panel or a running share needs it.
        if (previewing || sharingTo != null) ensureCapture(sharingTo != null);
    }

    public static void setPreviewing(final boolean previewing) {
        if (previewing == LiveInputClient.previewing) return;
        LiveInputClient.previewing = previewing;
        if (previewing) {
            lastFailure = null;
            ensureCapture(sharingTo != null);
        } else if (state == State.IDLE) {
            releaseCapture();
        }
    }

    /** Try the device again after it failed. */
    public static void retry() {
        lastFailure = null;
        if (previewing || sharingTo != null) ensureCapture(sharingTo != null);
    }

    public static void onServerState(final LiveInputStateS2CPacket packet) {
        if (packet.sharing) {
            state = State.SHARING;
            sharingTo = packet.pos;
            shareId = packet.shareId;
            askedFor = null;
            // Start sending, opening the device if it is not already open.
            ensureCapture(true);
        } else if (packet.shareId == -1L) {
            // A refused request.
            if (state == State.STARTING) {
                askedFor = null;
                if (sharingTo != null) state = State.SHARING; // the share already running stands
                else endLocally(true);
            }
        } else if (packet.shareId == shareId) {
            // Our own share, ended by the server.
            endLocally(true);
        }
    }

    /**
     * Gives up on a request left unanswered and reports a capture that ended on
     * its own.
     */
    public static void tick() {
        if (state == State.STARTING && System.currentTimeMillis() - askedAt > START_TIMEOUT_MILLIS) {
            askedFor = null;
            if (sharingTo != null) state = State.SHARING;
            else endLocally(true);
            tell(Component.translatable("chat.soundstage.share.no_answer"));
        }

        final LiveInputCapture c = capture;
        // An ended capture is dropped, so the next ensureCapture opens a fresh one.
        if (c != null && c.ended()) {
            capture = null;
            final String why = c.failure();
            if (why != null) {
                // Name the device, so the player knows which input failed.
                final String name = c.device() == null ? Component.translatable("gui.soundstage.share.default_device").getString() : c.device();
                lastFailure = Component.translatable(why.equals("open") ? "chat.soundstage.share.device_failed" : "chat.soundstage.share.device_lost", name);
                // In preview only, the failure is kept for the panel and not sent to chat.
                if (state != State.IDLE) tell(lastFailure);
                if (state != State.IDLE) {
                    final BlockPos at = sharingTo != null ? sharingTo : askedFor;
                    // No preview restart here, so a failing device is not reopened on every tick;
                    // retry() does that.
                    endLocally(false);
                    ClientNetwork.sendToServer(new SpeakerControlC2SPacket(at == null ? BlockPos.ZERO : at, SpeakerControlC2SPacket.Action.SHARE_STOP));
                }
            }
        }
    }

    /** Ends everything, the preview included, and closes the device. */
    public static void shutdown() {
        previewing = false;
        lastFailure = null;
        state = State.IDLE;
        shareId = -1L;
        sharingTo = null;
        askedFor = null;
        releaseCapture();
    }

    private static void endLocally(final boolean keepPreview) {
        state = State.IDLE;
        shareId = -1L;
        sharingTo = null;
        askedFor = null;
        if (keepPreview && previewing) {
            // Stopping is not the same as closing the panel.
            ensureCapture(false);
        } else {
            releaseCapture();
        }
    }

    private static void ensureCapture(final boolean send) {
        final LiveInputCapture c = capture;
        // A live capture is reused and only its sending switched; an ended one is replaced.
        if (c != null && !c.ended()) {
            c.setSending(send);
        } else {
            capture = new LiveInputCapture(device(), send);
        }
    }

    private static void releaseCapture() {
        final LiveInputCapture c = capture;
        // Cleared before stop(), which does not wait for the thread, so level() reads 0 at once.
        capture = null;
        if (c != null) c.stop();
    }

    private static void tell(final Component message) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) mc.player.sendSystemMessage(message.copy().withStyle(ChatFormatting.YELLOW));
    }
}
