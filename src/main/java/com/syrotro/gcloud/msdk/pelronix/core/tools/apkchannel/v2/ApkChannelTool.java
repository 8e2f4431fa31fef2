package com.syrotro.gcloud.msdk.pelronix.core.tools.apkchannel.v2;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads the channel information kept in the APK Signing Block of an APK signed with v2/v3, where
 * the block's ID-value pairs that no signature scheme knows are not covered by the signature.
 * <p>
 * The block sits right before the ZIP central directory: [size, 8 bytes][pairs][size, 8 bytes]
 * ["APK Sig Block 42"]. Each pair is [length, 8 bytes][ID, 4 bytes][value, length - 4 bytes],
 * all little-endian. The channel is the UTF-8 value of ID CHANNEL_ID, the Adjust tracker token that
 * of ID ADJUST_TRACKER_TOKEN_ID.
 */
public final class ApkChannelTool {
  public static final int CHANNEL_ID = 0x4D534443;
  public static final int ADJUST_TRACKER_TOKEN_ID = 0x4D534441;

  private static final ZipLong EOCD_SIGNATURE = new ZipLong(0x06054B50L);
  private static final int EOCD_MIN_SIZE = 22;
  private static final String BLOCK_MAGIC = "APK Sig Block 42";

  private ApkChannelTool() {
  }

  public static String readChannel(String apkPath) throws IOException {
    return readValue(apkPath, CHANNEL_ID);
  }

  public static String readAdjustTrackerToken(String apkPath) throws IOException {
    return readValue(apkPath, ADJUST_TRACKER_TOKEN_ID);
  }

  /**
   * Returns null when the APK has no signing block or no pair with this ID.
   */
  private static String readValue(String apkPath, int id) throws IOException {
    try (RandomAccessFile file = new RandomAccessFile(apkPath, "r")) {
      long cdOffset = findCentralDirectoryOffset(file);
      if (cdOffset < 32) {
        return null;
      }
      byte[] footer = new byte[24];
      file.seek(cdOffset - 24);
      file.readFully(footer);
      if (!BLOCK_MAGIC.equals(new String(footer, 8, 16, StandardCharsets.US_ASCII))) {
        return null;
      }
      long blockSize = ByteBuffer.wrap(footer, 0, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
      long blockStart = cdOffset - blockSize - 8;
      if (blockSize < 24 || blockStart < 0) {
        throw new IOException("bad APK Signing Block size " + blockSize);
      }
      byte[] pairs = new byte[(int) (blockSize - 24)];
      file.seek(blockStart + 8);
      file.readFully(pairs);
      ByteBuffer buffer = ByteBuffer.wrap(pairs).order(ByteOrder.LITTLE_ENDIAN);
      while (buffer.remaining() >= 12) {
        long pairLength = buffer.getLong();
        if (pairLength < 4 || pairLength > buffer.remaining()) {
          throw new IOException("bad APK Signing Block entry length " + pairLength);
        }
        int pairId = buffer.getInt();
        int valueLength = (int) (pairLength - 4);
        if (pairId == id) {
          return new String(pairs, buffer.position(), valueLength, StandardCharsets.UTF_8);
        }
        buffer.position(buffer.position() + valueLength);
      }
    }
    return null;
  }

  /**
   * Finds the end-of-central-directory record, whose comment length must reach the end of the
   * file, and returns the central directory offset it holds; -1 when there is none.
   */
  private static long findCentralDirectoryOffset(RandomAccessFile file) throws IOException {
    long length = file.length();
    int tailSize = (int) Math.min(length, EOCD_MIN_SIZE + 0xFFFF);
    byte[] tail = new byte[tailSize];
    file.seek(length - tailSize);
    file.readFully(tail);
    for (int i = tailSize - EOCD_MIN_SIZE; i >= 0; i--) {
      int commentLength = (tail[i + 20] & 0xFF) | ((tail[i + 21] & 0xFF) << 8);
      if (EOCD_SIGNATURE.equals(new ZipLong(tail, i)) && i + EOCD_MIN_SIZE + commentLength == tailSize) {
        return new ZipLong(tail, i + 16).getValue();
      }
    }
    return -1;
  }
}
