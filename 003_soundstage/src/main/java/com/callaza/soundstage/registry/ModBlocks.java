/*
 * Registers the mod's blocks in a "soundstage" registrar and commits them through init(). Every
 * block is built lazily inside its supplier from a properties object made by props(id), which
 * already carries that block's registry key. The speakers, subwoofer and party box share one
 * property chain, while the receiver and screen differ only in the field passed to method_31710
 * and method_9626.
 */
package com.callaza.soundstage.registry;

import com.callaza.soundstage.block.PartyBoxBlock;
import com.callaza.soundstage.block.ReceiverBlock;
import com.callaza.soundstage.block.ScreenBlock;
import com.callaza.soundstage.block.speaker.CenterSpeakerBlock;
import com.callaza.soundstage.block.speaker.SatelliteSpeakerBlock;
import com.callaza.soundstage.block.speaker.SpeakerBlock;
import com.callaza.soundstage.block.speaker.SubwooferBlock;

import dev.calbevel.armalib.platform.registry.Registrar;
import dev.calbevel.armalib.platform.registry.RegistryEntry;

import net.minecraft.class_2248;
import net.minecraft.class_2498;
import net.minecraft.class_2960;
import net.minecraft.class_3620;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

public class ModBlocks {

    public static final Registrar<class_2248> BLOCKS = Registrar.create("soundstage", class_7924.field_41254);

    /** Block properties carrying the block's registry key. */
    private static class_4970.class_2251 props(String id) {
        // A fresh properties object is created on every call, so the entries never share or mutate
        // one instance.
        var p = class_4970.class_2251.method_9637();
        // The key uses the same registry field as BLOCKS and namespace "soundstage";
        // props("subwoofer"), for example, gives the path "subwoofer". Each entry passes props the
        // same id it passes to register, and the key only matches the registered entry while the
        // two strings agree.
        p.method_63500(class_5321.method_29179(class_7924.field_41254, class_2960.method_60655("soundstage", id)));
        return p;
    }

    /**
     * The five entries from here down to the party box use identical values: field_15996,
     * field_11547, then 1.5f and 6f for method_9629.
     */
    public static final RegistryEntry<class_2248> SPEAKER_BLOCK = BLOCKS.register("speaker", () -> new SpeakerBlock(props("speaker").method_31710(class_3620.field_15996).method_9626(class_2498.field_11547).method_9629(1.5f, 6f).method_22488()));
    public static final RegistryEntry<class_2248> SATELLITE_SPEAKER_BLOCK = BLOCKS.register("satellite_speaker", () -> new SatelliteSpeakerBlock(props("satellite_speaker").method_31710(class_3620.field_15996).method_9626(class_2498.field_11547).method_9629(1.5f, 6f).method_22488()));
    public static final RegistryEntry<class_2248> CENTER_SPEAKER_BLOCK = BLOCKS.register("center_speaker", () -> new CenterSpeakerBlock(props("center_speaker").method_31710(class_3620.field_15996).method_9626(class_2498.field_11547).method_9629(1.5f, 6f).method_22488()));
    public static final RegistryEntry<class_2248> SUBWOOFER_BLOCK = BLOCKS.register("subwoofer", () -> new SubwooferBlock(props("subwoofer").method_31710(class_3620.field_15996).method_9626(class_2498.field_11547).method_9629(1.5f, 6f).method_22488()));
    public static final RegistryEntry<class_2248> PARTY_BOX_BLOCK = BLOCKS.register("party_box", () -> new PartyBoxBlock(props("party_box").method_31710(class_3620.field_15996).method_9626(class_2498.field_11547).method_9629(1.5f, 6f).method_22488()));

    /**
     * Same 1.5f and 6f values as the speakers, with field_16005 and field_11533 instead.
     */
    public static final RegistryEntry<class_2248> RECEIVER_BLOCK = BLOCKS.register("receiver", () -> new ReceiverBlock(props("receiver").method_31710(class_3620.field_16005).method_9626(class_2498.field_11533).method_9629(1.5f, 6f).method_22488()));

    public static final RegistryEntry<class_2248> SCREEN_BLOCK = BLOCKS.register("screen", () -> new ScreenBlock(props("screen").method_31710(class_3620.field_16009).method_9626(class_2498.field_11533).method_9629(1.5f, 6f).method_22488()));

    /**
     * Calling init() runs the static register calls above during class initialization, then
     * commits.
     */
    public static void init() {
        BLOCKS.commit();
    }
}
