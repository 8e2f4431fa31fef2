/*
 * Abstract base for screen recorders that holds the capture-source mode, the host activity and one
 * result listener, and sends post-recording work to native code. setRecordListener stores the
 * listener and registers a single RecordCallback with MMCodecSdk. generateMomentVideo parses JSON
 * edit info, and executeNativeGenerate turns it into VideoCutAudioInfo items for VideoCutMerge.
 * Native results come back through that callback: onStatus forwards status codes, and onVideoTime
 * goes to handleTimeArray, which pairs real cut times with requested ones and builds one VideoInfo
 * per output (cover plus byte digest). Other helpers build cover or digest JSON, save media to the
 * gallery, and merge a header or tail through a transcoder loaded by reflection and the native
 * VideoMergeNdk. initRecordEnv must run first, because most helpers read mAct, and results reach
 * mSRListener.onRecordResult as (eventId, code, message).
 */
package com.rallaria.pandora.nsr;

import android.Manifest;
import com.rallaria.pandora.srp.RecorderTypeMgr;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.display.VirtualDisplay;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.VideoEditInfo;
import com.rallaria.pandora.srp.VideoInfo;
import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.sdk.RecordCallback;
import com.rallaria.pandora.srp.sdk.Timestamp;
import com.rallaria.pandora.srp.sdk.VideoCutAudioInfo;
import com.rallaria.pandora.srp.sdk.VulkanRTSdk;
import com.rallaria.pandora.srp.util.GalleryUtils;
import com.rallaria.pandora.srp.util.PathUtil;
import com.rallaria.pandora.srp.util.PermissionUtil;
import com.rallaria.pandora.srp.util.SecurityUtil;
import com.rallaria.pandora.srp.util.Utility;
import com.rallaria.pandora.srp.util.VideoUtil;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 录制协议基类，禁止直接使用
 */
public abstract class IRecorderProtocol {
    /**
     * Capture modes stored in mCaptureSource; setCaptureSource maps any value other than Texture
     * or Surface to System.
     */
    protected static final int CaptureSource_System  = 0;
    protected static final int CaptureSource_Texture = 1;
    protected static final int CaptureSource_Surface = 2;

    /**
     * Fallback target width and height for covers when no setting is stored; createThumbnail uses
     * it only to shrink frames, never to enlarge them.
     */
    private static final int DEFAULT_COVER_SIZE = 200;
    private static final int DEFAULT_ENCRYPT_LENGTH = 256;
    //录制事件生成的最短视频时间，小于此时长的事件将被过滤
    private static final long DEFAULT_MIN_TIME = 3000;//ms
    protected static final int REQUEST_CODE_SCREEN_CAPTURE = 111;
    private static final String TAG = "PSR IRecorderProtocol";

    /**
     * Set by initRecordEnv and used for the content resolver, asset manager, gallery saving and
     * permission checks, so those paths need initRecordEnv to have run.
     */
    protected Activity mAct;
    /**
     * Set only by the one-argument constructor; the shown methods never read it.
     */
    protected Activity mGameAct;
    /**
     * Static, so every recorder instance shares one value.
     */
    protected static int mRecordType;
    protected int mCaptureSource;
    protected OnRecordListener mSRListener;
    protected VirtualDisplay mDisplay;
    /**
     * Filled lazily by createThumbnail from the first unscaled frame while still zero, then copied
     * into every VideoInfo built afterwards.
     */
    protected int mVideoWidth, mVideoHeight;
    /**
     * Default source path given to each VideoEditInfo in generateMomentVideo; it is set to null
     * after VideoCutMerge returns, so later edit infos start without it.
     */
    protected String mVideoPathTmp;
    protected long mTraceBegin = 0;
    /**
     * Zero (the default) turns off the disk check in isFreeDiskSpaceEnough.
     */
    protected int mMinAvailableSpaceMB = 0;
    /**
     * Set only after SetCallback returns without throwing, so a failed load or registration is
     * retried on the next call.
     */
    private boolean isSetCallbackDone = false;

    protected MediaProjection mMediaProjection;

    public IRecorderProtocol() {
    }

    public IRecorderProtocol(Activity act) {
        mGameAct = act;
    }

    public void initRecordEnv(Activity act) {
        mAct = act;
        // Resets the mode to System, so setCaptureSource must be called after this method or its
        // choice is lost.
        mCaptureSource = CaptureSource_System;
    }

    public abstract void setCaptureTexture(long textureId, int szW, int szH);

    public abstract void setShareRenderContext();

    public abstract void pauseRecord();

    public abstract void resumeRecord();

    public abstract void onPostRender();

    public void startRecord() {
    }

    public abstract void prepareRecordEnv(int type);

    /**
     * 录制资源关闭入口
     *
     * @param reason
     */
    public abstract void stopRecord(int reason);

    public abstract void clearAllOnPostRender();

    public void stopServiceIfNeed() {

    }

