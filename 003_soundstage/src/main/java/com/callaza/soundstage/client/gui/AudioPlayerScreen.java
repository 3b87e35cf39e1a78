package com.callaza.soundstage.client.gui;

import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.block.PartyBoxBlockEntity;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.core.TrackTime;
import com.callaza.soundstage.network.QueueOpC2SPacket;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;
import com.callaza.soundstage.network.SpeakerMetadataS2CPacket;

import dev.calbevel.armalib.core.ui.Theme;
import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.ui.ScrollingText;
import dev.calbevel.armalib.ui.UiButton;
import dev.calbevel.armalib.ui.UiDraw;
import dev.calbevel.armalib.ui.UiDropdown;
import dev.calbevel.armalib.ui.UiGraphics;
import dev.calbevel.armalib.ui.UiIcon;
import dev.calbevel.armalib.ui.UiScreen;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;
import net.minecraft.class_5250;

/**
 * The client-side player screen: now-playing transport, queue, and settings for a receiver,
 * speaker or party box.
 *
 * <p>A speaker linked to a receiver opens the receiver's console, so every packet is addressed to
 * {@link #pos}, the receiver's position in that case and the block's own position otherwise.</p>
 *
 * <h3>Layout</h3>
 *
 * <pre>
 *   header       tabs · close                                    24 px
 *   tab body     the active tab fills everything between
 *   footer       play · skip · title · artist · time bar          22 px
 * </pre>
 *
 * <p>The footer shows on every tab except "Now Playing". The last open tab is kept statically so
 * the screen reopens where the player left it.</p>
 */
public class AudioPlayerScreen extends class_437 {

    final static Theme THEME = ScreenTheme.THEME;

    static final int WINDOW_WIDTH = 400;
    static final int WINDOW_HEIGHT = 232;
    static final int HEADER_HEIGHT = 24;
    static final int FOOTER_HEIGHT = 22;
    static final int PADDING = 12;
    private static final double CORNER = 5;

    /** The header tabs; a receiver shows all of them, anything else only Now Playing, Queue and Settings. */
    public enum Tab {
        NOW_PLAYING("now_playing", UiIcon.PLAY),
        QUEUE("queue", UiIcon.QUEUE),
        DISPLAYS("displays", UiIcon.DISPLAY),
        SPEAKERS("speakers", UiIcon.SPEAKER),
        SETTINGS("settings", UiIcon.SETTINGS);

        final String key;
        final UiIcon icon;

        Tab(String key, UiIcon icon) {
            this.key = key;
            this.icon = icon;
        }

        class_2561 label() {
            return class_2561.method_43471("gui.soundstage.receiver.tab." + key);
        }
    }

    /** Static so it survives the screen reopening. */
    private static Tab lastTab = Tab.NOW_PLAYING;

    final class_2338 pos;
    /** Whether the screen was opened on a party box; picks the header glyph. */
    private final boolean partyBox;

    // ── Live state, refreshed in place by updateMetadata ─────────────────────
    String trackTitle = "";
    String artist = "";
    boolean playing = false;
    int volume = 50;
    List<String> queue = new ArrayList<>();
    List<Long> queueIds = new ArrayList<>();
    int loopMode = 0; // 0 off, 1 track, 2 queue
    boolean shuffle = false;
    boolean locked = false;
    boolean mediaFolderEnabled = false;
    boolean pictureEnabled = true;
    boolean levelling = false;
    long trackDuration = 0;
    long currentPosition = 0;
    long lastSyncTime = 0;
    String currentThumbnailUrl = "";
    boolean synced = false;
    /** Source text being entered, kept on the screen so it survives a rebuild. */
    String draftSource = "";

    private Tab tab;
    private final Map<Tab, ReceiverTab> tabs = new EnumMap<>(Tab.class);
    private boolean subscribed;

    /** The footer title, scrolled when the track name does not fit the bar. */
    private final ScrollingText footerLine = new ScrollingText();

    public AudioPlayerScreen(ReceiverBlockEntity sbe) {
        super(class_2561.method_43471("block.soundstage.receiver"));
        this.pos = sbe.method_11016();
        this.partyBox = false;
    }

