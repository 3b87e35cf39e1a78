/*
 * Registers one creative tab in a "soundstage" registrar and commits it through init().
 */
package com.callaza.soundstage.registry;

import dev.calbevel.armalib.platform.registry.CreativeTabs;
import dev.calbevel.armalib.platform.registry.Registrar;
import dev.calbevel.armalib.platform.registry.RegistryEntry;

import net.minecraft.class_1761;
import net.minecraft.class_1799;
import net.minecraft.class_1935;
import net.minecraft.class_2561;
import net.minecraft.class_7924;

public class ModTabs {

    public static final Registrar<class_1761> TABS = Registrar.create("soundstage", class_7924.field_44688);

    /**
     * The title comes from a translation key; the icon supplier builds a new stack from the
     * speaker item's entry each time it is called.
     */
    public static final RegistryEntry<class_1761> SOUNDSTAGE_TAB = TABS.register("soundstage_tab", () -> CreativeTabs.create(class_2561.method_43471("itemGroup.soundstage.soundstage_tab"), () -> new class_1799((class_1935) ModItems.SPEAKER_ITEM.get())));

    public static void init() {
        TABS.commit();
    }
}
