/*
 * Lays out one mod's config specs as a flat list of headings and setting rows, built once in the
 * constructor, and on each build creates live widgets only for the window of rows that starts at
 * scroll. Every widget reports edits through change, which keeps them in pending; text fields that
 * fail to parse go into unparsable, which disables Save. save copies pending values into their
 * settings and then saves each spec it touched, while resetAll routes each default through the
 * same change path. drawContent paints labels, markers, the scrollbar and the footer under the
 * widgets; drawOver frames the text fields, and the mouse wheel moves scroll and rebuilds.
 */
package dev.calbevel.armalib.config.client;

import dev.calbevel.armalib.config.ArmaConfig;
import dev.calbevel.armalib.config.Configs;
import dev.calbevel.armalib.core.config.BooleanSetting;
import dev.calbevel.armalib.core.config.ConfigSpec;
import dev.calbevel.armalib.core.config.DoubleSetting;
import dev.calbevel.armalib.core.config.EnumSetting;
import dev.calbevel.armalib.core.config.IntSetting;
import dev.calbevel.armalib.core.config.Scope;
import dev.calbevel.armalib.core.config.Setting;
import dev.calbevel.armalib.core.config.StringListSetting;
import dev.calbevel.armalib.core.config.StringSetting;
import dev.calbevel.armalib.core.ui.Theme;
import dev.calbevel.armalib.ui.UiButton;
import dev.calbevel.armalib.ui.UiGraphics;
import dev.calbevel.armalib.ui.UiIcon;
import dev.calbevel.armalib.ui.UiScreen;
import dev.calbevel.armalib.ui.UiSegmented;
import dev.calbevel.armalib.ui.UiSlider;
import dev.calbevel.armalib.ui.UiSwitch;
import dev.calbevel.armalib.ui.UiText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.components.Tooltip;

/**
 * The settings screen for one mod's config specs, built on armalib's own UI
 * kit. Edits are held until saved; only the rows that fit are live widgets,
 * and the mouse wheel scrolls the list.
 */
public final class ConfigScreen extends UiScreen {

    /**
     * Height in pixels of every row, heading or entry; layout, the visible-row count and the
     * scrollbar all divide by it.
     */
    private static final int ROW = 22;
    /**
     * Height kept free at the bottom of the panel for the rule, the status note and the two
     * buttons.
     */
    private static final int FOOTER = 30;
    /**
     * Width of the control column at the right edge; labels get the rest of the line.
     */
    private static final int CONTROL_WIDTH = 130;

    private final String modId;
    private final List<Row> rows = new ArrayList<>();
    /** Edits not yet saved, by setting. */
    private final Map<Setting<?>, Object> pending = new IdentityHashMap<>();
    /** Fields whose text does not parse — saving is refused while non-empty. */
    private final Set<Setting<?>> unparsable = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Refilled on every build with the settings whose rows fall inside the scroll window.
     */
    private final List<Setting<?>> shown = new ArrayList<>();
    /**
     * Index of the first row drawn; build and mouseScrolled clamp it to the range 0 to rows.size()
     * minus visibleRows().
     */
    private int scroll;
    /**
     * Footer message drawn in the danger colour, set by a parse problem or a failed save and
     * cleared by the next accepted edit.
     */
    private Component status;

    /**
     * A heading takes up a row slot but never gets a widget; only an entry does.
     */
    private sealed interface Row permits Heading, Entry {
    }

    private record Heading(Component label) implements Row {
    }

    private record Entry(Setting<?> setting, Component label, Component tooltip) implements Row {
    }

    /**
     * Headings are emitted only where a setting's parent path first diverges from the previous
     * setting's, so settings sharing a section sit under one set of headings.
     */
    ConfigScreen(String modId, Theme theme, Screen parent) {
        super(Component.translatable("armalib_config.title", ConfigScreens.modName(modId)),
                UiIcon.SETTINGS, theme, parent, 340, 280);
        this.modId = modId;
        List<ConfigSpec> specs = Configs.specs(modId);
        for (ConfigSpec spec : specs) {
            if (specs.size() > 1) {
                rows.add(new Heading(Component.translatable(
                        "armalib_config.scope." + spec.scope().name().toLowerCase(Locale.ROOT))
                        .append(" · " + spec.name())));
            }
            // Restarts at the root for each spec, so every spec's sections get their own headings.
            List<String> section = List.of();
            for (Setting<?> setting : spec.settings()) {
                List<String> within = setting.path().subList(0, setting.path().size() - 1);
                if (!within.equals(section)) {
                    for (int depth = 0; depth < within.size(); depth++) {
                        // A heading is added at every depth from the first point of divergence
                        // down: going from section [a, b] to [a, c, d] adds [a, c] and [a, c, d]
                        // but not [a]; moving back up to [a] adds nothing.
                        if (depth >= section.size() || !section.subList(0, depth + 1).equals(within.subList(0, depth + 1))) {
                            List<String> path = within.subList(0, depth + 1);
                            rows.add(new Heading(label(spec, path)));
                        }
                    }
                    section = within;
                }
                rows.add(new Entry(setting, label(spec, setting.path()), tooltip(spec, setting)));
            }
        }
    }

