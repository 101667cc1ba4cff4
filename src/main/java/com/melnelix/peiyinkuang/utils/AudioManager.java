/*
 * Records microphone audio to a raw PCM file and plays such files back, through one shared
 * instance reached by getInstance. Recording and playback each run on their own worker thread.
 * Each thread loops while a volatile flag stays true, so the stop methods only clear that flag and
 * the thread releases its device and stream when it leaves the loop. During recording, a Handler
 * on the caller's thread reports elapsed time every 30 ms and ends the take once it passes the
 * requested length. Listeners get start, progress and finish callbacks from whichever thread runs
 * the work.
 */
package com.melnelix.peiyinkuang.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Handler;

import com.blankj.utilcode.util.LogUtils;
import com.melnelix.peiyinkuang.base.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioManager {


    /**
     * Created lazily on the first getInstance call without locking, so the first call should come
     * from a single thread.
     */
    private static AudioManager audioManager;
    private AudioRecord audioRecord;
    private AudioTrack audioTrack;
    private PlayThread playThread;
    private RecordThread recordThread;
    /**
     * Shared by both paths: recording sets it to the capture buffer size, and each playPCM call
     * overwrites it with the playback buffer size.
     */
    private int minBufferSize;
    private int sampleRateInHz = 44100;
    private FileOutputStream outputStream;
    private FileInputStream inputStream;
    private byte[] playBuf;
    private byte[] recordBuf;
    /**
     * Log-scaled level of the last captured buffer, from calculateVolume; it changes only while a
     * recording that asked for volume data is running.
     */
    private double maxAmplitude;
    /**
     * Read and written by the caller, the worker threads and the Handler callback, so it is
     * volatile; clearing it is how every stop path ends the record loop.
     */
    private volatile boolean isRecordStart;
    private volatile boolean isPlayStart;
    private long startTime;
    private long progress;
    private Handler handler;
    private boolean userToStop;//是否是在录音界面被主动中断的录音
    /**
     * Index of the most recent recording, kept after it ends so getIndex can report it.
     */
    private int index = -1;
    private AcousticEchoCanceler echoCanceler;


    private AudioManager() {

    }

    public static AudioManager getInstance() {
        if (null == audioManager) {
            audioManager = new AudioManager();
        }

        return audioManager;
    }


    //开录音时，如果正在播放，自动结束播放

    /**
     * @param fileName
     * @param duration     录音最长时长，到时间停止并回调
     * @param index        录音索引
     */
    public void startRecording(String fileName, final int duration, int index) {
        startRecording(fileName, duration, index, false);
    }

    /**
     * @param fileName
     * @param duration         录音最长
     * @param index            录音索引
     * @param isNeedVolumeDB 是否需要录音分贝回掉给activity处理
     */
    public synchronized void startRecording(String fileName, final int duration, final int index, boolean isNeedVolumeDB) {

        // Clearing the flag makes a running PlayThread leave its loop, so starting a recording
        // ends any playback.
        if (isPlayStart) {
            isPlayStart = false;
        }


        // A second call while a recording thread exists only clears the flag, which ends the
        // current take; the thread sets recordThread back to null when it finishes.
        if (recordThread != null) {
            isRecordStart = false;
            return;
        }

        userToStop = false;

        this.index = index;

        File file = new File(fileName);

        // A leftover file is deleted and recreated empty, so a new take never keeps bytes from an
        // earlier one.
        if (file.exists()) {//文件存在，先删除
            if (file.isFile()) {
                file.delete();
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    GlobalUtil.sendErrorFailure(MyApplication.getAppContext(), "录音文件创建失败~", "android配音录音文件创建失败", true);
                    if (onAudioManagerRecordListener != null) {
                        // Creation failure is reported as a finish with userToStop true, the same
                        // value the worker passes on its own failure paths.
                        onAudioManagerRecordListener.onRecordingFinish(index, true);
                    }
                    return;
                }
            }
        }

        beforeStartRecord();
        try {
            if (null == outputStream) {
                outputStream = new FileOutputStream(file);
            }

            if (null == recordThread) {
                // Bound to the calling thread's Looper, so the progress ticks and the microphone
                // error toast run on that thread rather than on the worker.
                handler = new Handler();
                recordThread = new RecordThread(index, isNeedVolumeDB);

                recordThread.start();
                // Elapsed time is measured from here, so duration is treated as milliseconds. For
                // example, with duration 5000 there are about 166 ticks of 30 ms before the take
                // stops.
                startTime = System.currentTimeMillis();
                progress = 0;
                handler.postDelayed(new Runnable() {
                    private static final int delayTime = 30;

                    @Override
                    public void run() {
                        // When a stop call clears the flag, the runnable simply does not post
                        // itself again.
                        if (isRecordStart) {

                            progress = System.currentTimeMillis() - startTime;
                            if (progress <= duration) {

                                if (onAudioManagerRecordListener != null) {
                                    onAudioManagerRecordListener.onRecording((int) progress, duration, index);
                                }

                                handler.postDelayed(this, delayTime);
                            } else {
                                // Passing the limit only clears the flag; the RecordThread then
                                // leaves its loop and calls releaseAudioRecord, which sends
                                // onRecordingFinish.
                                isRecordStart = false;//最长录音结束
                                handler = null;
                            }
                        }

                    }
                }, 30);
            }

        } catch (FileNotFoundException fileNotFoundException) {
            fileNotFoundException.printStackTrace();
            isRecordStart = false;
            if (null != audioRecord) {
                audioRecord.release();
                audioRecord = null;
            }
            if (onAudioManagerRecordListener != null) {
                onAudioManagerRecordListener.onRecordingFinish(index, true);
            }
        }
    }

    private void beforeStartRecord() {
        if (null == audioRecord) {
            // Uses five times the platform minimum so the worker's blocking reads have room, and
            // recordBuf is sized to match.
            minBufferSize = 5 * AudioTrack.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

            recordBuf = new byte[minBufferSize];
        }

        // Set before the thread starts so the progress runnable, first run 30 ms later, sees a
        // live recording.
        isRecordStart = true;
    }

    //回声消除
    private void openAcousticEchoCanceler(int id) {
        if (AcousticEchoCanceler.isAvailable()) {
            LogUtil.i("此设备支持回声消除");
            // 创建回声消除器
            echoCanceler = AcousticEchoCanceler.create(id);
            echoCanceler.setEnabled(true);
        }


    }


    public void stopRecord() {

        isRecordStart = false;
    }

    public int getIndex() {
        return index;
    }

    public void stopRecord(boolean userToStop) {
        LogUtils.d("stopRecord:" + userToStop);
        this.userToStop = userToStop;
        isRecordStart = false;
    }


    public boolean isRecord() {
        return isRecordStart;
    }


    /**
     * Sends the finish callback first, then stops and frees the recorder and echo canceler, closes
     * the file, and clears recordThread. The cleared recordThread is what lets the next
     * startRecording begin a new take.
     */
    private void releaseAudioRecord(int index) {
        try {
            if (onAudioManagerRecordListener != null)
                onAudioManagerRecordListener.onRecordingFinish(index, userToStop);



            if (null != audioRecord) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;

            }

            if (echoCanceler != null) {
                echoCanceler.release();
                echoCanceler = null;
            }


            if (null != outputStream) {
                outputStream.close();
                outputStream = null;
            }


            recordThread = null;
            userToStop = false;
            isRecordStart = false;
        } catch (IOException e) {
            // Only close can throw here, so the catch resets the same state the normal path does.
            LogUtil.e("释放录音设备资源:" + e.getMessage());
            isRecordStart = false;
            outputStream = null;
            recordThread = null;
            userToStop = false;

        }
    }


    /**
     * Reads the buffer as 16-bit little-endian samples, so it expects an even byte count, and
     * takes the whole array, not just the last read length. A sample at or above 0x8000 is folded
     * to 0xFFFF minus itself. Example: bytes 0x00,0x80 give 32768, folded to 32767, and bytes
     * 0x10,0x00 give 16. For a 4-byte buffer with those two samples, the sum is 32783, divided by
     * 4 and by 2 is 4097.875, and 10·log10(4098.875) ≈ 36.1.
     */
    private double calculateVolume(byte[] buffer) {
        double linearVolume;
        double sum = 0.0;
        int length = buffer.length;
        //每两个字节是一个short类型的值
        for (int i = 0; i < buffer.length; i += 2) {
            int sampleValue =
                    (buffer[i] & 0xff) + ((buffer[i + 1] & 0xff) << 8);
            //0xFFFF - sampleValue 为音量的相反数，为了方便换算，这里没加负号，不改变计算结果
            if (sampleValue >= 0x8000) sampleValue = 0xFFFF - sampleValue;

            sum += Math.abs(sampleValue);
        }
        linearVolume = sum / length / 2;

        //转变为音量级别
        return Math.log10(1 + linearVolume) * 10;
    }


    public void playPCM(String fileName, int index) {
        playPCM(fileName, index, 1);
    }

    /**
     * A sampleRateFactor other than 1 changes the playback rate against the 44100 Hz recording.
     * For example, 1.5 plays at 66150 Hz, faster and higher in pitch.
     */
    public void playPCM(String fileName, int index, double sampleRateFactor) {

        File file = new File(fileName);

        // A missing file is still reported through onPlayFinish, so listeners waiting for the end
        // of playback are not left hanging.
        if (!file.exists()) {
            LogUtil.e("文件不存在");
            GlobalUtil.sendErrorFailure(MyApplication.getAppContext(), "录音文件不存在:" + fileName, "android配音录音播放失败", true);
            if (onAudioManagerPlayFinishListener != null) {
                onAudioManagerPlayFinishListener.onPlayFinish(index);
            }
            return;
        }

        long fileLen = file.length();

        // Only one playback at a time; a call made during playback is ignored with no callback.
        if (null != playThread) {
            return;
        }

        minBufferSize = AudioTrack.getMinBufferSize((int) (sampleRateFactor * sampleRateInHz), AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(android.media.AudioManager.STREAM_MUSIC, (int) (sampleRateFactor * sampleRateInHz), AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
        playBuf = new byte[minBufferSize];
        try {
            // An existing stream is reused, so callers should let the previous playback finish or
            // stop before starting another.
            if (null == inputStream)
                inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {

            e.printStackTrace();
            audioTrack.release();
            audioTrack = null;
            if (onAudioManagerPlayFinishListener != null) {
                onAudioManagerPlayFinishListener.onPlayFinish(index);
            }
            return;
        }

        if (null == playThread && audioTrack != null) {
            playThread = new PlayThread(index, fileLen);
            playThread.start();
        }
    }


    public void stopPlay() {
        isPlayStart = false;
    }

    public boolean isPlay() {
        return isPlayStart;
    }

    /**
     * Takes effect only while the track is actually playing; calls before play starts or after it
     * ends do nothing.
     */
    public void setVolume(float vol) {
        if (audioTrack == null) return;

        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.setStereoVolume(vol, vol);// 设置当前音量大小
        }
    }

    /**
     * Clears the flags so both worker loops end, and drops the listeners so neither thread sends
     * further callbacks.
     */
    public void release() {
        if (isPlayStart)
            isPlayStart = false;
        if (playThread != null)
            playThread = null;

        if (isRecordStart)
            isRecordStart = false;
        if (recordThread != null)
            recordThread = null;

        onAudioManagerRecordListener = null;
        onAudioManagerPlayFinishListener = null;
    }

    private class PlayThread extends Thread {
        int position;
        long fileLen;
        private long currentTime = 0;

        private PlayThread(int position, long fileLen) {
            this.position = position;
            this.fileLen = fileLen;
        }

        @Override
        public void run() {

            // Runs only if playPCM left both the track and the stream in place; otherwise the
            // thread exits without any callback.
            if (audioTrack != null && inputStream != null) {
                if (onAudioManagerPlayFinishListener != null)
                    onAudioManagerPlayFinishListener.onPlayStart(position);

                isPlayStart = true;

                try {
                    audioTrack.play();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    // If play fails, the flag drops before the loop, so the thread goes straight
                    // to cleanup and onPlayFinish.
                    isPlayStart = false;
                    LogUtil.e("AudioTrack初始化失败");
                }
                long currentLen = 0;
                while (isPlayStart) {
                    int len = 0;
                    try {
                        len = inputStream.read(playBuf, 0, playBuf.length);
                        // A read of 0 still counts as data; only -1 at end of file or a null track
                        // stops the loop.
                        if (len > -1 && audioTrack != null) {
                            audioTrack.write(playBuf, 0, len);
                            audioTrack.flush();


                            if (onAudioManagerPlayFinishListener != null) {
                                // Progress is counted in bytes and reported against the file
                                // length in bytes. It only accumulates while a listener is set,
                                // and reports are throttled to one every 300 ms.
                                currentLen += len;
                                if (System.currentTimeMillis() - currentTime > 300) {//300毫秒刷新一次
                                    currentTime = System.currentTimeMillis();
                                    onAudioManagerPlayFinishListener.onPlaying(position, currentLen, fileLen);
                                }
                            }
                        } else {
                            isPlayStart = false;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        isPlayStart = false;
                    }

                }
                try {
                    if (audioTrack != null) {
                        try {
                            audioTrack.stop();
                            audioTrack.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        audioTrack = null;
                    }

                    if (null != inputStream) {
                        inputStream.close();
                        inputStream = null;
                    }

                    // Clearing this is what allows the next playPCM to start a new thread.
                    playThread = null;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {

                    // In finally, so listeners are told playback ended even when closing the
                    // stream throws.
                    if (onAudioManagerPlayFinishListener != null)
                        onAudioManagerPlayFinishListener.onPlayFinish(position);
                }

            }
        }
    }


    private class RecordThread extends Thread {
        int position;
        boolean isNeedVolumeDB;

        public RecordThread(int position) {
            this.position = position;
        }

        public RecordThread(int position, boolean isNeedVolumeDB) {
            this.position = position;
            this.isNeedVolumeDB = isNeedVolumeDB;
        }

        @Override
        public void run() {
            // Each failure path sets userToStop true before releasing, so onRecordingFinish
            // receives true for device errors.
            if (null == audioRecord) {
                LogUtil.e("audioRecord is null");
                userToStop = true;
                releaseAudioRecord(position);
                return;
            }

            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                isRecordStart = false;
                userToStop = true;
                audioRecord.release();
                audioRecord = null;
                releaseAudioRecord(position);

                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showLong(MyApplication.getAppContext(), "当前麦克风不可用或被别的应用占用!");
                        }
                    });

                }
                return;
            } else {
                if (onAudioManagerRecordListener != null)
                    onAudioManagerRecordListener.onRecordingStart(position);
            }
            try {
                isRecordStart = true;
                audioRecord.startRecording();

            } catch (Exception e) {
                e.printStackTrace();

                isRecordStart = false;
                userToStop = true;
                releaseAudioRecord(position);
                return;
            }


            // Each pass blocks in read until up to one buffer of PCM is ready, then appends what
            // was read to the file.
            while (isRecordStart && null != audioRecord) {

                int len = audioRecord.read(recordBuf, 0, recordBuf.length);

                // Computed before the error check, so maxAmplitude can come from a buffer whose
                // read failed.
                if (isNeedVolumeDB) {
                    maxAmplitude = calculateVolume(recordBuf);
                }


                // Only ERROR_INVALID_OPERATION ends the take here; other negative results are
                // skipped by the len > 0 check and the loop keeps reading.
                if (AudioRecord.ERROR_INVALID_OPERATION != len) {

                    try {
                        if (null != outputStream && len > 0) {

                            outputStream.write(recordBuf, 0, len);
                        }


                    } catch (IOException e) {
                        e.printStackTrace();
                        // A write failure ends the loop, and the normal releaseAudioRecord call
                        // after the loop reports it with userToStop true.
                        isRecordStart = false;
                        userToStop = true;
                    }
                } else {
                    LogUtil.e("录音数据出错");

                    releaseAudioRecord(position);
                    return;
                }
            }


            releaseAudioRecord(position);
        }
    }

    private OnAudioManagerRecordListener onAudioManagerRecordListener;

    public void setOnAudioManagerRecordListener(OnAudioManagerRecordListener onAudioManagerRecordListener) {
        this.onAudioManagerRecordListener = onAudioManagerRecordListener;
    }

    private OnAudioManagerPlayFinishListener onAudioManagerPlayFinishListener;

    /**
     * Setting the same instance again is a no-op.
     */
    public void setOnAudioManagerPlayListener(OnAudioManagerPlayFinishListener onAudioManagerPlayFinishListener) {
        if (this.onAudioManagerPlayFinishListener == onAudioManagerPlayFinishListener) {
            return;
        }
        this.onAudioManagerPlayFinishListener = onAudioManagerPlayFinishListener;
    }


    public interface OnAudioManagerRecordListener {
        /**
         * progress is elapsed milliseconds, and videoLen is the duration passed to startRecording.
         */
        void onRecording(int progress, int videoLen, int index);

        void onRecordingFinish(int index, boolean userToStop);

        void onRecordingStart(int index);
    }

    public interface OnAudioManagerPlayFinishListener {
        void onPlayFinish(int index);

        void onPlayStart(int index);

        /**
         * Both lengths are in bytes of the PCM file, not time.
         */
        void onPlaying(int index, long currentFileLen, long totalLen);
    }


    /**
     * Returns 0 when not recording or when maxAmplitude is 1 or less. Otherwise it takes 20·log10
     * of the stored level modulo 20. For example, a level of 36.1 gives 20·1.558 ≈ 31.2, and
     * modulo 20 that is 11.
     */
    public int updateMicStatus() {
        int db = 0;// 分贝
        if (!isRecordStart)
            return db;
        if (audioRecord != null) {
            db = 0;
            if (maxAmplitude > 1) {
                db = (int) (20 * Math.log10(maxAmplitude) % 20);
            }
        }

        return db;

    }
}
