// Stand-in for Minecraft's SoundBufferLibrary: opens sound files as streams; the stand-in ships no sound files.
package net.minecraft.client.sounds;

import java.io.FileNotFoundException;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.Identifier;

public class SoundBufferLibrary {
    public CompletableFuture<AudioStream> getStream(Identifier location, boolean looping) {
        return CompletableFuture.failedFuture(new FileNotFoundException("the stand-in has no sound file " + location));
    }
}