    /**
     * 设置捕获源类型
     * <p>
     * 三种模式：{@link #CaptureSource_System} , {@link #CaptureSource_Texture} , {@link #CaptureSource_Surface}
     * <p>
     *
     * @param captureSource 捕获类型
     * @see #CaptureSource_System 游戏渲染的内容显示在Android系统的Surface上
     * <br>
     * {@link #CaptureSource_Texture} 游戏渲染的内容显示在传入设置的 {@link #setCaptureTexture(long, int, int)} texture
     * <br>
     * {@link #CaptureSource_Surface} 预留模式
     */

    public void setCaptureSource(int captureSource) {
        // Only the Texture mode has side effects; the other two just store the mode.
        if (captureSource == CaptureSource_Texture) {
            mCaptureSource = CaptureSource_Texture;

            // The Vulkan library is loaded only when setting KEY_GAME_RENDER_API equals ENV_Vulkan (default ENV_OpenGL).
            // initRecordEnv must have set mAct first, because its assets are handed over after a
            // successful load.
            int projectId = UserSettings.getInt(UserSettings.KEY_GAME_RENDER_API, RecorderTypeMgr.ENV_OpenGL);
            if(projectId == RecorderTypeMgr.ENV_Vulkan) {
                VulkanRTSdk.getInstance().systemLoadLibrary();
                // Loading can fail without an exception; the asset manager is handed over only
                // after a successful load.
                if(VulkanRTSdk.getInstance().isSystemLoadSuccess()) {
                    VulkanRTSdk.getInstance().SetAssetManager(mAct.getAssets());
                }
            }
        } else if (captureSource == CaptureSource_Surface) {
            mCaptureSource = CaptureSource_Surface;
        } else {
            mCaptureSource = CaptureSource_System;
        }
    }

    public int getCaptureSource() {
        return mCaptureSource;
    }

    public boolean isCaptureSystem() {
        return (getCaptureSource() == CaptureSource_System);
    }

    public boolean isCaptureSurface() {
        return (getCaptureSource() == CaptureSource_Surface);
    }

    public boolean isCaptureTexture() {
        return (getCaptureSource() == CaptureSource_Texture);
    }

    public boolean isFreeDiskSpaceEnough() {
        // Queries free space only when a minimum is set; for example, a minimum of 500 MB with 320
        // MB free returns false, and a minimum of 0 returns true without a query.
        if (mMinAvailableSpaceMB > 0) {
            int availableSpaceMB = (int) Utility.Space.getExternalAvailableSpaceInMB();
            if (availableSpaceMB < mMinAvailableSpaceMB) {
                return false;
            }
        }
        return true;
    }

    /**
     * 设置最小可用存储空间，用于磁盘空间检测
     * <p>
     * 当可用磁盘空间小于该值时，{@link #isFreeDiskSpaceEnough()} 返回 false
     *
     * @param minAvailableSpaceMB 最小存储空间，单位：MB
     */
    public void setMinAvailableSpaceMB(int minAvailableSpaceMB) {
        // Negative inputs are clamped, so -10 stores 0 and disables the check.
        mMinAvailableSpaceMB = Math.max(0, minAvailableSpaceMB);
    }

    public void setRecordListener(OnRecordListener listener) {
        // Also passes the listener to RecordService, then tries to register the native callback;
        // if the library is not loaded yet, generateMomentVideo retries later.
        mSRListener = listener;
        RecordService.setRecordListener(listener);
        setMMCodecSdkCallback();
    }

    public void setMMCodecSdkCallback() {
        // Registration happens once per instance; repeated calls from setRecordListener and
        // generateMomentVideo return here.
        if (isSetCallbackDone) {
            return;
        }

        // Tries one library load; the second check catches the case where that load also failed.
        if (!MMCodecSdk.getInstance().isSystemLoadSuccess()) {
            MMCodecSdk.getInstance().systemLoadLibrary();
        }
        if (!MMCodecSdk.getInstance().isSystemLoadSuccess()) {
            LogUtil.e(TAG, "libMMCodecSdk.so is not loaded, please check the libMMCodecSdk.so is in the correct path");
            return;
        }
        try {
            MMCodecSdk.getInstance().SetCallback(RecordCallback.class, new RecordCallback() {
                @Override
                public void onStatus(int status, int speed, VideoCutAudioInfo[] vCutAudioInfoArray) {
                    LogUtil.i(TAG, "statusCode " + status + " , speed : " + speed);
                    // Event id 3 is the fallback used across this class when no valid event id is
                    // known; only the first info's eventID is read.
                    int eventId = 3;
                    if (vCutAudioInfoArray != null && vCutAudioInfoArray[0] != null && vCutAudioInfoArray[0].eventID != -1) {
                        eventId = vCutAudioInfoArray[0].eventID;
                    }
                    if (mSRListener != null) {
                        // The speed travels as a one-field JSON message; for example, speed 2
                        // becomes {"speed":2} with the native status as the code.
                        mSRListener.onRecordResult(eventId, status, "{\"speed\":" + speed + "}");
                    }
                }

                @Override
                public void onVideoTime(long[][] arraysStart, long[][] arraysEnd, VideoCutAudioInfo[] mVideoCutAudioInfo) {
                    // Cut times are handled in the synchronized handleTimeArray, so overlapping
                    // callbacks cannot interleave while they fill actualTimestamps.
                    handleTimeArray(arraysStart, arraysEnd, mVideoCutAudioInfo);
                }
            });
            isSetCallbackDone = true;

            LogUtil.i(TAG, "setMMCodecSdkCallback success");
        } catch (Exception ex) {
            LogUtil.e(TAG, "setMMCodecSdkCallback failed : " + ex.getMessage());
        }
    }

