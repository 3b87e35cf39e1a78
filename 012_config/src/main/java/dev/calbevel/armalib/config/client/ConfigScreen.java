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
import java.util.function.Supplier;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * The configuration screen: every {@link Setting} across a mod's specs as a scrollable list of rows -
 * a typed control on the right, a label and hover tooltip on the left - with Save and reset isolated in the
 * footer by a divider.
 *
 * <p>Edits accumulate in a pending map and only reach a spec's tree on Save, which writes each touched spec
 * to disk (see {@link Configs#save}). Secrets render as a masked, read-only field and are never saved from
 * this screen.
 */
public final class ConfigScreen extends UiScreen {
    /**
     * Row height in pixels. Headings, setting rows, the scroll unit and the rail all step by ROW.
     */
    private static final int ROW = 22;

    /**
     * Height reserved under the list for the divider, the status line and the buttons.
     */
    private static final int FOOTER = 30;
    /** Width of the control column on each row's right. */
    private static final int CONTROL_WIDTH = 130;

    private final String modId;
    private final List<Row> rows = new ArrayList<>();
    /** Edits not yet applied - keyed by setting, held as the parsed value. Only {@link #save} touches any spec's tree. */
    private final Map<Setting<?>, Object> pending = new IdentityHashMap<>();
    /** Fields currently holding unparsable text; while non-empty, saving is disabled. */
    private final Set<Setting<?>> unparsable = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Rebuilt with the row widgets: which settings are currently placed, top to bottom. */
    private final List<Setting<?>> shown = new ArrayList<>();
    private int scroll;
    private Component status;

    /** One list row - a heading or a setting's row. */
    private sealed interface Row {}

    private record Heading(Component label) implements Row {}

    private record Entry(Setting<?> setting, Component label, Component tooltip) implements Row {}

    ConfigScreen(String modId, Theme theme, Screen parent) {
        super(Component.m_237110_("armalib_config.title", ConfigScreens.modName(modId)),
                UiIcon.SETTINGS, theme, parent, 340, 280);
        this.modId = modId;
        List<ConfigSpec> specs = Configs.specs(modId);
        // Rows are built once here and stay fixed for the screen's lifetime. Only the scroll
        // window changes.
        for (ConfigSpec spec : specs) {
            // A scope heading only earns its place when the mod actually has more than one spec.
            if (specs.size() > 1) rows.add(new Heading(Component.m_237115_(
                    "armalib_config.scope." + spec.scope().name().toLowerCase(Locale.ROOT))
                    .m_130946_(" · " + spec.name())));
            List<String> section = List.of();
            for (Setting<?> setting : spec.settings()) {
                List<String> path = setting.path();
                // A setting's section is its path without the last segment, so a top-level setting
                // has an empty section. The path needs at least one segment, or subList is called
                // with a negative end.
                List<String> nested = path.subList(0, path.size() - 1);
                if (!nested.equals(section)) {
                    // Emit a header for every level that differs from the last section's path - so going
                    // general -> specific keeps the broad header on screen instead of repeating it.
                    for (int d = 0; d < nested.size(); d++) {
                        // Example: going from section [general, fog] to [general, render] emits
                        // only the general.render heading, because level 0 is unchanged.
                        if (d >= section.size() || !section.subList(0, d + 1).equals(nested.subList(0, d + 1))) {
                            List<String> level = nested.subList(0, d + 1);
                            rows.add(new Heading(label(spec, level)));
                        }
                    }
                    section = nested;
                }
                rows.add(new Entry(setting, label(spec, setting.path()), tooltip(spec, setting)));
            }
        }
    }

    /** Every setting in the list, in order. */
    public List<Setting<?>> settings() {
        List<Setting<?>> out = new ArrayList<>();
        for (Row row : rows) {
            if (row instanceof Entry e) out.add(e.setting);
        }
        return out;
    }

    /** The settings whose rows are currently placed on screen - the visible window of the scrolling list. */
    public List<Setting<?>> shownSettings() {
        return List.copyOf(shown);
    }

    public String modId() {
        return modId;
    }

    private int bodyTop() {
        return bodyY() - 2;
    }

    private int bodyBottom() {
        return panelY() + panelH() - FOOTER;
    }

    private int visibleRows() {
        return Math.max(1, (bodyBottom() - bodyTop()) / ROW);
    }

    @Override
    protected void build() {
        shown.clear();
        // This is re-clamped on every build, because visibleRows follows the panel size. With
        // fewer rows than fit, rows.size() - visibleRows() is negative and scroll becomes 0.
        scroll = Math.max(0, Math.min(scroll, rows.size() - visibleRows()));
        int y = bodyTop();
        int controlX = right() - CONTROL_WIDTH;
        for (int i = scroll; i < rows.size() && i < scroll + visibleRows(); i++) {
            if (!(rows.get(i) instanceof Entry entry)) {
                // A heading uses a row slot but adds no widget, so y must still advance.
                y += ROW; // headings are drawn in drawContent
                continue;
            }
            AbstractWidget widget = control(entry.setting, controlX, y + 3, CONTROL_WIDTH);
            widget.m_257544_(Tooltip.m_257550_(entry.tooltip));
            if (locked(entry.setting)) widget.f_93623_ = false;
            m_142416_(widget);
            // Only entries are recorded, so shownSettings never includes headings.
            shown.add(entry.setting);
            y += ROW;
        }
        // The action row sits in the footer below the divider: save at the right edge, reset to its left.
        int buttonY = panelY() + panelH() - FOOTER + 7;
        Component save = Component.m_237115_("armalib_config.save");
        int saveW = UiButton.widthFor(save, false, 0, 10);
        m_142416_(new UiButton(theme, right() - saveW, buttonY, saveW, 16,
                UiButton.Look.PRIMARY, this::save).label(save).enabled(() -> unparsable.isEmpty()));
        Component reset = Component.m_237115_("armalib_config.reset");
        int resetW = UiButton.widthFor(reset, true, 9, 8);
        // Reset sits 6 px left of Save, and its width comes from its own label and icon.
        m_142416_(new UiButton(theme, right() - saveW - 6 - resetW, buttonY, resetW, 16,
                UiButton.Look.PILL, this::resetAll).icon(UiIcon.RESET).iconSize(9)
                .label(reset).tooltip(Component.m_237115_("armalib_config.reset.tooltip")));
    }

    /** Whether a setting's control is locked: secrets always, SERVER settings while a remote server owns them. */
    private static boolean locked(Setting<?> setting) {
        // && binds tighter than ||: secrets are always locked, and SERVER settings are locked only
        // while on a remote server.
        return setting.isSecret() || setting.spec().scope() == Scope.SERVER && ConfigClientSync.onRemoteServer();
    }

    /** The value a control currently shows - the pending edit when there is one, else the committed value. */
    @SuppressWarnings("unchecked")
    private <T> T value(Setting<T> setting) {
        Object pendingValue = pending.get(setting);
        // A null from the map means no edit. change never stores null, since it calls value.equals
        // first.
        return pendingValue != null ? (T) pendingValue : setting.get();
    }

    /** Record an edit as pending. Does not touch any spec's tree - only save does. */
    private <T> void change(Setting<T> setting, T value) {
        if (locked(setting)) return;
        // Editing back to the local value drops the entry, which also removes the edited dot in
        // drawContent.
        if (value.equals(setting.local())) pending.remove(setting); // edited back to committed: no longer pending
        else pending.put(setting, value);
        // Any edit clears the status line, including a parse error raised by another field.
        status = null;
    }

    private AbstractWidget control(Setting<?> setting, int x, int y, int width) {
        if (setting instanceof BooleanSetting b) {
            return new UiSwitch(theme, x + width - 24, y + 1, Component.m_237113_(b.key()),
                    () -> value(b), () -> change(b, !value(b)));
        }
        // The difference is taken in long so extreme bounds cannot overflow. With min =
        // -2147483648 and max = 2147483647, the int difference is -1 and would pass, while the
        // long difference is 4294967295 and does not.
        if (setting instanceof IntSetting i && (long) i.max() - i.min() <= 1000) {
            // Narrow integer ranges get a slider in whole steps.
            return new UiSlider(theme, x, y, width, 14, value(i), i.min(), i.max(), 1,
                    v -> Component.m_237113_(Integer.toString((int) Math.round(v))),
                    v -> change(i, (int) Math.round(v)));
        }
        if (setting instanceof DoubleSetting d && d.max() - d.min() <= 1e6) {
            // A slider in a hundred steps of the range; dragged values are rounded to six decimals.
            double range = d.max() - d.min();
            // The step is a hundredth of the range: 0 to 5 gives 0.05 per step.
            return new UiSlider(theme, x, y, width, 14, value(d), d.min(), d.max(), range / 100.0,
                    v -> Component.m_237113_(d.format(v)), v -> change(d, clean(v)));
        }
        if (setting instanceof EnumSetting<?> e) {
            return choice(e, x, y, width, e.values().stream().map(v -> e.format(cast(v))).toList());
        }
        if (setting instanceof StringSetting s && !s.allowed().isEmpty()) {
            return choice(s, x, y, width, s.allowed());
        }
        return textField(setting, x, y, width);
    }

    /** Unchecked cast, bridging an enum setting's wildcard between its values and its formatter. */
    @SuppressWarnings("unchecked")
    private static <E> E cast(Object value) {
        return (E) value;
    }

    /** Rounds a dragged value to six decimals, dropping floating-point noise. */
    private static double clean(double v) {
        // Example: 0.30000000000000004 becomes 0.3.
        return Math.round(v * 1e6) / 1e6;
    }

    private <T> AbstractWidget choice(Setting<T> setting, int x, int y, int width, List<String> names) {
        // Map each name to its value through the setting's parser.
        List<T> values = new ArrayList<>();
        // values and names share indexes; the controls below translate a selected index back
        // through values.
        for (String name : names) values.add(setting.parse(name).value());
        List<Component> labels = names.stream().map(Component::m_237113_).toList();
        // Up to four options that fit side by side get a segmented control; otherwise a button cycles them.
        if (names.size() <= 4 && UiSegmented.widthFor(labels, 4) <= width) {
            return new UiSegmented(theme, x, y, width, 14, Component.m_237113_(setting.key()),
                    labels, () -> values.indexOf(value(setting)), i -> change(setting, values.get(i)));
        }
        return new UiButton(theme, x, y, width, 14, UiButton.Look.PILL,
                () -> change(setting, values.get((values.indexOf(value(setting)) + 1) % values.size())))
                .label((Supplier<Component>) () -> Component.m_237113_(setting.format(value(setting))));
    }

    private <T> AbstractWidget textField(Setting<T> setting, int x, int y, int width) {
        EditBox box = field(x, y - 2, width, Component.m_237113_(setting.key()));
        box.m_94199_(32767);
        if (setting.isSecret()) {
            // Never the value's characters: a capped row of bullets, read-only.
            String current = asText(setting, value(setting));
            // The bullets are capped at 24, so a longer secret does not reveal its length. An
            // empty secret stays empty.
            box.m_94144_(current.isEmpty() ? "" : "•".repeat(Math.min(current.length(), 24)));
            box.m_94186_(false);
            return box;
        }
        box.m_94144_(asText(setting, value(setting)));
        // The recreated field shows the last valid value, so any earlier rejected text no longer applies.
        unparsable.remove(setting);
        box.m_94151_(text -> {
            // The setting's parser rejects what it cannot represent; rejected text blocks saving.
            Setting.Parsed<T> parsed = setting.parse(fromText(setting, text));
            // Leaving unparsable first re-enables Save as soon as the text parses again.
            if (parsed.accepted()) {
                unparsable.remove(setting);
                change(setting, parsed.value());
            } else {
                // The previous pending value (or none) stays in place while the text is rejected.
                unparsable.add(setting);
                status = Component.m_237113_(setting.pathString() + ": " + parsed.problem());
            }
        });
        return box;
    }

    /** The text a field holds: lists as their comma form (what {@link #fromText} parses back), else format. */
    private static <T> String asText(Setting<T> setting, T value) {
        // The round trip with fromText: [a, b] becomes "a, b", which is split on commas and
        // trimmed back to [a, b].
        return value instanceof List<?> list
                ? String.join(", ", list.stream().map(String::valueOf).toList())
                : setting.format(value);
    }

    /** The untyped value a text field's content represents - a comma list for lists, the raw text otherwise. */
    private static Object fromText(Setting<?> setting, String text) {
        if (setting instanceof StringListSetting) {
            // Blank text is an empty list. Empty segments are dropped, so "a,,b" gives [a, b].
            return text.isBlank() ? List.of()
                    : Arrays.stream(text.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
        }
        // Numbers are parsed here; unparseable numbers leave the text as typed for the setting's parser to reject.
        try {
            // Parsed as long so an out-of-int value such as 3000000000 reaches the setting's
            // parser as a number and is judged there.
            if (setting instanceof IntSetting) return Long.parseLong(text.trim());
            if (setting instanceof DoubleSetting) return Double.parseDouble(text.trim());
        } catch (NumberFormatException ignored) {
            // falls through with the raw text
        }
        return text;
    }

    /** Commit every pending edit to its spec in one pass, save each touched spec once, then close. */
    private void save() {
        // The button is already disabled in this state. This guard covers any other call.
        if (!unparsable.isEmpty()) return;
        // A set, so each spec is saved once however many of its settings were edited.
        Set<ConfigSpec> touched = new LinkedHashSet<>();
        for (Map.Entry<Setting<?>, Object> edit : pending.entrySet()) {
            Setting setting = edit.getKey();
            // A setting that became locked after it was edited, for example on joining a remote
            // server with the screen open, is skipped.
            if (locked(setting)) continue; // locked settings are never written
            setting.set(edit.getValue());
            touched.add(setting.spec());
        }
        for (ConfigSpec spec : touched) {
            try {
                Configs.save(spec);
            } catch (IOException e) {
                // A failed save is logged and shown in the status line; the screen stays open.
                ArmaConfig.LOGGER.warn("Config {} could not be saved: {}", Configs.file(spec), e.toString());
                status = Component.m_237110_("armalib_config.save_failed", e.getMessage());
                // Specs before the failing one are already saved, and every edit is already set in
                // memory. pending is kept, so the edited dots remain.
                return;
            }
        }
        // Pending edits are cleared only after every touched spec has saved.
        pending.clear();
        m_7379_();
    }

    /** Set every unlocked setting's pending value to its default - nothing is applied until save. */
    private void resetAll() {
        for (Row row : rows) {
            if (row instanceof Entry e && !locked(e.setting)) resetOne(e.setting);
        }
        // Defaults need no parsing, so the parse errors of reset fields no longer apply.
        unparsable.clear();
        m_232761_();
    }

    private <T> void resetOne(Setting<T> setting) {
        change(setting, setting.defaultValue());
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollY) {
        int max = Math.max(0, rows.size() - visibleRows());
        // One row per wheel event regardless of its magnitude. A positive scrollY moves toward the
        // top.
        int next = Math.max(0, Math.min(max, scroll - (int) Math.signum(scrollY)));
        if (next != scroll) {
            scroll = next;
            m_232761_();
        }
        // Always true: the wheel is consumed here even at either end of the list.
        return true;
    }

    @Override
    protected void drawContent(UiGraphics g, int mouseX, int mouseY, float partialTick) {
        int y = bodyTop();
        // The label column runs from left() to 8 px before the control column.
        int labelWidth = right() - CONTROL_WIDTH - 8 - left();
        for (int i = scroll; i < rows.size() && i < scroll + visibleRows(); i++) {
            Row row = rows.get(i);
            if (row instanceof Heading h) {
                heading(g, h.label, left(), y + 8, right());
                y += ROW;
                continue;
            }
            Entry entry = (Entry) row;
            boolean edited = pending.containsKey(entry.setting);
            int labelColor = locked(entry.setting) ? theme.muted() : theme.text();
            // The dot takes its own width out of the label's budget, or the dot paints across the control column.
            String label = UiText.ellipsize(f_96547_, entry.label.getString(), labelWidth - (edited ? 8 : 0));
            g.text(f_96547_, label, left(), y + 7, labelColor);
            if (edited) {
                g.text(f_96547_, "•", left() + f_96547_.m_92895_(label) + 3, y + 7, theme.warm());
            }
            // Mirrors the slider conditions in control(). Both places must change together, or a
            // value prints beside a control that is not a slider.
            if ((entry.setting instanceof IntSetting || entry.setting instanceof DoubleSetting)
                    && (!(entry.setting instanceof IntSetting i2) || (long) i2.max() - i2.min() <= 1000)
                    && (!(entry.setting instanceof DoubleSetting d2) || !(d2.max() - d2.min() > 1e6))) {
                // Numbers shown with a slider also print their value beside it.
                String digits = formatted(entry.setting);
                g.text(f_96547_, digits, right() - CONTROL_WIDTH - 6 - f_96547_.m_92895_(digits), y + 7, theme.muted());
            }
            if (unparsable.contains(entry.setting)) {
                g.fill(right() - CONTROL_WIDTH - 1, y + ROW - 6, right() + 1, y + ROW - 5, theme.danger());
            }
            y += ROW;
        }
        // A scroll rail in the gap beside the control column - present only when rows were actually hidden.
        if (rows.size() > visibleRows()) {
            int trackX = right() + 5;
            int trackY = bodyTop();
            int trackH = visibleRows() * ROW;
            // The thumb is proportional, with a minimum of 12 px. For example, 10 visible rows out
            // of 40 give 220 * 10 / 40 = 55 px.
            int thumb = Math.max(12, trackH * visibleRows() / rows.size());
            // At maximum scroll, thumbY is trackY + trackH - thumb, so the thumb's bottom meets
            // the track's end.
            int thumbY = trackY + (trackH - thumb) * scroll / Math.max(1, rows.size() - visibleRows());
            g.fill(trackX, thumbY, trackX + 2, thumbY + thumb, theme.border());
        }
        // The footer's top rule, then the status line: an error, else a note that a remote server owns this
        // mod's SERVER-scope settings.
        int ruleY = panelY() + panelH() - FOOTER;
        g.fill(panelX(), ruleY, panelX() + panelW(), ruleY + 1, theme.border());
        // A status error takes precedence over the remote-server note.
        Component note = status != null ? status
                : ConfigClientSync.onRemoteServer() && hasServerSettings()
                        ? Component.m_237115_("armalib_config.server_values") : null;
        if (note != null) {
            // Clipped to half the panel, clear of the buttons.
            g.text(f_96547_, UiText.ellipsize(f_96547_, note.getString(), panelW() / 2), left(),
                    ruleY + 11, status != null ? theme.danger() : theme.muted());
        }
    }

    /** The visible number for a numeric setting's pending-or-committed value. */
    private <T> String formatted(Setting<T> setting) {
        return setting.format(value(setting));
    }

    /** Whether any of this mod's configs is SERVER-scoped. */
    private boolean hasServerSettings() {
        for (ConfigSpec spec : Configs.specs(modId)) if (spec.scope() == Scope.SERVER) return true;
        return false;
    }

    @Override
    protected void drawOver(UiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draw the text fields over their themed frames (see fieldBox).
        for (GuiEventListener child : m_6702_()) {
            if (child instanceof EditBox box) {
                fieldBox(g, theme, box);
                g.render(box, mouseX, mouseY, partialTick);
            }
        }
    }

    /** The row's display name: the mod's translation when it ships one, else the words of the key segment. */
    private Component label(ConfigSpec spec, List<String> segments) {
        // The key has the form config.<modId>.<spec>.<path>. The fallback uses only the last
        // segment.
        String key = "config." + modId + "." + spec.name() + "." + String.join(".", segments);
        return hasTranslation(key) ? Component.m_237115_(key)
                : Component.m_237113_(words(segments.get(segments.size() - 1)));
    }

    /** The hover text: the mod's translation when present, else the key's own comment, plus the format shape. */
    private Component tooltip(ConfigSpec spec, Setting<?> setting) {
        // The same key as the label, with .tooltip appended.
        String key = "config." + modId + "." + spec.name() + "." + setting.pathString() + ".tooltip";
        StringBuilder text = new StringBuilder();
        if (hasTranslation(key)) {
            text.append(I18n.m_118938_(key));
        } else {
            text.append(String.join(" ", setting.comment()));
        }
        // Then the accepted format and the default.
        if (!text.isEmpty()) text.append("\n\n");
        text.append(I18n.m_118938_("armalib_config.accepts", setting.expected(), defaultText(setting)));
        return Component.m_237113_(text.toString());
    }

    private static <T> String defaultText(Setting<T> setting) {
        return setting.format(setting.defaultValue());
    }

    /** Convert a config identifier's segment to sentence-case words: underscores and camelCase both read. */
    static String words(String key) {
        // Examples: "maxRenderDistance" becomes "Max render distance", and "fog_color" becomes
        // "Fog color". Only a lower-to-upper change splits, so "HTTPServer" becomes "Httpserver".
        // A key that is only underscores comes back unchanged.
        String spaced = key.replace('_', ' ').replaceAll("([a-z])([A-Z])", "$1 $2").trim().toLowerCase(Locale.ROOT);
        return spaced.isEmpty() ? key
                : Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
    }

    private static boolean hasTranslation(String key) {
        return I18n.m_118936_(key);
    }
}
