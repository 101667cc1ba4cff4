package com.melnelix.peiyinkuang.utils;

/**
 * Where a subtitle line starts inside the background PCM.
 */
public class DubMixTimeUtil {

    /**
     * Frame size of the app's PCM: 16-bit samples, two channels.
     */
    private static final int FRAME_BYTES = 4;

    /**
     * The byte offset in a PCM file of pcmLength bytes lasting duration ms at which beginTime (ms) lies,
     * on a whole frame; 0 when the duration is unknown.
     */
    public static long getDataCount(long beginTime, long duration, long pcmLength) {
        if (duration <= 0 || beginTime <= 0) {
            return 0;
        }
        long offset = (long) ((double) beginTime / duration * pcmLength);
        offset = Math.min(offset, pcmLength);
        return offset - offset % FRAME_BYTES;
    }
}
