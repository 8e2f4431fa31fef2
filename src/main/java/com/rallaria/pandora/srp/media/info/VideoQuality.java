/*
 * Computes an encoding width and height for a quality level from the screen's real metrics, which
 * user settings may override. The type constructor first sets the size limits through
 * getCodecVideoCapability and then records the screen size. compareQuality then calls
 * createQuality for the type and for lower types until a size fits, and the result is rounded down
 * to multiples of 4. The limit fields and screen fields are instance state read during that
 * search, so both must be set before compareQuality runs.
 */
package com.rallaria.pandora.srp.media.info;

import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.util.DisplayUtil;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.log.LogUtil;

/**
 * Picks a video size for the given quality type, limited by the encoder's
 * supported size and, optionally, by the screen size.
 */

public class VideoQuality {
    private String TAG = "PSR VideoQuality";
    /**
     * Stored as a raw string key; it is set on the format tested in the fit-profile branch of
     * getCodecVideoCapability.
     */
    private static final String KEY_MAX_BIT_RATE = "max-bitrate";
    public static final int QUALITY_LOW_VALUE = 1;
    public static final int QUALITY_MID_VALUE = 2;
    public static final int QUALITY_HIGH_VALUE = 3;

    /**
     * Upper bounds for the video size; Integer.MAX_VALUE means no limit was found.
     */
    private int mMinMaxSupportWidth = Integer.MAX_VALUE;
    private int mMinMaxSupportHeight = Integer.MAX_VALUE;

    /**
     * Screen size after any override, read by createQuality for the aspect ratio and by
     * compareQuality for the optional screen check.
     */
    private int mScreenWidth;
    private int mScreenHeight;

    public int mVideoHeight;
    public int mVideoWidth;
    public int mType;

    @Override
    public String toString() {
        return "VideoQuality{" +
                "mVideoWidth=" + mVideoWidth +
                ", mVideoHeight=" + mVideoHeight +
                ", mType=" + mType +
                '}';
    }

