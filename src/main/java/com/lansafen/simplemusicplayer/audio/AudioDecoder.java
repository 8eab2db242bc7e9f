package com.lansafen.simplemusicplayer.audio;

/**
 * Common stateful interface for streaming decoders.
 * Each implementation owns its resources and is closed via {@link #close()}.
 */
public interface AudioDecoder extends AutoCloseable {

    int channels();

    int sampleRate();

    long totalSamples();

    long samplesDecoded();

    /**
     * Decodes the next chunk into {@code bufferId} using the given OpenAL format.
     * Returns false when the stream is exhausted or on error.
     */
    boolean fillAlBuffer(int bufferId, int alFormat, int maxSamples);

    /** Seeks to a sample-frame position. */
    void seekTo(long sample) throws Exception;

    /**
     * Redeclared without a checked exception so callers can close a decoder without catching
     * Exception.
     */
    @Override
    void close();
}
