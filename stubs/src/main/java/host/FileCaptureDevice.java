// Stand-in for a capture device (a microphone): plays a sound file, named by the system property host.soundInput, as live input in real time.
package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.function.Function;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Delivers the file as a capture device delivers what it hears: 20 ms frames of 48 kHz stereo 16-bit PCM, one frame
 * as each 20 ms of wall-clock time passes, from the moment it opens. The file (WAV, AIFF or AU, any rate and channel
 * count) starts over when it ends, as a microphone never runs dry; it is lost once it can no longer be read. Like a
 * real device it holds at most {@value #HELD_FRAMES} frames that were not collected; older ones are dropped.
 */
public final class FileCaptureDevice implements AutoCloseable {
    public static final String PROPERTY = "host.soundInput";
    /** Stereo samples in one 20 ms frame at 48 kHz. */
    public static final int FRAME_SAMPLES = 1920;
    private static final long FRAME_NANOS = 20_000_000L;
    /** A quarter of a second, the buffer the mod asks of its capture device. */
    private static final int HELD_FRAMES = 12;
    private static final AudioFormat FORMAT = new AudioFormat(48000.0F, 16, 2, true, false);

    private final Path file;
    private final long openedNanos = System.nanoTime();
    private final byte[] bytes = new byte[FRAME_SAMPLES * Short.BYTES];
    private AudioInputStream stream;
    private long delivered;
    private volatile boolean lost;

    public FileCaptureDevice(Path file) throws IOException {
        this.file = file;
        this.stream = open(file);
    }

    /** The file {@value #PROPERTY} names. */
    public static FileCaptureDevice fromProperty() throws IOException {
        String name = System.getProperty(PROPERTY, "");
        if (name.isBlank()) throw new IOException("no capture device: the system property " + PROPERTY + " names no file");
        return new FileCaptureDevice(Path.of(name));
    }

    /**
     * Capture devices as {@code sourceType}, an interface with {@code boolean read(short[])}, {@code boolean lost()}
     * and {@code void close()}: each call opens the file {@value #PROPERTY} names, whatever device name it is given.
     */
    public static <T> Function<String, T> sources(Class<T> sourceType) {
        return device -> {
            FileCaptureDevice capture;
            try {
                capture = fromProperty();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            Object proxy = Proxy.newProxyInstance(sourceType.getClassLoader(), new Class<?>[] {sourceType},
                    (self, method, args) -> switch (method.getName()) {
                        case "equals" -> self == args[0];
                        case "hashCode" -> System.identityHashCode(self);
                        case "toString" -> "capture device " + capture.file;
                        default -> invoke(capture, method, args);
                    });
            return sourceType.cast(proxy);
        };
    }

    /** Offers the file as the machine's microphone to Soundstage's live input, in place of OpenAL's devices. */
    static void offer() throws ReflectiveOperationException {
        ClassLoader loader = FileCaptureDevice.class.getClassLoader();
        Class<?> source = Class.forName("com.callaza.soundstage.client.audio.LiveInputCapture$Source", false, loader);
        Class.forName("com.callaza.soundstage.client.audio.LiveInputClient", true, loader).getField("sourceOverride")
                .set(null, sources(source));
    }

    private static Object invoke(FileCaptureDevice capture, Method method, Object[] args) throws Throwable {
        try {
            return FileCaptureDevice.class.getMethod(method.getName(), method.getParameterTypes()).invoke(capture, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * Fills {@code out} (at least {@value #FRAME_SAMPLES} samples, interleaved left and right) with the next frame
     * when one is due; otherwise waits 5 ms and returns false.
     */
    public boolean read(short[] out) throws InterruptedException {
        if (lost) return false;
        long due = (System.nanoTime() - openedNanos) / FRAME_NANOS;
        if (delivered >= due) {
            Thread.sleep(5);
            return false;
        }
        if (due - delivered > HELD_FRAMES) {
            // Nobody collected them in time: like a full capture buffer, the oldest are gone.
            long dropped = due - delivered - HELD_FRAMES;
            try {
                for (long i = 0; i < dropped; i++) nextFrame();
            } catch (IOException e) {
                lost = true;
                return false;
            }
            delivered += dropped;
        }
        try {
            nextFrame();
        } catch (IOException e) {
            lost = true;
            return false;
        }
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out, 0, FRAME_SAMPLES);
        delivered++;
        return true;
    }

    public boolean lost() {
        return lost;
    }

    @Override
    public void close() {
        lost = true;
        try {
            stream.close();
        } catch (IOException ignored) {
            // Nothing is left to read from it either way.
        }
    }

    /** Reads one frame into {@link #bytes}, starting the file over at its end. */
    private void nextFrame() throws IOException {
        int filled = 0;
        boolean restarted = false;
        while (filled < bytes.length) {
            int read = stream.read(bytes, filled, bytes.length - filled);
            if (read > 0) {
                filled += read;
                restarted = false;
                continue;
            }
            if (restarted) throw new IOException(file + " holds no sound");
            stream.close();
            stream = open(file);
            restarted = true;
        }
    }

    private static AudioInputStream open(Path file) throws IOException {
        try {
            AudioInputStream in = AudioSystem.getAudioInputStream(file.toFile());
            AudioFormat format = in.getFormat();
            if (format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED || format.getSampleSizeInBits() != 16) {
                AudioFormat pcm = new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false);
                in = AudioSystem.getAudioInputStream(pcm, in);
            }
            if (in.getFormat().getChannels() != 2) {
                in = new AudioInputStream(new Stereo(in), new AudioFormat(in.getFormat().getSampleRate(), 16, 2, true,
                        in.getFormat().isBigEndian()), AudioSystem.NOT_SPECIFIED);
            }
            return FORMAT.matches(in.getFormat()) ? in : AudioSystem.getAudioInputStream(FORMAT, in);
        } catch (UnsupportedAudioFileException | IllegalArgumentException e) {
            throw new IOException("cannot play " + file + " as a capture device: " + e.getMessage(), e);
        }
    }

    /** 16-bit PCM of one or more channels as stereo: a mono file on both sides, more channels cut to the first two. */
    private static final class Stereo extends java.io.InputStream {
        private final AudioInputStream in;
        private final int channels;
        private final byte[] frame;
        private final byte[] out = new byte[4];
        private int at = out.length;

        Stereo(AudioInputStream in) {
            this.in = in;
            this.channels = in.getFormat().getChannels();
            this.frame = new byte[channels * 2];
        }

        @Override
        public int read() throws IOException {
            if (at == out.length) {
                if (in.readNBytes(frame, 0, frame.length) < frame.length) return -1;
                out[0] = frame[0];
                out[1] = frame[1];
                out[2] = frame[channels == 1 ? 0 : 2];
                out[3] = frame[channels == 1 ? 1 : 3];
                at = 0;
            }
            return out[at++] & 0xFF;
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }
}