    public VideoQuality(int videoWidth, int videoHeight, int type) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        mType = type;
    }

    /**
     * The real screen size is replaced only when both overrides KEY_RESET_SCREEN_WIDTH and KEY_RESET_SCREEN_HEIGHT are positive. A
     * single override is ignored.
     */
    public VideoQuality(int type) {
        Point screenP = DisplayUtil.getScreenRealMetrics(SRCommon.getContext());
       int resetWidth = UserSettings.getInt(UserSettings.KEY_RESET_SCREEN_WIDTH,0);
       int resetHeight =  UserSettings.getInt(UserSettings.KEY_RESET_SCREEN_HEIGHT,0);

      if(resetWidth>0 && resetHeight>0){
          screenP.x = resetWidth;
          screenP.y = resetHeight;
          LogUtil.i(TAG,"use reset screen resolution:("+resetWidth+","+resetHeight+")");
       }

        // mType must be set before getCodecVideoCapability, which reads it to pick a bit rate, and
        // that call must precede compareQuality, which depends on the limits it sets.
        mType = type;
        getCodecVideoCapability(screenP.x, screenP.y);
        mScreenWidth = screenP.x;
        mScreenHeight = screenP.y;

        LogUtil.i(TAG, "mType:" + type + ",ScreenWidth:" + mScreenWidth + ",ScreenHeight:" + mScreenHeight);
        Point p = compareQuality(type);
        // Shifting right and then left by 2 clears the low two bits, rounding down to a multiple
        // of 4: 1013 becomes 1012.
        mVideoWidth = p.x >> 2 << 2;
        mVideoHeight = p.y >> 2 << 2;
    }

    private boolean isOdd(int value) {
        return (value & 1) != 0;
    }



    /**
     * Steps down one type at a time until the size fits the codec limits and, unless KEY_CHECK_SCREEN_SIZE is
     * false, the screen. Type 0 uses the 360 default. If even that fails, the type-0 size is
     * returned. The screen check does not swap axes, so a landscape size passes only against
     * landscape screen metrics.
     */
    private Point compareQuality(int type) { // compute video quality is viable on this device
        Point p = createQuality(type);
        // Screen checking is on unless the setting is explicitly false.
        boolean checkScreenSize =  UserSettings.getBoolean(UserSettings.KEY_CHECK_SCREEN_SIZE,true);
        if (p.x <= mMinMaxSupportWidth && p.y <= mMinMaxSupportHeight && (!checkScreenSize || (p.x <= mScreenWidth && p.y <= mScreenHeight))) {
            return p;
        }
        // Any type outside 1 to 3 is sized by the default case in createQuality, so a type of 5
        // retries that same size at 4 before moving on to 3, 2, 1 and 0.
        int i = type - 1;
        if (i < 0) {
            LogUtil.e(TAG, "It's supposed to be landscape, but it looks like it's portrait,  maybe there's something wrong with the video！！！");
            return p;
        }
        return compareQuality(i);
    }

    private Point createQuality(int type) {
        int height;
        switch (type) {
            case QUALITY_LOW_VALUE:
                height = UserSettings.getInt(101101, 540);
                break;
            case QUALITY_MID_VALUE:
                height = UserSettings.getInt(101102, 720);
                break;
            case QUALITY_HIGH_VALUE:
                height = UserSettings.getInt(101103, 1080);
                break;
            default:
                height = UserSettings.getInt(UserSettings.KEY_CST_QUALITY, 360);
                LogUtil.e(TAG, "Unexpected VideoQuality mType!");
                break;
        }
        // The shorter screen side serves as the width reference and the longer as the height, so
        // the ratio does not depend on how the metrics are oriented.
        int deviceWidth = Math.min(mScreenWidth, mScreenHeight);
        int deviceHeight = Math.max(mScreenWidth, mScreenHeight);
        int width;
        int screenMode = UserSettings.getInt(UserSettings.KEY_ORIENTATION_SUPPORT,2);

        // Mode 1 makes a portrait size with the setting's height as the short side, and the
        // default makes a landscape one. On a 1080 by 2340 screen with height 720, mode 1 gives
        // 720 by 1560 and the default gives 1560 by 720; integer division truncates.
        if (screenMode == 1) {
              width = height;
              height = deviceHeight * width / deviceWidth;
        } else {// default
              width = height * deviceHeight / deviceWidth;
        }

        Point point = new Point(width, height);
        LogUtil.i(TAG, "createQuality mType:" + type + ",width:" + point.x + ",height:" + point.y);

        return point;
    }

    public static String getQualityByType(int type) {
        // Builds a full instance, so each call reads screen metrics and may create an encoder; the
        // result looks like "1560*720".
        VideoQuality videoQuality = new VideoQuality(type);
        String quality = videoQuality.mVideoWidth + "*" + videoQuality.mVideoHeight;
        return quality;
    }

    /**
     * Sets the size limits used by compareQuality. With SDK 22 or higher and KEY_USE_SCREEN_MAX_SIZE false, the AVC
     * encoder is queried; otherwise the screen size is the limit. If the encoder cannot be
     * created, the limits stay at Integer.MAX_VALUE.
     */
    private void getCodecVideoCapability(int screenWidth, int screenHeight) {
        boolean useScreenSize = UserSettings.getBoolean(UserSettings.KEY_USE_SCREEN_MAX_SIZE, false);
        LogUtil.i(TAG, "USE_SCREEN_MAX_SIZE:" + useScreenSize);
        boolean needTest = (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) && !useScreenSize;
        if (needTest) {
            MediaCodec mc = null;
            try {
                // The encoder is created only to be queried and is released in the finally block.
                mc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                boolean fitProfile =  UserSettings.getBoolean(UserSettings.KEY_AUTO_PROFILE_LEVEL,true);

                // Here the limits become the encoder's own maximum width and height, each taken
                // independently; the checks below only lower them and log when they fall short of
                // the screen.
                if (!fitProfile) {
                    MediaCodecInfo mcInfo = mc.getCodecInfo();
                    MediaCodecInfo.CodecCapabilities cc = mcInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    if (cc != null) {
                        MediaCodecInfo.VideoCapabilities vcs = cc.getVideoCapabilities();
                        int supportedWidths = vcs.getSupportedWidths().getUpper();
                        int supportedHeights = vcs.getSupportedHeights().getUpper();
                        if (supportedHeights < screenHeight) {
                            LogUtil.e(TAG, "supportedHeights : " + supportedHeights + " and current device height : " + screenHeight);
                        }
                        if (supportedWidths < screenWidth) {
                            LogUtil.e(TAG, "supportedWidths : " + supportedWidths + " and current device height : " + screenWidth);
                        }
                        if (mMinMaxSupportWidth > supportedWidths) {
                            mMinMaxSupportWidth = supportedWidths;
                        }
                        if (mMinMaxSupportHeight > supportedHeights) {
                            mMinMaxSupportHeight = supportedHeights;
                        }
                    }

                } else {

                    // Here the limits start at the screen size and are tested against generic AVC
                    // High Profile, Level 4.2 capabilities rather than this device's encoder.
                    MediaCodecInfo.CodecCapabilities desireCaps = MediaCodecInfo.CodecCapabilities.createFromProfileLevel(MediaFormat.MIMETYPE_VIDEO_AVC, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, MediaCodecInfo.CodecProfileLevel.AVCLevel42);
                    mMinMaxSupportWidth = screenWidth;
                    mMinMaxSupportHeight = screenHeight;
                    if (desireCaps != null) {
                        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, screenWidth, screenHeight);
                        // Quality types 1 to 3 share their values with MediaInfo's definition
                        // modes, so mType maps directly onto a bit rate.
                        int bitrate = MediaInfo.getBitRate(mType);
                        int frameRate = UserSettings.getInt(UserSettings.KEY_CODEC_FRAME_RATE,30);

                        format.setInteger(KEY_MAX_BIT_RATE, bitrate);
                        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                        boolean support = desireCaps.isFormatSupported(format);
                        if (!support) {
                            // When the screen size is rejected, the width is kept, the largest
                            // height allowed for it is taken, and the width is scaled by the same
                            // ratio. With limits of 1440 by 3120 and a maximum height of 2048, the
                            // new limits are 945 by 2048.
                            int maxHeight = desireCaps.getVideoCapabilities().getSupportedHeightsFor(mMinMaxSupportWidth).getUpper();
                            int maxWidth = (mMinMaxSupportWidth * maxHeight) / mMinMaxSupportHeight;
                            mMinMaxSupportHeight = maxHeight;
                            mMinMaxSupportWidth = maxWidth;
                            format.setInteger(MediaFormat.KEY_WIDTH, mMinMaxSupportWidth);
                            format.setInteger(MediaFormat.KEY_HEIGHT, mMinMaxSupportHeight);
                        }
                    }
                }
            } catch (Exception e) {
                // A failure after the fit-profile branch has begun leaves the limits at whatever
                // values they held, such as the screen size.
                LogUtil.e(TAG,"getCodecVideoCapability err: "+e);
            } finally {
                if (mc != null) {
                    mc.release();
                }
            }
        }else{
            mMinMaxSupportWidth = screenWidth;
            mMinMaxSupportHeight = screenHeight;
        }
        LogUtil.i(TAG,"mMinMaxSupportWidth = "+mMinMaxSupportWidth+", mMinMaxSupportHeight = "+mMinMaxSupportHeight );



    }
}
