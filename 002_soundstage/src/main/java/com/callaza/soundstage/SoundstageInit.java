/*
 * Sets the mod up once at load. It stores the platform handle, registers components, blocks,
 * items, block entities and tabs, loads the config and networking, and then hooks command
 * registration, server lifecycle and player-leave events before filling the creative tab. Server
 * start prepares the media folder and the ffmpeg download under the server's directory, and server
 * stop clears the media folder. Server stopping shuts down the audio manager if one exists and
 * clears viewer, audience and display tracking.
 */
package com.callaza.soundstage;

import com.callaza.soundstage.audio.AudioManager;
import com.callaza.soundstage.audio.AudioManagerState;
import com.callaza.soundstage.audio.LiveInputSession;
import com.callaza.soundstage.audio.LiveInputSessions;
import com.callaza.soundstage.audio.MetadataViewers;
import com.callaza.soundstage.audio.SpeakerAudience;
import com.callaza.soundstage.audio.media.FfmpegDownload;
import com.callaza.soundstage.audio.media.MediaFolder;
import com.callaza.soundstage.audio.video.ScreenDisplays;
import com.callaza.soundstage.command.SoundstageCommand;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.network.NetworkHandler;
import com.callaza.soundstage.registry.ModBlockEntities;
import com.callaza.soundstage.registry.ModBlocks;
import com.callaza.soundstage.registry.ModComponents;
import com.callaza.soundstage.registry.ModItems;
import com.callaza.soundstage.registry.ModTabs;
import com.callaza.soundstage.util.ServerDirectory;

import dev.calbevel.armalib.platform.event.CommandEvents;
import dev.calbevel.armalib.platform.event.LifecycleEvents;
import dev.calbevel.armalib.platform.event.PlayerEvents;
import dev.calbevel.armalib.platform.registry.CreativeTabs;

public class SoundstageInit {
    public static final String MODID = "soundstage";
    /**
     * Null until entrypoint runs, so any read before then sees null.
     */
    public static ModPlatform PLATFORM = null;

    public static void entrypoint(ModPlatform platform) {
        PLATFORM = platform;
        ModComponents.init();
        ModBlocks.init();
        ModItems.init();
        ModBlockEntities.init();
        ModTabs.init();

        // Loaded here at entry, before any SERVER_STARTING handler reads enableMediaFolder.
        SoundstageConfig.load();
        NetworkHandler.init();

        // The cast picks the CommandEvents.Register functional interface for the method reference.
        CommandEvents.REGISTER.register((CommandEvents.Register) SoundstageCommand::register);


        LifecycleEvents.SERVER_STARTING.register(server -> {
            final var root = ServerDirectory.of(server);
            MediaFolder.serverStarting(root, SoundstageConfig.enableMediaFolder());
            FfmpegDownload.serverStarting(root);
        });
        LifecycleEvents.SERVER_STOPPED.register(server -> MediaFolder.serverStopped());

        LifecycleEvents.SERVER_STOPPING.register(server -> {
            // Only a manager that already exists is shut down, because AudioManagerState answers
            // this without creating one.
            if (AudioManagerState.created()) {
                AudioManager.get().shutdown();
            }
            MetadataViewers.forgetAll();
            SpeakerAudience.forgetAll();
            ScreenDisplays.forgetAll();
        });

        PlayerEvents.LEAVE.register(player -> {
            MetadataViewers.forgetPlayer(player.getUUID());
            // LEFT ends the player's share without messaging the sharer.
            LiveInputSessions.stop(player.getUUID(), LiveInputSession.End.LEFT);
        });

        // Appends to the tab that ModTabs.init registered above, so this relies on that call
        // running first.
        CreativeTabs.append(ModTabs.SOUNDSTAGE_TAB,
                ModItems.SPEAKER_ITEM,
                ModItems.SATELLITE_SPEAKER_ITEM,
                ModItems.CENTER_SPEAKER_ITEM,
                ModItems.SUBWOOFER_ITEM,
                ModItems.PARTY_BOX_ITEM,
                ModItems.RECEIVER_ITEM,
                ModItems.SCREEN_ITEM,
                ModItems.SPEAKER_LINK);
    }
}
