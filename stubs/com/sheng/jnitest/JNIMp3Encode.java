// Stand-in for the LAME JNI wrapper (no native library here): encodes PCM to MP3 with the pure-Java jump3r encoder (de.sciss:jump3r, Maven Central) when it is on the class path.
package com.sheng.jnitest;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;

/**
 * raw2mp3 does the real work: the PCM the app records (16-bit signed LE, 44100 Hz, stereo) is encoded at 128 kbit/s.
 * jump3r describes its input with javax.sound.sampled.AudioFormat, which the JVM has; where either is missing the
 * call fails with "pcmToMp3 failed".
 */
public class JNIMp3Encode {

    public static String raw2mp3(String pcm, String mp3) {
        try {
            byte[] data = Files.readAllBytes(new File(pcm).toPath());
            Class<?> formatClass = Class.forName("javax.sound.sampled.AudioFormat");
            Class<?> encoderClass = Class.forName("de.sciss.jump3r.lowlevel.LameEncoder");
            Object format = formatClass.getConstructor(float.class, int.class, int.class, boolean.class, boolean.class)
                    .newInstance(44100f, 16, 2, true, false);
            Constructor<?> ctor = encoderClass.getConstructor(formatClass, int.class, int.class, int.class, boolean.class);
            int channelMode = encoderClass.getField("CHANNEL_MODE_JOINT_STEREO").getInt(null);
            int quality = encoderClass.getField("QUALITY_MIDDLE").getInt(null);
            Object encoder = ctor.newInstance(format, 128, channelMode, quality, false);
            Method pcmBufferSize = encoderClass.getMethod("getPCMBufferSize");
            Method mp3BufferSize = encoderClass.getMethod("getMP3BufferSize");
            Method encodeBuffer = encoderClass.getMethod("encodeBuffer", byte[].class, int.class, int.class, byte[].class);
            Method encodeFinish = encoderClass.getMethod("encodeFinish", byte[].class);
            Method close = encoderClass.getMethod("close");
            int chunk = (Integer) pcmBufferSize.invoke(encoder);
            byte[] out = new byte[(Integer) mp3BufferSize.invoke(encoder)];
            try (OutputStream o = new BufferedOutputStream(new FileOutputStream(mp3))) {
                int length = data.length & ~3;
                for (int pos = 0; pos < length; pos += chunk) {
                    int n = Math.min(chunk, length - pos);
                    int written = (Integer) encodeBuffer.invoke(encoder, data, pos, n, out);
                    o.write(out, 0, written);
                }
                int written = (Integer) encodeFinish.invoke(encoder, out);
                o.write(out, 0, written);
            } finally {
                close.invoke(encoder);
            }
            return "pcmToMp3 done";
        } catch (Throwable e) {
            return "pcmToMp3 failed";
        }
    }
}