    /**
     * Turns edit infos into the native request; the list must not be empty, because get(0) runs
     * outside the try, and generateMomentVideo already fails on an empty list before calling this.
     */
    private void executeNativeGenerate(List<VideoEditInfo> videoList, String headPath, String tailPath, boolean withCover) {
        VideoCutAudioInfo[] vidCutAudioInfoArray = new VideoCutAudioInfo[videoList.size()];
        VideoEditInfo vei = videoList.get(0);
        try {
            for (int i = 0; i < videoList.size(); i++) {
                VideoEditInfo editInfo = videoList.get(i);
                vidCutAudioInfoArray[i] = new VideoCutAudioInfo();
                String tmpDestVideoPath = editInfo.destVideo;
                // A stored destination is used only if it is non-empty, already exists on disk,
                // and the event id is not -1; otherwise a new path is built from the item index.
                if (editInfo.eventID == -1 || tmpDestVideoPath.isEmpty() || !new File(tmpDestVideoPath).exists()) {
                    tmpDestVideoPath = PathUtil.createVideoFilePath(i, 5);
                }

                vidCutAudioInfoArray[i].eventID = editInfo.eventID;
                vidCutAudioInfoArray[i].withCover = withCover;
                vidCutAudioInfoArray[i].tailVideoPath = tailPath;
                vidCutAudioInfoArray[i].speed = editInfo.speed;
                vidCutAudioInfoArray[i].headerVideoPath = headPath;
                vidCutAudioInfoArray[i].srcVideoPath = editInfo.srcVideo;
                vidCutAudioInfoArray[i].destVideoPath = tmpDestVideoPath;
                vidCutAudioInfoArray[i].srcAudioFilePath = editInfo.bgmFilePath;
                // The array keeps the same length as tss, and short segments stay null; for
                // example, tss [0–2000, 5000–9000] gives [null, 5000–9000] because 2000 ms is
                // under 3000.
                vidCutAudioInfoArray[i].timestamps = new Timestamp[editInfo.tss.length];
                for (int j = 0; j < editInfo.tss.length; j++) {
                    if (editInfo.tss[j].endTime - editInfo.tss[j].startTime >= DEFAULT_MIN_TIME) {
                        vidCutAudioInfoArray[i].timestamps[j] = new Timestamp();
                        vidCutAudioInfoArray[i].timestamps[j].startTime = editInfo.tss[j].startTime;
                        vidCutAudioInfoArray[i].timestamps[j].endTime = editInfo.tss[j].endTime;
                    } else {
                        LogUtil.e(TAG, "timestamp filtered by the limit of " + DEFAULT_MIN_TIME);
                    }
                }
            }
            // Results come back through the RecordCallback registered in setMMCodecSdkCallback
            // rather than through a return value.
            MMCodecSdk.getInstance().VideoCutMerge(vidCutAudioInfoArray);

            mVideoPathTmp = null;
        } catch (Exception ex) {
            LogUtil.e(TAG, ex.getMessage());
            // Any failure while building or submitting the request is reported as code -911 under
            // the first item's event id, or 3.
            int eventId = 3;
            if (vei != null && vei.eventID != -1) {
                eventId = vei.eventID;
            }
            mSRListener.onRecordResult(eventId, -911, ex.getMessage());
        }
    }

