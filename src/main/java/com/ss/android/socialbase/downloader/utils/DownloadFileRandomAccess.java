/*
 * Adapts a FileInputStream's channel to the IRandomAccess interface: seek sets the channel
 * position, read pulls up to 8 KB from there through one reused ByteBuffer, length reports the
 * file size, and close releases both channel and stream. Calls share the channel position, so each
 * read continues where the previous seek or read left it.
 */
package com.ss.android.socialbase.downloader.utils;

import com.ss.android.ttmd5.IRandomAccess;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class DownloadFileRandomAccess implements IRandomAccess {
    /**
     * Bounds a single read at 8192 bytes, so the caller's data array needs at least that much
     * room.
     */
    private static final int BUFFER_SIZE = 1024 * 8;
    private final FileChannel accessFile;
    private final FileInputStream inputStream;
    private final ByteBuffer byteBuffer;

    public DownloadFileRandomAccess(FileInputStream fileInputStream) throws FileNotFoundException {
        this.inputStream = fileInputStream;
        this.accessFile = fileInputStream.getChannel();
        this.byteBuffer = ByteBuffer.allocate(BUFFER_SIZE);
    }

    @Override
    public long length() throws IOException {
        return accessFile.size();
    }

    @Override
    public int read(byte[] data, int offset, int length) throws IOException {
        // Reads into the internal buffer and copies to the start of data; offset and length are not used
        int readLength = accessFile.read(byteBuffer);
        // -1 marks end of file; the buffer is then left as it is and -1 is returned.
        if (readLength != -1) {
            ((Buffer) byteBuffer).flip();
            byteBuffer.get(data, 0, readLength);
            ((Buffer) byteBuffer).clear();
        }
        return readLength;
    }

    @Override
    public void seek(long offset, long length) throws IOException {
        // The length argument is not used; only the start point of the next read moves.
        accessFile.position(offset);
    }

    @Override
    public void close() throws IOException {
        DownloadUtils.safeClose(accessFile, inputStream);
    }
}
