// Stand-in for Minecraft's SoundEngine: starts sounds on channels of the stand-in audio device, ticks them and ends them.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Called on the client thread. Each playing sound holds one {@link Channel}; everything done to a channel runs on
 * the sound thread ({@link #executor}), which also pulls the channels' streams and mixes them ({@link Library}).
 */
public class SoundEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger("SoundEngine");

    private final SoundManager soundManager;
    private final SoundBufferLibrary soundBuffers;
    private final Library library = new Library();
    private final SoundEngineExecutor executor = new SoundEngineExecutor(library::update);
    private boolean loaded;
    private final Map<SoundInstance, Channel> instanceToChannel = new ConcurrentHashMap<>();
    private final List<TickableSoundInstance> tickingSounds = new CopyOnWriteArrayList<>();
    private final Set<Identifier> onlyWarnOnce = ConcurrentHashMap.newKeySet();

    public SoundEngine(SoundManager soundManager, SoundBufferLibrary soundBuffers) {
        this.soundManager = soundManager;
        this.soundBuffers = soundBuffers;
    }

    /** Stops every sound and opens the device anew, which reads {@code host.soundOutput} again. */
    public void reload() {
        if (loaded) {
            stopAll();
            executor.submit(library::cleanup).join();
        }
        executor.submit(library::init).join();
        loaded = true;
    }

    public void destroy() {
        if (loaded) {
            stopAll();
            loaded = false;
            executor.submit(library::cleanup).join();
        }
        executor.flush();
    }

    public void play(SoundInstance instance) {
        if (!loaded || !instance.canPlaySound() || isActive(instance)) return;
        WeighedSoundEvents events = instance.resolve(soundManager);
        Identifier id = instance.getIdentifier();
        if (events == null) {
            if (onlyWarnOnce.add(id)) LOGGER.warn("Unable to play unknown soundEvent: {}", id);
            return;
        }
        Sound sound = instance.getSound();
        if (sound == null || sound == SoundManager.EMPTY_SOUND) {
            if (onlyWarnOnce.add(id)) LOGGER.warn("Unable to play empty soundEvent: {}", id);
            return;
        }
        // Minecraft also multiplies by the player's volume setting for the sound's source before
        // clamping; this stub clamps the instance volume alone.
        float volume = clamp(instance.getVolume(), 0.0F, 1.0F);
        if (volume <= 0.0F && !instance.canStartSilent()) return;
        float pitch = clamp(instance.getPitch(), 0.5F, 2.0F);
        float distance = Math.max(instance.getVolume(), 1.0F) * sound.getAttenuationDistance();
        boolean linear = instance.getAttenuation() == SoundInstance.Attenuation.LINEAR;
        boolean relative = instance.isRelative();
        Vec3 at = new Vec3(instance.getX(), instance.getY(), instance.getZ());
        Channel channel = library.acquireChannel();
        if (channel == null) {
            LOGGER.warn("Failed to create new sound handle");
            return;
        }
        instanceToChannel.put(instance, channel);
        executor.execute(() -> {
            channel.setVolume(volume);
            channel.setPitch(pitch);
            if (linear) channel.linearAttenuation(distance);
            else channel.disableAttenuation();
            channel.setSelfPosition(at);
            channel.setRelative(relative);
        });
        if (instance instanceof TickableSoundInstance tickable) tickingSounds.add(tickable);
        // Every sound plays through a stream here, also those Minecraft would load whole: only streams exist.
        instance.getStream(soundBuffers, sound, instance.isLooping()).whenComplete((stream, failure) -> executor.execute(() -> {
            if (failure != null) {
                LOGGER.warn("Failed to open the stream of {}", id, failure);
                channel.stop();
                return;
            }
            channel.attachBufferStream(stream);
            channel.play();
        }));
    }

    public void stop(SoundInstance instance) {
        tickingSounds.remove(instance);
        // Minecraft's stop only tells the channel to stop and leaves the instance to a later tick;
        // this stub forgets the instance and releases its channel at once, even when not loaded.
        Channel channel = instanceToChannel.remove(instance);
        if (channel != null) executor.execute(() -> library.releaseChannel(channel));
    }

    private void stopAll() {
        instanceToChannel.keySet().forEach(this::stop);
    }

    public boolean isActive(SoundInstance instance) {
        return instanceToChannel.containsKey(instance);
    }

    /** Once per client tick: ticks the tickable sounds and ends those whose channel has stopped. */
    public void tick(boolean paused) {
        if (!loaded) return;
        if (!paused) {
            for (TickableSoundInstance instance : tickingSounds) {
                if (!instance.canPlaySound()) {
                    stop(instance);
                    continue;
                }
                instance.tick();
                if (instance.isStopped()) {
                    stop(instance);
                    continue;
                }
                Channel channel = instanceToChannel.get(instance);
                if (channel == null) continue;
                float volume = clamp(instance.getVolume(), 0.0F, 1.0F);
                float pitch = clamp(instance.getPitch(), 0.5F, 2.0F);
                Vec3 at = new Vec3(instance.getX(), instance.getY(), instance.getZ());
                executor.execute(() -> {
                    channel.setVolume(volume);
                    channel.setPitch(pitch);
                    channel.setSelfPosition(at);
                });
            }
        }
        instanceToChannel.forEach((instance, channel) -> {
            // Minecraft plays a looping sound with a delay again once its channel stops; this stub
            // just ends it.
            if (channel.stopped()) stop(instance);
        });
    }

    /** Moves the listener to the camera. The stand-in camera has no position: it sits at the local player. */
    public void updateSource(Camera camera) {
        if (!loaded) return;
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft == null ? null : minecraft.player;
        // Only the listener position is set here; Minecraft also turns the listener to the
        // camera's facing.
        if (player != null) library.setListenerPosition(new Vec3(player.getX(), player.getY(), player.getZ()));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