    /** Every setting on this screen, in layout order. */
    public List<Setting<?>> settings() {
        List<Setting<?>> out = new ArrayList<>();
        for (Row row : rows) {
            if (row instanceof Entry e) out.add(e.setting);
        }
        return out;
    }

    /** The settings that currently have a widget on screen. */
    public List<Setting<?>> shownSettings() {
        return List.copyOf(shown);
    }

    public String modId() {
        return modId;
    }

    /**
     * Two pixels above the kit's body area, so the first row's text lines up with the rest.
     */
    private int bodyTop() {
        return bodyY() - 2;
    }

    private int bodyBottom() {
        return panelY() + panelH() - FOOTER;
    }

    /**
     * At least one, so a panel too short for any whole row still shows a row and the scroll
     * arithmetic never divides by zero.
     */
    private int visibleRows() {
        return Math.max(1, (bodyBottom() - bodyTop()) / ROW);
    }

    @Override
    protected void build() {
        shown.clear();
        // Clamped here as well as on scroll, because a rebuild after a resize can change
        // visibleRows(); with 30 rows and 10 visible, scroll ends up between 0 and 20.
        scroll = Math.max(0, Math.min(scroll, rows.size() - visibleRows()));
        int y = bodyTop();
        int controlX = right() - CONTROL_WIDTH;
        for (int i = scroll; i < rows.size() && i < scroll + visibleRows(); i++) {
            if (rows.get(i) instanceof Entry entry) {
                AbstractWidget widget = control(entry.setting, controlX, y + 3, CONTROL_WIDTH);
                widget.setTooltip(Tooltip.create(entry.tooltip));
                // A locked row still gets its widget so the value is visible; it just cannot be
                // operated.
                if (locked(entry.setting)) widget.active = false;
                addRenderableWidget(widget);
                shown.add(entry.setting);
            }
            y += ROW;
        }
        // Buttons sit 7 pixels below the footer rule, right-aligned with Save on the edge and
        // Reset 6 pixels to its left.
        int buttonY = panelY() + panelH() - FOOTER + 7;
        Component save = Component.translatable("armalib_config.save");
        // The button measures its own width.
        int saveWidth = UiButton.widthFor(save, false, 0, 10);
        // The enabled state is a supplier, so the button greys out as soon as any field stops
        // parsing, without a rebuild.
        addRenderableWidget(new UiButton(theme, right() - saveWidth, buttonY, saveWidth, 16, UiButton.Look.PRIMARY, this::save)
                .label(save)
                .enabled(() -> unparsable.isEmpty()));
        Component reset = Component.translatable("armalib_config.reset");
        int resetWidth = UiButton.widthFor(reset, true, 9, 8);
        addRenderableWidget(new UiButton(theme, right() - saveWidth - 6 - resetWidth, buttonY, resetWidth, 16, UiButton.Look.PILL, this::resetAll)
                .icon(UiIcon.RESET).iconSize(9.0)
                .label(reset)
                .tooltip(Component.translatable("armalib_config.reset.tooltip")));
    }

    /**
     * Secrets, and SERVER settings while on a remote server, are read-only
     * here.
     */
    private static boolean locked(Setting<?> setting) {
        // Checked again in change and save, so a locked setting cannot be altered even if an edit
        // reaches it.
        return setting.isSecret()
                || setting.spec().scope() == Scope.SERVER && ConfigClientSync.onRemoteServer();
    }

    @SuppressWarnings("unchecked")
    private <T> T value(Setting<T> setting) {
        // An edit waiting in pending wins; otherwise the setting's own current value is shown.
        Object held = pending.get(setting);
        return held != null ? (T) held : setting.get();
    }

