package com.melnelix.peiyinkuang.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * MP3 splicing on whole MP3 frames (no re-encoding): MP3 files are a run of self-contained frames, so
 * frames of one file can be written one after another.
 */
public class CaoZuoMp3Utils {

    private static final int[][] BITRATES = {
            // MPEG 1 layer III
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0},
            // MPEG 2 / 2.5 layer III
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0}};
    private static final int[][] SAMPLE_RATES = {
            {44100, 48000, 32000, 0}, // MPEG 1
            {22050, 24000, 16000, 0}, // MPEG 2
            {11025, 12000, 8000, 0}}; // MPEG 2.5

    /**
     * Writes to outPath the MP3 at srcPath played over and over (its last round cut) until it lasts
     * targetDuration ms. srcDuration is the source's length in ms and only checked to be known. tempDir
     * is where the output is built before it is moved to outPath. False when the source has no MP3 frames
     * or a file cannot be written; a source that cannot be read throws.
     */
    public static boolean splicingAudio(String tempDir, String srcPath, String outPath, int srcDuration, int targetDuration)
            throws IOException {
        if (srcDuration <= 0 || targetDuration <= 0) {
            return false;
        }
        byte[] data = readAll(new File(srcPath));
        FileUtil.createOrExistsDir(tempDir);
        File temp = new File(tempDir, "splice_" + System.currentTimeMillis() + ".mp3");
        double writtenMs = 0;
        boolean anyFrame = false;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(temp))) {
            while (writtenMs < targetDuration) {
                int pos = skipId3(data);
                boolean frameInRound = false;
                while (pos + 4 <= data.length && writtenMs < targetDuration) {
                    int[] frame = frameInfo(data, pos);
                    if (frame == null) {
                        pos++;
                        continue;
                    }
                    int length = Math.min(frame[0], data.length - pos);
                    out.write(data, pos, length);
                    writtenMs += frame[1] * 1000.0 / frame[2];
                    pos += length;
                    frameInRound = true;
                    anyFrame = true;
                }
                if (!frameInRound) {
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            temp.delete();
            return false;
        }
        if (!anyFrame) {
            temp.delete();
            return false;
        }
        File out = new File(outPath);
        if (out.exists()) {
            out.delete();
        }
        if (temp.renameTo(out)) {
            return true;
        }
        boolean copied = FileUtil.CopyFile(temp.getAbsolutePath(), outPath) != -1;
        temp.delete();
        return copied;
    }

    private static byte[] readAll(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) != -1) {
                off += n;
            }
            return data;
        }
    }

    /**
     * Position after an ID3v2 tag at the start, 0 when there is none.
     */
    private static int skipId3(byte[] d) {
        if (d.length >= 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3') {
            int size = ((d[6] & 0x7F) << 21) | ((d[7] & 0x7F) << 14) | ((d[8] & 0x7F) << 7) | (d[9] & 0x7F);
            return Math.min(d.length, 10 + size);
        }
        return 0;
    }

    /**
     * For a layer III frame header at pos: {frame length in bytes, samples in the frame, sample rate};
     * null when there is no valid header there.
     */
    private static int[] frameInfo(byte[] d, int pos) {
        int b1 = d[pos] & 0xFF;
        int b2 = d[pos + 1] & 0xFF;
        int b3 = d[pos + 2] & 0xFF;
        if (b1 != 0xFF || (b2 & 0xE0) != 0xE0) {
            return null;
        }
        int version = (b2 >> 3) & 0x3; // 3 = MPEG1, 2 = MPEG2, 0 = MPEG2.5
        int layer = (b2 >> 1) & 0x3;   // 1 = layer III
        if (version == 1 || layer != 1) {
            return null;
        }
        int bitrateIndex = (b3 >> 4) & 0xF;
        int rateIndex = (b3 >> 2) & 0x3;
        int padding = (b3 >> 1) & 0x1;
        boolean mpeg1 = version == 3;
        int bitrate = BITRATES[mpeg1 ? 0 : 1][bitrateIndex] * 1000;
        int sampleRate = SAMPLE_RATES[mpeg1 ? 0 : (version == 2 ? 1 : 2)][rateIndex];
        if (bitrate == 0 || sampleRate == 0) {
            return null;
        }
        int samples = mpeg1 ? 1152 : 576;
        int length = samples / 8 * bitrate / sampleRate + padding;
        if (length < 4) {
            return null;
        }
        return new int[]{length, samples, sampleRate};
    }
}
