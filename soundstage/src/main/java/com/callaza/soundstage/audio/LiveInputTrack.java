/*
 * Plays a player's live audio share as an endless lavaplayer track. process polls Opus packets
 * from the session's buffer and decodes them. It feeds the PCM into a stereo 48 kHz pipeline, with
 * no more than three frames waiting ahead. The loop stops when the session ends or the buffer goes
 * idle, in which case the session is ended as WENT_QUIET. Any failure ends the session as FAILED,
 * unless it has already ended, and is rethrown. The decoder and pipeline are always closed at the
 * end.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.core.LiveInputBuffer;
import com.callaza.soundstage.core.OpusCodec;
import com.sedmelluq.discord.lavaplayer.filter.AudioPipeline;
import com.sedmelluq.discord.lavaplayer.filter.AudioPipelineFactory;
import com.sedmelluq.discord.lavaplayer.filter.PcmFormat;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;
import com.sedmelluq.discord.lavaplayer.track.BaseAudioTrack;
import com.sedmelluq.discord.lavaplayer.track.playback.AudioFrameBuffer;
import com.sedmelluq.discord.lavaplayer.track.playback.LocalAudioTrackExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A player's live audio share, played as a lavaplayer track. */
public final class LiveInputTrack extends BaseAudioTrack {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** Frames allowed to wait in the executor's buffer before feeding pauses. */
    private static final int MAX_FRAMES_AHEAD = 3;

    private final LiveInputSession session;

    LiveInputTrack(LiveInputSession session) {
        // A duration of Long.MAX_VALUE with the stream flag set marks the track as endless, and
        // the session id makes its identifier unique.
        this(new AudioTrackInfo("Live audio", session.sharerName(), Long.MAX_VALUE,
                "soundstage-live:" + session.id(), true, null, null, null), session);
    }

    private LiveInputTrack(AudioTrackInfo info, LiveInputSession session) {
        super(info);
        this.session = session;
    }

    public LiveInputSession session() {
        return session;
    }

    @Override
    public void process(LocalAudioTrackExecutor executor) throws Exception {
        LiveInputBuffer buffer = session.buffer();
        buffer.rejoinEdge();

        // What plays when a packet is late or does not decode to a full frame.
        short[] silence = new short[AudioEncoder.FRAME_SIZE * AudioEncoder.CHANNELS];
        OpusCodec.Decoder decoder = new OpusCodec.Decoder();
        AudioPipeline pipeline = AudioPipelineFactory.create(
                executor.getProcessingContext(), new PcmFormat(AudioEncoder.CHANNELS, AudioEncoder.SAMPLE_RATE));
        try {
            executor.executeProcessingLoop(() -> {
                // Kept only a few frames ahead, so the share stays close to live.
                AudioFrameBuffer ahead = executor.getAudioBuffer();
                while (!session.isEnded()) {
                    if (buffer.idle(System.nanoTime())) {
                        session.end(LiveInputSession.End.WENT_QUIET);
                        return;
                    }
                    // Full minus remaining capacity is the number of frames queued. With a
                    // capacity of 50 and 47 remaining, 3 are queued, so the loop sleeps 10 ms
                    // instead of decoding.
                    if (ahead.getFullCapacity() - ahead.getRemainingCapacity() >= MAX_FRAMES_AHEAD) {
                        Thread.sleep(10);
                        continue;
                    }
                    byte[] packet = buffer.poll();
                    short[] pcm = packet == null ? null : decoder.decodeSamples(packet);
                    // A missing packet, a failed decode or a short frame becomes 1920 samples of
                    // silence (960 × 2), so every pass still feeds one full 20 ms frame.
                    if (pcm == null || pcm.length != silence.length) pcm = silence;
                    pipeline.process(pcm, 0, pcm.length);
                }
            }, null);
        } catch (Exception e) {
            // If the session has already ended, nothing is logged and end is not called again. The
            // exception is rethrown either way.
            if (!session.isEnded()) {
                LOGGER.warn("Share from {} on receiver {} could not be played", session.sharerName(), session.pos(), e);
                session.end(LiveInputSession.End.FAILED);
            }
            throw e;
        } finally {
            pipeline.close();
            decoder.close();
        }
    }

    @Override
    protected AudioTrack makeShallowClone() {
        // The clone shares the same session, and so reads from the same buffer.
        return new LiveInputTrack(trackInfo, session);
    }
}
