/*
 * Checks SpeakerDispatch.reconcile against a host that records each call, one packet at a time.
 * Also checks the lead in frames from ArrivalLateness as arrivals run late, keep their peak, reach
 * the upper bound and are rebased.
 */
package com.callaza.soundstage.hearing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callaza.soundstage.core.ArrivalLateness;
import com.callaza.soundstage.core.SpeakerDispatch;
import com.callaza.soundstage.core.SpeakerHost;
import com.callaza.soundstage.core.SpeakerId;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The rules under the client's speaker set and its lead, which the existing client audio tests leave out. */
class HearingRulesTest {
    private static final SpeakerId A = new SpeakerId(0, 0, 0);
    private static final SpeakerId B = new SpeakerId(1, 0, 0);
    private static final SpeakerId C = new SpeakerId(2, 0, 0);

    @Test
    void eachPacketBeginsNewSpeakersReleasesGoneOnesAndRestartsThoseThatNeedIt() {
        Host host = new Host();
        // Nothing is held and no speaker has a channel. So each one is begun and, lacking a
        // channel, traced, and keepAlive comes once, last.
        SpeakerDispatch.reconcile(host, List.of(A, B), new byte[4], 1);
        assertEquals(List.of("begin " + A, "trace " + A, "begin " + B, "trace " + B, "alive"), host.log);

        host.log.clear();
        host.withChannel.addAll(List.of(A, B));
        host.restart.add(A);
        host.lost.add(B);
        // A and B now have channels, so neither is traced. A's restart and B's lost channel each
        // become a release followed by a begin. C is new and has no channel, so it is begun and
        // traced.
        SpeakerDispatch.reconcile(host, List.of(A, B, C), new byte[4], 2);
        assertEquals(List.of("release " + A, "begin " + A, "release " + B, "begin " + B, "begin " + C, "trace " + C,
                "alive"), host.log);

        host.log.clear();
        // A and B are held but no longer listed, so both are released, and this happens before C
        // is traced.
        SpeakerDispatch.reconcile(host, List.of(C), new byte[4], 3);
        assertEquals(List.of("release " + A, "release " + B, "trace " + C, "alive"), host.log);
    }

    @Test
    void theLeadIsThePeakLatenessPlusAMarginInWholeFramesWithinItsBounds() {
        ArrivalLateness lateness = new ArrivalLateness();
        // 20 ms per frame, in nanoseconds.
        long frame = 20_000_000L;
        for (int i = 0; i < 10; i++) lateness.observe(i, i * frame);
        // With every arrival on time and a margin of 5, the lead is 15.
        assertEquals(15, lateness.leadFrames(10 * frame, 5));
        // One frame 110 ms late, then on time again: the peak is kept.
        lateness.observe(10, 10 * frame + 110_000_000L);
        for (int i = 11; i < 20; i++) lateness.observe(i, i * frame);
        // The 110 ms peak is 5.5 frames, and the lead rose from 15 to 21, six frames. So part of a
        // frame counts as a whole one.
        assertEquals(21, lateness.leadFrames(20 * frame, 5));
        // A margin of 30 gives exactly 30, not 21 plus more.
        assertEquals(30, lateness.leadFrames(20 * frame, 30));
        lateness.observe(20, 20 * frame + 5_000_000_000L);
        // Five seconds late is 250 frames, and the lead stops at its maximum.
        assertEquals(ArrivalLateness.MAX_LEAD_FRAMES, lateness.leadFrames(21 * frame, 5));
        // After a rebase the next arrival is the new baseline, so it is not late.
        lateness.reset();
        lateness.observe(0, 0);
        lateness.rebase();
        lateness.observe(1, 10_000_000_000L);
        assertEquals(0, lateness.peakLatenessNanos(10_000_000_000L));
    }

    /** Records what the dispatch asks of it. */
    private static final class Host implements SpeakerHost {
        /**
         * Each call is appended here in order, and the tests compare the whole list.
         */
        final List<String> log = new ArrayList<>();
        /**
         * LinkedHashSets keep insertion order, so iterating any of these is repeatable from run to
         * run.
         */
        final Set<SpeakerId> held = new LinkedHashSet<>();
        final Set<SpeakerId> withChannel = new LinkedHashSet<>();
        final Set<SpeakerId> restart = new LinkedHashSet<>();
        final Set<SpeakerId> lost = new LinkedHashSet<>();

        @Override public Set<SpeakerId> heldSpeakers() { return held; }
        @Override public boolean needsRestart(SpeakerId id) { return restart.contains(id); }
        @Override public boolean hasLostItsChannel(SpeakerId id) { return lost.contains(id); }
        @Override public boolean hasChannel(SpeakerId id) { return withChannel.contains(id); }
        /**
         * Release also clears the restart and lost marks. So once a speaker has been restarted,
         * this host reports no restart for it on a later packet.
         */
        @Override public void release(SpeakerId id) {
            held.remove(id);
            restart.remove(id);
            lost.remove(id);
            log.add("release " + id);
        }
        /**
         * Begin only marks the speaker held and gives it no channel; the test grants channels
         * through withChannel.
         */
        @Override public void begin(SpeakerId id) {
            held.add(id);
            log.add("begin " + id);
        }
        @Override public void traceWithoutChannel(SpeakerId id, byte[] stereoPcm, long sequence) { log.add("trace " + id); }
        @Override public void keepAlive() { log.add("alive"); }
    }
}
