/*
 * Declares the PCM source an audio encoder reads from: format queries, an init, start, stop and
 * release lifecycle, and reads into either a ByteBuffer or a byte array.
 */
package com.rallaria.pandora.srp.media.record;

import java.nio.ByteBuffer;

/**
 * A PCM source for MediaAudioEncoder.
 */
public interface AudioRecorder {
    int getChannelCount();

    int getChannelMask();

    int getSampleRate();

    int getBitRate();

    int getSamplesPerFrame();

    int getBitsPerSample();

    boolean init();

    void start();

    void stop();

    void release();

    int read(ByteBuffer byteBuf, int size);

    int read(byte[] audioData, int offsetInBytes, int sizeInBytes);
}
