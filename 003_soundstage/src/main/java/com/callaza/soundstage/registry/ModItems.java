/*
 * Registers the mod's items in a "soundstage" registrar and commits them through init(). Each
 * block item wraps the matching ModBlocks entry, reached through get() inside its supplier, so the
 * block is looked up only when the item is built. The link item is the one entry not backed by a
 * block.
 */
package com.callaza.soundstage.registry;

import com.callaza.soundstage.item.SpeakerLinkItem;

import dev.calbevel.armalib.platform.registry.Registrar;
import dev.calbevel.armalib.platform.registry.RegistryEntry;

import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

public class ModItems {

    public static final Registrar<class_1792> ITEMS = Registrar.create("soundstage", class_7924.field_41197);

    /** Item properties carrying the item's registry key. */
    private static class_1792.class_1793 itemProps(String id) {
        var p = new class_1792.class_1793();
        p.method_63686(class_5321.method_29179(class_7924.field_41197, class_2960.method_60655("soundstage", id)));
        return p;
    }

    /**
     * Adds method_63685 on top of itemProps; only the block-item entries use it.
     */
    private static class_1792.class_1793 blockItemProps(String id) {
        class_1792.class_1793 p = itemProps(id);
        p.method_63685();
        return p;
    }

    /**
     * The id given to register and to blockItemProps is the same string on every line here, which
     * keeps each item's key matched to its registration.
     */
    public static final RegistryEntry<class_1792> SPEAKER_ITEM = ITEMS.register("speaker", () -> new class_1747(ModBlocks.SPEAKER_BLOCK.get(), blockItemProps("speaker")));
    public static final RegistryEntry<class_1792> SATELLITE_SPEAKER_ITEM = ITEMS.register("satellite_speaker", () -> new class_1747(ModBlocks.SATELLITE_SPEAKER_BLOCK.get(), blockItemProps("satellite_speaker")));
    public static final RegistryEntry<class_1792> CENTER_SPEAKER_ITEM = ITEMS.register("center_speaker", () -> new class_1747(ModBlocks.CENTER_SPEAKER_BLOCK.get(), blockItemProps("center_speaker")));
    public static final RegistryEntry<class_1792> SUBWOOFER_ITEM = ITEMS.register("subwoofer", () -> new class_1747(ModBlocks.SUBWOOFER_BLOCK.get(), blockItemProps("subwoofer")));
    public static final RegistryEntry<class_1792> PARTY_BOX_ITEM = ITEMS.register("party_box", () -> new class_1747(ModBlocks.PARTY_BOX_BLOCK.get(), blockItemProps("party_box")));

    public static final RegistryEntry<class_1792> RECEIVER_ITEM = ITEMS.register("receiver", () -> new class_1747(ModBlocks.RECEIVER_BLOCK.get(), blockItemProps("receiver")));

    public static final RegistryEntry<class_1792> SCREEN_ITEM = ITEMS.register("screen", () -> new class_1747(ModBlocks.SCREEN_BLOCK.get(), blockItemProps("screen")));

    /**
     * Built from itemProps rather than blockItemProps, so method_63685 is not applied; it passes 1
     * to method_7889.
     */
    public static final RegistryEntry<class_1792> SPEAKER_LINK = ITEMS.register("speaker_link", () -> new SpeakerLinkItem(itemProps("speaker_link").method_7889(1)));

    /**
     * Static initialization registers every item above before commit() runs.
     */
    public static void init() {
        ITEMS.commit();
    }
}
