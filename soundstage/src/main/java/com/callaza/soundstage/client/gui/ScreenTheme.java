package com.callaza.soundstage.client.gui;

import dev.calbevel.armalib.core.ui.Theme;

/** The palette shared by every Soundstage screen, so their colours match. */
public final class ScreenTheme {
    public static final Theme THEME = Theme.DEFAULT;

    private ScreenTheme() {
    }
}