    private <T> void change(Setting<T> setting, T value) {
        if (locked(setting)) return;
        // Comparing with the stored local value means editing a setting back to it drops the
        // pending entry, which also removes the unsaved dot.
        if (value.equals(setting.local())) {
            pending.remove(setting);
        } else {
            pending.put(setting, value);
        }
        status = null;
    }

    private AbstractWidget control(Setting<?> raw, int x, int y, int width) {
        if (raw instanceof BooleanSetting s) {
            return new UiSwitch(theme, x + width - 24, y + 1, Component.literal(s.key()),
                    () -> value(s), () -> change(s, !value(s)));
        }
        // The long cast keeps the range from overflowing: a setting spanning the whole int range
        // gives 4294967295, which fails the test and falls through to a text field.
        if (raw instanceof IntSetting s && (long) s.max() - s.min() <= 1_000L) {
            return new UiSlider(theme, x, y, width, 14, value(s), s.min(), s.max(), 1,
                    v -> Component.literal(Integer.toString((int) Math.round(v))),
                    v -> change(s, (int) Math.round(v)));
        }
        // The step is a hundredth of the range, so a 0 to 5 setting moves in steps of 0.05.
        if (raw instanceof DoubleSetting s && s.max() - s.min() <= 1_000_000) {
            return new UiSlider(theme, x, y, width, 14, value(s), s.min(), s.max(), (s.max() - s.min()) / 100.0,
                    v -> Component.literal(s.format(v)),
                    v -> change(s, clean(v)));
        }
        if (raw instanceof EnumSetting<?> s) {
            // Labels come from the setting's own format of each constant, and choice parses them
            // back to find the values.
            return choice(s, x, y, width, s.values().stream().map(v -> s.format(cast(v))).toList());
        }
        // Free strings with no allowed list fall through to the text field.
        if (raw instanceof StringSetting s && !s.allowed().isEmpty()) {
            return choice(s, x, y, width, s.allowed());
        }
        return textField(raw, x, y, width);
    }

    /** Unchecked cast bridging an enum setting's wildcard type. */
    @SuppressWarnings("unchecked")
    private static <E> E cast(Object value) {
        return (E) value;
    }

    /** Keep float slider noise out of the saved file and the AON typing. */
    private static double clean(double v) {
        // Rounds to six decimal places, so slider sums such as 0.30000000000000004 are held as
        // 0.3.
        return Math.round(v * 1_000_000.0) / 1_000_000.0;
    }

    /**
     * Each name is parsed into a value so the widget can map indices to values; the cycling button
     * steps index plus one modulo the count, and a current value missing from the list (indexOf
     * gives -1) goes to the first choice.
     */
    private <T> AbstractWidget choice(Setting<T> setting, int x, int y, int width, List<String> names) {
        List<T> values = new ArrayList<>();
        for (String name : names) {
            values.add(setting.parse(name).value());
        }
        List<Component> labels = names.stream()
                .map(name -> (Component) Component.literal(name))
                .toList();
        // A segmented strip when up to four choices fit the width.
        if (names.size() <= 4 && UiSegmented.widthFor(labels, 4) <= width) {
            return new UiSegmented(theme, x, y, width, 14, Component.literal(setting.key()),
                    labels, () -> values.indexOf(value(setting)), i -> change(setting, values.get(i)));
        }
        // Otherwise one button that cycles through the values.
        return new UiButton(theme, x, y, width, 14, UiButton.Look.PILL,
                () -> change(setting, values.get((values.indexOf(value(setting)) + 1) % values.size())))
                .label(() -> Component.literal(setting.format(value(setting))));
    }

    private <T> AbstractWidget textField(Setting<T> setting, int x, int y, int width) {
        // The shared factory: height, panel and caret shape follow the kit.
        EditBox box = field(x, y - 2, width, Component.literal(setting.key()));
        // Lifts the edit box's default length cap so long lists and strings fit.
        box.setMaxLength(32_767);
        // A secret shows at most 24 bullets, or nothing when empty, and returns before a responder
        // is attached, so it never produces edits.
        if (setting.isSecret()) {
            String value = asText(setting, value(setting));
            box.setValue(value.isEmpty() ? "" : "•".repeat(Math.min(value.length(), 24)));
            box.setEditable(false);
            return box;
        }
        box.setValue(asText(setting, value(setting)));
        // The field now shows the held value, which always parses.
        unparsable.remove(setting);
        // Runs on every keystroke: accepted text becomes a pending edit at once, and rejected text
        // blocks Save and explains why in the footer.
        box.setResponder(text -> {
            Setting.Parsed<T> parsed = setting.parse(fromText(setting, text));
            if (parsed.accepted()) {
                unparsable.remove(setting);
                change(setting, parsed.value());
            } else {
                unparsable.add(setting);
                status = Component.literal(setting.pathString() + ": " + parsed.problem());
            }
        });
        return box;
    }

