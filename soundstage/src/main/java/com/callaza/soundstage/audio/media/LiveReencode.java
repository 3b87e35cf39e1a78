package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.core.video.FfmpegCommand;
import com.callaza.soundstage.core.video.PictureSize;
import com.callaza.soundstage.core.video.TsDemuxer;
import com.callaza.soundstage.core.video.VideoAccessUnit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Re-encodes a stream's picture with ffmpeg: the stream is fed to ffmpeg over stdin, and the video
 * access units ffmpeg makes are handed to the output.
 */
final class LiveReencode implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** The most fed bytes that may wait for ffmpeg before {@link #feed} refuses the stream. */
    static final long MAX_BACKLOG_BYTES = 16L * 1024 * 1024;

    /** Error lines of ffmpeg logged as warnings per run; the rest are not logged. */
    private static final int LOGGED_ERROR_LINES = 10;

    /** The queue's end-of-input. */
    private static final byte[] END = new byte[0];

    private final String describes;

    private final PictureSize.Copy picture;

    private final Consumer<VideoAccessUnit> output;

    private final Object lock = new Object();

    /** The running copy, or null. */
    private Run current;

    private boolean closed;

    /** Whether the end was asked for. */
    private boolean finishing;

    /** Why the copy could not carry on, or null. */
    private volatile String failure;

    LiveReencode(String describes, PictureSize.Copy picture, Consumer<VideoAccessUnit> output) {
        this.describes = describes;
        this.picture = picture;
        this.output = output;
    }

    /**
     * Start the copy: one process and three threads serving it.
     * @throws IOException if the process will not start
     */
    void start() throws IOException {
        synchronized (lock) {
            current = new Run(Ffmpeg.liveReencode(picture));
        }
    }

    /**
     * Queue bytes for ffmpeg, copied so the caller may reuse its buffer.
     * @return false once more than {@link #MAX_BACKLOG_BYTES} wait for ffmpeg
     */
    boolean feed(byte[] bytes, int from, int length) {
        // Empty and negative lengths are accepted without anything being queued.
        if (length <= 0) {
            return true;
        }
        synchronized (lock) {
            if (closed || current == null) {
                // nothing to feed: the bytes are dropped
                return true;
            }
            if (current.backlog.addAndGet(length) > MAX_BACKLOG_BYTES) {
                // Over the limit, the bytes are not queued. It is the caller's part to stop
                // feeding.
                return false;
            }
            current.queue.add(Arrays.copyOfRange(bytes, from, from + length));
            return true;
        }
    }

    /**
     * Kill the running copy and start a fresh one; bytes fed in between are dropped.
     * @throws IOException if the new process will not start
     */
    void restart() throws IOException {
        Run old;
        synchronized (lock) {
            if (closed) {
                return;
            }
            old = current;
            // While the new process starts, current is null, so feed drops whatever arrives in
            // between and still returns true.
            current = null;
        }
        if (old != null) {
            // The old process is killed outside the lock, so feeds are not held up while it is
            // stopped.
            old.kill();
        }
        Run next = new Run(Ffmpeg.liveReencode(picture));
        synchronized (lock) {
            if (!closed) {
                current = next;
                return;
            }
        }
        // A close that came while the new process was starting left nothing to own it, so it is
        // killed here.
        next.kill();
    }

    /** Why the copy could not carry on, or null while it does. */
    String failure() {
        return failure;
    }

    /**
     * End the stream: the copy is given what was fed before, then waited for up to the given time
     * and killed when it has not exited.
     * @param ended run once the copy's output has ended, or at once when no copy runs
     */
    void finish(long endMillis, Runnable ended) {
        Run run;
        synchronized (lock) {
            // Only the first finish ends the copy. A repeated finish, or one after close or with
            // no copy running, runs ended at once.
            run = closed || finishing ? null : current;
            if (run != null) {
                finishing = true;
                run.ending = true;
                run.endMillis = endMillis;
                run.onEnd = ended;
                // behind what has been fed, so it is written first
                run.queue.add(END);
            }
        }
        if (run == null) {
            ended.run();
        }
    }

    @Override
    public void close() {
        Run last;
        synchronized (lock) {
            if (closed) {
                return;
            }
            closed = true;
            // a finishing copy is left to end on its own
            last = finishing ? null : current;
            current = null;
        }
        if (last != null) {
            last.kill();
        }
    }

    /** One ffmpeg process, and the threads that serve it. */
    private final class Run {

        final Process process;

        /** Bytes waiting for ffmpeg's stdin; {@link #END} ends them. */
        final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();

