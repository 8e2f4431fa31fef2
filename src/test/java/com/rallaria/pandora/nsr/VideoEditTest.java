/*
 * Tests the video editing calls of ScreenRecordAssistant: clipping, covers, MD5, info lists and
 * merging. setUp starts a RecorderHarness and uses its activity's external "clips" folder. Each
 * call reports asynchronously as "(code, status, payload)"; h.await returns the report by prefix,
 * and tests parse the payload by dropping the first seven characters and the closing parenthesis.
 * video() writes a file of known bytes and registers, with Robolectric's retriever, its duration,
 * a 64×32 size and a 400×200 frame.
 */
package com.rallaria.pandora.nsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.rallaria.pandora.srp.RecorderHarness;
import com.rallaria.pandora.srp.ScreenRecordAssistant;
import com.rallaria.pandora.srp.util.SecurityUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoEditTest {
    private RecorderHarness h;
    private File dir;

    @Before
    public void setUp() {
        h = RecorderHarness.start();
        dir = h.activity.getExternalFilesDir("clips");
    }

    /** A file of the given bytes that the media retriever knows as a video of durationMs. */
    private File video(String name, int bytes, long durationMs) throws Exception {
        File f = new File(dir, name);
        byte[] data = new byte[bytes];
        // Each byte holds its own index (wrapping every 256), so the head and tail of a file
        // differ; the MD5 test relies on this.
        for (int i = 0; i < bytes; i++) data[i] = (byte) i;
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        DataSource source = DataSource.toDataSource(f.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "32");
        ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        return f;
    }

    @Test
    public void clipsAreCutToTheirSegmentsAndReportedWithTheTimesCut() throws Exception {
        File src = video("src.mp4", 10000, 10000);
        File dest = new File(dir, "moment.mp4");
        // The destination path is also given retriever metadata, as a zero-byte file.
        video("moment.mp4", 0, 10000);
        // The source is 10000 bytes over 10000 ms, one byte per ms. Three segments are requested,
        // the last ending past the end.
        ScreenRecordAssistant.clipVideo(9, "[{\"srcVideo\":\"" + src + "\",\"destVideo\":\"" + dest
                + "\",\"timestamps\":[{\"start\":0,\"end\":1000},{\"start\":2000,\"end\":6000},{\"start\":8000,\"end\":12000}]}]");
        // A progress report with status 100 and a JSON starting {"speed" comes before the result.
        assertEquals("(9, 100, {\"speed\"", h.await("(9, 100").substring(0, 17));
        JSONObject info = new JSONArray(h.await("(9, 0").substring(7).replaceAll("\\)$", "")).getJSONObject(0);
        assertEquals(dest.getAbsolutePath(), info.getString("localVideoPath"));
        JSONArray cut = info.getJSONArray("trueTimeStamp");
        // Only two segments are reported, and the second is cut to 10000 while originalTimeStamp
        // keeps 12000. The output is 4000 bytes from 2000–6000 plus 2000 from 8000–10000, which is
        // 6000.
        assertEquals(2, cut.length());
        assertEquals(10000, cut.getJSONObject(1).getLong("end"));
        assertEquals(12000, info.getJSONArray("originalTimeStamp").getJSONObject(1).getLong("end"));
        assertEquals(4000 + 2000, dest.length());
    }

    @Test
    public void clipsNeedARecordingAndValidEdits() throws Exception {
        // Clipping and moments both report -2 here; an empty edit list reports -1 under code 9.
        ScreenRecordAssistant.clipVideo(9, "[{\"timestamps\":[{\"start\":0,\"end\":5000}]}]");
        assertEquals("(9, -2, please invoke startRecord first)", h.await("(9"));
        ScreenRecordAssistant.clipVideo(9, "[]");
        assertEquals("(9, -1, video edit info invalid)", h.await("(9"));
        ScreenRecordAssistant.generateMomentsVideo("[{\"timestamps\":[]}]");
        assertEquals("(3, -2, please invoke startRecord first)", h.await("(3"));
    }

    @Test
    public void coversAreWrittenAsImages() throws Exception {
        File src = video("cover.mp4", 100, 3000);
        // With a 100×100 limit and a 400×200 frame, the cover name ends -100x50.png: it is scaled
        // to width 100 and keeps the 2:1 shape.
        ScreenRecordAssistant.setCoverSize(100, 100);
        ScreenRecordAssistant.generateVideoCover(5, "{\"paths\":[\"" + src + "\"]}");
        String result = h.await("(5");
        JSONObject item = new JSONArray(result.substring(7, result.length() - 1)).getJSONObject(0);
        File cover = new File(item.getString(src.getAbsolutePath()));
        assertTrue(cover.getName(), cover.getName().endsWith("-100x50.png"));
        assertTrue(cover.length() > 0);

        // An empty timeUs array makes the call fail with -1.
        ScreenRecordAssistant.generateVideoCover(5, "{\"paths\":[\"" + src + "\"],\"timeUs\":[]}");
        assertTrue(h.await("(5").startsWith("(5, -1, "));
    }

    @Test
    public void aCoverThatCannotBeMadeLeavesTheOthersReported() throws Exception {
        File src = video("kept.mp4", 100, 3000);
        // The missing path is skipped, and the call still succeeds with only the readable file's
        // cover.
        ScreenRecordAssistant.generateVideoCover(5, "{\"paths\":[\"/missing.mp4\",\"" + src + "\"]}");
        String result = h.await("(5");
        assertTrue(result, result.startsWith("(5, 0, "));
        JSONArray covers = new JSONArray(result.substring(7, result.length() - 1));
        assertEquals(1, covers.length());
        assertTrue(covers.getJSONObject(0).has(src.getAbsolutePath()));
    }

    @Test
    public void theMd5CoversTheFirstAndLastBytes() throws Exception {
        // For the 10000-byte file, the sample is its first 256 and last 256 bytes. The 10-byte
        // file is zero-padded to 512, as Arrays.copyOf does.
        File small = video("small.mp4", 10, 1000);
        File big = video("big.mp4", 10000, 1000);
        ScreenRecordAssistant.getVideoMd5(6, "{\"paths\":[\"" + small + "\",\"" + big + "\"]}");
        String result = h.await("(6, 0");
        JSONObject md5 = new JSONObject(result.substring(7, result.length() - 1));
        byte[] data = Files.readAllBytes(big.toPath());
        byte[] expected = new byte[512];
        System.arraycopy(data, 0, expected, 0, 256);
        System.arraycopy(data, 10000 - 512, expected, 256, 256);
        assertEquals(SecurityUtil.encrypt(expected), md5.getString(big.getAbsolutePath()));
        assertEquals(SecurityUtil.encrypt(Arrays.copyOf(Files.readAllBytes(small.toPath()), 512)), md5.getString(small.getAbsolutePath()));
    }

    @Test
    public void theInfoListGivesDurationInSecondsAndLeavesOutUnreadableFiles() throws Exception {
        // 12500 ms gives a duration of 12.5 seconds, size is the byte length 300, and the missing
        // file is left out.
        File src = video("info.mp4", 300, 12500);
        ScreenRecordAssistant.getVideoInfo(4, "{\"paths\":[\"" + src + "\",\"/missing.mp4\"]}", false);
        String result = h.await("(4");
        JSONArray list = new JSONArray(result.substring(7, result.length() - 1));
        assertEquals(1, list.length());
        assertEquals(12.5, list.getJSONObject(0).getDouble("duration"), 0);
        assertEquals(300, list.getJSONObject(0).getLong("size"));
    }

    @Test
    public void aHeaderVideoAndTailImageAreMergedAroundTheSource() throws Exception {
        // An empty source path reports -2 before any file is read.
        ScreenRecordAssistant.videoMerge(3, "", "h.mp4", "t.png");
        assertEquals("(3, -2, src path is empty)", h.await("(3"));

        File src = video("game.mp4", 1000, 5000);
        File header = video("header.mp4", 0, 1000);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 32);
        // The header gets one AVC track of 300 bytes through Robolectric's extractor.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(header.getAbsolutePath()), format, new byte[300]);
        File tail = new File(dir, "tail.png");
        try (FileOutputStream out = new FileOutputStream(tail)) {
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ScreenRecordAssistant.videoMerge(3, src.getAbsolutePath(), header.getAbsolutePath(), tail.getAbsolutePath());
        String merged = h.await("(3");
        File out = new File(dir, "merge_game.mp4");
        // The result names merge_game.mp4 beside the source.
        assertEquals("(3, 0, " + out + ")", merged);
        // The header's 300 bytes, the source, and the image as a clip of two 64x32 YUV frames.
        assertEquals(300 + 1000 + 2 * 64 * 32 * 3 / 2, out.length());

        // Merging just the image onto the source reports the same output path.
        ScreenRecordAssistant.videoMergeImage(3, src.getAbsolutePath(), tail.getAbsolutePath(), false);
        assertEquals("(3, 0, " + out + ")", h.await("(3"));
    }
}
