/*
 * Streams WAV, or any format Java Sound can read, from an in-memory byte array into OpenAL
 * buffers. openPcmStream wraps the bytes in an AudioInputStream converted to signed 16-bit
 * little-endian PCM, and the constructor reads channels, rate and frame count from that converted
 * stream. fillAlBuffer reads chunks and copies each into a temporary native buffer for upload.
 * seekTo rebuilds the stream from the kept raw bytes and skips forward, because the stream only
 * moves ahead.
 */
package com.lansafen.simplemusicplayer.audio;

import com.mojang.logging.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.lwjgl.openal.AL10;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

/**
 * Streaming WAV decoder backed by Java's built-in {@link AudioInputStream}. Reads
 * small PCM16 chunks from the stream into OpenAL buffers on demand.
 */
public final class WavDecoder implements AudioDecoder {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Kept so seekTo can reopen the stream from the start.
     */
    private final byte[] rawBytes;
    private AudioInputStream stream;

    private final int channels;
    private final int sampleRate;
    private final long totalSamples;
    private long samplesDecoded = 0;

    public WavDecoder(byte[] raw) throws Exception {
        this.rawBytes = raw;
        this.stream = openPcmStream(raw);
        AudioFormat f = stream.getFormat();
        this.channels = f.getChannels();
        this.sampleRate = (int) f.getSampleRate();
        this.totalSamples = stream.getFrameLength();
    }

    private static AudioInputStream openPcmStream(byte[] raw) throws Exception {
        AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(raw));
        AudioFormat base = in.getFormat();
        // Frame size is channels times 2 bytes, e.g. 4 for stereo; fillAlBuffer and seekTo use the
        // same figure to convert between bytes and frames.
        AudioFormat pcm = new AudioFormat(
                AudioFormat.Encoding.PCM_SIGNED,
                base.getSampleRate(), 16, base.getChannels(),
                base.getChannels() * 2, base.getSampleRate(), false);
        return AudioSystem.getAudioInputStream(pcm, in);
    }

    @Override public int channels() { return channels; }
    @Override public int sampleRate() { return sampleRate; }
    @Override public long totalSamples() { return totalSamples; }
    @Override public long samplesDecoded() { return samplesDecoded; }

    @Override
    public boolean fillAlBuffer(int bufferId, int alFormat, int maxSamples) {
        if (stream == null) return false;
        try {
            // With maxSamples 4096 in stereo this asks for 16384 bytes; the stream may return
            // fewer near the end.
            byte[] tmp = new byte[maxSamples * channels * 2];
            int n = stream.read(tmp);
            if (n <= 0) return false;
            // alBufferData needs a direct buffer, so the bytes are copied to native memory; OpenAL
            // copies the data during the call, which lets the buffer be freed at once.
            ByteBuffer buf = MemoryUtil.memAlloc(n);
            buf.put(tmp, 0, n).flip();
            AL10.alBufferData(bufferId, alFormat, buf, sampleRate);
            MemoryUtil.memFree(buf);
            samplesDecoded += n / (channels * 2L);
            return true;
        } catch (IOException e) {
            LOGGER.error("Failed to fill wav buffer", e);
            return false;
        }
    }

    @Override
    public void seekTo(long sample) throws Exception {
        // AudioInputStream has no seek; reopen and skip bytes.
        if (stream != null) {
            try { stream.close(); } catch (IOException ignored) {}
        }
        stream = openPcmStream(rawBytes);
        // With sample 44100 in stereo this skips 176400 bytes; skip can return less than asked, so
        // the loop repeats until done or until it returns 0 at end of stream.
        long bytesToSkip = sample * (channels * 2L);
        long skipped = 0;
        while (skipped < bytesToSkip) {
            long n = stream.skip(bytesToSkip - skipped);
            if (n <= 0) break;
            skipped += n;
        }
        samplesDecoded = sample;
    }

    @Override
    public void close() {
        if (stream != null) {
            try { stream.close(); } catch (IOException ignored) {}
            stream = null;
        }
    }
}
