// Stand-in for the LAME JNI wrapper (no native library here): encodes PCM to MP3 with the pure-Java jump3r encoder (de.sciss:jump3r, Maven Central).
package com.sheng.jnitest;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * raw2mp3 does the real work: the PCM the app records (16-bit signed LE, 44100 Hz, stereo) is encoded at 128 kbit/s.
 * jump3r describes its input with javax.sound.sampled.AudioFormat, which the JVM has; a failure answers
 * "pcmToMp3 failed".
 */
public class JNIMp3Encode {

    public static String raw2mp3(String pcm, String mp3) {
        try {
            byte[] data = Files.readAllBytes(new File(pcm).toPath());
            AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
            LameEncoder encoder = new LameEncoder(format, 128, LameEncoder.CHANNEL_MODE_JOINT_STEREO,
                    LameEncoder.QUALITY_MIDDLE, false);
            int chunk = encoder.getPCMBufferSize();
            byte[] out = new byte[encoder.getMP3BufferSize()];
            try (OutputStream o = new BufferedOutputStream(new FileOutputStream(mp3))) {
                int length = data.length & ~3;
                for (int pos = 0; pos < length; pos += chunk) {
                    int n = Math.min(chunk, length - pos);
                    int written = encoder.encodeBuffer(data, pos, n, out);
                    o.write(out, 0, written);
                }
                int written = encoder.encodeFinish(out);
                o.write(out, 0, written);
            } finally {
                encoder.close();
            }
            return "pcmToMp3 done";
        } catch (Throwable e) {
            return "pcmToMp3 failed";
        }
    }
}