    public void generateMomentVideo(int eventID, String videoEditInfo) {
        // Without a listener there is nowhere to report results, so the call is only logged.
        if (mSRListener == null) {
            LogUtil.i(TAG, "please setScreenRecordListener first");
            return;
        }
        setMMCodecSdkCallback();
        if (!MMCodecSdk.getInstance().isSystemLoadSuccess()) {
            mSRListener.onRecordResult(eventID, -911, "libMMCodecSdk.so is not loaded, please check the libMMCodecSdk.so is in the correct path");
            return;
        }
        List<VideoEditInfo> videoList = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(videoEditInfo);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject singleObject = jsonArray.getJSONObject(i);
                // Each entry starts with the call's eventID and the last recorded path; fromJson
                // then fills the fields present in that JSON object.
                VideoEditInfo vei = new VideoEditInfo(eventID, mVideoPathTmp);
                vei.fromJson(singleObject);
                videoList.add(vei);
            }
            // Only the first entry's source is checked; a missing source gives code -2, with
            // eventID -1 reported as 3.
            if (videoList.get(0).srcVideo == null || videoList.get(0).srcVideo.isEmpty()) {
                LogUtil.i(TAG, "please invoke startRecord first");
                mSRListener.onRecordResult(eventID == -1 ? 3 : eventID, -2, "please invoke startRecord first");
                return;
            }
            // Header and tail are passed as empty strings, and the first entry's cover flag
            // applies to every output.
            executeNativeGenerate(videoList, "", "", videoList.get(0).cover);
        } catch (Exception ex) {
            // Any parse failure, including an empty array (get(0) throws), is reported as -1 under
            // eventID, or 3 when eventID is -1.
            mSRListener.onRecordResult(eventID != -1 ? eventID : 3, -1, "video edit info invalid");
        }
    }

    /**
     * Matches rows of native start and end times to the requested timestamps of each cut, then
     * reports one JSON array of VideoInfo objects with code 0.
     */
    protected synchronized void handleTimeArray(long[][] arraysStart, long[][] arraysEnd, VideoCutAudioInfo[] mVideoCutAudioInfoArray) {
        if (arraysStart == null || arraysStart.length <= 0) {
            LogUtil.i(TAG, "onVideoCutTime time is empty");
            return;
        }

        // Needs exactly one time row per cut item; on a mismatch nothing is reported to the
        // listener.
        if (mVideoCutAudioInfoArray == null || mVideoCutAudioInfoArray.length != arraysStart.length) {
            LogUtil.i(TAG, "onVideoCutTime video length not equals");
            return;
        }
        // The clone is shallow, so actualTimestamps written below land on the same
        // VideoCutAudioInfo objects the caller passed in.
        VideoCutAudioInfo[] mVideoCutAudioInfoArrayTmp = mVideoCutAudioInfoArray.clone();
        LogUtil.i(TAG, "time array : " + Arrays.deepToString(arraysStart));
        int idxArray = 0;
        for (VideoCutAudioInfo cutInfo : mVideoCutAudioInfoArrayTmp) {
            long[] timeArray = arraysStart[idxArray];
            long[] timeEndArray = arraysEnd[idxArray];
            idxArray++;
            if (cutInfo == null || timeArray == null) {
                continue;
            }
            // Skips an item whose requested segment count exceeds the reported row length, because
            // the index-based pairing would run past the row.
            if (cutInfo.timestamps == null || cutInfo.timestamps.length > timeArray.length) {
                continue;
            }

            // Actual times are paired by index, and null requested slots keep their index; for
            // example, requested [null, A] with starts [s0, s1] and ends [e0, e1] gives [null,
            // (s1, e1)].
            cutInfo.actualTimestamps = new Timestamp[cutInfo.timestamps.length];
            int idxTmp = 0;
            for (Timestamp ts : cutInfo.timestamps) {
                if (idxTmp >= cutInfo.actualTimestamps.length || idxTmp >= timeArray.length) {
                    break;
                }
                if (ts == null) {
                    idxTmp++;
                    continue;
                }

                long startTime = timeArray[idxTmp];
                long endTime = timeEndArray[idxTmp];
                cutInfo.actualTimestamps[idxTmp] = new Timestamp(startTime, endTime);

                idxTmp++;
            }
        }
        int eventId = 3;
        // The reported event id comes from the first item, with 3 as the fallback.
        if (mVideoCutAudioInfoArrayTmp[0] != null && mVideoCutAudioInfoArrayTmp[0].eventID != -1) {
            eventId = mVideoCutAudioInfoArrayTmp[0].eventID;
        }
        if (mSRListener != null) {
            JSONArray array = new JSONArray();
            for (VideoCutAudioInfo editInfo : mVideoCutAudioInfoArrayTmp) {
                // Items whose VideoInfo could not be built (null item or thumbnail failure) are
                // left out of the array instead of failing the whole report.
                VideoInfo info = this.createOneVideoInfo(editInfo);

                if (info != null) {
                    array.put(info.toJsonObject());
                }
            }

            mSRListener.onRecordResult(eventId, 0, array.toString());
        } else {
            LogUtil.i(TAG, "listener is empty !!!");
        }
    }

    /**
     * Returns different payloads: with withCover false, a notice string as bytes; with saveToFile,
     * the saved image path as bytes; otherwise the encoded image bytes; null when no frame or no
     * path is available or when an exception occurs.
     */
    public byte[] createThumbnail(String videoPath, long frame, boolean saveToFile, VideoInfo videoInfo, boolean withCover, boolean closest) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        FileOutputStream fos = null;
        ParcelFileDescriptor pfd = null;

        try {
            long fileSize = 0;
            try {
                // Opens the path through the content resolver first, so content URIs work; a null
                // descriptor or an exception falls back to treating it as a file path.
                Uri videoUri = Uri.parse(videoPath);
                pfd = mAct.getContentResolver().openFileDescriptor(videoUri, "r");
                if (pfd != null) {
                    retriever.setDataSource(pfd.getFileDescriptor());
                    fileSize = pfd.getStatSize();
                } else {
                    retriever.setDataSource(videoPath);
                    File videoFile = new File(videoPath);
                    fileSize = videoFile.length();
                }
            } catch (Exception e) {
                // Fallback to direct file path
                retriever.setDataSource(videoPath);
                File videoFile = new File(videoPath);
                fileSize = videoFile.length();
            }

            if (videoInfo != null) {
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // The retriever reports duration in milliseconds and it is stored in seconds; for
                // example, "12345" becomes 12.345.
                double t = Double.parseDouble(time) / 1000.0;
                videoInfo.duration = t;
                videoInfo.size = fileSize;
            }

            // Duration and size are filled before this early return, so callers get metadata even
            // without a cover.
            if (!withCover) {
                return "cover not generated, check 'withCover' param!".getBytes(StandardCharsets.UTF_8);
            }
            int option = MediaMetadataRetriever.OPTION_CLOSEST_SYNC;
            // Frame-accurate seeking needs API 28; on older systems the nearest sync frame is used
            // instead.
            if (closest && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                option = MediaMetadataRetriever.OPTION_CLOSEST;
            } else if (closest && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                LogUtil.i(TAG, "OPTION_CLOSEST not supported on Android < 9.0 (API " + Build.VERSION.SDK_INT + "), using OPTION_CLOSEST_SYNC");
            }
            // The frame time is in microseconds, as getFrameAtTime expects; createOneVideoInfo
            // passes 1000000, which is one second in.
            bitmap = retriever.getFrameAtTime(frame, option);

            // 如果指定帧无法获取，尝试使用第一帧作为后备方案
            if (bitmap == null) {
                bitmap = retriever.getFrameAtTime(0, option);
            }

            if (bitmap == null) {
                return null;
            }

            // Scaling keeps the aspect ratio using the smaller ratio; for example, a 1600x1200
            // frame with a 200x200 target gives ratios 0.125 and 0.167, so r = 0.125 and the cover
            // is 200x150.
            int dstWidth = UserSettings.getInt(UserSettings.KEY_COVER_WIDTH, DEFAULT_COVER_SIZE);
            int dstHeight = UserSettings.getInt(UserSettings.KEY_COVER_HEIGHT, DEFAULT_COVER_SIZE);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float wR = dstWidth / (float) width;
            float hR = dstHeight / (float) height;

            // Dimensions come from the unscaled frame and are set only while zero, so the first
            // video decoded fixes them for later VideoInfo objects.
            if (mVideoWidth == 0) {
                mVideoWidth = width;
            }
            if (mVideoHeight == 0) {
                mVideoHeight = height;
            }

            // 缩放比例有效且小于1时才缩小
            if (wR > 0 && hR > 0 && wR < 1 && hR < 1) {
                float r = Math.min(wR, hR);
                width = Math.round(r * width);
                height = Math.round(r * height);
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            float imgQuality = UserSettings.getFloat(UserSettings.KEY_COVER_COMPRESSION, 1);
            // A compression setting of 1 (the default) gives quality 100 and a PNG; 0.8 gives
            // quality 80 and a JPEG.
            int quality = Math.round(100.0f * imgQuality);
            if (saveToFile) {
                // The image path is built from the final, possibly scaled, size.
                String imgPath = PathUtil.createImgPath(width, height);
                if (imgPath != null) {
                    File imgFile = new File(imgPath);

                    // 确保文件存在
                    if (!imgFile.exists()) {
                        if (!imgFile.createNewFile()) {
                            LogUtil.e(TAG, "can not create file " + imgFile.getAbsolutePath());
                        }
                    }

                    fos = new FileOutputStream(imgFile);
                    bitmap.compress(quality == 100 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, fos);
                    // The path is returned as bytes in the platform charset, and callers rebuild
                    // it with new String.
                    return imgPath.getBytes();
                } else {
                    LogUtil.i(TAG, "can not create thumbnail path");
                }

            } else {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(quality == 100 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, stream);
                return stream.toByteArray();
            }
        } catch (Exception ex) {
            LogUtil.i(TAG, ex.getMessage());
        } finally {
            // The bitmap is recycled after compression has written it out, so returned bytes and
            // files are not affected.
            try {
                if (pfd != null) {
                    pfd.close();
                }
                if (bitmap != null) {
                    bitmap.recycle();
                }
                if (fos != null) {
                    fos.close();
                }
                retriever.release();
            } catch (Exception ex) {
                LogUtil.i(TAG, ex.getMessage());
            }
        }

        // Reached when no image path could be made or when an exception was logged above.
        return null;
    }

    /**
     * Builds one VideoInfo; if the thumbnail call returns null, new String throws, the whole
     * result becomes null, and callers skip that video.
     */
    protected VideoInfo createOneVideoInfo(String videoPath, Timestamp[] timestamps, Timestamp[] actualTimestamps, long tm, boolean withCover) {
        VideoInfo videoInfo = new VideoInfo();
        try {
            byte[] imgBuf = createThumbnail(videoPath, tm, true, videoInfo, withCover, false);
            videoInfo.cover = new String(imgBuf);
            videoInfo.md5 = getVideoChanceToMD5(videoPath);
            videoInfo.videoWidth = mVideoWidth;
            videoInfo.videoHeight = mVideoHeight;
            videoInfo.localVideoPath = videoPath;
            videoInfo.originalTimeStamp = timestamps;
            videoInfo.trueTimeStamp = actualTimestamps;

        } catch (Exception ex) {
            LogUtil.e(TAG, "createOneVideoInfo : " + ex.getMessage());
            videoInfo = null;
        }
        return videoInfo;
    }

    public VideoInfo createOneVideoInfo(VideoCutAudioInfo editInfo) {
        if (editInfo == null) {
            return null;
        }
        // Covers for cut outputs are taken one second (1000000 µs) into the output video.
        return this.createOneVideoInfo(editInfo.destVideoPath, editInfo.timestamps, editInfo.actualTimestamps, 1000000, editInfo.withCover);
    }

    /**
     * Builds a quick fingerprint from at most 512 bytes instead of hashing the whole file; returns
     * null for a null path and an empty string if reading fails.
     */
    public String getVideoChanceToMD5(String videoPath) {
        if (videoPath == null) {
            LogUtil.e(TAG, "filePath is null");
            return null;
        }

        FileInputStream vs = null;
        String md5Result = "";
        ParcelFileDescriptor pfd = null;
        try {
            try {
                Uri videoUri = Uri.parse(videoPath);
                pfd = mAct.getContentResolver().openFileDescriptor(videoUri, "r");
                if (pfd != null) {
                    vs = new FileInputStream(pfd.getFileDescriptor());
                } else {
                    File f = new File(videoPath);
                    vs = new FileInputStream(f);
                }
            } catch (Exception e) {
                // Fallback to direct file path
                File f = new File(videoPath);
                vs = new FileInputStream(f);
            }
            byte[] buffer = new byte[512];
            // For file streams available() gives the remaining byte count; a file of 512 bytes or
            // less is read in one go, and any unused tail of the buffer stays zero.
            int size = vs.available();
            if (size <= 512) {
                vs.read(buffer);
            } else {
                // For a 10000-byte file this reads bytes 0–255, skips 9744 - 512 = 9232 bytes to
                // position 9488, then reads bytes 9488–9743 into the second half.
                vs.read(buffer, 0, 256);
                vs.skip(vs.available() - 512);
                vs.read(buffer, 256, 256);
            }
            md5Result = SecurityUtil.encrypt(buffer);
        } catch (Exception ex) {
            LogUtil.e(TAG, "getVideoChanceToMD5 : " + ex.getMessage());
        } finally {
            try {
                if (vs != null) {
                    vs.close();
                }
                if (pfd != null) {
                    pfd.close();
                }
            } catch (Exception ex) {
            }
        }
        return md5Result;
    }

    /**
     * JSON:
     * <br>
     * {
     *
     * @param eventID       事件ID
     * @param videoPathJson 必传
     *                      "paths": ["/sdcard/1655322963629.mp4","/sdcard/1655323064508.mp4"],
     *                      必填。
     *                      <p>
     *                      "timeUs":[1000,1100]
     *                      选填。如果cover为true，这个字段未指定则默认选取每个视频文件的第0微秒作为封面；如果cover为false，这个字段没有效果
     *                      <p>
     *                      "closest":true
     *                      选填。如果cover为true，当Android版本大于等于9.0且 closest 为true时，封面生成将使用 {@link MediaMetadataRetriever#OPTION_CLOSEST}
     *                      <br>
     *                      其他情况下将使用 {@link MediaMetadataRetriever#OPTION_CLOSEST_SYNC}
     *                      }
     * @param isCover       是否生成封面
     */
    public void generatePandoraJson(final int eventID, final String videoPathJson, final boolean isCover) {
        LogUtil.e(TAG, videoPathJson);
        // Runs on a new thread, so the listener is called from that thread and never on the
        // caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject o = new JSONObject(videoPathJson);
                    JSONArray array = o.getJSONArray("paths");
                    // timeUs is read by the same index as paths, so a shorter array throws and the
                    // whole request is reported as -1.
                    JSONArray arrayTime = null;
                    if (o.has("timeUs")) {
                        arrayTime = o.getJSONArray("timeUs");
                    }
                    boolean closest = false;
                    if (o.has("closest")) {
                        closest = o.getBoolean("closest");
                    }
                    JSONArray result = new JSONArray();
                    JSONObject resultObject = null;
                    for (int i = 0; i < array.length(); i++) {
                        String path = array.getString(i);
                        // With covers, the result is an array of {path: imagePath} objects, and
                        // videos whose thumbnail fails are skipped; without covers, it is one
                        // object mapping each path to its digest.
                        if (isCover) {
                            JSONObject item = new JSONObject();
                            long time = (arrayTime == null ? 0 : arrayTime.getLong(i));
                            byte[] imgBuf = createThumbnail(path, time, true, null, true, closest);
                            if (imgBuf == null) {
                                LogUtil.i(TAG, "create thumbnail error : " + path);
                                continue;
                            }
                            String imgPath = new String(imgBuf);
                            item.put(path, imgPath);
                            result.put(item);
                        } else {
                            if (resultObject == null) {
                                resultObject = new JSONObject();
                            }
                            String md5 = getVideoChanceToMD5(path);
                            resultObject.put(path, md5);
                        }
                    }
                    // With no paths and isCover false, resultObject stays null and "[]" is sent.
                    mSRListener.onRecordResult(eventID, 0, resultObject == null ? result.toString() : resultObject.toString());
                } catch (Exception ex) {
                    if (mSRListener != null) {
                        mSRListener.onRecordResult(eventID, -1, ex.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * @param eventID       事件ID
     * @param videoPathJson JSON格式：
     *                      {"paths":["/sdcard/1655322963629.mp4","/sdcard/1655323064508.mp4"],"timeUs":[1000,1100]}
     *                      <p>
     *                      paths：视频文件路径列表，必须设置
     *                      <p>
     *                      timeUs：对应视频的封面时间戳列表
     *                      <p>
     * @param withCover     是否需要生成封面
     */
    public void generateVideoInfoJson(int eventID, String videoPathJson, boolean withCover) {
        // Runs on the caller's thread; each path gets a VideoInfo with no timestamps, and videos
        // that fail are logged and left out.
        try {
            JSONObject o = new JSONObject(videoPathJson);
            JSONArray pathsArray = o.getJSONArray("paths");
            JSONArray timeArray = null;
            if (o.has("timeUs")) {
                timeArray = o.getJSONArray("timeUs");
            }
            JSONArray summaryArray = new JSONArray();
            for (int i = 0; i < pathsArray.length(); i++) {
                String videoPath = pathsArray.getString(i);
                // Without timeUs every cover comes from time 0; a shorter timeUs array throws and
                // reports -1.
                long tm = (timeArray != null) ? (timeArray.getLong(i)) : 0;
                VideoInfo videoInfo = createOneVideoInfo(videoPath, null, null, tm, withCover);
                if (videoInfo != null) {
                    summaryArray.put(videoInfo.toJsonObject());
                } else {
                    LogUtil.i(TAG, "create video info error : " + videoPath);
                }
            }
            mSRListener.onRecordResult(eventID, 0, summaryArray.toString());
        } catch (Exception ex) {
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventID, -1, ex.getMessage());
            }
        }
    }

    /**
     * 将媒体文件保存到系统相册，
     * 后续可在系统相册中直接显示
     *
     * @param eventID
     * @param path
     * @param albumName
     * @param callback
     * @param isImage   true为图片，false为视频
     */

    public void scanSavedMediaFile(final int eventID, final String path, final String albumName, final MediaScannerConnection.OnScanCompletedListener callback, boolean isImage) {
        // When gallery support is off, the call reports code 0 with a label naming the move and
        // does not save the file.
        if (!DefaultSettings.getInstance().getSupportGallery()) {
            mSRListener.onRecordResult(eventID, 0, isImage ? "movePictureToAlbum" : "moveVideoToAlbum");
            return;
        }

        // From API 29 saving runs without a storage permission check; older versions need
        // WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isImage) {
                        GalleryUtils.saveImage2Gallery(mAct, path, albumName, callback);
                    } else {
                        GalleryUtils.saveVideo2Gallery(mAct, path, albumName, callback);
                    }
                }
            }).start();
        } else {
            boolean isGranted = PermissionUtil.hasPermission(mAct, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (isGranted) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (isImage) {
                            GalleryUtils.saveImage2Gallery(mAct, path, albumName, callback);
                        } else {
                            GalleryUtils.saveVideo2Gallery(mAct, path, albumName, callback);
                        }
                    }
                }).start();
            } else {
                // Asks for the permission and saves only if it is granted; a denial reports -17.
                PermissionUtil.checkSystemPermission(mAct, new PermissionUtil.OnCheckPermissionListener() {
                    @Override
                    public void onResult(String permission, boolean result) {
                        if (result) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isImage) {
                                        GalleryUtils.saveImage2Gallery(mAct, path, albumName, callback);
                                    } else {
                                        GalleryUtils.saveVideo2Gallery(mAct, path, albumName, callback);
                                    }
                                }
                            }).start();
                        } else {
                            mSRListener.onRecordResult(eventID, -17, "WRITE_EXTERNAL_STORAGE denied");
                        }
                    }
                }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * 视频拼接，可传头和尾
     *
     * @param eventID
     * @param srcPath
     * @param videoHeader 视频文件
     * @param imgTail     图片
     */

    public void videoMergeInner(final int eventID, final String srcPath, String videoHeader, String imgTail) {
        // Output goes next to the source as "merge_" plus the source file name; if that file
        // already exists, it is reported with code 0 and no transcoding runs.
        if (srcPath == null || srcPath.isEmpty()) {
            mSRListener.onRecordResult(eventID, -2, "src path is empty");
            return;
        }
        if ((videoHeader == null || videoHeader.isEmpty()) && (imgTail == null || imgTail.isEmpty())) {
            mSRListener.onRecordResult(eventID, -1, "header and tail both empty");
            return;
        }

        final String destPath = PathUtil.getFileDir(srcPath);
        final String destFileName = PathUtil.getFileName(srcPath);

        StringBuffer destBF = new StringBuffer();
        destBF.append(destPath).append(File.separator).append("merge_").append(destFileName);

        File f = new File(destBF.toString());
        if (f.exists()) {
            dispatchResult(eventID, 0, f.getAbsolutePath());
            return;
        }

        // Single-element arrays let the anonymous listeners write results; "init" marks a result
        // not yet received, so only the callback that finishes second calls VideoMergeNdk.
        final String[] header = {"init"};
        final String[] tail = {"init"};
        try {
            // The transcoder class is looked up at run time; if it or its method is missing, the
            // error is only logged and nothing reaches the listener.
            Class<?> classz = Class.forName("com.rallaria.pandora.srp.ext.VideoUtilExt");
            Method method = classz.getMethod("transCoder", String.class, String.class, VideoUtil.OnTransCodeListener.class, boolean.class);
            method.invoke(null, videoHeader, srcPath, new VideoUtil.OnTransCodeListener() {
                @Override
                public void onTransResult(String result) {
                    header[0] = result;
                    if (!"init".equals(tail[0])) {
                        VideoMergeNdk(eventID, srcPath, destBF.toString(), header[0], tail[0]);
                    }
                }
            }, true);

            // The tail is transcoded even when only a header was given; the checks above only
            // require that one of the two is present.
            method.invoke(null, imgTail, srcPath, new VideoUtil.OnTransCodeListener() {
                @Override
                public void onTransResult(String result) {
                    tail[0] = result;
                    if (!"init".equals(header[0])) {
                        VideoMergeNdk(eventID, srcPath, destBF.toString(), header[0], tail[0]);
                    }
                }
            }, false);
        } catch (Exception ex) {
            LogUtil.e(TAG, "not found VideoUtilExt and ignore header and tail operate : " + ex.getMessage());
        }
    }

    /**
     * 视频拼图片
     *
     * @param eventID
     * @param srcPath
     * @param imgPath 图片转码后拼接到视频头或者尾
     * @param isHeader 拼接到视频头，还是视频尾
     */
    public void videoMergeImage(final int eventID, final String srcPath, String imgPath, boolean isHeader) {
        // Unlike videoMergeInner, this method reports errors through dispatchResult, which does
        // nothing when no listener is set.
        if (srcPath == null || srcPath.isEmpty()) {
            dispatchResult(eventID, -2, "src path is empty");
            return;
        }
        if (imgPath == null || imgPath.isEmpty()) {
            dispatchResult(eventID, -1, "img path is empty");
            return;
        }
        final String destPath = PathUtil.getFileDir(srcPath);
        final String destFileName = PathUtil.getFileName(srcPath);

        StringBuffer destBF = new StringBuffer();
        destBF.append(destPath).append(File.separator).append("merge_").append(destFileName);

        File f = new File(destBF.toString());
        if (f.exists()) {
            dispatchResult(eventID, 0, f.getAbsolutePath());
            return;
        }

        try {
            Class<?> classz = Class.forName("com.rallaria.pandora.srp.ext.VideoUtilExt");
            Method method = classz.getMethod("transCoder", String.class, String.class, VideoUtil.OnTransCodeListener.class, boolean.class);

            // One transcode is run, and its result becomes the header or the tail, with the other
            // side passed as null.
            method.invoke(null, imgPath, srcPath, new VideoUtil.OnTransCodeListener() {
                @Override
                public void onTransResult(String result) {
                    if (isHeader) {
                        VideoMergeNdk(eventID, srcPath, destBF.toString(), result, null);
                    } else {
                        VideoMergeNdk(eventID, srcPath, destBF.toString(), null, result);
                    }
                }
            }, false);
        } catch (Exception ex) {
            LogUtil.e(TAG, "not found VideoUtilExt and ignore header and tail operate : " + ex.getMessage());
        }
    }

    /**
     * Null-safe reporting path; other methods call mSRListener directly and so need a listener
     * already set.
     */
    public void dispatchResult(final int eventID, final int errorCode, final String message) {
        if (mSRListener != null) {
            mSRListener.onRecordResult(eventID, errorCode, message);
        }
    }

    /**
     * Implemented in native code, so the library that provides it must be loaded before the
     * transcode callbacks above call it.
     */
    public native void VideoMergeNdk(final int eventID, final String srcPath, final String destPath, String header, String tail);

    /**
     * Subclasses handle activity results here; REQUEST_CODE_SCREEN_CAPTURE is the request code
     * kept for the screen-capture request.
     */
    public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Callback shape that receives one row of times per video, like the rows handleTimeArray
     * consumes.
     */
    public interface CutMergeListener {
        void onCutMergeResult(long[][] videoTimeArray);
    }
}