    public AudioPlayerScreen(SpeakerBlockEntity sbe) {
        super(class_2561.method_43471(sbe instanceof PartyBoxBlockEntity
                ? "block.soundstage.party_box" : "block.soundstage.receiver"));
        class_2338 receiverPos = sbe.getReceiverPos();
        this.partyBox = sbe instanceof PartyBoxBlockEntity;
        this.pos = partyBox || receiverPos == null ? sbe.method_11016() : receiverPos;
    }

    // ── What this screen is talking to ───────────────────────────────────────

    boolean isReceiver() {
        return class_310.method_1551().field_1687 != null
                && class_310.method_1551().field_1687.method_8321(pos) instanceof ReceiverBlockEntity;
    }

    /** Null when the block at {@link #pos} is not an audio receiver. */
    IAudioReceiver receiverBlock() {
        return class_310.method_1551().field_1687 != null
                && class_310.method_1551().field_1687.method_8321(pos) instanceof IAudioReceiver receiver
                ? receiver : null;
    }

    List<Tab> availableTabs() {
        return isReceiver() ? List.of(Tab.values()) : List.of(Tab.NOW_PLAYING, Tab.QUEUE, Tab.SETTINGS);
    }

    public void showTab(Tab next) {
        if (!availableTabs().contains(next)) next = Tab.NOW_PLAYING;
        if (next == tab) return;
        if (tab != null) content().leaving();
        tab = next;
        lastTab = next;
        method_41843();
    }

    Tab tab() {
        return tab;
    }

    private ReceiverTab content() {
        return tabs.computeIfAbsent(tab, t -> switch (t) {
            case NOW_PLAYING -> new NowPlayingTab(this);
            case QUEUE -> new QueueTab(this);
            case DISPLAYS -> new DisplaysTab(this);
            case SPEAKERS -> new SpeakersTab(this);
            case SETTINGS -> new SettingsTab(this);
        });
    }

    boolean hasFooter() {
        return tab != Tab.NOW_PLAYING;
    }

    // ── Init ─────────────────────────────────────────────────────────────────

    @Override
    protected void method_25426() {
        super.method_25426();
        UiDropdown.screenInit(this);

        if (tab == null) tab = availableTabs().contains(lastTab) ? lastTab : Tab.NOW_PLAYING;
        else if (!availableTabs().contains(tab)) tab = Tab.NOW_PLAYING;

        // The subscription flag survives rebuilds: exactly one REQUEST_SYNC per open.
        if (!subscribed) {
            subscribed = true;
            sendControl(SpeakerControlC2SPacket.Action.REQUEST_SYNC, "", 0);
        }

        int x = panelX();
        int y = panelY();

        // Header tabs, left aligned.
        int tabX = x + PADDING + 14;
        for (Tab each : availableTabs()) {
            int w = UiButton.widthFor(each.label(), true, 9, 7);
            addTabWidget(new UiButton(THEME, tabX, y, w, HEADER_HEIGHT, UiButton.Look.TAB, () -> showTab(each))
                    .icon(each.icon).iconSize(9).label(each.label()).selected(() -> tab == each));
            tabX += w;
        }

        // Close button, top right.
        addTabWidget(new UiButton(THEME, x + WINDOW_WIDTH - 22, y + 4, 16, 16,
                UiButton.Look.ICON, this::method_25419)
                .icon(UiIcon.CLOSE).iconSize(9)
                .tooltip(class_2561.method_43471("gui.soundstage.receiver.close")));

        // Footer transport; Now Playing has no footer.
        if (hasFooter()) {
            int footerY = footerY();
            addTabWidget(new UiButton(THEME, x + PADDING / 2, footerY + 3, 17, 17, UiButton.Look.ICON,
                    () -> sendControl(SpeakerControlC2SPacket.Action.PLAY_PAUSE, "", 0))
                    .icon((Supplier<UiIcon>) () -> playing ? UiIcon.PAUSE : UiIcon.PLAY)
                    .iconSize(11)
                    .tooltip((Supplier<class_2561>) () ->
                            class_2561.method_43471(playing ? "gui.soundstage.player.pause" : "gui.soundstage.player.play")));
            addTabWidget(new UiButton(THEME, x + PADDING / 2 + 18, footerY + 3, 17, 17, UiButton.Look.ICON,
                    () -> sendControl(SpeakerControlC2SPacket.Action.SKIP, "", 0))
                    .icon(UiIcon.NEXT).iconSize(11)
                    .tooltip(class_2561.method_43471("gui.soundstage.player.skip")));
        }

        content().init(x, y + HEADER_HEIGHT, WINDOW_WIDTH, bodyHeight());
    }

