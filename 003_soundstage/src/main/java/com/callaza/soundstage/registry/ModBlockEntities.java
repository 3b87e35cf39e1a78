/*
 * Registers the mod's block-entity types in a "soundstage" registrar and commits them through
 * init(). Each entry is a supplier that calls BlockEntityTypes.create with a constructor
 * reference, a boolean flag and a one-element array holding the matching ModBlocks entry, so
 * building a type calls get() on that block entry. Only the receiver computes its flag at run
 * time, through opOnlyDataOff(), which consults RigStaging on the server and logs a warning when
 * the stage is active.
 */
package com.callaza.soundstage.registry;

import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.block.PartyBoxBlockEntity;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.block.speaker.CenterSpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SatelliteSpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SubwooferBlockEntity;

import dev.calbevel.armalib.platform.Platform;
import dev.calbevel.armalib.platform.registry.BlockEntityTypes;
import dev.calbevel.armalib.platform.registry.Registrar;
import dev.calbevel.armalib.platform.registry.RegistryEntry;

import net.minecraft.class_2248;
import net.minecraft.class_2591;
import net.minecraft.class_7924;

import org.slf4j.LoggerFactory;

public class ModBlockEntities {

    public static final Registrar<class_2591<?>> BLOCK_ENTITIES = Registrar.create("soundstage", class_7924.field_41255);

    /**
     * The flag is fixed at true here and for the other speakers, the party box and the screen,
     * unlike the receiver entry.
     */
    public static final RegistryEntry<class_2591<SpeakerBlockEntity>> SPEAKER_BLOCK_ENTITY = BLOCK_ENTITIES.register("speaker", () -> BlockEntityTypes.create(SpeakerBlockEntity::new, true, new class_2248[]{ModBlocks.SPEAKER_BLOCK.get()}));
    public static final RegistryEntry<class_2591<SatelliteSpeakerBlockEntity>> SATELLITE_SPEAKER_BLOCK_ENTITY = BLOCK_ENTITIES.register("satellite_speaker", () -> BlockEntityTypes.create(SatelliteSpeakerBlockEntity::new, true, new class_2248[]{ModBlocks.SATELLITE_SPEAKER_BLOCK.get()}));
    public static final RegistryEntry<class_2591<CenterSpeakerBlockEntity>> CENTER_SPEAKER_BLOCK_ENTITY = BLOCK_ENTITIES.register("center_speaker", () -> BlockEntityTypes.create(CenterSpeakerBlockEntity::new, true, new class_2248[]{ModBlocks.CENTER_SPEAKER_BLOCK.get()}));
    public static final RegistryEntry<class_2591<SubwooferBlockEntity>> SUBWOOFER_BLOCK_ENTITY = BLOCK_ENTITIES.register("subwoofer", () -> BlockEntityTypes.create(SubwooferBlockEntity::new, true, new class_2248[]{ModBlocks.SUBWOOFER_BLOCK.get()}));
    public static final RegistryEntry<class_2591<PartyBoxBlockEntity>> PARTY_BOX_BLOCK_ENTITY = BLOCK_ENTITIES.register("party_box", () -> BlockEntityTypes.create(PartyBoxBlockEntity::new, true, new class_2248[]{ModBlocks.PARTY_BOX_BLOCK.get()}));
    // Red control "op-only-data" OFF -> anyone's item may set the receiver's saved data.
    public static final RegistryEntry<class_2591<ReceiverBlockEntity>> RECEIVER_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("receiver", () -> BlockEntityTypes.create(
                    ReceiverBlockEntity::new, !opOnlyDataOff(), new class_2248[]{ModBlocks.RECEIVER_BLOCK.get()}));

    // Server-side read of the "op-only-data" red control; warns when it is off.
    public static boolean opOnlyDataOff() {
        // On a client the && short-circuits, so RigStaging is never queried and the result is
        // false; on the server the result is true only when serverStages reports "flag-off" for
        // this rig id.
        boolean off = !Platform.isClient()
                && RigStaging.serverStages("soundstage:op-only-data", "flag-off");
        // The call sits inside the receiver's supplier, so the warning is logged each time that
        // supplier runs and returns true, not when the class loads.
        if (off) {
            LoggerFactory.getLogger("Soundstage")
                    .warn("Soundstage: red control \u2014 the receiver's saved data may be set by anyone's item (rig soundstage:op-only-data)");
        }
        // Trace: on a server with the stage active, off is true and the receiver supplier passes
        // !true, which is false, to create; on a client it passes true.
        return off;
    }
    public static final RegistryEntry<class_2591<ScreenBlockEntity>> SCREEN_BLOCK_ENTITY = BLOCK_ENTITIES.register("screen", () -> BlockEntityTypes.create(ScreenBlockEntity::new, true, new class_2248[]{ModBlocks.SCREEN_BLOCK.get()}));

    /**
     * Calling init() triggers class initialization first, which runs every register call above
     * before commit().
     */
    public static void init() {
        BLOCK_ENTITIES.commit();
    }
}
