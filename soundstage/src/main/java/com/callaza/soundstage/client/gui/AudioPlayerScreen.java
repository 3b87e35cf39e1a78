package com.callaza.soundstage.client.gui;

import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.block.PartyBoxBlockEntity;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.core.TrackTime;
import com.callaza.soundstage.core.video.AudioChoice;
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The shared music player for every Soundstage audio block. Opens as one styled dialog — a title
 * bar, a row of tabs, the active tab's content, and a transport footer.
 *
 * <p>When the addressed block is a {@link ReceiverBlockEntity} all five tabs are shown; otherwise
 * only Now Playing, Queue and Settings. A {@link SpeakerBlockEntity} addresses its linked receiver,
 * while a {@link PartyBoxBlockEntity} addresses its own block. All tabs show live server-synced state
 * ({@link SpeakerMetadataS2CPacket}); queue edits are sent as structured operations (see
 * {@link QueueOpC2SPacket}).
 *
 * <p>The shell owns the chrome (frame, header, tabs, footer), tab selection, the synced metadata
 * fields and the server messages; each tab's content lives in its own {@link ReceiverTab} and only
 * the selected tab is laid out or handed input. Tab widgets are registered through {@link #addTabWidget}.
 */
public class AudioPlayerScreen extends Screen {

    static final Theme THEME = ScreenTheme.THEME;

    static final int WINDOW_WIDTH = 400;
    static final int WINDOW_HEIGHT = 232;
    static final int HEADER_HEIGHT = 24;
    static final int FOOTER_HEIGHT = 22;
    static final int PADDING = 12;
    private static final double CORNER = 5.0;

    /** The tab bar, in display order. */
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

        Component label() {
            return Component.translatable("gui.soundstage.receiver.tab." + key);
        }
    }

    /** The tab reopened when a player block is used again in the same client session. */
    private static Tab lastTab = Tab.NOW_PLAYING;

    final BlockPos pos;

    // Synced state — refreshed by S2C metadata broadcasts
    String trackTitle = "";
    String artist = "";
    boolean playing = false;
    int volume = 50;
    List<String> queue = new ArrayList<>();
    /** Entry ids parallel to {@link #queue}. */
    List<Long> queueIds = new ArrayList<>();

    /**
     * 0 is off, 1 repeats the track, 2 repeats the queue; loopButton reads it this way.
     */
    int loopMode = 0;
    boolean shuffle = false;
    boolean locked = false;
    boolean mediaFolderEnabled = false;
    boolean pictureEnabled = true;
    boolean levelling = false;
    long trackDuration = 0;
    long currentPosition = 0;
    /**
     * Wall-clock milliseconds of the last sync or local seek, the base that position()
     * extrapolates from.
     */
    long lastSyncTime = 0;
    String currentThumbnailUrl = "";
    boolean synced = false;
    AudioChoice.Offer audioOffer;

    /** The last-typed source text, kept across tab switches. */
    String draftSource = "";

    /** The open tab and the lazily-built content behind each header button. */
    private Tab tab;

    private final Map<Tab, ReceiverTab> tabs = new EnumMap<>(Tab.class);

    /** Whether the screen is currently signed up for metadata pushes. */
    private boolean subscribed;

    /** The transport footer's scrolling text line. */
    private final ScrollingText footerLine = new ScrollingText();

    /** Whether the screen was opened on a Party Box. */
    private final boolean partyBox;

    public AudioPlayerScreen(ReceiverBlockEntity sbe) {
        super(Component.translatable("block.soundstage.receiver"));
        this.pos = sbe.getBlockPos();
        this.partyBox = false;
    }

    /**
     * Opens the player for a speaker: a Party Box uses its own block as the player state, while
     * another speaker routes to its receiver when it has one.
     */
    public AudioPlayerScreen(SpeakerBlockEntity sbe) {
        super(Component.translatable(sbe instanceof PartyBoxBlockEntity
                ? "block.soundstage.party_box" : "block.soundstage.receiver"));
        BlockPos receiverPos = sbe.getReceiverPos();
        this.partyBox = sbe instanceof PartyBoxBlockEntity;
        // A Party Box always addresses itself; any other speaker without a receiver falls back to
        // its own position.
        this.pos = !this.partyBox && receiverPos != null ? receiverPos : sbe.getBlockPos();
    }

    /** Whether the addressed block is a Receiver. */
    boolean isReceiver() {
        // With no level loaded this is false, so only the three shared tabs are offered.
        return Minecraft.getInstance().level != null
                && Minecraft.getInstance().level.getBlockEntity(pos) instanceof ReceiverBlockEntity;
    }

    IAudioReceiver receiverBlock() {
        return Minecraft.getInstance().level != null
                && Minecraft.getInstance().level.getBlockEntity(pos) instanceof IAudioReceiver receiver ? receiver : null;
    }

    /** The tab buttons the opened player block shows, in display order. */
    List<Tab> availableTabs() {
        return isReceiver() ? List.of(Tab.values()) : List.of(Tab.NOW_PLAYING, Tab.QUEUE, Tab.SETTINGS);
    }

    /** Brings a tab to the front; switching to the same tab is a no-op, so spurious events are harmless. */
    public void showTab(Tab next) {
        // Clamped before the no-op check, so asking for an unavailable tab while on Now Playing
        // does nothing.
        if (!availableTabs().contains(next)) next = Tab.NOW_PLAYING;
        if (next == tab) return;
        // Must run while tab still names the outgoing tab, since content() looks up the current
        // tab.
        if (tab != null) content().leaving();
        tab = next;
        lastTab = next;
        // Rebuilding reruns init, which lays out only the newly selected tab's content.
        rebuildWidgets();
    }

    Tab tab() {
        return tab;
    }

    private ReceiverTab content() {
        // Built on first use and cached for this screen instance, so a tab keeps its state across
        // switches and rebuilds.
        return tabs.computeIfAbsent(tab, t -> switch (t) {
            case NOW_PLAYING -> new NowPlayingTab(this);
            case QUEUE -> new QueueTab(this);
            case DISPLAYS -> new DisplaysTab(this);
            case SPEAKERS -> new SpeakersTab(this);
            case SETTINGS -> new SettingsTab(this);
        });
    }

    /** The footer strip shows on every tab but Now Playing. */
    boolean hasFooter() {
        return tab != Tab.NOW_PLAYING;
    }

    // --- Init ---

    @Override
    protected void init() {
        super.init();
        UiDropdown.screenInit(this);
        // init also runs on every rebuild and resize; lastTab is consulted only the first time.
        if (tab == null) {
            tab = availableTabs().contains(lastTab) ? lastTab : Tab.NOW_PLAYING;
        } else if (!availableTabs().contains(tab)) {
            tab = Tab.NOW_PLAYING;
        }
        // Guarded so rebuilds and resizes don't ask for a fresh sync; removed clears the flag.
        if (!subscribed) {
            subscribed = true;
            sendControl(SpeakerControlC2SPacket.Action.REQUEST_SYNC, "", 0);
        }
        int x = panelX();
        int y = panelY();

        // The header's tab row, each button sized to its label.
        int tabY = y; int tx = x + 26;
        for (Tab each : availableTabs()) {
            int w = UiButton.widthFor(each.label(), true, 9, 7);
            addRenderableWidget(new UiButton(THEME, tx, tabY, w, HEADER_HEIGHT, UiButton.Look.TAB,
                    () -> showTab(each)).icon(each.icon).iconSize(9).label(each.label())
                    .selected(() -> tab == each));
            tx += w;
        }
        // Close sits 22 px from the right edge; the lock mark is drawn at 36 px, just left of it.
        addRenderableWidget(new UiButton(THEME, x + WINDOW_WIDTH - 22, y + 4, 16, 16, UiButton.Look.ICON,
                this::onClose).icon(UiIcon.CLOSE).iconSize(9)
                .tooltip(Component.translatable("gui.soundstage.receiver.close")));

        if (hasFooter()) {
            int footerY = footerY();
            addRenderableWidget(new UiButton(THEME, x + 6, footerY + 3, 17, 17, UiButton.Look.ICON,
                    () -> sendControl(SpeakerControlC2SPacket.Action.PLAY_PAUSE, "", 0))
                    .icon((Supplier<UiIcon>) () -> playing ? UiIcon.PAUSE : UiIcon.PLAY).iconSize(11)
                    .tooltip((Supplier<Component>) () ->
                            Component.translatable(playing ? "gui.soundstage.player.pause" : "gui.soundstage.player.play")));
            addRenderableWidget(new UiButton(THEME, x + 24, footerY + 3, 17, 17, UiButton.Look.ICON,
                    () -> sendControl(SpeakerControlC2SPacket.Action.SKIP, "", 0))
                    .icon(UiIcon.NEXT).iconSize(11)
                    .tooltip(Component.translatable("gui.soundstage.player.skip")));
        }

        // Body starts under the header; its height already accounts for the footer, which Now
        // Playing lacks.
        content().init(x, y + HEADER_HEIGHT, WINDOW_WIDTH, bodyHeight());
    }

    /** The shuffle toggle for a transport row — shared by every tab that shows one. */
    UiButton shuffleButton(int left, int top, int size) {
        return new UiButton(THEME, left, top, size, size, UiButton.Look.ICON,
                () -> sendControl(SpeakerControlC2SPacket.Action.TOGGLE_SHUFFLE, "", 0))
                .icon(UiIcon.SHUFFLE).iconSize(size * 0.6)
                .selected(() -> shuffle)
                .tooltip((Supplier<Component>) () -> Component.translatable(
                        shuffle ? "gui.soundstage.player.shuffle_on" : "gui.soundstage.player.shuffle_off"));
    }

    /** The loop-mode toggle; its icon, state and tooltip follow the synced {@code loopMode}. */
    UiButton loopButton(int left, int top, int size) {
        return new UiButton(THEME, left, top, size, size, UiButton.Look.ICON,
                () -> sendControl(SpeakerControlC2SPacket.Action.TOGGLE_LOOP, "", 0))
                .icon((Supplier<UiIcon>) () -> loopMode == 1 ? UiIcon.REPEAT_ONE : UiIcon.REPEAT).iconSize(size * 0.6)
                .selected(() -> loopMode != 0)
                .tooltip((Supplier<Component>) () -> Component.translatable("gui.soundstage.player.loop."
                        + (loopMode == 1 ? "track" : loopMode == 2 ? "queue" : "off")));
    }

    /** Registers a widget that belongs to the live tab; it vanishes with that tab on rebuild. */
    @SuppressWarnings("unchecked")
    <T extends AbstractWidget> T addTabWidget(T widget) {
        // Tab widgets are cleared along with all others by rebuildWidgets, so each tab re-adds
        // them from its init.
        return (T) addRenderableWidget(widget);
    }

    /** Lets a tab rebuild the screen's widgets. */
    void rebuild() {
        rebuildWidgets();
    }

    // --- Geometry, centred whatever the GUI scale ---

    int panelX() {
        // Not clamped, so it goes negative when the screen is narrower than 400 px.
        return (width - WINDOW_WIDTH) / 2;
    }

    int panelY() {
        // Keeps the top edge on screen: a height of 200 gives (200 - 232) / 2 = -16, raised to 4.
        return Math.max(4, (height - WINDOW_HEIGHT) / 2);
    }

    int bodyHeight() {
        // 232 - 24 - 22 = 186 with the footer, 208 without.
        return WINDOW_HEIGHT - HEADER_HEIGHT - (hasFooter() ? FOOTER_HEIGHT : 0);
    }

    int footerY() {
        return panelY() + WINDOW_HEIGHT - FOOTER_HEIGHT;
    }

    // --- Server messages ---

    void sendControl(SpeakerControlC2SPacket.Action action, String stringData, int intData) {
        ClientNetwork.sendToServer(
                new SpeakerControlC2SPacket(pos, action, stringData, intData));
    }

    /** Seeks to {@code millis}; rides the control packet's long rather than the int-only slot. */
    void sendSeek(long millis) {
        // The millisecond target travels in the long field; the int slot stays 0.
        ClientNetwork.sendToServer(new SpeakerControlC2SPacket(pos, SpeakerControlC2SPacket.Action.SEEK, "", 0, millis));
        // Reflect the seek immediately, until the server's broadcast confirms it.
        currentPosition = millis;
        // Restarts extrapolation from the new position so the bar doesn't jump back before the
        // broadcast arrives.
        lastSyncTime = System.currentTimeMillis();
    }

    void sendQueueOp(QueueOpC2SPacket.Action action, long entryId, int targetIndex) {
        ClientNetwork.sendToServer(new QueueOpC2SPacket(pos, action, entryId, targetIndex));
    }

    /** Current playback position, extrapolated locally between server broadcasts. */
    long position() {
        // While playing, elapsed time is added: position 10000 synced 2500 ms ago reads 12500.
        // Paused, it stays at 10000.
        long at = currentPosition + (playing ? System.currentTimeMillis() - lastSyncTime : 0);
        // Clamped only when a duration is known; a live stream keeps counting.
        return trackDuration > 0 ? Math.min(at, trackDuration) : at;
    }

    boolean hasTrack() {
        return !trackTitle.isBlank();
    }

    // The synced audio-track offer for the current track, or null.
    public AudioChoice.Offer audioOffer() {
        return audioOffer;
    }

    /** Whether an audio-track choice should be offered at all. */
    boolean offersAudioChoice() {
        return audioOffer != null && audioOffer.shown();
    }

    /** Live when the source reports no duration yet holds an item. */
    boolean isLive() {
        return trackDuration <= 0 && hasTrack();
    }

    /** Position by duration when known, a live timeline otherwise, blank when idle. */
    Component timeText() {
        if (trackDuration > 0) {
            return Component.literal(TrackTime.format(position(), trackDuration)
                    + " / " + TrackTime.format(trackDuration, trackDuration));
        }
        if (hasTrack()) {
            return Component.translatable("gui.soundstage.player.live", TrackTime.format(position()));
        }
        return Component.empty();
    }

    /** Applies a server push and fans the change out to the open tab. */
    public void updateMetadata(SpeakerMetadataS2CPacket packet) {
        // Pushes addressed to other blocks are ignored.
        if (!packet.getPos().equals(pos)) return;
        // Compared before the field is overwritten below, so tabs learn whether the folder toggle
        // flipped.
        boolean folderChanged = packet.isMediaFolderEnabled() != mediaFolderEnabled;
        trackTitle = packet.getTrackTitle();
        artist = packet.getArtist();
        playing = packet.isPlaying();
        volume = packet.getVolume();
        queue = packet.getQueue();
        queueIds = packet.getQueueIds();
        loopMode = packet.getLoopMode();
        shuffle = packet.isShuffle();
        locked = packet.isLocked();
        pictureEnabled = packet.isPictureEnabled();
        levelling = packet.isLevelling();
        mediaFolderEnabled = packet.isMediaFolderEnabled();
        trackDuration = packet.getDuration();
        currentPosition = packet.getPosition();
        // Resets the extrapolation base so position() counts from the packet's position.
        lastSyncTime = System.currentTimeMillis();
        synced = true;
        String newThumb = packet.getThumbnailUrl();
        // A null thumbnail keeps the current art.
        if (newThumb != null) currentThumbnailUrl = newThumb;
        audioOffer = packet.getAudio();
        // Before the first init no tab is chosen, so no content is created here.
        if (tab != null) content().metadataChanged(folderChanged);
    }

    @Override
    public void tick() {
        super.tick();
        if (tab != null) content().tick();
    }

    // --- Background pass ---

    @Override
    public void extractBackground(GuiGraphicsExtractor raw, int mouseX, int mouseY, float partialTick) {
        UiGraphics g = UiGraphics.of(raw);
        g.fill(0, 0, width, height, THEME.backdrop());

        int x = panelX();
        int y = panelY();
        UiScreen.drawFrame(g, THEME, x, y, WINDOW_WIDTH, WINDOW_HEIGHT);

        // The header's accent mark, left of the tab row.
        UiDraw.icon(g, partyBox ? UiIcon.SPEAKER : UiIcon.MUSIC,
                x + 8, y + 6, HEADER_HEIGHT / 2.0, THEME.accent());

        // The lock mark sits left of the close button.
        if (locked) {
            int lockX = x + WINDOW_WIDTH - 36;
            UiDraw.icon(g, UiIcon.LOCK, lockX, y + 7, 10, THEME.warm());
            // Hover box spans lockX - 2 to lockX + 12 across and y + 4 to y + 20 down.
            if (mouseX >= lockX - 2 && mouseX < lockX + 12 && mouseY >= y + 4 && mouseY < y + HEADER_HEIGHT - 4) {
                tooltip(g, Component.translatable("gui.soundstage.receiver.locked_hint"), mouseX, mouseY);
            }
        }

        // Drawn after the frame and header, so tab backgrounds sit above the chrome.
        if (tab != null) content().renderBackground(g, mouseX, mouseY, partialTick);
        if (hasFooter()) renderFooter(g);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor raw, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(raw, mouseX, mouseY, partialTick);
        if (tab != null) content().renderForeground(UiGraphics.of(raw), mouseX, mouseY, partialTick);
        // The open dropdown list is drawn last, above the tab content.
        UiDropdown.drawList(this, UiGraphics.of(raw), mouseX, mouseY);
    }

    /** Transport controls with a thin progress bar, shown on every tab but Now Playing. */
    private void renderFooter(UiGraphics g) {
        int x = panelX();
        int y = footerY();
        // Rounded bottom half, square top meeting the body.
        UiDraw.roundRect(g, x, y, WINDOW_WIDTH, FOOTER_HEIGHT, CORNER, THEME.header());
        // Covers the rounded top corners so the footer meets the body squarely.
        g.fill(x, y, x + WINDOW_WIDTH, y + 5, THEME.header());
        g.fill(x, y, x + WINDOW_WIDTH, y + 1, THEME.border());

        // Mini progress bar
        if (trackDuration > 0) {
            // Capped at 1.0 so extrapolation past the end can't overdraw: 250000 of 200000 ms
            // still fills just the full width.
            double progress = Math.min(1.0, (double) position() / trackDuration);
            UiDraw.roundRect(g, x, y, WINDOW_WIDTH * progress, 1.5, 0.0, THEME.warm());
        }

        // Small artwork
        drawArtwork(g, x + 6 + 26 + 13, y + 3, 16, 16, 2, THEME.header());

        // Current title + time
        Font font = this.font;
        Component time = timeText();
        int timeWidth = font.width(time);
        g.text(font, time, x + WINDOW_WIDTH - PADDING - timeWidth, y + 8, THEME.muted());
        // x + 71: the artwork's 45 offset plus its 16 px width plus a 6 px gap.
        int textX = x + 6 + 26 + 13 + 16 + 6;
        // Leaves a 10 px gap before the right-aligned time text.
        int room = x + WINDOW_WIDTH - PADDING - timeWidth - 10 - textX;
        MutableComponent line = Component.literal(hasTrack() ? trackTitle
                : Component.translatable("gui.soundstage.player.no_track").getString());
        if (hasTrack() && !artist.isBlank()) {
            line.append(Component.literal("  ·  " + artist)
                    .withStyle(s -> s.withColor(THEME.muted() & 0xFFFFFF)));
        }
        // The NUL separator keeps pairs such as "ab" + "c" and "a" + "bc" from forming the same
        // key.
        footerLine.draw(g, font, trackTitle + "\0" + artist, line, textX, y + 8, room,
                hasTrack() ? THEME.text() : THEME.dim());
    }

    /** Draws the current thumbnail centred in the given box, or a music-note placeholder. */
    void drawArtwork(UiGraphics g, double x, double y, double maxWidth, double maxHeight, double radius, int behind) {
        // A non-null result means the thumbnail was drawn; otherwise a placeholder square is
        // centred in the box.
        if (UiDraw.artwork(g, currentThumbnailUrl, x, y, maxWidth, maxHeight, radius, behind) != null) return;
        double size = Math.min(maxWidth, maxHeight);
        double left = x + (maxWidth - size) / 2;
        double top = y + (maxHeight - size) / 2;
        UiDraw.roundRect(g, left, top, size, size, radius, THEME.surface());
        // The note is 45% of the square: 7.2 px in a 16 px footer box.
        UiDraw.iconCentred(g, UiIcon.MUSIC, left + size / 2, top + size / 2, size * 0.45, THEME.dim());
    }

    /** Shows a tooltip at the cursor for the next frame. */
    void tooltip(UiGraphics g, Component text, int mouseX, int mouseY) {
        g.raw().setTooltipForNextFrame(font, text, mouseX, mouseY);
    }

    // --- Input, global concerns first ---

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // An open dropdown list gets the click first.
        if (UiDropdown.clickList(this, event.x(), event.y())) return true;
        // Order matters: an open dropdown list first, then registered widgets (tabs, close,
        // footer, tab widgets), then tab content.
        if (super.mouseClicked(event, doubleClick)) return true;
        return tab != null && content().mouseClicked(event.x(), event.y(), event.button());
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // An open dropdown list gets the scroll first.
        if (UiDropdown.scrollList(this, scrollY)) return true;
        // Unlike clicks, the tab content sees scrolling before the registered widgets.
        if (tab != null && content().mouseScrolled(mouseX, mouseY, scrollY)) return true;
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // An open dropdown list gets the key first.
        if (UiDropdown.keyList(this, event.key())) return true;
        if (tab != null && content().keyPressed(event.key(), event.keycode(), event.modifiers())) return true;
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        // Not a pause screen, so in single player the world, and with it playback and syncing,
        // keeps running while open.
        return false;
    }

    @Override
    public void removed() {
        // A dropdown list must not outlive its owner screen.
        UiDropdown.closeAny();
        super.removed();
        // The open tab is told it is leaving, as on a tab switch.
        if (tab != null) content().leaving();
        // Stops metadata pushes for this block; clearing the flag lets a reopened instance request
        // a fresh sync.
        sendControl(SpeakerControlC2SPacket.Action.CLOSE_SYNC, "", 0);
        subscribed = false;
    }
}
