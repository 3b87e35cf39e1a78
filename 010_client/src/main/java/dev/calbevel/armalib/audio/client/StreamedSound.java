package dev.calbevel.armalib.audio.client;

import dev.calbevel.armalib.audio.pcm.PcmFeed;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1111;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_1146;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_4234;
import net.minecraft.class_4237;
import net.minecraft.class_5862;

/**
 * A sound played from a {@link PcmFeed}, either positional or non-positional. Built on
 * {@link StreamSoundInstance}: there is no resource behind these sounds.
 */
public final class StreamedSound extends StreamSoundInstance {
	/** The id shared by every streamed sound. */
	public static final class_2960 STREAM = new class_2960("armalib_audio", "stream");

	private final PcmFeed feed;
	private final int attenuationDistance;

	private StreamedSound(PcmFeed feed, class_3419 source, float volume, boolean positional, class_243 at, int attenuationDistance) {
		// Every instance shares the STREAM id, so the feed, not the id, tells them apart.
		super(class_3414.method_47908(STREAM), source, class_1113.method_43221());
		this.feed = feed;
		this.attenuationDistance = attenuationDistance;
		field_5442 = volume;
		field_5441 = 1f;
		field_5446 = false;
		field_5451 = 0;
		field_18936 = !positional;
		field_5440 = positional ? class_1113.class_1114.field_5476 : class_1113.class_1114.field_5478;
		field_5439 = at.field_1352;
		field_5450 = at.field_1351;
		field_5449 = at.field_1350;
	}

	/** A sound heard at {@code at}, fading to silence {@code attenuationDistance} blocks away. */
	public static StreamedSound positional(PcmFeed feed, class_3419 source, class_243 at, float volume, int attenuationDistance) {
		// OpenAL does not place stereo sources, so only mono feeds are accepted.
		if (feed.format().channels() != 1)
			throw new IllegalArgumentException("a positional sound needs a mono feed; OpenAL plays stereo sources unplaced");
		// Distances below 1 are refused. The distance is handed to the backing sound in
		// method_4783.
		if (attenuationDistance < 1)
			throw new IllegalArgumentException("attenuation distance " + attenuationDistance);
		return new StreamedSound(feed, source, volume, true, at, attenuationDistance);
	}

	/** A sound heard at uniform volume wherever the listener stands. */
	public static StreamedSound nonPositional(PcmFeed feed, class_3419 source, float volume) {
		// The attenuation distance is a placeholder here; a non-positional sound does not attenuate.
		return new StreamedSound(feed, source, volume, false, class_243.field_1353, 16);
	}

	public PcmFeed feed() {
		return feed;
	}

	/** Starts playback on the client thread. */
	public void play() {
		class_310 client = class_310.method_1551();
		// The engine call runs on the client thread, whatever thread calls play().
		client.execute(() -> client.method_1483().method_4873(this));
	}

	/** Releases the feed and stops playback on the client thread. */
	public void stopPlaying() {
		// Released first, so the feed is already marked released before the queued stop runs.
		// method_16896 finishes the instance either way.
		feed.release();
		class_310 client = class_310.method_1551();
		client.execute(() -> client.method_1483().method_4870(this));
	}

	/**
	 * Sets the same three fields as the constructor. Volume and attenuation are untouched.
	 */
	public void moveTo(class_243 at) {
		field_5439 = at.field_1352;
		field_5450 = at.field_1351;
		field_5449 = at.field_1350;
	}

	/** Adjustable while playing. */
	public void setVolume(float volume) {
		field_5442 = volume;
	}

	@Override
	public void method_16896() {
		// Finish once the feed has been released, so the engine drops this instance.
		if (feed.isReleased())
			method_24876();
	}

	/** Always played, whatever its volume. */
	@Override
	public boolean method_4785() {
		return true;
	}

	@Override
	public class_1146 method_4783(class_1144 soundManager) {
		// A single streamed backing sound at full volume and pitch, carrying the attenuation distance.
		field_5444 = new class_1111(STREAM.toString(), class_5862.method_33908(1f), class_5862.method_33908(1f), 1,
			class_1111.class_1112.field_5473, true, false, attenuationDistance);
		class_1146 events = new class_1146(STREAM, null);
		events.method_4885(field_5444);
		return events;
	}

	@Override
	protected CompletableFuture<class_4234> openStream(class_4237 soundBuffers, class_1111 sound, boolean looping) {
		// Each call makes a fresh stream over the same feed, and looping is ignored. Closing that
		// stream releases the feed, which makes method_16896 finish this instance.
		return CompletableFuture.completedFuture(new PcmAudioStream(feed));
	}
}