        final AtomicLong backlog = new AtomicLong();

        /** Whether the process's output is still handed on. */
        volatile boolean forwarding = true;

        /** Whether the end was asked for, so the output's end is expected. */
        volatile boolean ending;

        volatile long endMillis;

        volatile Runnable onEnd;

        Run(Process process) {
            this.process = process;
            try {
                Thread writer = Ffmpeg.daemon("Soundstage-Reencode-In", this::write);
                Thread reader = Ffmpeg.daemon("Soundstage-Reencode-Out", this::read);
                Thread errors = Ffmpeg.daemon("Soundstage-ffmpeg-stderr", this::logErrors);
                writer.start();
                reader.start();
                errors.start();
            } catch (RuntimeException | Error e) {
                Ffmpeg.stop(process);
                throw e;
            }
        }

        private void write() {
            try (OutputStream in = process.getOutputStream()) {
                while (true) {
                    // The timed poll lets the writer notice a kill even when the queue stays
                    // empty.
                    byte[] bytes = queue.poll(1, TimeUnit.SECONDS);
                    if (bytes == null) {
                        if (!forwarding) {
                            return;
                        }
                        continue;
                    }
                    // Compared by identity, so a fed array of any content can never end the
                    // stream.
                    if (bytes == END) {
                        break;
                    }
                    // The backlog shrinks as bytes are handed to ffmpeg, not once ffmpeg has read
                    // them.
                    backlog.addAndGet(-bytes.length);
                    in.write(bytes);
                    in.flush();
                }
            } catch (IOException e) {
                failed("ffmpeg stopped reading the stream");
                return;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            // stdin is closed: ffmpeg gets the given time to exit, and is killed when it does not
            try {
                // A killed copy is not waited for. Only a copy ending on request gets endMillis to
                // exit.
                if (forwarding && !process.waitFor(endMillis, TimeUnit.MILLISECONDS)) {
                    kill();
                }
            } catch (InterruptedException e) {
                kill();
            }
        }

        private void read() {
            TsDemuxer demuxer = new TsDemuxer(new TsDemuxer.Listener() {
                @Override
                public void onVideo(VideoAccessUnit unit) {
                    // After a kill, whatever ffmpeg still writes is read and dropped.
                    if (forwarding) {
                        output.accept(unit);
                    }
                }

                @Override
                public void onAudio(long pts90k, int adtsFrameCount) {
                    // only the picture is used
                }
            });
            try (InputStream out = process.getInputStream()) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = out.read(buffer)) >= 0) {
                    demuxer.accept(buffer, 0, n);
                }
                demuxer.flush();
            } catch (IOException e) {
                // the output broke off; what was read is all there is
            } catch (RuntimeException e) {
                LOGGER.error("Soundstage: the re-encoded picture of {} could not be handed on.", describes, e);
            }
            // An output that ends without finish having been asked for is recorded as a failure,
            // unless a kill or an earlier failure came first.
            if (!ending) {
                // the output ended without the end being asked for
                failed("ffmpeg stopped making the picture");
            }
            // The process is stopped before onEnd runs. onEnd is cleared first, so it runs at most
            // once.
            Ffmpeg.stop(process);
            Runnable end = onEnd;
            onEnd = null;
            if (end != null) {
                end.run();
            }
        }

        private void logErrors() {
            int[] seen = {0};
            Ffmpeg.readLines(process.getErrorStream(), raw -> {
                String line = FfmpegCommand.withoutUrls(raw);
                // After a kill, every line goes to debug. While forwarding, the first ten lines
                // are warnings and the rest are dropped.
                if (!forwarding) {
                    LOGGER.debug("Soundstage: ffmpeg, stopped, re-encoding {}: {}", describes, line);
                } else if (seen[0]++ < LOGGED_ERROR_LINES) {
                    LOGGER.warn("Soundstage: ffmpeg re-encoding {}: {}", describes, line);
                }
            });
        }

        private void failed(String why) {
            // Only the first cause is kept. Nothing is recorded once the copy was killed or its
            // end was asked for.
            if (forwarding && !ending && failure == null) {
                failure = why;
            }
        }

        /** Give the copy up: its output is no longer handed on, and queued bytes are dropped. */
        void kill() {
            forwarding = false;
            queue.clear();
            // END follows the clear, so the writer stops even when it was waiting for bytes.
            queue.add(END);
            try {
                // stop the reader taking more of the output
                process.getInputStream().close();
            } catch (IOException ignored) {
            }
            process.destroy();
        }

    }

}
