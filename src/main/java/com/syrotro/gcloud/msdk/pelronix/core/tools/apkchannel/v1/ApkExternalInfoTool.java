package com.syrotro.gcloud.msdk.pelronix.core.tools.apkchannel.v1;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Reads the channel information written into an APK signed with v1 (JAR) signing only, where the
 * ZIP comment is not covered by the signature.
 * <p>
 * Format: the comment of the ZIP end-of-central-directory record, which ends the file, ends with
 * [data][data length, 2 bytes little-endian][MAGIC, 4 bytes little-endian]. data is UTF-8 text in
 * java.util.Properties form, with the keys channelId and adjustTrackerToken.
 */
public final class ApkExternalInfoTool {
    /** "MSDK" read as a little-endian int. */
    public static final ZipLong MAGIC = new ZipLong(0x4B44534DL);
    public static final String KEY_CHANNEL_ID = "channelId";
    public static final String KEY_ADJUST_TRACKER_TOKEN = "adjustTrackerToken";

    private ApkExternalInfoTool() {
    }

    public static String readChannelId(File apk) throws IOException {
        return read(apk).getProperty(KEY_CHANNEL_ID);
    }

    public static String readAdjustTrackerToken(File apk) throws IOException {
        return read(apk).getProperty(KEY_ADJUST_TRACKER_TOKEN);
    }

    /**
     * Returns empty properties when the file carries no such comment.
     */
    private static Properties read(File apk) throws IOException {
        Properties properties = new Properties();
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            long length = file.length();
            if (length < 6) {
                return properties;
            }
            byte[] tail = new byte[6];
            file.seek(length - 6);
            file.readFully(tail);
            if (!MAGIC.equals(new ZipLong(tail, 2))) {
                return properties;
            }
            int dataLength = (tail[0] & 0xFF) | ((tail[1] & 0xFF) << 8);
            if (dataLength > length - 6) {
                return properties;
            }
            byte[] data = new byte[dataLength];
            file.seek(length - 6 - dataLength);
            file.readFully(data);
            properties.load(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8));
        }
        return properties;
    }
}
