/*
 * Records microphone audio to a file through one shared MediaRecorder and reports a coarse input
 * level. startRecord creates or resets the recorder, sets the source, format, encoder and output
 * path, then prepares and starts it. updateMicStatus can be polled while recording, and stopRecord
 * stops, releases and clears the recorder so the next start builds a new one.
 */
package com.melnelix.peiyinkuang.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;

public class MeidaRecorderUtil {

    private static MeidaRecorderUtil meidaRecordUtil;
    private static final int SAMPLE_RATE_IN_HZ = 8000;
    static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
            AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
    private MediaRecorder mediaRecorder;

    private int BASE = 1;
    private int SPACE = 100;

    private MeidaRecorderUtil() {

    }

    /**
     * Created lazily on the first call, and every later call returns that same object.
     */
    public static MeidaRecorderUtil getInstance() {
        if (meidaRecordUtil == null) {
            meidaRecordUtil = new MeidaRecorderUtil();
        }
        return meidaRecordUtil;
    }

    /**
     * 开始录音
     * @param pathName
     * @param encodeType
     * @return false when the recorder could not be prepared or started
     */
    public boolean startRecord(String pathName, String encodeType) {
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }
        // reset() returns a reused recorder to its initial state, so the setters below can run
        // again.
        mediaRecorder.reset();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // "mp3" selects the platform DEFAULT output format and encoder. Any encodeType other than
        // "mp3" or "aac" sets neither before prepare().
        if ("mp3".equals(encodeType)) {
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        } else if ("aac".equals(encodeType)) {
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        mediaRecorder.setOutputFile(pathName);
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // On failure the recorder is released and nulled, so a later startRecord starts from a
            // fresh recorder.
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            return false;
        }
        return true;
    }

    /**
     * 结束录音
     */
    public void stopRecord() {
        if (mediaRecorder != null) {
            try {
                // stop() can throw a RuntimeException, for example right after start; catching it
                // lets the release below still run.
                mediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }

    }

    /**
     * 更新话筒状态
     */
    public int updateMicStatus() {
        if (mediaRecorder != null) {
            // With BASE at 1 the ratio is the raw amplitude. For an amplitude of 1000:
            // 20·log10(1000) = 60 dB, 60/10 = 6, minus 3 gives 3. An amplitude of 32767 gives
            // about 90 dB, which yields 6. An amplitude of 0 or 1 gives 0 dB, which yields -3.
            double ratio = (double) mediaRecorder.getMaxAmplitude() / BASE;
            double db = 0;// 分贝
            if (ratio > 1)
                db = 20 * Math.log10(ratio);
            return (int) (db/10) - 3;
        }
        return 0;
    }

}
