package com.callaza.soundstage.client.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.core.OpusCodec;
import com.callaza.soundstage.core.SpeakerAcoustics;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** How the speakers of one receiver agree on time: group starts, and the device clock a joining speaker reads. */
class DeviceClockSyncTest {

    private static final long MS = 1_000_000L;

    @Test
    void aGroupStartsOnOneClaimedTimeWithAllItsMembersOrAfterTheHoldLimit() {
        GroupStartClock group = new GroupStartClock();
        assertEquals(500 * MS, group.claim(500 * MS));
        assertEquals(500 * MS, group.claim(520 * MS));
        group.expectOne();
        group.expectOne();
        assertNull(group.hold(7, 1 * MS));
        // Complete but not sealed: another member may still be expected.
        assertNull(group.hold(8, 2 * MS));
        group.seal();
        assertArrayEquals(new int[] {7, 8}, group.releaseIfDue(3 * MS, GroupStartClock.HOLD_LIMIT_NANOS));

        GroupStartClock straggling = new GroupStartClock();
        straggling.expectOne();
        straggling.expectOne();
        straggling.seal();
        assertNull(straggling.hold(3, 10 * MS));
        assertNull(straggling.releaseIfDue(10 * MS + GroupStartClock.HOLD_LIMIT_NANOS - 1, GroupStartClock.HOLD_LIMIT_NANOS));
        assertArrayEquals(new int[] {3}, straggling.releaseIfDue(10 * MS + GroupStartClock.HOLD_LIMIT_NANOS,
                GroupStartClock.HOLD_LIMIT_NANOS));
    }

    @Test
    void aJoiningSpeakerReadsTheGroupFromItsMountedFreshSiblings() {
        ClientAudioReceiver receiver = new ClientAudioReceiver(new BlockPos(0, 64, 0), new OpusCodec.Decoder());
        StreamingSoundInstance a = mount(receiver, new BlockPos(3, 64, 0));
        StreamingSoundInstance b = mount(receiver, new BlockPos(-3, 64, 0));
        StreamingSoundInstance stale = mount(receiver, new BlockPos(0, 64, 3));
        StreamingSoundInstance joining = mount(receiver, new BlockPos(0, 64, -3));
        long t = 10_000 * MS;
        assertFalse(receiver.hasDeviceClockReference());
        receiver.recordDeviceClock(a, 48_000, t);
        receiver.recordDeviceClock(b, 48_096, t);
        receiver.recordDeviceClock(stale, 0, t - 300 * MS);
        assertTrue(receiver.hasDeviceClockReference());
        // Two milliseconds apart: a tenth of a frame.
        assertEquals(0.1, receiver.audibleSpreadFrames(t), 1e-9);

        receiver.recordDeviceClock(joining, 0, t);
        // Ten milliseconds on, the median of a and b has moved 480 samples; the stale one and the joiner don't count.
        assertEquals(48_048 + 480, receiver.groupSampleAt(t + 10 * MS, joining.getPos()).orElseThrow(), 1e-6);

        // A new mount at b's position: the old stream's report no longer speaks for the group.
        mount(receiver, b.getPos());
        assertEquals(48_000 + 480, receiver.groupSampleAt(t + 10 * MS, joining.getPos()).orElseThrow(), 1e-6);
        receiver.forgetDeviceClock(a);
        assertTrue(receiver.groupSampleAt(t + 10 * MS, joining.getPos()).isEmpty());
    }

    private static StreamingSoundInstance mount(ClientAudioReceiver receiver, BlockPos pos) {
        StreamingSoundInstance stream = StreamingSoundInstance.create(pos, receiver, SpeakerAcoustics.MAIN);
        receiver.streams.put(pos, stream);
        return stream;
    }
}
