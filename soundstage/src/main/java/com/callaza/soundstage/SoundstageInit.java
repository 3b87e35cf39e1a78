/*
 * Sets up the mod once per loader, through entrypoint. It records the platform and runs the
 * registry inits, then loads the config and starts networking. It then hooks handlers onto command
 * registration, the server lifecycle and player leave events. Items are added to the creative tab
 * last, after ModItems.init has run. Other code reads PLATFORM as shared static state.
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

/** One set of registrations; each loader's entrypoint calls {@link #entrypoint(ModPlatform)}. */
public class SoundstageInit {

    public static final String MODID = "soundstage";
    /**
     * Stays null until entrypoint runs, so anything that reads it before then sees null.
     */
    public static ModPlatform PLATFORM = null;

    public static void entrypoint(ModPlatform platform) {
        // Assigned before every other step, so code run by the init calls below already finds it
        // set.
        PLATFORM = platform;

        ModComponents.init();
        ModBlocks.init();
        ModItems.init();
        ModBlockEntities.init();
        ModTabs.init();
        // The SERVER_STARTING handler reads enableMediaFolder only when a server starts, which is
        // later than this load.
        SoundstageConfig.load();
        NetworkHandler.init();

        // Commands
        CommandEvents.REGISTER.register(SoundstageCommand::register);

        // Server lifecycle
        LifecycleEvents.SERVER_STARTING.register(server -> {
            // Resolved once per server start and shared by the media folder and the ffmpeg
            // download.
            Path serverDirectory = ServerDirectory.of(server);
            MediaFolder.serverStarting(serverDirectory, SoundstageConfig.enableMediaFolder());
            FfmpegDownload.serverStarting(serverDirectory);
        });
        // The media folder is released only after the server has fully stopped, while the audio
        // and viewer cleanup below runs earlier, during stopping.
        LifecycleEvents.SERVER_STOPPED.register(server -> MediaFolder.serverStopped());
        LifecycleEvents.SERVER_STOPPING.register(server -> {
            // Only shut the audio backend down if something created it; AudioManager.get() would
            // otherwise build it just to stop it.
            if (AudioManagerState.created()) {
                AudioManager.get().shutdown();
            }
            // All three maps are cleared, so nothing tracked by one server run is carried into the
            // next.
            MetadataViewers.forgetAll();
            SpeakerAudience.forgetAll();
            ScreenDisplays.forgetAll();
        });

        // Live-input sessions and metadata viewers belong to connections
        PlayerEvents.LEAVE.register(player -> {
            // A leaving player is removed from every receiver's viewer set, and any live-input
            // session under their UUID ends with LEFT.
            MetadataViewers.forgetPlayer(player.getUUID());
            LiveInputSessions.stop(player.getUUID(), LiveInputSession.End.LEFT);
        });

        // Creative-tab population
        CreativeTabs.append(ModTabs.SOUNDSTAGE_TAB, ModItems.SPEAKER_ITEM,
                ModItems.SATELLITE_SPEAKER_ITEM, ModItems.CENTER_SPEAKER_ITEM, ModItems.SUBWOOFER_ITEM,
                ModItems.PARTY_BOX_ITEM, ModItems.RECEIVER_ITEM, ModItems.SCREEN_ITEM,
                ModItems.SPEAKER_LINK, ModItems.REMOTE);
    }
}
