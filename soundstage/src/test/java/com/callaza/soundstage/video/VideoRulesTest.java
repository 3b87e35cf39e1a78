/*
 * Checks the rules the video jobs rest on against fixed inputs, with no host. It covers how
 * PictureSize.Target picks an output size from the displays, how PictureWatchers keeps a keyframe
 * run for late joiners and limits replays, and how VideoUnitQueue releases units against a clock.
 * It also covers how ReceiverCues times and replaces subtitle cues, and how LanguageMatch picks a
 * track for a player's locale.
 */
package com.callaza.soundstage.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.core.video.LanguageMatch;
import com.callaza.soundstage.core.video.PictureSize;
import com.callaza.soundstage.core.video.PictureSize.Display;
import com.callaza.soundstage.core.video.PictureSize.Target;
import com.callaza.soundstage.core.video.PictureWatchers;
import com.callaza.soundstage.core.video.ReceiverCues;
import com.callaza.soundstage.core.video.SubtitleCue;
import com.callaza.soundstage.core.video.VideoUnitQueue;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/** The rules under the video jobs: picture sizing, keyframe catch-up, cue timing and language match. */
class VideoRulesTest {

    @Test
    void thePictureIsSizedToItsLargestDisplayNeverAboveTheSourceOrTheCeiling() {
        // Each Display takes a width and height in blocks and a flag; by the first two cases,
        // false fits the picture and true fills the box.
        Display fit = new Display(4, 2, false);
        // A 4 by 2 display is a 960 by 480 box: fit shows the whole picture, fill covers the box.
        assertSize(852, 480, Target.of(List.of(fit)).copy(1920, 1080, 1080));
        // Fill is bound by the width instead: 960 wide makes 540 high, which spills past the box's
        // 480.
        assertSize(960, 540, Target.of(List.of(new Display(4, 2, true))).copy(1920, 1080, 1080));
        // The largest of several displays wins; a one-block display counts as 480 high.
        assertSize(852, 480, Target.of(List.of(new Display(1, 1, false), fit)).copy(1920, 1080, 1080));
        // The one-block display alone gives a 480 box, and the 16:9 fit inside it is 480x270.
        assertSize(480, 270, Target.of(List.of(new Display(1, 1, false))).copy(1920, 1080, 1080));
        // Never above the source, never above the 16:9 area of the ceiling.
        assertSize(320, 180, Target.of(List.of(new Display(16, 9, false))).copy(320, 180, 1080));
        // The 720 ceiling binds here, bringing a 3840x2160 source down to 1280x720; UNKNOWN
        // displays still obey the ceiling and report -1 for the tallest blocks.
        assertSize(1280, 720, Target.of(List.of(new Display(16, 9, false))).copy(3840, 2160, 720));
        assertSize(1280, 720, Target.UNKNOWN.copy(3840, 2160, 720));
        assertEquals(-1, Target.UNKNOWN.tallestBlocks());
    }

    @Test
    void aLateJoinerIsCaughtUpFromTheNewestWholeRunFromAKeyframe() {
        PictureWatchers watchers = new PictureWatchers();
        // A delta that comes before any keyframe leaves nothing to replay.
        watchers.sent(0, false, false, new byte[1]);
        assertEquals(List.of(), watchers.pictures(), "a delta with no keyframe before it");
        // Keyframes fall at 0, 1000, 2000 and 3000, with deltas on each half second between them.
        for (long at = 0; at <= 3000; at += 500) watchers.sent(at, at % 1000 == 0, false, new byte[1]);
        // After keepFrom(3500) the pictures offered are 2000 to 3000, as the next assertion
        // expects.
        watchers.keepFrom(3500);
        assertEquals(List.of(2000L, 2500L, 3000L), pts(watchers.pictures()));
        // A delta sent with the third argument set leaves nothing to replay, because the run is no
        // longer whole.
        watchers.sent(3500, false, true, new byte[1]);
        assertEquals(List.of(), watchers.pictures(), "a run with a gap in it");
        // A keyframe that would take the cache over its cap starts it afresh.
        byte[] quarter = new byte[(int) (PictureWatchers.MAX_CACHED_BYTES / 4)];
        for (long at = 4000; at <= 5500; at += 500) watchers.sent(at, at == 4000, false, quarter);
        watchers.sent(6000, true, false, quarter);
        assertEquals(List.of(6000L), pts(watchers.pictures()));
        // Two replays at once, then one every two seconds.
        UUID viewer = UUID.randomUUID();
        // Times are in nanoseconds: the first two calls at 0 pass, a third one second later is
        // refused, and one two seconds in passes again.
        assertTrue(watchers.mayReplay(viewer, 0) && watchers.mayReplay(viewer, 0));
        assertFalse(watchers.mayReplay(viewer, 1_000_000_000L));
        assertTrue(watchers.mayReplay(viewer, 2_000_000_000L));

        // The client's queue: deltas before the first keyframe are refused, a head over a second behind the clock
        // jumps to the newest keyframe at or before it, and nothing is released over 250 ms ahead.
        VideoUnitQueue units = new VideoUnitQueue();
        // Refused, because no keyframe has been offered yet.
        units.offer(new VideoUnitQueue.Unit(0, false, new byte[1]));
        assertTrue(units.isEmpty());
        for (long at = 0; at <= 3000; at += 500) units.offer(new VideoUnitQueue.Unit(at, at % 1000 == 0, new byte[1]));
        // At clock 2600 the head at 0 is over a second behind, so the queue skips to 2000, the
        // newest keyframe at or before 2600.
        assertEquals(2000, units.next(2600).ptsMillis());
        assertEquals(2500, units.next(2600).ptsMillis());
        // 3000 is 400 ms ahead of 2600, over the 250 ms limit; at clock 2750 it is exactly 250
        // ahead and is released.
        assertNull(units.next(2600));
        assertEquals(3000, units.next(2750).ptsMillis());
    }