    /** Shuffle toggle, highlighted while shuffle is on. */
    UiButton shuffleButton(int left, int top, int size) {
        return new UiButton(THEME, left, top, size, size, UiButton.Look.ICON,
                () -> sendControl(SpeakerControlC2SPacket.Action.TOGGLE_SHUFFLE, "", 0))
                .icon(UiIcon.SHUFFLE).iconSize(size * 0.6)
                .selected(() -> shuffle)
                .tooltip((Supplier<class_2561>) () ->
                        class_2561.method_43471(shuffle ? "gui.soundstage.player.shuffle_on" : "gui.soundstage.player.shuffle_off"));
    }

    /** Loop toggle, cycling off, track and queue; highlighted unless off. */
    UiButton loopButton(int left, int top, int size) {
        return new UiButton(THEME, left, top, size, size, UiButton.Look.ICON,
                () -> sendControl(SpeakerControlC2SPacket.Action.TOGGLE_LOOP, "", 0))
                .icon((Supplier<UiIcon>) () -> loopMode == 1 ? UiIcon.REPEAT_ONE : UiIcon.REPEAT)
                .iconSize(size * 0.6)
                .selected(() -> loopMode != 0)
                .tooltip((Supplier<class_2561>) () -> class_2561.method_43471(
                        "gui.soundstage.player.loop." + (loopMode == 1 ? "track" : loopMode == 2 ? "queue" : "off")));
    }

    <T extends class_339> T addTabWidget(T widget) {
        return method_37063(widget);
    }

    void rebuild() {
        method_41843();
    }

    int panelX() {
        return (field_22789 - WINDOW_WIDTH) / 2;
    }

    int panelY() {
        return Math.max(4, (field_22790 - WINDOW_HEIGHT) / 2);
    }

    int bodyHeight() {
        return WINDOW_HEIGHT - HEADER_HEIGHT - (hasFooter() ? FOOTER_HEIGHT : 0);
    }

    int footerY() {
        return panelY() + WINDOW_HEIGHT - FOOTER_HEIGHT;
    }

    // ── Server interaction ───────────────────────────────────────────────────

    void sendControl(SpeakerControlC2SPacket.Action action, String stringData, int intData) {
        ClientNetwork.sendToServer(new SpeakerControlC2SPacket(pos, action, stringData, intData));
    }

    void sendSeek(long millis) {
        ClientNetwork.sendToServer(new SpeakerControlC2SPacket(
                pos, SpeakerControlC2SPacket.Action.SEEK, "", 0, millis));
        currentPosition = millis;
        lastSyncTime = System.currentTimeMillis();
    }

    void sendQueueOp(QueueOpC2SPacket.Action action, long entryId, int targetIndex) {
        ClientNetwork.sendToServer(new QueueOpC2SPacket(pos, action, entryId, targetIndex));
    }

    /** Client-interpolated playback position, so the time bar does not stall between updates. */
    long position() {
        long at = currentPosition + (playing ? System.currentTimeMillis() - lastSyncTime : 0);
        return trackDuration > 0 ? Math.min(at, trackDuration) : at;
    }

    boolean hasTrack() {
        return !trackTitle.isBlank();
    }

    boolean isLive() {
        return trackDuration <= 0 && hasTrack();
    }

