/*
 * Base class for a tickable sound whose audio comes from a stream that each subclass builds.
 * Callers get the stream through the public final getStream, which hands off to the protected
 * openStream.
 */
package dev.calbevel.armalib.audio.client;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Tickable sound instance whose audio is supplied by a custom stream.
 */
public abstract class StreamSoundInstance extends AbstractTickableSoundInstance {
    protected StreamSoundInstance(final SoundEvent soundEvent, final SoundSource source, final RandomSource random) {
        super(soundEvent, source, random);
    }

    /**
     * Subclasses produce the stream asynchronously as a future, using the given buffer library,
     * sound and looping flag.
     */
    protected abstract CompletableFuture<AudioStream> openStream(SoundBufferLibrary soundBuffers, Sound sound, boolean looping);

    /**
     * Being final, this cannot be overridden, so subclasses change only openStream.
     */
    public final CompletableFuture<AudioStream> getStream(SoundBufferLibrary soundBuffers, Sound sound, boolean looping) {
        return this.openStream(soundBuffers, sound, looping);
    }
}
