/*
 * Converts media between forms with Android's codec classes, each public method being one
 * self-contained job that opens its own extractor, codec or muxer and releases it in a finally
 * block. The audio path runs in two steps: mediaFormatToPCM decodes a file's audio track,
 * resamples it to 44100 Hz stereo and writes raw 16-bit little-endian PCM, and encodePCMToAAC
 * reads exactly that layout back and writes AAC frames, each prefixed by addAdtsHeader.
 * genVideoUsingMuxer copies compressed samples of a time range straight from an extractor to an
 * MP4 muxer. No state is shared between calls apart from the constants.
 */
package com.melnelix.peiyinkuang.utils;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.melnelix.peiyinkuang.base.listener.OnProgressListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Audio and video work on Android's MediaCodec, MediaExtractor and MediaMuxer: decoding audio to the app's
 * PCM (16-bit little endian, 44100 Hz, stereo), encoding that PCM to AAC (ADTS), and cutting a video.
 */
public class MediaCodecUtils {

    /**
     * Output rate and channel count shared by the resampler, the encoder input, the pts arithmetic
     * and the ADTS header; changing either means changing the ADTS frequency index and channel
     * field too.
     */
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 2;
    /**
     * Each dequeue waits at most 10 ms, so the loops alternate between feeding input and draining
     * output instead of blocking on one side.
     */
    private static final long TIMEOUT_US = 10000;

    /**
     * Decodes the audio of a file to the app's PCM. Gives "Mp3toPcm Done" on success, an error text
     * otherwise. The listener (may be null) hears the progress in percent.
     */
    public static String mediaFormatToPCM(String inPath, String outPcmPath, OnProgressListener listener) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            extractor.setDataSource(inPath);
            // A negative index means no track matched the "audio/" prefix and the method returns
            // before any codec is created.
            int track = Compounder.selectTrack(extractor, "audio/");
            if (track < 0) {
                return "Mp3toPcm Failed: no audio track";
            }
            MediaFormat format = extractor.getTrackFormat(track);
            // Zero when the container gives no duration; progress is then never reported.
            long durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();

            // Starting values from the track; the decoder may report a different layout through
            // INFO_OUTPUT_FORMAT_CHANGED, which replaces them before resampling.
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            ShortList pcm = new ShortList();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            int lastPercent = -1;
            while (true) {
                if (!inputDone) {
                    int in = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        ByteBuffer buffer = decoder.getInputBuffer(in);
                        int size = extractor.readSampleData(buffer, 0);
                        // A negative size means the extractor is exhausted; an empty buffer
                        // flagged END_OF_STREAM lets the decoder flush, and the loop ends only
                        // when that flag comes back on the output side.
                        if (size < 0) {
                            decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int out = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outFormat = decoder.getOutputFormat();
                    rate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (out >= 0) {
                    ByteBuffer buffer = decoder.getOutputBuffer(out);
                    if (buffer != null && info.size > 0) {
                        // The codec's buffer may hold data outside offset..offset+size, so the
                        // window is narrowed before the short view is taken; the view covers only
                        // position to limit in little-endian order.
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);
                        pcm.add(buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer());
                    }
                    decoder.releaseOutputBuffer(out, false);
                    if (listener != null && durationUs > 0) {
                        // Example: a sample at 12.5 s of a 50 s track gives 12500000*100/50000000
                        // = 25; later timestamps are capped at 100, and a listener call happens
                        // only when the integer changes.
                        int percent = (int) Math.min(100, info.presentationTimeUs * 100 / durationUs);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            listener.progress(percent);
                        }
                    }
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            if (pcm.size == 0) {
                return "Mp3toPcm Failed: nothing decoded";
            }
            // All decoded samples are held in memory and resampled at once before anything is
            // written.
            short[] samples = toAppFormat(pcm.data, pcm.size, rate, channels);
            try (OutputStream os = new BufferedOutputStream(new FileOutputStream(outPcmPath))) {
                byte[] bytes = new byte[8192];
                int b = 0;
                for (short s : samples) {
                    // Low byte first, then high byte, giving little-endian 16-bit samples; the
                    // final partial block is flushed after the loop.
                    bytes[b++] = (byte) s;
                    bytes[b++] = (byte) (s >> 8);
                    if (b == bytes.length) {
                        os.write(bytes, 0, b);
                        b = 0;
                    }
                }
                os.write(bytes, 0, b);
            }
            return "Mp3toPcm Done";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return "Mp3toPcm Failed: " + e.getMessage();
        } finally {
            // stop() can throw when the codec never reached the started state, so it is caught to
            // make sure release() still runs.
            if (decoder != null) {
                try {
                    decoder.stop();
                } catch (RuntimeException ignored) {
                }
                decoder.release();
            }
            extractor.release();
        }
    }

