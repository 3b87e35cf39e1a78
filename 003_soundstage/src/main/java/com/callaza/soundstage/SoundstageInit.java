/*
 * Sets the mod up at load time and hooks it into the server's lifecycle. It stores the platform,
 * then initialises data components, blocks, items, block entities and tabs in that order, loads
 * the config, and sets up networking and the command. When a server starts, it prepares the media
 * folder and the ffmpeg download under that server's directory. When the server is stopping, it
 * shuts down audio and clears per-server viewer, speaker and display state. A departing player is
 * dropped from metadata viewer sets, and their live share ends. The mod's items are added to its
 * creative tab.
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

import java.nio.file.Path;

public class SoundstageInit {
    public static final String MODID = "soundstage";

    // The mod loader this build is running on.
    public static ModPlatform PLATFORM = null;

    public static void entrypoint(ModPlatform platform) {
        // This is assigned before anything else in this method, so every later step finds it set
        // rather than null.
        PLATFORM = platform;

        // Data components first, then the registries that use them.
        ModComponents.init();
        ModBlocks.init();
        ModItems.init();
        ModBlockEntities.init();
        ModTabs.init();

        SoundstageConfig.load();
        NetworkHandler.init();

        CommandEvents.REGISTER.register(SoundstageCommand::register);

        // Set up the media folder and the ffmpeg download in the server's directory.
        LifecycleEvents.SERVER_STARTING.register(server -> {
            Path world = ServerDirectory.of(server);
            // This reads the config at server start, long after SoundstageConfig.load has run in
            // entrypoint.
            MediaFolder.serverStarting(world, SoundstageConfig.enableMediaFolder());
            FfmpegDownload.serverStarting(world);
        });
        LifecycleEvents.SERVER_STOPPED.register(server -> MediaFolder.serverStopped());

        // Shut down the audio players and forget per-server viewer and display state.
        LifecycleEvents.SERVER_STOPPING.register(server -> {
            // Asking AudioManagerState first avoids creating the audio manager only to shut it
            // down when nothing on this server created it.
            if (AudioManagerState.created()) AudioManager.get().shutdown();
            MetadataViewers.forgetAll();
            SpeakerAudience.forgetAll();
            ScreenDisplays.forgetAll();
        });

        // A departing player leaves every viewer set, and any live share of theirs ends.
        PlayerEvents.LEAVE.register(player -> {
            MetadataViewers.forgetPlayer(player.method_5667());
            // The LEFT reason sends the sharer no message, because its tellSharer flag is false.
            // The session still ends and drops out of the share map. If the player had no share,
            // nothing happens.
            LiveInputSessions.stop(player.method_5667(), LiveInputSession.End.LEFT);
        });

        CreativeTabs.append(
                ModTabs.SOUNDSTAGE_TAB,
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
