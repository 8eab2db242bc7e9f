/*
 * Streams Ogg Vorbis audio from an in-memory byte array into OpenAL buffers. The constructor
 * copies the bytes into native memory, opens an stb_vorbis handle over them, and reads the channel
 * count, sample rate and length. Each fillAlBuffer call then decodes one chunk of interleaved
 * 16-bit samples into a reused native buffer and uploads it. The handle, the native copy and the
 * PCM buffer are released by close, after which fill and seek do nothing.
 */
package com.lansafen.simplemusicplayer.audio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import org.lwjgl.openal.AL10;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Streaming Ogg Vorbis decoder using LWJGL's STBVorbis bindings. Decodes small chunks
 * into native PCM16 buffers and uploads them directly to an OpenAL buffer.
 */
public final class OggDecoder implements AudioDecoder {

    /**
     * Zero means not open or already closed; fillAlBuffer and seekTo check it before calling
     * stb_vorbis.
     */
    private long handle;
    private ByteBuffer fileData;
    private ShortBuffer pcm;

    private final int channels;
    private final int sampleRate;
    private final long totalSamples;
    private long samplesDecoded = 0;

    public OggDecoder(byte[] bytes, String name, int bufferSamples) throws IOException {
        this.fileData = MemoryUtil.memAlloc(bytes.length);
        this.fileData.put(bytes).flip();

        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer error = stack.mallocInt(1);
            this.handle = STBVorbis.stb_vorbis_open_memory(fileData, error, null);
            // On failure the native copy is freed here, because the constructor throws and the
            // caller gets no object to close.
            if (handle == 0) {
                MemoryUtil.memFree(fileData);
                fileData = null;
                throw new IOException("Failed to open ogg '" + name + "' (stb error " + error.get(0) + ")");
            }
            STBVorbisInfo info = STBVorbisInfo.malloc(stack);
            STBVorbis.stb_vorbis_get_info(handle, info);
            this.channels = info.channels();
            this.sampleRate = info.sample_rate();
            this.totalSamples = STBVorbis.stb_vorbis_stream_length_in_samples(handle);
        }
        // Capacity is bufferSamples frames times channels, so 4096 stereo frames gives 8192
        // shorts; this capacity sets how many frames each fillAlBuffer call decodes.
        this.pcm = MemoryUtil.memAllocShort(bufferSamples * channels);
    }

    @Override
    public int channels() { return channels; }

    @Override
    public int sampleRate() { return sampleRate; }

    @Override
    public long totalSamples() { return totalSamples; }

    @Override
    public long samplesDecoded() { return samplesDecoded; }

    @Override
    public boolean fillAlBuffer(int bufferId, int alFormat, int maxSamples) {
        if (handle == 0) return false;
        pcm.clear();
        int n = STBVorbis.stb_vorbis_get_samples_short_interleaved(handle, channels, pcm);
        if (n <= 0) return false;
        // n counts frames, so the limit is n times channels shorts, e.g. 4096 stereo frames gives
        // 8192.
        pcm.limit(n * channels);
        AL10.alBufferData(bufferId, alFormat, pcm, sampleRate);
        samplesDecoded += n;
        return true;
    }

    @Override
    public void seekTo(long sample) {
        if (handle == 0) return;
        // The binding takes an int, so positions are clamped to Integer.MAX_VALUE. The seek lands
        // on the requested sample, not the start of its frame, so samplesDecoded matches it.
        STBVorbis.stb_vorbis_seek(handle, (int) Math.min(sample, Integer.MAX_VALUE));
        samplesDecoded = sample;
    }

    @Override
    public void close() {
        // The decoder is closed before fileData is freed because it reads from that memory.
        if (handle != 0) {
            STBVorbis.stb_vorbis_close(handle);
            handle = 0;
        }
        if (pcm != null) { MemoryUtil.memFree(pcm); pcm = null; }
        if (fileData != null) { MemoryUtil.memFree(fileData); fileData = null; }
    }
}
