/*
 * Cuts with mp4parser in a fixed order. trim validates the arguments and builds a Movie from the
 * input. It then moves the begin time back to the earliest key-frame start among the tracks that
 * list sync samples. Next it maps begin and end to sample indices in every track with sampleAt,
 * wraps the non-empty ranges in ClippedTrack and writes a new container. Both helpers walk
 * per-sample durations in track timescale units. Paths must be set with setInputOutput before
 * trim, and one instance can cut repeatedly.
 */
package com.pelveren.open.android.sr;

import com.pelveren.android.base.logger.Logger;

import org.mp4parser.Container;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.ClippedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a time range out of an MP4 (or MOV) file into a new file without re-encoding.
 * <p>
 * The samples are copied as they are, so the cut starts at the key frame at or before the
 * requested begin time: a video must start with a key frame to be decodable.
 * </p>
 */
public class Trim {

    /** Success. */
    public static final int RESULT_OK = 0;
    /** Input or output not set, or the range is empty. */
    public static final int RESULT_INVALID_ARGUMENT = -1;
    /** The input could not be read or the output could not be written. */
    public static final int RESULT_IO_ERROR = -2;

    private String mInputPath;
    private String mOutputPath;

    Trim() {
    }

    /**
     * @param inputPath  the video to cut
     * @param outputPath the file the cut is written to; its folder is created when missing
     */
    public void setInputOutput(String inputPath, String outputPath) {
        mInputPath = inputPath;
        mOutputPath = outputPath;
    }

    /**
     * Writes the part of the input between beginMs and endMs to the output. Runs on the calling
     * thread.
     *
     * @return {@link #RESULT_OK} on success, a negative code otherwise
     */
    public int trim(long beginMs, long endMs) {
        // Rejects unset paths, a negative begin and empty or reversed ranges before any file is
        // touched; beginMs == endMs counts as empty.
        if (mInputPath == null || mOutputPath == null || beginMs < 0 || endMs <= beginMs) {
            Logger.w("trim: invalid arguments %s -> %s [%d, %d]", mInputPath, mOutputPath, beginMs, endMs);
            return RESULT_INVALID_ARGUMENT;
        }
        File out = new File(mOutputPath);
        try {
            Movie movie = MovieCreator.build(mInputPath);
            List<Track> tracks = movie.getTracks();
            // All tracks are cut from the same time, moved back to the video's key frame.
            long beginUs = beginMs * 1000L;
            for (Track track : tracks) {
                long[] syncSamples = track.getSyncSamples();
                if (syncSamples != null && syncSamples.length > 0) {
                    // Takes the minimum over tracks: if the video's key frame before 5000 ms
                    // starts at 4000 ms, every track, audio included, is cut from 4000 ms. Tracks
                    // without a sync table do not move the begin.
                    beginUs = Math.min(beginUs, syncTimeBefore(track, beginUs));
                }
            }
            List<Track> clipped = new ArrayList<>();
            for (Track track : tracks) {
                long from = sampleAt(track, beginUs);
                // The end time is used unchanged; the first sample starting at or after it gives
                // the end index.
                long to = sampleAt(track, endMs * 1000L);
                // A track with no sample in range is left out rather than written empty; if every
                // track is left out, the cut fails as invalid.
                if (to > from) {
                    clipped.add(new ClippedTrack(track, from, to));
                }
            }
            if (clipped.isEmpty()) {
                Logger.w("trim: nothing in [%d, %d] of %s", beginMs, endMs, mInputPath);
                return RESULT_INVALID_ARGUMENT;
            }
            movie.setTracks(clipped);
            Container container = new DefaultMp4Builder().build(movie);
            File dir = out.getParentFile();
            // A failed mkdirs is only logged; the FileOutputStream below then throws, and the
            // catch returns RESULT_IO_ERROR.
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                Logger.w("trim: cannot create %s", dir);
            }
            try (FileOutputStream fos = new FileOutputStream(out)) {
                container.writeContainer(fos.getChannel());
            }
            // The source tracks are closed only after writing, because the clipped tracks are
            // built on them.
            for (Track track : tracks) {
                track.close();
            }
            Logger.d("trim: %s [%d, %d] -> %s", mInputPath, beginMs, endMs, mOutputPath);
            return RESULT_OK;
        } catch (Exception e) {
            Logger.e(e, "trim failed: %s", mInputPath);
            // Removes a partly written file, so a failed cut leaves no broken output.
            out.delete();
            return RESULT_IO_ERROR;
        }
    }

    /**
     * @return the index of the first sample starting at or after timeUs (the sample count if none)
     */
    private static long sampleAt(Track track, long timeUs) {
        long timescale = track.getTrackMetaData().getTimescale();
        long[] durations = track.getSampleDurations();
        long start = 0;
        for (int i = 0; i < durations.length; i++) {
            // compare start * 1e6 / timescale >= timeUs without rounding
            if (start * 1000000L >= timeUs * timescale) {
                return i;
            }
            start += durations[i];
        }
        // Past the last sample start: an end beyond the video keeps everything through its last
        // sample, and a begin beyond it yields an empty range.
        return durations.length;
    }

    /**
     * @return the start time in microseconds of the last key frame starting at or before timeUs
     */
    private static long syncTimeBefore(Track track, long timeUs) {
        long timescale = track.getTrackMetaData().getTimescale();
        long[] durations = track.getSampleDurations();
        long[] syncSamples = track.getSyncSamples();
        // Stays 0 when no key frame starts at or before timeUs, which pulls every track's begin
        // back to the very start.
        long result = 0;
        long start = 0;
        int sync = 0;
        // Walks the samples and the sync table in step, so the table must list sample numbers in
        // ascending order; when it runs out, the last key frame found is kept.
        for (int i = 0; i < durations.length && sync < syncSamples.length; i++) {
            // sync sample numbers are 1-based
            if (syncSamples[sync] == i + 1) {
                // Integer division truncates: start 1001 at timescale 30000 gives 33366 µs.
                long startUs = start * 1000000L / timescale;
                // The first key frame past timeUs ends the search, keeping the previous key
                // frame's start.
                if (startUs > timeUs) {
                    break;
                }
                result = startUs;
                sync++;
            }
            start += durations[i];
        }
        return result;
    }
}