    class_2561 timeText() {
        if (trackDuration > 0) {
            return class_2561.method_43470(TrackTime.format(position(), trackDuration) + " / "
                    + TrackTime.format(trackDuration, trackDuration));
        }
        if (hasTrack()) {
            return class_2561.method_43469("gui.soundstage.player.live", TrackTime.format(position()));
        }
        return class_2561.method_43473();
    }

    // ── Metadata in ──────────────────────────────────────────────────────────

    /** Applies a {@link SpeakerMetadataS2CPacket} addressed to this screen's position. */
    public void updateMetadata(SpeakerMetadataS2CPacket packet) {
        if (!packet.getPos().equals(pos)) return;
        boolean folderChanged = packet.isMediaFolderEnabled() != mediaFolderEnabled;
        this.trackTitle = packet.getTrackTitle();
        this.artist = packet.getArtist();
        this.playing = packet.isPlaying();
        this.volume = packet.getVolume();
        this.queue = packet.getQueue();
        this.queueIds = packet.getQueueIds();
        this.loopMode = packet.getLoopMode();
        this.shuffle = packet.isShuffle();
        this.locked = packet.isLocked();
        this.pictureEnabled = packet.isPictureEnabled();
        this.levelling = packet.isLevelling();
        this.mediaFolderEnabled = packet.isMediaFolderEnabled();
        this.trackDuration = packet.getDuration();
        this.currentPosition = packet.getPosition();
        this.lastSyncTime = System.currentTimeMillis();
        this.synced = true;
        // A null thumbnail URL leaves the cached artwork in place; an empty one clears it.
        String newThumb = packet.getThumbnailUrl();
        if (newThumb != null) this.currentThumbnailUrl = newThumb;
        if (tab != null) content().metadataChanged(folderChanged);
    }

    // ── Per-frame ────────────────────────────────────────────────────────────

    @Override
    public void method_25393() {
        super.method_25393();
        if (tab != null) content().tick();
    }

    // ── Render ───────────────────────────────────────────────────────────────

    @Override
    public void method_25420(class_332 raw, int mouseX, int mouseY, float partialTick) {
        UiGraphics g = UiGraphics.of(raw);

        // One backdrop for the whole frame.
        g.fill(0, 0, field_22789, field_22790, THEME.backdrop());

        int x = panelX();
        int y = panelY();
        UiScreen.drawFrame(g, THEME, x, y, WINDOW_WIDTH, WINDOW_HEIGHT);

        // Header glyph for the device.
        UiDraw.icon(g, partyBox ? UiIcon.SPEAKER : UiIcon.MUSIC,
                x + 8, y + 6, 12, THEME.accent());
        // The lock indicator; hovering it shows a hint.
        if (locked) {
            int lockX = x + WINDOW_WIDTH - PADDING - 24;
            UiDraw.icon(g, UiIcon.LOCK, lockX, y + 7, 10, THEME.warm());
            if (mouseX >= lockX - 2 && mouseX < lockX + 12 && mouseY >= y + 4 && mouseY < y + 20) {
                tooltip(g, class_2561.method_43471("gui.soundstage.receiver.locked_hint"), mouseX, mouseY);
            }
        }

        if (tab != null) content().renderBackground(g, mouseX, mouseY, partialTick);

        if (hasFooter()) renderFooter(g);
    }

    @Override
    public void method_25394(class_332 raw, int mouseX, int mouseY, float partialTick) {
        super.method_25394(raw, mouseX, mouseY, partialTick);
        if (tab != null) content().renderForeground(UiGraphics.of(raw), mouseX, mouseY, partialTick);

        // The dropdown list last, over every other widget.
        if (!dropdownUnfed()) UiDropdown.drawList(this, UiGraphics.of(raw), mouseX, mouseY);
    }

    /** Staging switch that, when set, keeps dropdown lists from being drawn or taking input. */
    private static boolean dropdownUnfed() {
        return RigStaging.fault("tab-dropdown-unfed");
    }

