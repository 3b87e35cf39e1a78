/*
 * Checks the client's streamed sound end to end: a PCM tone is played through the real sound
 * engine into a WAV file, and the samples are checked for length, pitch and level. A stream is
 * also read directly to see how an empty feed and an ended feed behave, and releasing a feed is
 * checked to stop a playing sound. The await helper polls the engine, because playback starts and
 * stops off the test thread.
 */
package dev.calbevel.armalib.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calbevel.armalib.audio.client.StreamedSound;
import dev.calbevel.armalib.audio.pcm.PcmFeed;
import dev.calbevel.armalib.audio.pcm.PcmFormat;

import host.ExampleHost;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamedSoundTest {
    private static final PcmFormat MONO = new PcmFormat(48000, 1);

    /**
     * The condition is polled up to 250 times, 20 ms apart, so for about five seconds. The final
     * assert then reports the message if the condition still fails.
     */
    private static void await(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(condition.getAsBoolean(), what);
    }

    @Test
    void aToneFedToAStreamedSoundComesOutOfTheEngine(@TempDir Path dir) throws Exception {
        Minecraft client = ExampleHost.load(Dist.CLIENT).client;
        SoundManager sounds = client.getSoundManager();
        Path wav = dir.resolve("out.wav");
        // The property is set before the reload on the client thread and cleared before the second
        // reload. The playback in between is the part that goes to the file.
        System.setProperty("host.soundOutput", wav.toString());
        client.submit(sounds::reload).join();
        // 24000 samples at 48000 Hz is half a second of a 1000 Hz sine with peak 16000, so about
        // 500 full cycles.
        short[] tone = new short[24000];
        for (int i = 0; i < tone.length; i++) tone[i] = (short) Math.round(16000 * Math.sin(2 * Math.PI * 1000 * i / 48000.0));
        PcmFeed feed = new PcmFeed(MONO);
        feed.write(tone, tone.length);
        feed.end();
        StreamedSound sound = StreamedSound.nonPositional(feed, SoundSource.RECORDS, 1.0F);
        sound.play();
        await(() -> sounds.isActive(sound), "the sound never started");
        await(() -> !sounds.isActive(sound), "the sound did not end when its feed drained");
        System.clearProperty("host.soundOutput");
        client.submit(sounds::reload).join();

        // A WAV header is little-endian. The channel count is at byte 22 and the sample rate at
        // byte 24, and the samples begin at byte 44.
        ByteBuffer out = ByteBuffer.wrap(Files.readAllBytes(wav)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(2, out.getShort(22));
        assertEquals(48000, out.getInt(24));
        int first = -1, last = -1, rises = 0, peak = 0;
        // Each frame is 4 bytes, a 16-bit left sample then a 16-bit right one, and the two must
        // match.
        for (int at = 44; at + 4 <= out.limit(); at += 4) {
            short left = out.getShort(at);
            assertEquals(left, out.getShort(at + 2));
            // last tracks the latest frame above 5000, and first is fixed at the frame where that
            // first happens. Quiet padding before and after the tone is therefore ignored.
            if (Math.abs(left) > 5000) last = at;
            if (first < 0 && last > 0) first = at;
            // A step from a negative sample to a non-negative one marks one rising crossing, so
            // the count of rises gives the number of cycles.
            if (first > 0 && left >= 0 && out.getShort(at - 4) < 0) rises++;
            peak = Math.max(peak, Math.abs(left));
        }
        // (last - first) / 4 is the number of loud frames, which should be close to the 24000
        // samples fed.
        assertEquals(24000, (last - first) / 4, 10);
        assertEquals(500, rises, 2);
        // OpenAL pans a mono sound at the listener into both sides at equal, lower strength.
        assertTrue(peak > 8000 && peak <= 16000, "peak " + peak);
    }

    @Test
    void anUnderrunPlaysSilenceWithoutEndingAndADrainedFeedEnds() throws Exception {
        PcmFeed feed = new PcmFeed(MONO);
        // The stream is taken straight from the sound, with no engine involved, so reads can be
        // checked byte by byte.
        AudioStream stream = StreamedSound.nonPositional(feed, SoundSource.RECORDS, 1.0F).getStream(null, null, false).join();
        // The feed is empty but has not ended, so the read returns zeros rather than the end of
        // the stream, and counts one underrun.
        ByteBuffer silence = stream.read(9600);
        assertTrue(silence.hasRemaining());
        while (silence.hasRemaining()) assertEquals(0, silence.get());
        assertEquals(1, feed.underruns());
        assertFalse(feed.isDrained());
        feed.write(new short[] {1, 2, 3}, 3);
        feed.end();
        // Three 16-bit samples come back as 6 bytes. Once the ended feed is drained, the next read
        // returns null, which ends the stream.
        assertEquals(6, stream.read(9600).remaining());
        assertNull(stream.read(9600));
    }

    @Test
    void releaseIsIdempotentAndStopsTheSound() throws Exception {
        SoundManager sounds = ExampleHost.load(Dist.CLIENT).client.getSoundManager();
        PcmFeed feed = new PcmFeed(MONO);
        StreamedSound sound = StreamedSound.nonPositional(feed, SoundSource.RECORDS, 1.0F);
        sound.play();
        await(() -> sounds.isActive(sound), "the sound never started");
        // After 300 ms the empty feed that has not ended still keeps its sound active.
        Thread.sleep(300);
        assertTrue(sounds.isActive(sound), "an empty feed that has not ended keeps its sound playing");
        // The second release must be harmless.
        feed.release();
        feed.release();
        assertTrue(feed.isReleased() && feed.isDrained());
        await(() -> !sounds.isActive(sound), "the sound played on after its feed was released");
    }
}
