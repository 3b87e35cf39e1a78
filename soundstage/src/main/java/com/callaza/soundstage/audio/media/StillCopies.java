/*
 * Starts ffmpeg for a still image through two injected callbacks: a picture run sized from the
 * header's width and height, or a silence run when the caller wants no picture. The picture is
 * marked optional while video is reported present. When a run ends, exit 0 or -1 ends the track
 * and any other exit is refused.
 */
package com.callaza.soundstage.audio.media;

import static com.sedmelluq.discord.lavaplayer.tools.FriendlyException.Severity.SUSPICIOUS;

import com.callaza.soundstage.core.video.PictureSize;
import com.callaza.soundstage.core.video.StillImage;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;

import java.io.IOException;

import org.slf4j.LoggerFactory;

/**
 * Runs ffmpeg for a still image: the picture sized to the image, or only silence when no picture
 * is wanted.
 */
final class StillCopies implements FfmpegRuns.Source {
    private final StillImage.Header header;
    private final Picture picture;
    private final Silence silence;

    StillCopies(StillImage.Header header, Picture picture, Silence silence) {
        this.header = header;
        this.picture = picture;
        this.silence = silence;
    }

    @Override
    public Ffmpeg.Transcode start(long startMillis, FfmpegRuns.Sizing sizing, boolean surround, boolean withPicture)
            throws IOException {
        try {
            // Only `withPicture` and the header size choose the run; `startMillis` and `surround`
            // are not used for an image.
            return withPicture ? picture.start(sizing.copy(header.width(), header.height())) : silence.start();
        } catch (IOException e) {
            // A failed start calls `Ffmpeg.forget()`, then rethrows the same exception.
            Ffmpeg.forget();
            throw e;
        }
    }

    @Override
    public boolean pictureOptional() {
        return true;
    }

    @Override
    public boolean hasVideo() {
        return true;
    }

    /** Ends on exit 0 or -1; any other exit is an error. */
    @Override
    public FfmpegRuns.Next ended(FfmpegRuns.RunEnd end) {
        if (end.exit() == 0 || end.exit() == -1)
            return FfmpegRuns.Next.END;

        LoggerFactory.getLogger("Soundstage").warn(
                "Soundstage: ffmpeg stopped with exit {} showing an image.", end.exit());
        // Uses SUSPICIOUS severity, unlike the COMMON refusals given when a file is loaded.
        throw new FriendlyException("That image stopped with an error.", SUSPICIOUS, null);
    }

    @FunctionalInterface
    interface Picture {
        Ffmpeg.Transcode start(PictureSize.Copy copy) throws IOException;
    }

    @FunctionalInterface
    interface Silence {
        Ffmpeg.Transcode start() throws IOException;
    }
}
