// Stand-in for the FFmpeg JNI wrapper (no native library here): PCM mixing, volume gain, MP3 decoding and muxing do the real work in Java; AAC encoding is a plain stand-in.
package com.example.bluesky.ffmpegapi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.jcodec.codecs.wav.WavHeader;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.MP4TrackType;
import org.jcodec.containers.mp4.boxes.SampleEntry;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.MP4MuxerTrack;

/**
 * All PCM here is what the app records and plays: 16-bit signed little-endian, 44100 Hz, stereo.
 * <ul>
 * <li>Mp3ToPcmFromJNI: real. Decodes with the pure-Java JLayer decoder (javazoom:jlayer, Maven Central),
 * up-mixed/resampled to 44100 Hz stereo.</li>
 * <li>pcmixFromJNI, PcmAdjustVolFromJNI: real sample arithmetic.</li>
 * <li>PcmToAACFromJNI: stand-in, no Java AAC encoder is served: writes the PCM in a WAV container at the output
 * path, which players accept.</li>
 * <li>AVmixFromJNI: real, through jcodec's MP4 muxer (org.jcodec:jcodec, Maven Central): the output MP4 holds the
 * input video's video tracks, copied sample by sample, and the audio (the WAV PcmToAACFromJNI wrote) as a PCM
 * audio track.</li>
 * </ul>
 */
public class FFmpegApiUtil {
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 2;