    @Test
    void aCueShowsFromItsStartUntilBeforeItsEndAndANewGenerationReplacesTheCues() {
        ReceiverCues cues = new ReceiverCues();
        // "one" ends where "two" starts, and "over" lies inside "two"; the karaoke cue reveals its
        // text in steps, each a time and a character count.
        cues.apply(1, false, List.of(new SubtitleCue(1000, 2000, "one"), new SubtitleCue(2000, 3000, "two"),
                new SubtitleCue(2500, 2800, "over"),
                new SubtitleCue(4000, 6000, "karaoke line", List.of(new SubtitleCue.Reveal(4000, 7),
                        new SubtitleCue.Reveal(5000, 12)))));
        assertNull(cues.activeText(999));
        assertEquals("one", cues.activeText(1999));
        // The end is exclusive: at 2000 "one" is over and "two" has begun.
        assertEquals("two", cues.activeText(2000));
        // At 2600 both "two" and "over" are active; "over" is the one shown, and startAt reports
        // its 2500.
        assertEquals("over", cues.activeText(2600));
        assertEquals(2500L, cues.startAt(2600));
        // Reveal(4000, 7) shows the first seven characters, "karaoke"; from 5000 the count is 12,
        // the whole "karaoke line".
        assertEquals("karaoke", cues.activeText(4500));
        assertEquals("karaoke line", cues.activeText(5000));
        assertNull(cues.activeText(6000));
        // Generation 2 replaces generation 1's cues, so 1500, once inside "one", now shows "deux".
        cues.apply(2, false, List.of(new SubtitleCue(0, 10_000, "deux")));
        assertEquals("deux", cues.activeText(1500));
        // The same generation, with the second argument true and an empty list, leaves no cue.
        cues.apply(2, true, List.of());
        assertNull(cues.activeText(1500));
    }

    @Test
    void aTrackIsMatchedToThePlayersLanguageThenItsRegion() {
        Function<String, String> tag = Function.identity();
        // A locale such as en_us matches the three-letter "eng", and "und" is passed over.
        assertEquals(Optional.of("eng"), LanguageMatch.best("en_us", List.of("fra", "und", "eng"), tag));
        assertEquals(Optional.of("en-GB"), LanguageMatch.best("en_gb", List.of("en-US", "en-GB"), tag));
        // With no en-AU track, the same-language en-US is taken.
        assertEquals(Optional.of("en-US"), LanguageMatch.best("en_au", List.of("en-US", "en-GB"), tag));
        // The code "fre" counts as French.
        assertEquals(Optional.of("fre"), LanguageMatch.best("fr_ca", List.of("ger", "fre"), tag));
        // A language with no track gives empty, as does a null locale; "und" does not match even
        // itself.
        assertEquals(Optional.empty(), LanguageMatch.best("ja_jp", List.of("eng", "fra"), tag));
        assertEquals(Optional.empty(), LanguageMatch.best(null, List.of("eng"), tag));
        assertFalse(LanguageMatch.sameLanguage("und", "und"));
    }

    private static void assertSize(int width, int height, PictureSize.Copy copy) {
        // Comparing "WxH" strings shows both dimensions when the check fails.
        assertEquals(width + "x" + height, copy.width() + "x" + copy.height());
    }

    private static List<Long> pts(List<PictureWatchers.Picture> pictures) {
        // Reduces the pictures to their timestamps in milliseconds.
        return pictures.stream().map(PictureWatchers.Picture::ptsMillis).toList();
    }
}
