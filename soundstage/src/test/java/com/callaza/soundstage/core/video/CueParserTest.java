/*
 * Checks that CueParser.parseWebVtt turns WebVTT text into SubtitleCue values of start and end
 * milliseconds and plain text, sorted by start. It also checks that per-word stamps let
 * visibleText show a cue one word at a time.
 */
package com.callaza.soundstage.core.video;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class CueParserTest {

    /**
     * Besides ordinary cues, it holds a NOTE block, a cue identifier, cue settings, an hour field,
     * an entity and markup tags. It also has a cue out of time order, one that ends as it starts,
     * and one with no text once its tags go.
     */
    private static final String VTT = String.join("\n",
            "WEBVTT",
            "",
            "NOTE a comment",
            "over two lines",
            "",
            "intro",
            "00:01.000 --> 00:02.500 line:90% align:center",
            "Hello &amp; <i>goodbye</i>",
            "<v Joe>second</v> line",
            "",
            "01:00:03.000 --> 01:00:04.000",
            "<b>a < b</b>",
            "",
            "00:00:00.500 --> 00:00:00.900",
            "early",
            "",
            "00:05.000 --> 00:05.000",
            "never shown",
            "",
            "00:06.000 --> 00:07.000",
            "<c.yellow></c>",
            "");

    @Test
    void readsTimesAndPlainTextSortedByStart() {
        // 01:00:03.000 is 3,600,000 plus 3,000 ms. The 5.000-to-5.000 cue and the tag-only cue do
        // not appear.
        List<SubtitleCue> expected = List.of(
                new SubtitleCue(500, 900, "early"),
                new SubtitleCue(1_000, 2_500, "Hello & goodbye\nsecond line"),
                new SubtitleCue(3_603_000, 3_604_000, "a < b"));

        assertEquals(expected, CueParser.parseWebVtt(VTT));
        // Windows line endings must give the same cues.
        assertEquals(expected, CueParser.parseWebVtt(VTT.replace("\n", "\r\n")));
    }

    @Test
    void karaokeTimestampsRevealTheLineWordByWord() {
        // YouTube's automatic captions: a line of one space, the running line carried over, and
        // each word stamped with the time it is spoken.
        List<SubtitleCue> cues = CueParser.parseWebVtt(String.join("\n",
                "WEBVTT",
                "Kind: captions",
                "Language: en",
                "",
                "00:00:02.399 --> 00:00:04.870 align:start position:0%",
                "so today we're going",
                "to<00:00:02.720><c> talk</c><00:00:03.100><c> about</c>",
                "",
                "00:00:00.160 --> 00:00:02.389 align:start position:0%",
                " ",
                "so<00:00:00.480><c> today</c><00:00:00.799><c> we're</c><00:00:01.040><c> going</c>",
                ""));

        // The cue stamped from 160 ms comes second in the text, but first after sorting.
        SubtitleCue first = cues.get(0);
        assertEquals("so today we're going", first.text());
        assertEquals("so", first.visibleText(160));
        // At 700 ms only the 480 ms stamp has passed. At 1,040 the last word shows, so a stamp
        // counts from its own millisecond.
        assertEquals("so today", first.visibleText(700));
        assertEquals("so today we're going", first.visibleText(1_040));

        SubtitleCue second = cues.get(1);
        // The carried-over first line has no stamps, so it shows whole from the cue's start at
        // 2,399 ms.
        assertEquals("so today we're going\nto", second.visibleText(2_399));
        assertEquals("so today we're going\nto talk", second.visibleText(3_000));
        assertEquals(second.text(), second.visibleText(3_100));
    }
}
