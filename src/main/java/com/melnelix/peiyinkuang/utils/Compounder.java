/*
 * Copies the first video track of one file and the first audio track of another into a new MP4
 * without re-encoding. createCompounder checks that both inputs exist. start then selects one
 * track in each file, adds both formats to the muxer before starting it, writes every video
 * sample, then writes the audio samples that fall within the video's duration. Any failure is
 * reported through the returned text rather than thrown.
 */
package com.melnelix.peiyinkuang.utils;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Puts a video's picture and a separate audio track (e.g. the mixed dub as AAC) into one MP4, with
 * Android's MediaExtractor and MediaMuxer. The audio is cut to the video's length.
 */
public class Compounder {

    private final String videoPath;
    private final String audioPath;
    private final String outPath;

    private Compounder(String videoPath, String audioPath, String outPath) {
        this.videoPath = videoPath;
        this.audioPath = audioPath;
        this.outPath = outPath;
    }

    /**
     * Null when the video or the audio file is missing.
     */
    public static Compounder createCompounder(String videoPath, String audioPath, String outPath) {
        // isFile is also false for a folder, so callers must null-check the result.
        if (!new File(videoPath).isFile() || !new File(audioPath).isFile()) {
            return null;
        }
        return new Compounder(videoPath, audioPath, outPath);
    }

    /**
     * Writes the MP4; "AVmix Done" on success, "AVmix Failed" otherwise.
     */
    public String start() {
        MediaExtractor videoExtractor = new MediaExtractor();
        MediaExtractor audioExtractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            videoExtractor.setDataSource(videoPath);
            audioExtractor.setDataSource(audioPath);
            // selectTrack also selects the track, and readSampleData only returns samples from
            // selected tracks.
            int videoTrack = selectTrack(videoExtractor, "video/");
            int audioTrack = selectTrack(audioExtractor, "audio/");
            if (videoTrack < 0 || audioTrack < 0) {
                return "AVmix Failed";
            }
            MediaFormat videoFormat = videoExtractor.getTrackFormat(videoTrack);
            MediaFormat audioFormat = audioExtractor.getTrackFormat(audioTrack);
            // Without a known duration, Long.MAX_VALUE lets the whole audio through.
            long videoDuration = videoFormat.containsKey(MediaFormat.KEY_DURATION)
                    ? videoFormat.getLong(MediaFormat.KEY_DURATION) : Long.MAX_VALUE;

            muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Both tracks have to be added before muxer.start, because MediaMuxer refuses addTrack
            // once started.
            int outVideo = muxer.addTrack(videoFormat);
            int outAudio = muxer.addTrack(audioFormat);
            muxer.start();
            copySamples(videoExtractor, muxer, outVideo, Long.MAX_VALUE);
            copySamples(audioExtractor, muxer, outAudio, videoDuration);
            // stop finalizes the MP4. When an exception comes earlier, only release in finally
            // runs.
            muxer.stop();
            return "AVmix Done";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return "AVmix Failed";
        } finally {
            videoExtractor.release();
            audioExtractor.release();
            if (muxer != null) {
                // release can throw after a failed start or stop, and it is ignored so the
                // returned text stands.
                try {
                    muxer.release();
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    /**
     * Gives the first track whose MIME starts with the prefix, e.g. "audio/" matches
     * "audio/mp4a-latm", or -1 when none does.
     */
    static int selectTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                extractor.selectTrack(i);
                return i;
            }
        }
        return -1;
    }

    private static void copySamples(MediaExtractor extractor, MediaMuxer muxer, int track, long endUs) {
        // Each single sample must fit in this 1 MiB buffer.
        ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int size = extractor.readSampleData(buffer, 0);
            // A negative size means end of stream. With a 10,000,000 µs video, an audio sample at
            // 10,021,333 µs ends the copy.
            if (size < 0 || extractor.getSampleTime() > endUs) {
                break;
            }
            info.offset = 0;
            info.size = size;
            info.presentationTimeUs = extractor.getSampleTime();
            // Carries the extractor's sync mark over as the muxer's key-frame flag.
            info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                    ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            muxer.writeSampleData(track, buffer, info);
            // Without advance the same sample would be read forever.
            extractor.advance();
        }
    }
}
