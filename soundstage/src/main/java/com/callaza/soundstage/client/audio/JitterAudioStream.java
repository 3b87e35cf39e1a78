package com.callaza.soundstage.client.audio;

import com.callaza.soundstage.core.DeviceClockMap;
import com.callaza.soundstage.core.HandedFrameMap;
import com.callaza.soundstage.core.SpeakerOutput;
import com.callaza.soundstage.core.StreamSyncState;
import com.callaza.soundstage.core.SurroundDownmix;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.OptionalDouble;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.SOFTDeviceClock;
import org.lwjgl.openal.SOFTSourceStartDelay;
import org.slf4j.LoggerFactory;

public class JitterAudioStream implements AudioStream {

    /**
     * Is the ALC_SOFT_device_clock path usable at all? Probed against the live
     * OpenAL device the first time it is asked,
     * because the answer also depends on what the driver
     * exposes, not only on what we ask OpenAL to do.
     */
    public static boolean probeDeviceClockSupport() {
        // The result is cached after the first probe, including a failed probe or one made with no
        // current context. Each of these leaves every flag false for the life of the process.
        if (deviceClockProbed) {
            return deviceClockSupported;
        }
        try {
            long context = ALC10.alcGetCurrentContext();
            long device = context == 0L ? 0L : ALC10.alcGetContextsDevice(context);
            sourceLatencySupported = device != 0L && AL.getCapabilities().AL_SOFT_source_latency;
            clockReadSupported = sourceLatencySupported && ALC10.alcIsExtensionPresent(device, "ALC_SOFT_device_clock");
            deviceClockSupported = clockReadSupported && AL.getCapabilities().AL_SOFT_source_start_delay;
            if (deviceClockSupported) {
            	// Lead of two refresh intervals of the device.
            	// If the driver will not answer we keep the default.
            	ALC10.alcGetError(device);
            	int refresh = ALC10.alcGetInteger(device, 0x1008);
            	boolean refreshAnswered = ALC10.alcGetError(device) == ALC10.ALC_NO_ERROR;
            	if (refreshAnswered && refresh > 0) {
            		// Two refresh intervals in nanoseconds, never under 100 ms. A refresh of 50
            		// gives 40 ms, raised to 100 ms; a refresh of 10 gives 200 ms.
            		joinStartLeadNanos = Math.max(100_000_000L, 2_000_000_000L / refresh);
            	}
            }

        } catch (RuntimeException | LinkageError e) {
            deviceClockSupported = false;
            clockReadSupported = false;
            sourceLatencySupported = false;
        }
        deviceClockProbed = true;
        LoggerFactory.getLogger("Soundstage").info(
                "SOUNDSTAGE-DEVICE-CLOCK: supported={} readable={} startLeadMs={}",
                deviceClockSupported, clockReadSupported, joinStartLeadNanos / 1_000_000L);
        return deviceClockSupported;
    }

    /** Whether the device clock can be read. */
    public static boolean probeClockReadSupport() {
        probeDeviceClockSupport();
        return clockReadSupported;
    }

    /** Whether AL_SOFT_source_latency is available. */
    public static boolean probeSourceLatencySupport() {
        probeDeviceClockSupport();
        return sourceLatencySupported;
    }

    /**
     * Can this speaker be joined to a sibling, given what the receiver learnt before its first read?
     * Needs a probed, usable device clock and a device-clock reference at the receiver.
     */
    public static boolean canAlignJoin(ClientAudioReceiver receiver) {
        // This does not probe. It stays false until some other call has run
        // probeDeviceClockSupport.
        return deviceClockProbed && deviceClockSupported && receiver.hasDeviceClockReference();
    }

    private volatile static boolean deviceClockProbed, deviceClockSupported, clockReadSupported, sourceLatencySupported;

    /** How far ahead a group start is claimed so the start command itself has
     *  time to reach the driver. Grown to two refresh intervals when the
     *  device reports its refresh rate. */
    private static final long MIN_JOIN_START_LEAD_NANOS = 100_000_000L;
    private static volatile long joinStartLeadNanos = MIN_JOIN_START_LEAD_NANOS;
	private final StreamSyncState sync = new StreamSyncState();
    private final StreamingSoundInstance soundInstance;
    private final AudioFormat format;
    private static final boolean SYNC_TRACE = Boolean.getBoolean("soundstage.synctrace");
    private int readIndex;
    private long padTotal;

