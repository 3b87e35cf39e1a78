package dev.calbevel.armalib.ui;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The UI kit's id and logger; never instantiated. {@link #MOD_ID} is the namespace of the kit's
 * {@code armalib_ui.*} translation keys and of its dynamic texture ids.
 */
public final class ArmaUi {
    public static final String MOD_ID = "armalib_ui";
    public static final Logger LOGGER = LoggerFactory.getLogger("ArmaLib UI");

    private ArmaUi() {}
}
