package com.callaza.soundstage.core.video;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads WebVTT, as ffmpeg writes it ({@code -f webvtt}) and as YouTube serves captions
 * ({@code fmt=vtt}), into cues.
 *
 * <p>It is lenient: a document may lack its header or stop after any whole block (the caller
 * parses ffmpeg's output while it is still being written), and a block it cannot read is
 * skipped rather than failing the rest. Markup is stripped from the text: cue tags such as
 * {@code <i>}, {@code <c.colour>} and {@code <v Name>} go, character references are decoded, and
 * a {@code <} that opens no tag stays as text. Lines are joined with {@code \n}.
 *
 * <p>Timestamp tags ({@code <00:00:01.500>}) make a karaoke line: the text after a timestamp is
 * not shown until playback reaches it. They become {@link SubtitleCue.Reveal}s: from the cue's
 * start the text up to the first timestamp, and from each timestamp the text up to the next.
 */
public final class CueParser {

    /** A WebVTT timestamp: hours are optional and may have more than two digits. */
    private static final String TIMESTAMP = "(?:(\\d{1,9}):)?([0-5]\\d):([0-5]\\d)\\.(\\d{3})";

    private static final Pattern TIMING = Pattern.compile(
            "^\\s*" + TIMESTAMP + "[ \\t]+-->[ \\t]+" + TIMESTAMP + "(?:[ \\t].*)?$");

    private static final Pattern TIMESTAMP_TAG = Pattern.compile(TIMESTAMP);

    /** The inside of a cue tag: a start or end tag with a name, or a timestamp. */
    private static final Pattern TAG = Pattern.compile("/?[A-Za-z][^<>]*|" + TIMESTAMP);

    private CueParser() {
    }

    /**
     * The cues of a WebVTT document, sorted by start time. Cues that end no later than they
     * start, or whose text is empty once the markup is gone, are left out.
     */
    public static List<SubtitleCue> parseWebVtt(String text) {
        List<SubtitleCue> cues = new ArrayList<>();
        if (text == null) {
            return cues;
        }
        // Line terminators are CRLF, LF or CR.
        String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        int i = 0;
        if (lines.length > 0 && lines[0].replace("\uFEFF", "").startsWith("WEBVTT")) {
            // The header runs to the first empty line; YouTube puts Kind: and Language: in it.
            while (i < lines.length && !lines[i].isEmpty() && (i == 0 || !lines[i].contains("-->"))) {
                i++;
            }
        }
        while (i < lines.length) {
            // Only an empty line ends a block: YouTube's cues carry lines of a single space.
            if (lines[i].isEmpty()) {
                i++;
                continue;
            }
            // The timing is the block's first line, or its second after a cue identifier.
            int timing = lines[i].contains("-->") ? i
                    : i + 1 < lines.length && lines[i + 1].contains("-->") ? i + 1 : -1;
            Matcher times = timing < 0 ? null : TIMING.matcher(lines[timing]);
            if (times == null || !times.matches()) {
                // NOTE, STYLE and REGION blocks, and anything unreadable, are skipped whole.
                while (i < lines.length && !lines[i].isEmpty()) {
                    i++;
                }
                continue;
            }
            i = timing + 1;
            List<String> payload = new ArrayList<>();
            // A line with an arrow cannot be cue text; it starts the next cue.
            while (i < lines.length && !lines[i].isEmpty() && !lines[i].contains("-->")) {
                payload.add(lines[i++]);
            }
            long start = millis(times, 1);
            long end = millis(times, 5);
            SubtitleCue cue = cue(start, end, payload);
            if (end > start && cue != null) {
                cues.add(cue);
            }
        }
        cues.sort(Comparator.comparingLong(SubtitleCue::startMs));
        return List.copyOf(cues);
    }

    /** One cue from its payload lines, or null when no text is left. */
    private static SubtitleCue cue(long start, long end, List<String> payload) {
        StringBuilder text = new StringBuilder();
        // Each timestamp tag as {millis, position in the text}.
        List<long[]> marks = new ArrayList<>();
        for (String line : payload) {
            StringBuilder plain = new StringBuilder();
            List<long[]> lineMarks = new ArrayList<>();
            strip(line, plain, lineMarks);
            int from = 0;
            int to = plain.length();
            while (from < to && Character.isWhitespace(plain.charAt(from))) {
                from++;
            }
            while (to > from && Character.isWhitespace(plain.charAt(to - 1))) {
                to--;
            }
            // A line left blank is dropped, but its timestamps still count, where it stood.
            if (from < to && text.length() > 0) {
                text.append('\n');
            }
            int base = text.length();
            for (long[] mark : lineMarks) {
                marks.add(new long[] {mark[0], base + Math.max(0, Math.min(mark[1], to) - from)});
            }
            text.append(plain, from, to);
        }
        if (text.length() == 0) {
            return null;
        }
        List<SubtitleCue.Reveal> reveals = new ArrayList<>();
        if (!marks.isEmpty()) {
            // Before the first timestamp, the text up to it; from each timestamp, the text up to
            // the next one, and after the last, all of it.
            reveals.add(new SubtitleCue.Reveal(start, (int) marks.get(0)[1]));
            for (int m = 0; m < marks.size(); m++) {
                int shown = m + 1 < marks.size() ? (int) marks.get(m + 1)[1] : text.length();
                reveals.add(new SubtitleCue.Reveal(marks.get(m)[0], shown));
            }
        }
        return new SubtitleCue(start, end, text.toString(), reveals);
    }

    /**
     * Appends a line's text without its markup, and notes where each timestamp tag stood.
     */
    private static void strip(String line, StringBuilder out, List<long[]> marks) {
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (c == '<') {
                int close = line.indexOf('>', i + 1);
                if (close > 0 && TAG.matcher(line).region(i + 1, close).matches()) {
                    Matcher stamp = TIMESTAMP_TAG.matcher(line).region(i + 1, close);
                    if (stamp.matches()) {
                        marks.add(new long[] {millis(stamp, 1), out.length()});
                    }
                    i = close + 1;
                    continue;
                }
            } else if (c == '&') {
                int semi = line.indexOf(';', i + 1);
                String decoded = semi < 0 ? null : reference(line.substring(i + 1, semi));
                if (decoded != null) {
                    out.append(decoded);
                    i = semi + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
    }

    /** The text of a character reference's name ({@code amp}, {@code #38}, {@code #x26}), or null. */
    private static String reference(String name) {
        switch (name) {
            case "amp":
                return "&";
            case "lt":
                return "<";
            case "gt":
                return ">";
            case "quot":
                return "\"";
            case "apos":
                return "'";
            case "nbsp":
                return "\u00A0";
            case "lrm":
                return "\u200E";
            case "rlm":
                return "\u200F";
            default:
                break;
        }
        try {
            if (name.startsWith("#x") || name.startsWith("#X")) {
                return Character.toString(Integer.parseInt(name.substring(2), 16));
            }
            if (name.startsWith("#")) {
                return Character.toString(Integer.parseInt(name.substring(1)));
            }
        } catch (IllegalArgumentException notANumber) {
            // Not a reference after all: the text stays as written.
        }
        return null;
    }

    /** The timestamp in the matcher's groups from {@code group} on, in milliseconds. */
    private static long millis(Matcher m, int group) {
        long hours = m.group(group) == null ? 0 : Long.parseLong(m.group(group));
        return ((hours * 60 + Integer.parseInt(m.group(group + 1))) * 60 + Integer.parseInt(m.group(group + 2))) * 1000
                + Integer.parseInt(m.group(group + 3));
    }
}
