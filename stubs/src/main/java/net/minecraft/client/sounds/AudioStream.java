// Stand-in for Minecraft's AudioStream: PCM audio the sound engine pulls one buffer at a time.
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public interface AudioStream extends Closeable {
    AudioFormat getFormat();

    /** Up to {@code size} bytes of PCM in {@link #getFormat()}; null at the end of the stream. */
    ByteBuffer read(int size) throws IOException;
}
