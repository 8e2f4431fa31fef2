package com.ss.android.ttmd5;

import java.io.IOException;

/**
 * Stand-in for the ByteDance downloader's IRandomAccess: a file read at chosen offsets.
 */
public interface IRandomAccess {
    long length() throws IOException;

    int read(byte[] data, int offset, int length) throws IOException;

    void seek(long offset, long length) throws IOException;

    void close() throws IOException;
}