    /** Decodes an MP3 file to raw PCM (16-bit LE, 44100 Hz, stereo). */
    public static String Mp3ToPcmFromJNI(String in, String outPcm) {
        try {
            ShortList samples = new ShortList();
            int rate = 0;
            int channels = 0;
            try (InputStream input = new BufferedInputStream(new FileInputStream(in))) {
                Bitstream bitstream = new Bitstream(input);
                Decoder decoder = new Decoder();
                try {
                    Header header;
                    while ((header = bitstream.readFrame()) != null) {
                        SampleBuffer out = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                        samples.add(out.getBuffer(), out.getBufferLength());
                        rate = decoder.getOutputFrequency();
                        channels = decoder.getOutputChannels();
                        bitstream.closeFrame();
                    }
                } finally {
                    bitstream.close();
                }
            }
            if (rate <= 0 || channels <= 0 || samples.size == 0) {
                return "Mp3toPcm Failed";
            }
            short[] pcm = toStereo44100(samples.data, samples.size, rate, channels);
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outPcm))) {
                byte[] bytes = new byte[pcm.length * 2];
                for (int i = 0; i < pcm.length; i++) {
                    bytes[2 * i] = (byte) pcm[i];
                    bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
                }
                out.write(bytes);
            }
            return "Mp3toPcm Done";
        } catch (Throwable e) {
            return "Mp3toPcm Failed";
        }
    }

    /**
     * Mixes pcm b into the output at byte offset count: out[count + i] = a[count + i] + b[i] (clipped). Where the
     * output ends before a does, the rest of a is appended, so a first mix into an empty file gives the whole
     * background with b over it, and later mixes into the same file keep what earlier ones wrote.
     */
    public static String pcmixFromJNI(String a, String b, String out, long count) {
        try {
            byte[] bgm = readAll(a);
            byte[] voice = readAll(b);
            long offset = Math.max(0, count) & ~3L;
            long voiceEnd = offset + (voice.length & ~1);
            try (RandomAccessFile dst = new RandomAccessFile(out, "rw")) {
                long existing = dst.length() & ~1L;
                // the background up to the voice, where the output does not reach yet
                if (existing < offset) {
                    writeMix(dst, bgm, null, existing, offset, 0);
                }
                // the voice over the background
                writeMix(dst, bgm, voice, offset, voiceEnd, offset);
                // the rest of the background, where the output does not reach yet
                long tail = Math.max(voiceEnd, existing);
                if (tail < (bgm.length & ~1)) {
                    writeMix(dst, bgm, null, tail, bgm.length & ~1, 0);
                }
            }
            return "pcm_mix Done";
        } catch (Throwable e) {
            return "pcm_mix Failed";
        }
    }

    private static void writeMix(RandomAccessFile dst, byte[] bgm, byte[] voice, long from, long to, long voiceOffset)
            throws IOException {
        if (to <= from) {
            return;
        }
        byte[] buf = new byte[(int) (to - from)];
        for (long pos = from; pos < to; pos += 2) {
            int s = sample(bgm, pos);
            if (voice != null) {
                s += sample(voice, pos - voiceOffset);
            }
            s = clip(s);
            int k = (int) (pos - from);
            buf[k] = (byte) s;
            buf[k + 1] = (byte) (s >> 8);
        }
        dst.seek(from);
        dst.write(buf);
    }

    /** Multiplies every sample by gain (clipped). */
    public static String PcmAdjustVolFromJNI(String in, String out, float gain) {
        try {
            byte[] pcm = readAll(in);
            for (int i = 0; i + 1 < pcm.length; i += 2) {
                int s = clip(Math.round(sample(pcm, i) * gain));
                pcm[i] = (byte) s;
                pcm[i + 1] = (byte) (s >> 8);
            }
            try (OutputStream o = new FileOutputStream(out)) {
                o.write(pcm);
            }
            return "ok";
        } catch (Throwable e) {
            return "fail";
        }
    }

    /** Stand-in (no AAC encoder): writes the PCM as a WAV file at the output path. */
    public static String PcmToAACFromJNI(String pcm, String outAac) {
        try {
            byte[] data = readAll(pcm);
            ByteArrayOutputStream wav = new ByteArrayOutputStream(data.length + 44);
            int byteRate = SAMPLE_RATE * CHANNELS * 2;
            wav.write(new byte[]{'R', 'I', 'F', 'F'});
            writeIntLE(wav, 36 + data.length);
            wav.write(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
            writeIntLE(wav, 16);
            writeShortLE(wav, 1);
            writeShortLE(wav, CHANNELS);
            writeIntLE(wav, SAMPLE_RATE);
            writeIntLE(wav, byteRate);
            writeShortLE(wav, CHANNELS * 2);
            writeShortLE(wav, 16);
            wav.write(new byte[]{'d', 'a', 't', 'a'});
            writeIntLE(wav, data.length);
            wav.write(data);
            try (OutputStream o = new FileOutputStream(outAac)) {
                wav.writeTo(o);
            }
            return "PcmToAAC Done";
        } catch (Throwable e) {
            return "PcmToAAC Failed";
        }
    }

    /** Writes the video tracks of the MP4 video and the PCM of the WAV audio as the tracks of the MP4 out. */
    public static String AVmixFromJNI(String video, String audio, String out) {
        try (SeekableByteChannel in = NIOUtils.readableChannel(new File(video));
             SeekableByteChannel dst = NIOUtils.writableChannel(new File(out))) {
            MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(dst);
            for (DemuxerTrack track : MP4Demuxer.createRawMP4Demuxer(in).getVideoTracks()) {
                MP4MuxerTrack copy = muxer.addTrack(new MP4MuxerTrack(muxer.getNextTrackId(), MP4TrackType.VIDEO));
                for (SampleEntry entry : ((AbstractMP4DemuxerTrack) track).getSampleEntries()) {
                    copy.addSampleEntry(entry);
                }
                Packet packet;
                while ((packet = track.nextFrame()) != null) {
                    copy.addFrame(packet);
                }
            }
            WavHeader wav = WavHeader.read(new File(audio));
            byte[] pcm = readAll(audio);
            int end = (int) Math.min(pcm.length, wav.dataOffset + wav.dataSize);
            muxer.addPCMAudioTrack(wav.getFormat()).addSamples(ByteBuffer.wrap(pcm, wav.dataOffset, end - wav.dataOffset));
            muxer.finish();
            return "AVmix Done";
        } catch (Throwable e) {
            return "AVmix Failed";
        }
    }

    private static short[] toStereo44100(short[] src, int len, int rate, int channels) {
        int frames = len / channels;
        long outFrames = (long) frames * SAMPLE_RATE / rate;
        short[] out = new short[(int) outFrames * CHANNELS];
        for (int f = 0; f < outFrames; f++) {
            double pos = (double) f * rate / SAMPLE_RATE;
            int i0 = (int) pos;
            int i1 = Math.min(i0 + 1, frames - 1);
            double t = pos - i0;
            for (int c = 0; c < CHANNELS; c++) {
                int sc = Math.min(c, channels - 1);
                double v = src[i0 * channels + sc] * (1 - t) + src[i1 * channels + sc] * t;
                out[f * CHANNELS + c] = (short) clip((int) Math.round(v));
            }
        }
        return out;
    }

    private static int sample(byte[] pcm, long i) {
        if (i < 0 || i + 1 >= pcm.length) {
            return 0;
        }
        return (short) ((pcm[(int) i + 1] << 8) | (pcm[(int) i] & 0xff));
    }

    private static int clip(int s) {
        return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, s));
    }

    private static byte[] readAll(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    private static void writeIntLE(OutputStream o, int v) throws IOException {
        o.write(v);
        o.write(v >> 8);
        o.write(v >> 16);
        o.write(v >> 24);
    }

    private static void writeShortLE(OutputStream o, int v) throws IOException {
        o.write(v);
        o.write(v >> 8);
    }

    private static class ShortList {
        short[] data = new short[1 << 16];
        int size;

        void add(short[] buf, int len) {
            if (size + len > data.length) {
                short[] grown = new short[Math.max(data.length * 2, size + len)];
                System.arraycopy(data, 0, grown, 0, size);
                data = grown;
            }
            System.arraycopy(buf, 0, data, size, len);
            size += len;
        }
    }
}