    /**
     * Lists are shown comma-separated so fromText can split them back into the same items.
     */
    private static <T> String asText(Setting<T> setting, T value) {
        return value instanceof List<?> list
                ? String.join(", ", list.stream().map(String::valueOf).toList())
                : setting.format(value);
    }

    private static Object fromText(Setting<?> setting, String text) {
        // Splits on commas, trims and drops empty items: " a, ,b " becomes [a, b], and blank text
        // becomes an empty list.
        if (setting instanceof StringListSetting) {
            return text.isBlank()
                    ? List.of()
                    : Arrays.stream(text.split(","))
                    .map(String::trim).filter(v -> !v.isEmpty()).toList();
        }
        try {
            // Numbers are parsed wide and handed to parse as a number; text that is not a number
            // at all is passed on unchanged for parse to reject.
            if (setting instanceof IntSetting) return Long.parseLong(text.trim());
            if (setting instanceof DoubleSetting) return Double.parseDouble(text.trim());
        } catch (NumberFormatException ignored) {
            return text; // left to parse() as the original text
        }
        return text;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void save() {
        // Guards direct calls as well as the button's enabled state.
        if (!unparsable.isEmpty()) return;
        Set<ConfigSpec> touched = new LinkedHashSet<>();
        for (Map.Entry<Setting<?>, Object> change : pending.entrySet()) {
            Setting setting = change.getKey();
            if (locked(setting)) continue;
            // Values are set in memory before any file is written, so a failed save leaves them
            // applied while pending still holds them for a retry.
            setting.set(change.getValue());
            touched.add(setting.spec());
        }
        for (ConfigSpec spec : touched) {
            try {
                Configs.save(spec);
            } catch (IOException e) {
                ArmaConfig.LOGGER.warn("Config {} could not be saved: {}",
                        Configs.file(spec), e.toString());
                // Keep the pending edits and the screen open.
                status = Component.translatable("armalib_config.save_failed", e.getMessage());
                return;
            }
        }
        // Reached only when every touched spec saved; otherwise the screen stays open with its
        // edits.
        pending.clear();
        onClose();
    }

    private void resetAll() {
        for (Row row : rows) {
            // Covers every entry, including rows scrolled out of view, not just the shown ones.
            if (row instanceof Entry e && !locked(e.setting)) resetOne(e.setting);
        }
        // Cleared because the rebuild below refills every field from its held value, which parses.
        unparsable.clear();
        rebuildWidgets();
    }

    private <T> void resetOne(Setting<T> setting) {
        change(setting, setting.defaultValue());
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The same bound as in build, so scrolling stops with the last row at the bottom of the
        // window.
        int max = Math.max(0, rows.size() - visibleRows());
        // One row per wheel notch whatever the wheel's magnitude; scrolling up (positive scrollY)
        // lowers the index.
        int next = Math.max(0, Math.min(max, scroll - (int) Math.signum(scrollY)));
        if (next != scroll) {
            scroll = next;
            rebuildWidgets();
        }
        // The wheel event is always consumed, even when the list is already at an end.
        return true;
    }

    @Override
    protected void drawContent(UiGraphics g, int mouseX, int mouseY, float partialTick) {
        int y = bodyTop();
        // Space left of the control column, minus an 8-pixel gap.
        int labelWidth = right() - CONTROL_WIDTH - 8 - left();
        for (int i = scroll; i < rows.size() && i < scroll + visibleRows(); i++) {
            Row row = rows.get(i);
            if (row instanceof Heading h) {
                heading(g, h.label, left(), y + 8, right());
            } else if (row instanceof Entry e) {
                boolean changed = pending.containsKey(e.setting);
                int colour = locked(e.setting) ? theme.muted() : theme.text();
                // The width is shortened by 8 when the row has an unsaved edit, so the warm dot
                // drawn after the label still fits.
                String label = UiText.ellipsize(font, e.label.getString(),
                        labelWidth - (changed ? 8 : 0));
                g.text(font, label, left(), y + 7, colour);
                if (changed) {
                    g.text(font, "•", left() + font.width(label) + 3, y + 7, theme.warm());
                }
                // The same range tests as in control, so the current number is printed beside
                // exactly those settings that got a slider.
                if (e.setting instanceof IntSetting s && (long) s.max() - s.min() <= 1_000L
                        || e.setting instanceof DoubleSetting d && !(d.max() - d.min() > 1_000_000)) {
                    String text = formatted(e.setting);
                    g.text(font, text, right() - CONTROL_WIDTH - 6 - font.width(text),
                            y + 7, theme.muted());
                }
                if (unparsable.contains(e.setting)) {
                    g.fill(right() - CONTROL_WIDTH - 1, y + 16, right() + 1, y + 17, theme.danger());
                }
            }
            y += ROW;
        }
        if (rows.size() > visibleRows()) {
            int trackTop = bodyTop();
            int trackHeight = visibleRows() * ROW;
            // Thumb length is the visible share of the track, at least 12 pixels: 10 visible rows
            // of 22 give a 220-pixel track, and with 40 rows the thumb is 55.
            int thumb = Math.max(12, trackHeight * visibleRows() / rows.size());
            // Maps scroll over its range onto the free track; in that example scroll 15 of 30 puts
            // the thumb 82 pixels down.
            int top = trackTop + (trackHeight - thumb) * scroll / Math.max(1, rows.size() - visibleRows());
            g.fill(right() + 5, top, right() + 7, top + thumb, theme.border());
        }
        // Footer: a rule, then the status or the server-values note.
        int footerY = panelY() + panelH() - FOOTER;
        g.fill(panelX(), footerY, panelX() + panelW(), footerY + 1, theme.border());
        // A status message takes priority; otherwise, on a remote server with any SERVER spec, a
        // note explains that server values are in effect.
        Component note = status != null
                ? status
                : ConfigClientSync.onRemoteServer() && hasServerSettings()
                ? Component.translatable("armalib_config.server_values")
                : null;
        if (note != null) {
            g.text(font, UiText.ellipsize(font, note.getString(), panelW() / 2),
                    left(), footerY + 11, status != null ? theme.danger() : theme.muted());
        }
    }

    private <T> String formatted(Setting<T> setting) {
        return setting.format(value(setting));
    }

    private boolean hasServerSettings() {
        for (ConfigSpec spec : Configs.specs(modId)) {
            if (spec.scope() == Scope.SERVER) return true;
        }
        return false;
    }

    @Override
    protected void drawOver(UiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Text fields get the kit's frame, then are drawn on top of it.
        for (GuiEventListener child : children()) {
            if (child instanceof EditBox box) {
                fieldBox(g, theme, box);
                g.render(box, mouseX, mouseY, partialTick);
            }
        }
    }

    private Component label(ConfigSpec spec, List<String> path) {
        // The key is config, modId, spec name and the dotted path; without a translation the last
        // path segment is turned into words.
        String key = "config." + modId + "." + spec.name() + "." + String.join(".", path);
        return hasTranslation(key)
                ? Component.translatable(key)
                : Component.literal(words(path.get(path.size() - 1)));
    }

    private Component tooltip(ConfigSpec spec, Setting<?> setting) {
        // Uses the translated tooltip if there is one, else the setting's comment lines joined by
        // spaces, then always appends the accepted-values and default line.
        String key = "config." + modId + "." + spec.name() + "." + setting.pathString() + ".tooltip";
        StringBuilder text = new StringBuilder();
        if (hasTranslation(key)) {
            text.append(I18n.get(key));
        } else {
            text.append(String.join(" ", setting.comment()));
        }
        // A blank line separates the description from the accepts line, but only when there is a
        // description.
        if (!text.isEmpty()) text.append("\n\n");
        text.append(I18n.get("armalib_config.accepts",
                setting.expected(), defaultText(setting)));
        return Component.literal(text.toString());
    }

    private static <T> String defaultText(Setting<T> setting) {
        return setting.format(setting.defaultValue());
    }

    /**
     * {@code show_crosshair_announcements} reads "Show crosshair
     * announcements": underscores become spaces, a lower-to-upper hump is
     * split, everything is lowercased and the first letter capitalised.
     */
    static String words(String key) {
        // Example: maxSpeed_limit becomes "maxSpeed limit", then "max Speed limit", then "max
        // speed limit", returned as "Max speed limit".
        String spaced = key.replace('_', ' ')
                .replaceAll("([a-z])([A-Z])", "$1 $2").trim()
                .toLowerCase(Locale.ROOT);
        // A key made only of underscores or spaces trims to nothing and is returned as it was.
        return spaced.isEmpty()
                ? key
                : Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
    }

    private static boolean hasTranslation(String key) {
        return I18n.exists(key);
    }
}
