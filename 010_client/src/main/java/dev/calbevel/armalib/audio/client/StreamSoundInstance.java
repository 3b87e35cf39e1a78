package dev.calbevel.armalib.audio.client;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1101;
import net.minecraft.class_1111;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_4234;
import net.minecraft.class_4237;
import net.minecraft.class_5819;

/**
 * A {@link class_1101} whose audio is produced on the fly rather than decoded from a resource.
 *
 * <p>Subclasses supply the stream through {@link #openStream}, which receives the instance's
 * backing {@link class_1111}.
 */
public abstract class StreamSoundInstance extends class_1101 {
	protected StreamSoundInstance(class_3414 event, class_3419 source, class_5819 random) {
		super(event, source, random);
	}

	/** The raw-PCM stream the engine should pump. */
	protected abstract CompletableFuture<class_4234> openStream(
		class_4237 soundBuffers, class_1111 sound, boolean looping);

	/**
	 * Final so every subclass takes its backing sound from method_4776() rather than from the id
	 * the engine passes. Looping is forwarded unchanged.
	 */
	@Override
	public final CompletableFuture<class_4234> getAudioStream(
		class_4237 loader, class_2960 ignored, boolean looping) {
		// The id argument is unused; the backing sound comes from the instance itself.
		return openStream(loader, this.method_4776(), looping);
	}
}