    /** Count of short reads, for the trace only. */
    private long shortTotal;

    /**
	 * Samples queued beyond the playing buffer at which a speaker starving at
	 * the ring's edge stops padding and waits.
	 */
    private static final long EDGE_HOLD_MIN_QUEUED_SAMPLES = 4800L;

    /** The last rendered frame, held back one frame so it can be faded out. */
    private byte[] reserve;
    private boolean tailFlushed;

    public long getNextSequenceToRead() {
		return sync.nextSequence();
	}
    public int getRealisedDelayFrames() {
		return sync.realisedDelayFrames();
	}
    public JitterAudioStream(StreamingSoundInstance soundInstance) {
        this.soundInstance = soundInstance;
        // 48 kHz, 16-bit, mono, signed, little-endian. One 1920-byte frame is 960 samples, or 20
        // ms.
        this.format = new AudioFormat(48000.0F, 16, 1, true, false);
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    /** Whether the source has faded out since the last audible frame. A resume
     *  steps straight from silence into a waveform that is rising or falling,
     *  and at a full scale sample that step is the click. */
    private boolean fadedOut = true;

    private long framesHanded;
    private long seenRepositions;
    private long seenFloorClamps;
    private static byte[] rampedIn(byte[] frame) {
        ByteBuffer in = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        byte[] out = new byte[frame.length];
        ByteBuffer ob = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
        int samples = frame.length / 2;
        for (int i = 0; i < samples; i++) {
            // The gain rises linearly from 0 at the first sample to (n−1)/n at the last, which is
            // 959/960 for a 960-sample frame.
            ob.putShort(i * 2, (short) Math.round(in.getShort(i * 2) * (i / (double) samples)));
        }
        return out;
    }

    private static ByteBuffer rampedTail(byte[] frame) {
        // Direct, like the buffers fill hands out.
        ByteBuffer out = ByteBuffer.allocateDirect(frame.length);
        out.order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer in = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        int samples = frame.length / 2;
        for (int i = 0; i < samples; i++) {
            // The gain falls from 1 at the first sample to 1/n at the last, so the tail continues
            // at full level from the frame before it.
            double gain = 1.0 - (i / (double) samples);
            out.putShort((short) Math.round(in.getShort(i * 2) * gain));
        }
        out.position(0);
        return out;
    }

    @Override
    public ByteBuffer read(int size) throws IOException {
        ByteBuffer out = fill(size);
        if (out == null) return null;

        // The frame map counts 16-bit samples, which is bytes / 2.
        if (!handedFrames.handed(out.remaining() / 2)) {
            // The frame map no longer describes the queue: stop measuring.
            // The queue still plays.
            if (!renderMeasureBroken) {
            	markMirrorBroken();
                LoggerFactory.getLogger("Soundstage").warn("Soundstage: a speaker handed its engine a buffer its frame map does not describe; its mixer position is no longer published");
            }
        }
        return out;
    }

    private ByteBuffer fill(int size) {
        ClientAudioReceiver receiver = AudioDecoder.getReceiver(soundInstance.getReceiverPos());
        // With no receiver, an empty buffer is handed rather than ending the stream.
        if (receiver == null) {
            return ByteBuffer.allocateDirect(0);
        }

        // nextSequence is −1 until the first beginPump, which marks this as the first read.
        boolean firstPump = sync.nextSequence() == -1L;
        // Where this group agreed to start; falls back to the receiver's group
        // start when unset or already off the ring.
        long groupStartSeq = soundInstance.getStartAnchorSequence();
        long ringLow = receiver.getLowestSequence();
        // A missing anchor, or one below the ring's lowest sequence, cannot be started from, so
        // the receiver's group start is used instead.
        if (groupStartSeq == -1L || (ringLow != -1L && groupStartSeq < ringLow)) {
            groupStartSeq = receiver.getGroupStartSequence();
        }

        if (firstPump && soundInstance.isAlignToPlayingGroup()) {
        	long measured = measuredJoinAnchor(receiver, ringLow, receiver.ring.highestSequence());
        	if (measured != -1L) groupStartSeq = measured;
        }

        int delayFrames = soundInstance.getDelayFrames();

        long designed = receiver.getDesignedPosition();
        // With no designed position, the receiver's reference playhead is used.
        sync.beginPump(designed != -1L ? designed : receiver.getReferencePlayhead(), groupStartSeq, ringLow,
				receiver.ring.highestSequence(), delayFrames, receiver.latenessFrames, System.currentTimeMillis());
        // Each new floor clamp since the last read asks for a restart once.
        if (sync.fellOffRingCount() != seenFloorClamps) {
        	seenFloorClamps = sync.fellOffRingCount();
            soundInstance.setNeedsRestart(true);
            if (SYNC_TRACE) {
            	LoggerFactory.getLogger("Soundstage").info("SOUNDSTAGE-FLOOR: speaker={} t={} fellTo={} ringHigh={} count={} -> restart",
            			System.identityHashCode(soundInstance), System.currentTimeMillis() % 1_000_000L,
            			sync.nextSequence(), receiver.ring.highestSequence(), seenFloorClamps);
            }
        }

        if (SYNC_TRACE && sync.repositionCount() != seenRepositions) {
        	seenRepositions = sync.repositionCount();
            LoggerFactory.getLogger("Soundstage").info("SOUNDSTAGE-YANK: speaker={} t={} from={} to={} designed={} ringHigh={} count={}",
                    System.identityHashCode(soundInstance), System.currentTimeMillis() % 1_000_000L,
                    sync.lastRepositionFrom(), sync.lastRepositionTo(), designed, receiver.ring.highestSequence(), seenRepositions);
        }

        if (firstPump && SYNC_TRACE) {
        	LoggerFactory.getLogger("Soundstage").info("SOUNDSTAGE-ANCHOR: speaker={} t={} stamp={} groupStart={} ringLow={} ringHigh={} size={} delay={} -> seq={} leadFromHead={} lineFrac={}",
                    System.identityHashCode(soundInstance),
                    System.currentTimeMillis() % 1_000_000L,
                    soundInstance.getStartAnchorSequence(),
                    groupStartSeq,
                    ringLow,
                    receiver.ring.highestSequence(),
                    receiver.ring.size(),
                    soundInstance.getDelayFrames(),
                    sync.nextSequence(),
                    receiver.ring.highestSequence() - sync.nextSequence(),
                    String.format("%.3f", receiver.smoothedHead.currentFrameExact(System.nanoTime())));
        }

        // At most five frames per read, in whole 1920-byte frames.
        int bytesToReturn = Math.min(size, 9600);
        // Reads are capped at five frames and rounded down to whole frames. For example, size 5000
        // gives 3840 bytes, and size 1000 rounds to 0 and is raised to one frame.
        bytesToReturn = (bytesToReturn / 1920) * 1920;
        if (bytesToReturn == 0) bytesToReturn = 1920; // Ensure at least one frame of 960 samples

        ByteBuffer result = ByteBuffer.allocateDirect(bytesToReturn);
        result.order(ByteOrder.LITTLE_ENDIAN);

        long startSeq = sync.nextSequence();
        int framesFilled = 0;

        int renderedThisRead = 0;

        int padsThisRead = 0;

        outer:
        while (result.hasRemaining()) {
        	// Taken before the silence frame is consumed, since that moves
        	// `nextSequence`.
        	long lineBeforeSilence = sync.nextSequence() + sync.realisedDelayFrames();
        	if (sync.consumeSilenceFrame()) {
        		// Scheduled silence: hand a frame of zeros.
        		int silent = Math.min(1920, result.remaining());
        		for (int i = 0; i < silent; i++) result.put((byte) 0);
        		handedFrames.produceFiller(lineBeforeSilence, true);
        		continue;
        	}

        	long wanted = sync.nextSequence();
        	byte[] stereoPcm = receiver.ring.get(wanted);
        	if (stereoPcm != null) {
        		short[] surroundPcm = receiver.ring.surround(wanted);
        		SurroundDownmix.Layout layout = receiver.surroundLayout;
        		byte[] rendered = soundInstance.renderAudioFrame(() -> renderFrame(stereoPcm, surroundPcm, layout, wanted));
        		if (fadedOut) {
        			rendered = rampedIn(rendered);
        			fadedOut = false;
        			if (SYNC_TRACE) LoggerFactory.getLogger("Soundstage").info("SOUNDSTAGE-DECLICK: speaker={} ramped in on resume", System.identityHashCode(soundInstance));
        		}
        		// The stream runs one frame behind: each newly rendered frame is held in reserve
        		// and the previous one goes out, so the frame last handed can still be faded out
        		// if the next one never comes. The frame map's hold and produceHeld calls must
        		// stay paired with every move of the reserve.
        		if (reserve != null) {
        			result.put(reserve);
        			framesFilled++;
					handedFrames.produceHeld();
        		}
        		reserve = rendered;
        		handedFrames.hold(wanted, wanted + sync.realisedDelayFrames());
        		renderedThisRead++;
        		sync.frameConsumed(System.currentTimeMillis());
        		continue;
        	}

			// Starving at the edge on an empty read with enough queued: wait
			// instead of padding.
			if (result.position() == 0 && StreamSyncState.notYetProduced(wanted, receiver.ring.highestSequence()) &&
					queuedBeyondPlayingBuffer() >= EDGE_HOLD_MIN_QUEUED_SAMPLES) break outer;

        	// Short: at the edge with part of a read, or with a held frame. The
        	// held frame goes out as is when this read rendered something,
        	// otherwise faded out into the starvation.
        	if (StreamSyncState.notYetProduced(wanted, receiver.ring.highestSequence()) && (result.position() > 0 || reserve != null)) {
        		if (result.position() == 0) {
        			handedFrames.produceHeld();
        				if (renderedThisRead > 0) {
        					result.put(reserve);
        					reserve = null;
        				} else {
        					// Nothing new was rendered this read, so the held frame fades to
        					// silence and fadedOut makes the next real frame ramp in.
        					result.put(rampedTail(reserve));
        					reserve = null;
        					fadedOut = true;
        					if (SYNC_TRACE) LoggerFactory.getLogger("Soundstage").info("SOUNDSTAGE-DECLICK: speaker={} ramped out into starvation", System.identityHashCode(soundInstance));
        				}
        			framesFilled++;
        		}
	            shortTotal++;
	            if (SYNC_TRACE && shortTotal <= 5) {
	            	LoggerFactory.getLogger("Soundstage").info("SOUNDSTAGE-SHORT: speaker={} read#{} wanted={} ringHigh={} filled={} shortTotal={}",
	                        System.identityHashCode(soundInstance), readIndex, wanted, receiver.ring.highestSequence(), framesFilled, shortTotal);
	            }
        		break outer;
        	}

        	long now = System.currentTimeMillis();

			// A missing frame: pad unless the stream has ended.
			long resyncDesigned = receiver.getDesignedPosition();
        	long resyncTarget = resyncDesigned == -1L ? -1L : resyncDesigned - delayFrames;
        	// A gap counts as end of stream only after no packet for 1.5 s plus 20 ms per lead
        	// frame, since 960 samples at 48000 Hz is 20 ms. For example, leadFrames 10 gives 1700
        	// ms. The times are in milliseconds.
        	if (sync.frameMissing(now, soundInstance.getLastPacketTime(), resyncTarget,
        					1500L + (receiver.leadFrames * 20L))
        					!= StreamSyncState.Gap.END_OF_STREAM) {

        		// The held earlier frame goes out ahead of the filler.
        		if (reserve != null) {
        			result.put(reserve);
        			reserve = null;
        			framesFilled++;
        			handedFrames.produceHeld();
        			if (!result.hasRemaining()) continue;
        		}
        		if (StreamSyncState.notYetProduced(wanted, receiver.ring.highestSequence())) receiver.recordEdgeStarvation(System.nanoTime());
				// Where the pad's frame sits if it is consumed, fixed before
				// the state moves below.
				long lineBeforePad = sync.nextSequence() + sync.realisedDelayFrames();
				boolean slotConsumed = sync.padConsumesSlot(now, soundInstance.getLastPacketTime());
				padTotal++;
				padsThisRead++;
				if (SYNC_TRACE) {
					LoggerFactory.getLogger("Soundstage")
						.info("SOUNDSTAGE-PAD: speaker={} t={} read#{} wanted={} ringHigh={} filled={} slotConsumed={} padTotal={}",
							System.identityHashCode(soundInstance), System.currentTimeMillis() % 1_000_000L,
							readIndex, wanted, receiver.ring.highestSequence(), framesFilled, slotConsumed, padTotal);
				}
    			// The buffer size is a whole number of 1920-byte frames and room was checked after
    			// any held frame went out, so a full pad frame always fits.
    			for (int i = 0; i < 1920; i++) result.put((byte) 0);
				handedFrames.produceFiller(lineBeforePad, slotConsumed);
        		continue;
        	}

        	// End of stream: flush the held frame first; report end only once nothing is held.
        	if (result.position() == 0) {
        		if (reserve != null && !tailFlushed) {
        			tailFlushed = true;
        			ByteBuffer tail = rampedTail(reserve);
        			reserve = null;
					handedFrames.produceHeld();
        			if (SYNC_TRACE) LoggerFactory.getLogger("Soundstage").info("SOUNDSTAGE-DECLICK: speaker={} ramped tail on stop",
        																			System.identityHashCode(soundInstance));
        			return tail;
        		}
				return ByteBuffer.allocateDirect(0);
        	}
        	break outer;
        }

		if (SYNC_TRACE && (readIndex < WARMUP_READS || padsThisRead > 0)) {
			LoggerFactory.getLogger("Soundstage")
				.info("SOUNDSTAGE-READ: speaker={} t={} read#{} fromSeq={} toSeq={} filled={} pads={} ringHigh={} bytes={}",
					System.identityHashCode(soundInstance), System.currentTimeMillis() % 1_000_000L,
					readIndex, startSeq, sync.nextSequence(), framesFilled, padsThisRead,
					receiver.ring.highestSequence(), result.position());
		}

		readIndex++;

        result.flip();

        // Set once, from the first read that hands any bytes.
        if (firstEmittedSeq == -1L && result.remaining() > 0) firstEmittedSeq = startSeq;

        framesHanded += result.remaining() / 1920;
        if (SYNC_TRACE && readIndex % 25 == 0) {
			LoggerFactory.getLogger("Soundstage")
				.info("SOUNDSTAGE-CUM: speaker={} t={} handed={} nextSeq={} anchor={} real={} padC={} unaccounted={} padTotal={} shortTotal={}",
					System.identityHashCode(soundInstance), System.currentTimeMillis() % 1_000_000L,
					framesHanded, sync.nextSequence(), sync.anchorSeq(), sync.realConsumed(), sync.padsConsumed(), sync.unaccounted(), padTotal, shortTotal);
		}
        return result;
    }

    private byte[] renderFrame(byte[] stereoPcm, short[] surroundPcm, SurroundDownmix.Layout layout, long sequence) {
    	ByteBuffer processedMonoBuffer = SpeakerOutput.render(stereoPcm, surroundPcm, layout, soundInstance.getChannelMode(), soundInstance.getDsp(), soundInstance.getSpeakerGain());
        ShortBuffer processedMonoShorts = processedMonoBuffer.asShortBuffer();
        soundInstance.traceFrame(sequence, processedMonoShorts, format.getSampleRate());
        processedMonoBuffer.position(0);
        byte[] rendered = new byte[processedMonoBuffer.remaining()];
        processedMonoBuffer.get(rendered);
        return rendered;
	}


	private static final int WARMUP_READS = 8;
    private volatile long firstEmittedSeq = -1L;
    /**
     * Frames behind the observed playhead the measured join anchor sits.
     */
    private static final int JOIN_ANCHOR_MARGIN_FRAMES = 2;

    /**
     * The group this speaker is held in when it starts without the device
     * clock; released together once the group is due.
     */
    private volatile GroupStartClock heldGroup;
    /** Group-sample location of the mixer, as last located in the frame map. */
    private double mixerGroupSample;

    /** One group sample in device-clock nanoseconds. The mixer is fixed at
     *  48000 and the client's timeline is built on it. */
    private static final double NANOS_PER_SAMPLE = 1.0e9 / 48000.0;

    /** The ring sequence a joining speaker starts from, measured against the
     *  device clock; -1 when it cannot be measured. */
    private long measuredJoinAnchor(ClientAudioReceiver receiver, long ringLow, long ringHigh) {
        if (!probeDeviceClockSupport()) {
            return -1L;
        }
        long context = ALC10.alcGetCurrentContext();
        long device = context == 0L ? 0L : ALC10.alcGetContextsDevice(context);
        if (device == 0L) {
            return -1L;
        }
        long now = SOFTDeviceClock.alcGetInteger64vSOFT(device, 0x1600);
        OptionalDouble groupSample = receiver.groupSampleAt(now, soundInstance.getPos());
        if (groupSample.isEmpty()) {
            return -1L;
        }
        // The anchor is the frame holding the observed group sample, minus a margin. For example,
        // sample 96,500 / 960 = 100.52, floored to 100, minus 2 gives 98. The clamp to ringHigh
        // comes first, so if ringLow exceeds ringHigh, ringLow wins.
        long anchor = (long) Math.floor(groupSample.getAsDouble() / 960.0) - JOIN_ANCHOR_MARGIN_FRAMES;
        if (ringHigh != -1L) anchor = Math.min(anchor, ringHigh);
        if (ringLow != -1L) anchor = Math.max(anchor, ringLow);
        return anchor;
    }

    /**
     * Starts the source at a device-clock time, skipped into its queue so it
     * plays in line with the group. On failure the whole group is restarted.
     */
    public boolean playAlignedToGroup(int source) {
        // Alignment needs something already queued, so firstEmittedSeq must be set.
        if (probeDeviceClockSupport() && soundInstance.isAlignToPlayingGroup() && firstEmittedSeq != -1L) {
            ClientAudioReceiver receiver = AudioDecoder.getReceiver(soundInstance.getReceiverPos());
            if (receiver == null) return false;
            long context = ALC10.alcGetCurrentContext();
            long device = context == 0L ? 0L : ALC10.alcGetContextsDevice(context);
            if (device == 0L) return false;
            long startClock = SOFTDeviceClock.alcGetInteger64vSOFT(device, 0x1600) + joinStartLeadNanos;
            OptionalDouble groupSample = receiver.groupSampleAt(startClock, soundInstance.getPos());
            if (groupSample.isEmpty()) {
                restartGroupAfterFailedJoin(receiver, "no fresh sibling observation", 0L);
                return false;
            }
            double seek = handedFrames.queueOffsetOf(groupSample.getAsDouble());
            long skipSamples = Double.isNaN(seek) ? -1L : Math.round(seek);
            // The skip never reaches into the last handed frame, so at least 960 samples remain to
            // play. Five frames handed allow at most 5 × 960 − 960 = 3840. With nothing handed the
            // limit is 0.
            long maximumSkip = Math.max(0L, framesHanded * 960L - 960L);
            // A NaN offset becomes −1 and fails here. The Integer.MAX_VALUE bound keeps the int
            // cast below exact. Any failure restarts the whole group.
            if (skipSamples >= 0L && skipSamples <= maximumSkip && skipSamples <= Integer.MAX_VALUE) {
                // AL_SAMPLE_OFFSET
                AL10.alSourcei(source, 0x1025, (int) skipSamples);
                SOFTSourceStartDelay.alSourcePlayAtTimeSOFT(source, startClock);
                if (SYNC_TRACE) {
                    LoggerFactory.getLogger("Soundstage").info(
                            "SOUNDSTAGE-DEVICE-CLOCK: aligned speaker={} first={} skip={} start={}",
                            System.identityHashCode(soundInstance), firstEmittedSeq, skipSamples, startClock);
                }
                return true;
            }
            restartGroupAfterFailedJoin(receiver, "queued " + framesHanded * 960L + " samples", skipSamples);
            return false;
        }
        return false;
    }

    /** Starts the source at the group's shared start time; false means play at once. */
    public boolean playAtGroupStart(int source) {
        GroupStartClock group = soundInstance.getGroupStart();
        if (group == null) return false;
        // Without the device clock the source is held until the group releases it together.
        // Returning true tells the caller not to start it now.
        if (!probeDeviceClockSupport()) return holdForGroup(group, source);
        long context = ALC10.alcGetCurrentContext();
        long device = context == 0L ? 0L : ALC10.alcGetContextsDevice(context);
        if (device == 0L) return false;
        long now = SOFTDeviceClock.alcGetInteger64vSOFT(device, 0x1600);
        long start = group.claim(now + joinStartLeadNanos);
        // A shared start already in the past cannot be scheduled, so the source plays at once.
        if (start <= now) {
            if (SYNC_TRACE) {
                LoggerFactory.getLogger("Soundstage").warn(
                        "SOUNDSTAGE-DEVICE-CLOCK: group start passed {} ms ago, speaker={} plays at once",
                        (now - start) / 1_000_000L, System.identityHashCode(soundInstance));
            }
            return false;
        }
        SOFTSourceStartDelay.alSourcePlayAtTimeSOFT(source, start);
        if (SYNC_TRACE) {
            LoggerFactory.getLogger("Soundstage").info(
                    "SOUNDSTAGE-DEVICE-CLOCK: group start speaker={} start={} leadMs={}",
                    System.identityHashCode(soundInstance), start, (start - now) / 1_000_000L);
        }
        return true;
    }

    private boolean holdForGroup(GroupStartClock group, int source) {
        heldGroup = group;
        long now = System.nanoTime();
        int[] start = group.hold(source, now);
        if (start != null) playTogether(start);
        return true;
    }

    public void releaseHeldGroupIfDue() {
        GroupStartClock group = heldGroup;
        if (group == null) return;
        // The value is 150 ms in nanoseconds, matching System.nanoTime.
        int[] start = group.releaseIfDue(System.nanoTime(), 150_000_000L);
        if (start != null) playTogether(start);
    }

    private void playTogether(int[] sources) {
        AL10.alSourcePlayv(sources);
        if (SYNC_TRACE) {
            LoggerFactory.getLogger("Soundstage").info(
                    "SOUNDSTAGE-DEVICE-CLOCK: group of {} started together (alSourcePlayv)", sources.length);
        }
    }

    private void restartGroupAfterFailedJoin(ClientAudioReceiver receiver, String reason, long skip) {
        // This includes this speaker's own stream.
        for (StreamingSoundInstance stream : receiver.streams.values()) {
            stream.setNeedsRestart(true);
        }
        if (SYNC_TRACE) {
            LoggerFactory.getLogger("Soundstage").warn(
                    "SOUNDSTAGE-DEVICE-CLOCK: could not align speaker={} skip={} ({}) -> group restart",
                    System.identityHashCode(soundInstance), skip, reason);
        }
    }

    public void onDeviceClockMeasure(long fixedPointSampleOffset, long deviceClockNanos) {
        // Measurements before anything has been emitted have nothing in the frame map to be
        // located against.
        if (firstEmittedSeq == -1L) return;
        ClientAudioReceiver receiver = AudioDecoder.getReceiver(soundInstance.getReceiverPos());
        if (receiver == null) return;
        if (renderMeasureBroken) return;
        // 32.32 fixed point sample offset
        double sourceOffset = fixedPointSampleOffset / 4294967296.0;
        if (!locateMixer(sourceOffset)) return;
        receiver.recordDeviceClock(soundInstance, mixerGroupSample, deviceClockNanos);
        recordMixer(receiver, deviceClockNanos, Long.MIN_VALUE, System.nanoTime());
    }

    private boolean locateMixer(double queueOffset) {
        if (!handedFrames.locate(queueOffset)) return false;
        mixerGroupSample = handedFrames.locatedGroupSample();
        return true;
    }

    private void recordMixer(ClientAudioReceiver receiver, long deviceClockNanos, long heardAtNanos,
            long sampledAtNanos) {
        receiver.recordMixer(soundInstance, mixerGroupSample, handedFrames.heardDelays(), deviceClockNanos,
                heardAtNanos, handedEndSample(), sampledAtNanos);
    }

    private double handedEndSample() {
        return handedFrames.handedEndSample();
    }

    public void onRenderClock(double sourceOffsetSamples, long latencyNanos, long sampledAtNanos, long device) {
        if (firstEmittedSeq == -1L || renderMeasureBroken) return;
        ClientAudioReceiver receiver = AudioDecoder.getReceiver(soundInstance.getReceiverPos());
        if (receiver == null) return;
        if (!locateMixer(sourceOffsetSamples)) return;
        // Group samples become nanoseconds at 48000 Hz. For example, 48,000 samples become
        // 1,000,000,000 ns.
        long asClock = Math.round(mixerGroupSample * NANOS_PER_SAMPLE);
        renderClock.offer(asClock, latencyNanos, sampledAtNanos);
        long offset = renderClock.heardOffsetNanos();
        if (offset == Long.MIN_VALUE) return;
        recordMixer(receiver, Long.MIN_VALUE, asClock - offset, sampledAtNanos);
    }

    /** True once our mirror of OpenAL's queue stopped matching it; measuring
     *  stops for good. */
    private volatile boolean renderMeasureBroken;
    private int renderMeasureCount;


    private long queuedBeyondPlayingBuffer() {
    	return renderMeasureBroken ? 0L : handedFrames.samplesBeyondHead();
    }
    /**
     * A queue count that disagrees with the mirror disables measuring and the
     * edge hold for this stream.
     */
    public void onBuffersQueued(int alQueued) {
    	if (renderMeasureBroken) return;
    	// Any mismatch between OpenAL's count and the mirror stops measuring for good.
    	if (alQueued != handedFrames.queuedBuffers()) {
    		markMirrorBroken();
    		LoggerFactory.getLogger("Soundstage").warn(
    				"Soundstage: OpenAL holds {} buffers for a speaker whose mirror holds {}; edge hold disabled for this stream",
    				alQueued, handedFrames.queuedBuffers());
    	}
    }
	public void onBuffersUnqueued(int count) {
    	// If retiring buffers the mirror does not hold fails, the mirror is marked broken.
    	if (!handedFrames.retired(count)) markMirrorBroken();
    }
    private void markMirrorBroken() {
    	// This also drops this speaker's device-clock record at the receiver, so stale positions
    	// are not published.
    	renderMeasureBroken = true;
    	ClientAudioReceiver receiver = AudioDecoder.getReceiver(soundInstance.getReceiverPos());
    	if (receiver != null) receiver.forgetDeviceClock(soundInstance);
	}

    /**
     * Locates the mixer's sample offset in the frame map and traces how late
     * it runs against the smoothed head.
     */
    public void onRenderMeasure(int sampleOffset, long nanos) {
    	if (renderMeasureBroken) return;
        long first = firstEmittedSeq;
        ClientAudioReceiver receiver = AudioDecoder.getReceiver(soundInstance.getReceiverPos());
        if (receiver == null || first == -1L) return;
		double lineExact = receiver.smoothedHead.currentFrameExact(nanos);
		if (Double.isNaN(lineExact)) return;
        if (!handedFrames.locate(sampleOffset)) return;
        // Samples played so far are all retired buffers plus the offset into the current one.
        long rendered = handedFrames.retiredSamples() + sampleOffset;
        double contentAtMixer = handedFrames.locatedContentSample() / 960.0;
        // This measures how far the mixer's content sits behind the smoothed line, less the lead,
        // in frames. For example, a line of 100.0, a lead of 3 and a located group sample of
        // 96,000 (100 frames) give 100 − 3 + 1 − 100 = −2.
        double lateFrames = lineExact - receiver.leadFrames + 1.0
        		- handedFrames.locatedGroupSample() / 960.0;

        renderMeasureCount++;
        if (SYNC_TRACE && (renderMeasureCount <= 6 || renderMeasureCount % 50 == 0)) {
            LoggerFactory.getLogger("Soundstage").info(
                    "SOUNDSTAGE-AUDIBLE: speaker={} t={} late={} rendered={} first={} atMixer={} queued={} bufs={}",
                    System.identityHashCode(soundInstance), System.currentTimeMillis() % 1_000_000L,
                    String.format("%.3f", lateFrames), rendered, first, String.format("%.3f", contentAtMixer), String.format("%.3f", (framesHanded * 960.0 - rendered) / 960.0), handedFrames.queuedBuffers());
        }
    }
    
    /** Maps the mixer's group samples to the time they are heard. */
    private final DeviceClockMap renderClock = new DeviceClockMap();
    /** Sizes and positions of the buffers handed to OpenAL. */
    private final HandedFrameMap handedFrames = new HandedFrameMap();

    public void close() throws IOException {
        soundInstance.markChannelClosed();
	}
}
