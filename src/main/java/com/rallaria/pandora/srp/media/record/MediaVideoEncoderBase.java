package com.rallaria.pandora.srp.media.record;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.rallaria.pandora.srp.cache.UserSettings;

import java.io.IOException;

/**
 * A video track encoded from an input Surface: subclasses draw into the Surface that
 * prepareSurfaceEncoder returns and start the codec themselves.
 */
public abstract class MediaVideoEncoderBase extends MediaEncoder {
    private static final int I_FRAME_INTERVAL = 1;
    protected final int mWidth;
    protected final int mHeight;
    protected final int mBitRate;

    public MediaVideoEncoderBase(MediaMuxerWrapper muxer, MediaEncoderListener listener, int width, int height, int bitRate) {
        super(muxer, listener);
        mWidth = width;
        mHeight = height;
        mBitRate = bitRate;
    }

    /**
     * Configures an encoder of the type for the size and bitrate, at the frame rate of setting
     * KEY_CODEC_FRAME_RATE (frameRate when unset), High profile when setting KEY_CODEC_PROFILE_HIGH_SUPPORT is on.
     */
    protected Surface prepareSurfaceEncoder(String mime, int frameRate) throws IOException {
        mTrackIndex = -1;
        mMuxerStarted = mIsEOS = false;
        MediaFormat format = MediaFormat.createVideoFormat(mime, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, UserSettings.getInt(UserSettings.KEY_CODEC_FRAME_RATE, frameRate));
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        if (UserSettings.getBoolean(UserSettings.KEY_CODEC_PROFILE_HIGH_SUPPORT, false)) {
            format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
            format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel41);
        }
        mMediaCodec = MediaCodec.createEncoderByType(mime);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return mMediaCodec.createInputSurface();
    }

    @Override
    protected void signalEndOfInputStream() {
        MediaCodec codec = mMediaCodec;
        if (codec != null) {
            try {
                codec.signalEndOfInputStream();
            } catch (Exception ignored) {
            }
        }
        mIsEOS = true;
    }
}
