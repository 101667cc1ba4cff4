/*
 * Pulls count evenly spaced frames from a video between startTime and endTime on its own thread,
 * shrinks each to fit width by height and saves it as a JPEG in outDir. Every saved frame reaches
 * the handler as a MSG_SAVE_SUCCESS message holding a VideoEditInfo with its file path and time in
 * ms.
 */
package com.melnelix.peiyinkuang.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;

import com.melnelix.peiyinkuang.base.model.VideoEditInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes count frames spread evenly between start and end (ms) out of a video, scales each to fit
 * width x height, saves them as JPEG files in the output folder, and sends each one to the handler as
 * message 99 with a VideoEditInfo (its path and time).
 */
public class ExtractFrameWorkThread extends Thread {

    public static final int MSG_SAVE_SUCCESS = 99;

    private final int width;
    private final int height;
    private final Handler handler;
    private final String videoPath;
    private final String outDir;
    private final long startTime;
    private final long endTime;
    private final int count;

    public ExtractFrameWorkThread(int width, int height, Handler handler, String videoPath, String outDir,
                                  long startTime, long endTime, int count) {
        this.width = width;
        this.height = height;
        this.handler = handler;
        this.videoPath = videoPath;
        this.outDir = outDir;
        this.startTime = startTime;
        this.endTime = endTime;
        this.count = count;
    }

    @Override
    public void run() {
        // A zero or negative count returns before the division below, which would otherwise throw.
        if (count <= 0) {
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            FileUtil.createOrExistsDir(outDir);
            // Integer division: start 0, end 10000 and count 3 give step 3333 and times 0, 3333
            // and 6666, so endTime itself is never sampled.
            long step = (endTime - startTime) / count;
            for (int i = 0; i < count; i++) {
                long time = startTime + i * step;
                // The retriever takes microseconds, hence the multiplication; the closest sync
                // frame may lie away from time, yet info.time keeps the requested value.
                Bitmap frame = retriever.getFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame == null) {
                    continue;
                }
                Bitmap scaled = scale(frame);
                File file = new File(outDir, System.currentTimeMillis() + "_" + i + ".jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    scaled.compress(Bitmap.CompressFormat.JPEG, 80, out);
                } catch (IOException e) {
                    e.printStackTrace();
                    continue;
                } finally {
                    // scale can hand back the frame itself, so that bitmap is recycled only once.
                    if (scaled != frame) {
                        scaled.recycle();
                    }
                    frame.recycle();
                }
                VideoEditInfo info = new VideoEditInfo();
                info.path = file.getAbsolutePath();
                info.time = time;
                if (handler != null) {
                    // A frame that is missing or fails to write is skipped, so fewer than count
                    // messages can arrive.
                    handler.sendMessage(Message.obtain(handler, MSG_SAVE_SUCCESS, info));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private Bitmap scale(Bitmap frame) {
        // A 1280x720 frame in a 200x200 box gives ratio min(0.156, 0.278) = 0.156, so 200x113; a
        // ratio of 1 or more keeps the frame as it is, so frames are never enlarged.
        float ratio = Math.min((float) width / frame.getWidth(), (float) height / frame.getHeight());
        if (ratio >= 1f) {
            return frame;
        }
        return Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * ratio)),
                Math.max(1, Math.round(frame.getHeight() * ratio)), true);
    }
}