    private void renderFooter(UiGraphics g) {
        int x = panelX();
        int y = footerY();
        int right = x + WINDOW_WIDTH;

        // Footer panel with squared top corners and a border line along its top edge.
        UiDraw.roundRect(g, x, y, WINDOW_WIDTH, FOOTER_HEIGHT, CORNER, THEME.header());
        g.fill(x, y, right, y + (int) CORNER, THEME.header());
        g.fill(x, y, right, y + 1, THEME.border());

        // Progress as a thin warm line over the top edge.
        if (trackDuration > 0) {
            double progress = Math.min(1.0, (double) position() / trackDuration);
            UiDraw.roundRect(g, x, y, WINDOW_WIDTH * progress, 1.5, 0, THEME.warm());
        }

        // Artwork, so the bar reads as the thing that is playing.
        int artSize = 16;
        drawArtwork(g, x + PADDING + 33, y + (FOOTER_HEIGHT - artSize) / 2, artSize, artSize, 2, THEME.header());

        class_327 font = field_22793;

        // Time, right.
        class_2561 time = timeText();
        int timeWidth = font.method_27525(time);
        g.text(font, time, right - PADDING - timeWidth, y + 8, THEME.muted());

        // Title + artist in what remains, scrolling when the name does not fit.
        int textX = x + PADDING + 55;
        int room = right - PADDING - timeWidth - 10 - textX;
        class_5250 line = class_2561.method_43470(hasTrack() ? trackTitle
                : class_2561.method_43471("gui.soundstage.player.no_track").getString());
        if (hasTrack() && !artist.isBlank()) {
            line.method_10852(class_2561.method_43470("  \u00B7  " + artist)
                    .method_27694(style -> style.method_36139(THEME.muted() & 0xFFFFFF)));
        }
        int textColor = hasTrack() ? THEME.text() : THEME.dim();
        // Title and artist together key the scroll state.
        footerLine.draw(g, font, trackTitle + "\u0000" + artist, line, textX, y + 8, room, textColor);
    }

    /**
     * Draws the current artwork when it is available, otherwise a placeholder tile with a note.
     *
     * @param behind panel colour this region floats on — what the rounded corners are cut to
     */
    void drawArtwork(UiGraphics g, double x, double y, double maxWidth, double maxHeight,
                     double radius, int behind) {
        if (UiDraw.artwork(g, currentThumbnailUrl, x, y, maxWidth, maxHeight, radius, behind) != null) {
            return;
        }
        // Placeholder square centred where the artwork would be.
        double size = Math.min(maxWidth, maxHeight);
        double left = x + (maxWidth - size) / 2;
        double top = y + (maxHeight - size) / 2;
        UiDraw.roundRect(g, left, top, size, size, radius, THEME.surface());
        UiDraw.iconCentred(g, UiIcon.MUSIC, left + size / 2, top + size / 2, size * 0.45, THEME.dim());
    }

    /** Queues a vanilla tooltip for this frame. */
    void tooltip(UiGraphics g, class_2561 text, int mouseX, int mouseY) {
        g.raw().method_51438(field_22793, text, mouseX, mouseY);
    }

    // ── Input ────────────────────────────────────────────────────────────────

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // An open dropdown list gets each click before anything beneath it.
        if (!dropdownUnfed() && UiDropdown.clickList(this, event.comp_4798(), event.comp_4799())) return true;
        if (super.method_25402(event, doubleClick)) return true;
        return tab != null && content().mouseClicked(event.comp_4798(), event.comp_4799(), event.method_74245());
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // An open dropdown list takes the wheel before the tab behind it.
        if (!dropdownUnfed() && UiDropdown.scrollList(this, scrollY)) return true;
        if (tab != null && content().mouseScrolled(mouseX, mouseY, scrollY)) return true;
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // Dropdown first, then the tab, then the widget stack.
        if (!dropdownUnfed() && UiDropdown.keyList(this, event.comp_4795())) return true;
        if (tab != null && content().keyPressed(event.comp_4795(), event.comp_4796(), event.comp_4797())) return true;
        return super.method_25404(event);
    }

    @Override
    public void method_25432() {
        UiDropdown.closeAny();
        super.method_25432();
        if (tab != null) content().leaving();
        sendControl(SpeakerControlC2SPacket.Action.CLOSE_SYNC, "", 0);
        this.subscribed = false;
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
