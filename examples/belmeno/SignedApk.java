/*
 * Builds a minimal zip with one AndroidManifest.xml entry. It then inserts an APK signing block
 * just before the central directory and moves the end-of-central-directory offset to match. Each
 * map entry becomes one id-value pair in the block, and the bytes are written to the file, which
 * is returned.
 */
package belmeno;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes an APK-shaped zip whose APK signing block holds the given (id, text) entries, the way
 * the packaging tool of the game leaves its marks in the installed APK.
 */
public final class SignedApk {
    private SignedApk() {
    }

    public static File write(File file, Map<Integer, String> entries) throws Exception {
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write("manifest".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        byte[] apk = zipBytes.toByteArray();
        ByteBuffer zip = ByteBuffer.wrap(apk).order(ByteOrder.LITTLE_ENDIAN);
        // 22 bytes is the shortest end-of-central-directory record. Scanning back from there for
        // the record's signature also finds it when a zip comment follows.
        int eocd = apk.length - 22;
        while (zip.getInt(eocd) != 0x06054b50) {
            eocd--;
        }
        // Offset 16 in the record holds the start of the central directory, which is where the
        // block is inserted.
        int cdOffset = zip.getInt(eocd + 16);

        ByteArrayOutputStream pairs = new ByteArrayOutputStream();
        for (Map.Entry<Integer, String> entry : entries.entrySet()) {
            byte[] value = entry.getValue().getBytes(StandardCharsets.UTF_8);
            ByteBuffer pair = ByteBuffer.allocate(12 + value.length).order(ByteOrder.LITTLE_ENDIAN);
            // Each pair starts with an 8-byte length that covers the 4-byte id and the value. For
            // example, 17 text bytes give a length of 21 and 29 bytes in all.
            pair.putLong(4 + value.length).putInt(entry.getKey()).put(value);
            pairs.write(pair.array());
        }
        // The size counts the pairs, the trailing size copy (8) and the 16-byte magic, but not the
        // leading size. That is why 8 more bytes are allocated.
        long blockSize = pairs.size() + 8 + 16;
        ByteBuffer block = ByteBuffer.allocate((int) blockSize + 8).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(blockSize).put(pairs.toByteArray()).putLong(blockSize)
                .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));

        ByteBuffer out = ByteBuffer.allocate(apk.length + block.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        out.put(apk, 0, cdOffset).put(block.array()).put(apk, cdOffset, apk.length - cdOffset);
        // The directory and the record both shift by the block's length, so the stored directory
        // offset grows by that length, at the record's shifted position plus 16.
        out.putInt(eocd + block.capacity() + 16, cdOffset + block.capacity());
        Files.write(file.toPath(), out.array());
        return file;
    }
}
