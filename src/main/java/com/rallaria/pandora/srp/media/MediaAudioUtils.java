/*
 * Finds the first audio track in a media file, given either as a file path or as an app asset, and
 * returns its MediaFormat; small readers then pull the MIME type, channel count and mask, sample
 * rate and bit rate from such a format. Both lookup entry points open a MediaExtractor and hand it
 * to getAudioTrackFormat, which relies on getAudioTrackIndex and isAudioFormat. They release the
 * extractor before returning, and any exception is printed and turns into a null result.
 */
package com.rallaria.pandora.srp.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;

import java.io.IOException;

public class MediaAudioUtils {

    /**
     * 默认读取 audio 　Format
     * 如果无音频，返回null
     */

    public static MediaFormat getAudioFormatByMediaExtractor(String filepath) {
        if (TextUtils.isEmpty(filepath)) {
            return null;
        }
        MediaFormat mediaFormat = null;
        // Created outside the try so the finally block can release it on every path, including a
        // setDataSource failure.
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(filepath);
            mediaFormat = getAudioTrackFormat(extractor);
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            extractor.release();
        }
        return mediaFormat;
    }

    /**
     * Same lookup for a file inside the app's assets; the descriptor and extractor start as null
     * so the finally block can tell which of them were opened before a failure.
     */
    public static MediaFormat getAudioFormatByMediaExtractor(Context context, String assetFilePath) {
        if (context == null || TextUtils.isEmpty(assetFilePath)) {
            return null;
        }
        MediaFormat mediaFormat = null;
        AssetManager am = context.getAssets();
        AssetFileDescriptor fd = null;
        MediaExtractor extractor = null;
        try {
            fd = am.openFd(assetFilePath);
            extractor = new MediaExtractor();
            // An asset descriptor covers a region of a larger file, so its start offset and length
            // must be passed or the extractor would read the wrong bytes.
            extractor.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            mediaFormat = getAudioTrackFormat(extractor);
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            if (extractor != null) {
                extractor.release();
            }
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return mediaFormat;
    }

    public static int getAudioTrackIndex(MediaExtractor extractor) throws Exception{
        if (extractor == null) {
            return -1;
        }
        int audioTrackIndex = -1;
        // The first track whose MIME type starts with "audio/" wins: with tracks video, audio,
        // audio the result is 1, and with no audio track it stays -1.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (format!=null) {
                if (isAudioFormat(format)) {
                    audioTrackIndex = i;
                    break;
                }
            }
        }
        return audioTrackIndex;
    }

    public static MediaFormat getAudioTrackFormat(MediaExtractor extractor) throws Exception{
        if (extractor == null) {
            return null;
        }
        int audioTrackIndex = getAudioTrackIndex(extractor);
        // A negative index means no audio track, which is reported as null.
        if (audioTrackIndex >= 0) {
            return extractor.getTrackFormat(audioTrackIndex);
        }
        return null;
    }


    public static boolean isAudioFormat(MediaFormat format) {
        return getMimeTypeFor(format).startsWith("audio/");
    }

    public static String getMimeTypeFor(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }

    /**
     * This getter and the three below return 0 for a null format and otherwise read the key
     * straight from the format.
     */
    public static int getAudioChannelCount(MediaFormat format) {
        if (format != null) {
            return format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
        return 0;
    }

    public static int getAudioChannelMask(MediaFormat format) {
        if (format != null) {
            return format.getInteger(MediaFormat.KEY_CHANNEL_MASK);
        }
        return 0;
    }

    public static int getAudioSampleRate(MediaFormat format) {
        if (format != null) {
            return format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }
        return 0;
    }

    public static int getAudioBitRate(MediaFormat format) {
        if (format != null) {
            return format.getInteger(MediaFormat.KEY_BIT_RATE);
        }
        return 0;
    }
}