    /**
     * Interleaved samples of any rate and channel count to 44100 Hz stereo (linear interpolation).
     */
    private static short[] toAppFormat(short[] src, int len, int rate, int channels) {
        // A trailing partial frame (len not a multiple of channels) is dropped.
        int frames = len / channels;
        if (rate == SAMPLE_RATE && channels == CHANNELS) {
            short[] out = new short[frames * CHANNELS];
            System.arraycopy(src, 0, out, 0, out.length);
            return out;
        }
        // Example: 1000 frames at 22050 Hz give 1000*44100/22050 = 2000 output frames; the long
        // cast keeps the product from overflowing int.
        int outFrames = (int) ((long) frames * SAMPLE_RATE / rate);
        short[] out = new short[outFrames * CHANNELS];
        for (int i = 0; i < outFrames; i++) {
            // Continuing the example, output frame 3 maps to source position 1.5, so p=1, frac=0.5
            // and the value is the mean of frames 1 and 2; q is clamped so the last frame never
            // reads past the end.
            double pos = (double) i * rate / SAMPLE_RATE;
            int p = (int) pos;
            double frac = pos - p;
            int q = Math.min(p + 1, frames - 1);
            for (int c = 0; c < CHANNELS; c++) {
                // Mono input feeds both output channels from channel 0; input with more than two
                // channels keeps only its first two.
                int sc = Math.min(c, channels - 1);
                double v = src[p * channels + sc] * (1 - frac) + src[q * channels + sc] * frac;
                out[i * CHANNELS + c] = (short) Math.round(v);
            }
        }
        return out;
    }

