/*
 * transCoder checks the input and names an output file beside the reference video. It then runs
 * remux for a video or imageToClip for an image. Any exception from those two is logged and
 * becomes the same empty answer as a false return. imageToClip decodes the image and takes the
 * reference video's size when it can be read. It rounds both sides down to even numbers, turns the
 * scaled bitmap into one I420 frame with toI420, then feeds that frame to an AVC encoder whose
 * output is muxed into the MP4.
 */
package com.rallaria.pandora.srp.ext;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import com.rallaria.pandora.srp.util.VideoUtil;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Prepares the header and tail of a merge (reached by reflection from IRecorderProtocol): a header
 * video is copied track by track into a new MP4, a tail image becomes a still clip of the reference
 * video's size. The listener gets the new file's path, or "" when there is nothing to add or the
 * input could not be used, so that a merge with one side only still goes on.
 */
public class VideoUtilExt {
    private static final String TAG = "PSR VideoUtilExt";
    private static final int STILL_SECONDS = 2;
    private static final long TIMEOUT_US = 10000;

    public static void transCoder(String input, String referenceVideo, VideoUtil.OnTransCodeListener listener, boolean inputIsVideo) {
        // A null or empty path, or a file that does not exist, answers "" at once, before any
        // output file is made.
        if (input == null || input.isEmpty() || !new File(input).exists()) {
            listener.onTransResult("");
            return;
        }
        File in = new File(input);
        // Only the last extension is dropped. "intro.v2.mp4" gives "intro.v2" and the output
        // trans_intro.v2.mp4, while a name without a dot stays whole.
        String name = in.getName().replaceAll("\\.[^.]*$", "");
        File out = new File(new File(referenceVideo).getParentFile(), "trans_" + name + ".mp4");
        boolean ok;
        try {
            ok = inputIsVideo ? remux(input, out.getAbsolutePath()) : imageToClip(input, referenceVideo, out.getAbsolutePath());
        } catch (Exception e) {
            LogUtil.e(TAG, "transCoder " + input + ": " + e.getMessage());
            ok = false;
        }
        listener.onTransResult(ok ? out.getAbsolutePath() : "");
    }

    /** Copies every track's samples into a new MP4; false when the input has no track. */
    private static boolean remux(String input, String output) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(input);
            // All tracks are selected, so readSampleData walks their samples interleaved. map
            // turns each extractor track index into the index the muxer gave that track.
            int tracks = extractor.getTrackCount();
            if (tracks == 0) return false;
            // The muxer is created only after the track check, so an input with no track leaves no
            // output file.
            muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] map = new int[tracks];
            for (int i = 0; i < tracks; i++) {
                extractor.selectTrack(i);
                map[i] = muxer.addTrack(extractor.getTrackFormat(i));
            }
            muxer.start();
            // One 1 MiB buffer is reused for every sample, because writeSampleData has consumed it
            // before the next read.
            ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // readSampleData returns -1 once no sample is left, which ends the loop. The loop also
            // ends when advance reports that it cannot move on.
            while ((info.size = extractor.readSampleData(buffer, 0)) >= 0) {
                info.offset = 0;
                info.presentationTimeUs = extractor.getSampleTime();
                info.flags = extractor.getSampleFlags();
                muxer.writeSampleData(map[extractor.getSampleTrackIndex()], buffer, info);
                if (!extractor.advance()) break;
            }
            muxer.stop();
            return true;
        } finally {
            extractor.release();
            if (muxer != null) muxer.release();
        }
    }

    /** Encodes the image, fitted to the reference video's size, as an AVC clip of STILL_SECONDS at one frame a second. */
    private static boolean imageToClip(String image, String referenceVideo, String output) throws Exception {
        Bitmap bitmap = BitmapFactory.decodeFile(image);
        // decodeFile gives null for a file it cannot decode as an image, which is reported as a
        // failure.
        if (bitmap == null) return false;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(referenceVideo);
            // When the metadata lacks a size, parseInt throws on the null value and the catch
            // keeps the bitmap's own size.
            width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (Exception e) {
            LogUtil.i(TAG, "reference size unknown, the image keeps its own");
        } finally {
            retriever.release();
        }
        // The lowest bit is cleared because 4:2:0 chroma covers blocks of 2x2 pixels. For example,
        // 1081 becomes 1080 and 720 stays 720.
        width &= ~1;
        height &= ~1;
        // The image is stretched to exactly this width and height, so its aspect ratio can change.
        byte[] frame = toI420(Bitmap.createScaledBitmap(bitmap, width, height, true), width, height);

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // Planar 4:2:0 is the layout toI420 writes, with a Y plane followed by a U plane and a V
        // plane.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        // The bit rate equals the pixel count, so 1280x720 asks for 921600 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 1);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaMuxer muxer = null;
        int track = -1;
        try {
            muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int queued = 0;
            boolean done = false;
            // Each round waits up to 10 ms for input and 10 ms for output. The cap of 1000 rounds
            // therefore limits the loop to about 20 seconds when end of stream never comes out.
            for (int spins = 0; !done && spins < 1000; spins++) {
                // Copies of the frame go in at 0 s and 1 s, while queued is 0 and then 1. At
                // queued 2 an empty buffer follows at 2 s, carrying end of stream.
                if (queued <= STILL_SECONDS) {
                    int in = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        boolean last = queued == STILL_SECONDS;
                        ByteBuffer buffer = codec.getInputBuffer(in);
                        buffer.clear();
                        if (!last) buffer.put(frame);
                        codec.queueInputBuffer(in, 0, last ? 0 : frame.length, queued * 1000000L,
                                last ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        queued++;
                    }
                }
                int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                // The muxer can add its track and start only once the encoder reports its output
                // format. The track check skips any sample that comes before this.
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (out >= 0) {
                    // Codec-config buffers are not written, because the muxer already received
                    // that data in the output format.
                    if (info.size > 0 && track >= 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        muxer.writeSampleData(track, codec.getOutputBuffer(out), info);
                    }
                    done = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    codec.releaseOutputBuffer(out, false);
                }
            }
            // stop runs only when start has run. A run that never got a format, such as one ended
            // by the round cap, returns false.
            if (track >= 0) muxer.stop();
            return track >= 0;
        } finally {
            codec.release();
            if (muxer != null) muxer.release();
        }
    }

    /** ARGB pixels to planar YUV 4:2:0 (BT.601). */
    private static byte[] toI420(Bitmap bitmap, int width, int height) {
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        // A Y plane of width*height bytes is followed by U and V planes of a quarter of that size
        // each. For 4x2 pixels this gives 8 + 2 + 2 = 12 bytes.
        byte[] yuv = new byte[width * height * 3 / 2];
        int u = width * height;
        // u and v are write cursors: U starts right after Y, and V starts right after U.
        int v = u + u / 4;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                // Alpha is dropped, and only the red, green and blue bytes are used.
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // Integer BT.601 limited-range luma: white (255,255,255) gives
                // ((220*255+128)>>8)+16 = 235, and black gives 16.
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma comes from the top-left pixel of each 2x2 block, with no averaging. The U
                // and V counts match their planes only for even sizes, which imageToClip ensures.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    yuv[u++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[v++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }
}