    /**
     * Encodes the app's PCM to AAC LC in ADTS frames. Gives "PcmToAAC Done" on success, an error text
     * otherwise.
     */
    public static String encodePCMToAAC(String pcmPath, String outAacPath) {
        MediaCodec encoder = null;
        try (InputStream in = new BufferedInputStream(new FileInputStream(pcmPath));
             OutputStream os = new BufferedOutputStream(new FileOutputStream(outAacPath))) {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
            // Input reads are capped by the codec's buffer remaining as well, so a chunk never
            // exceeds what the buffer can take.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            byte[] chunk = new byte[8192];
            long framesRead = 0;
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    int inIndex = encoder.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = encoder.getInputBuffer(inIndex);
                        buffer.clear();
                        int n = in.read(chunk, 0, Math.min(chunk.length, buffer.remaining()));
                        // Timestamps come from frames queued so far, one frame being 4 bytes (2
                        // bytes times 2 channels); after one full 8192-byte chunk, 2048 frames
                        // give 2048*1000000/44100 = 46439 µs.
                        long ptsUs = framesRead * 1000000L / SAMPLE_RATE;
                        if (n <= 0) {
                            encoder.queueInputBuffer(inIndex, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            buffer.put(chunk, 0, n);
                            encoder.queueInputBuffer(inIndex, 0, n, ptsUs, 0);
                            framesRead += n / (2 * CHANNELS);
                        }
                    }
                }
                int outIndex = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex >= 0) {
                    // The codec-config buffer is not written because each ADTS header already
                    // carries profile, rate and channels.
                    boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    if (!config && info.size > 0) {
                        ByteBuffer buffer = encoder.getOutputBuffer(outIndex);
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);
                        // The frame length written in the header counts the 7 header bytes plus
                        // the AAC payload.
                        byte[] frame = new byte[info.size + 7];
                        addAdtsHeader(frame, frame.length);
                        buffer.get(frame, 7, info.size);
                        os.write(frame);
                    }
                    encoder.releaseOutputBuffer(outIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            return "PcmToAAC Done";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return "PcmToAAC Failed: " + e.getMessage();
        } finally {
            if (encoder != null) {
                try {
                    encoder.stop();
                } catch (RuntimeException ignored) {
                }
                encoder.release();
            }
        }
    }

    /**
     * ADTS header for AAC LC, 44100 Hz (index 4), two channels.
     */
    private static void addAdtsHeader(byte[] packet, int packetLen) {
        int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        int freqIdx = 4;
        int chanCfg = CHANNELS;
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF9;
        // With AAC LC (2), profile-1 is 1 and byte 2 becomes (1<<6)+(4<<2)+(2>>2) = 80.
        packet[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
        // The 13-bit frame length is split over bytes 3 to 5; example for 300 bytes: byte 3 gets
        // 300>>11 = 0, byte 4 gets (300&0x7FF)>>3 = 37, byte 5 gets ((300&7)<<5)+0x1F = 159.
        packet[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
        packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
        packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }

    /**
     * Copies the part of a video from startMs to endMs into dst (audio and/or video tracks) without
     * re-encoding; it starts at the key frame before startMs. False when there was nothing to copy.
     */
    public static boolean genVideoUsingMuxer(String srcPath, String dstPath, int startMs, int endMs,
                                             boolean useAudio, boolean useVideo) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(srcPath);
            muxer = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int trackCount = extractor.getTrackCount();
            // Maps each extractor track index to its muxer track index, or -1 for tracks that are
            // not copied.
            int[] outTracks = new int[trackCount];
            // The copy buffer holds one whole sample, so it is at least 1 MiB and grows to the
            // largest max input size any selected track declares.
            int maxSize = 1024 * 1024;
            int selected = 0;
            for (int i = 0; i < trackCount; i++) {
                outTracks[i] = -1;
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null) {
                    continue;
                }
                if ((useAudio && mime.startsWith("audio/")) || (useVideo && mime.startsWith("video/"))) {
                    extractor.selectTrack(i);
                    outTracks[i] = muxer.addTrack(format);
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        maxSize = Math.max(maxSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                    selected++;
                }
            }
            if (selected == 0) {
                return false;
            }
            long startUs = startMs * 1000L;
            long endUs = endMs * 1000L;
            // Seeking to the previous sync frame keeps the copy decodable, so the output can begin
            // somewhat before startMs; with startMs of 0 reading starts at the beginning.
            if (startMs > 0) {
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(maxSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long firstUs = -1;
            boolean wrote = false;
            while (true) {
                info.offset = 0;
                info.size = extractor.readSampleData(buffer, 0);
                if (info.size < 0) {
                    break;
                }
                long time = extractor.getSampleTime();
                // An endMs of zero or less means copy to the end of the source.
                if (endMs > 0 && time > endUs) {
                    break;
                }
                if (firstUs < 0) {
                    firstUs = time;
                }
                // Timestamps are rebased on the first copied sample so the output starts at zero.
                info.presentationTimeUs = time - firstUs;
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                int outTrack = outTracks[extractor.getSampleTrackIndex()];
                if (outTrack >= 0) {
                    muxer.writeSampleData(outTrack, buffer, info);
                    wrote = true;
                }
                extractor.advance();
            }
            muxer.stop();
            // True only when at least one sample went to a selected track and the written file is
            // non-empty.
            return wrote && new File(dstPath).length() > 0;
        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    /**
     * A growing array of samples.
     */
    private static class ShortList {
        /**
         * Starts with 65536 samples; growth doubles the array, or jumps straight to the needed
         * size when one buffer is larger than that.
         */
        short[] data = new short[1 << 16];
        int size;

        void add(ShortBuffer buffer) {
            int n = buffer.remaining();
            if (size + n > data.length) {
                short[] bigger = new short[Math.max(data.length * 2, size + n)];
                System.arraycopy(data, 0, bigger, 0, size);
                data = bigger;
            }
            buffer.get(data, size, n);
            size += n;
        }
    }
}
