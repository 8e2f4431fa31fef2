/*
 * Records the screen through a MediaProjection into a file. startRecord reads the path, size, bit
 * rate and audio choice from the Intent and builds a MediaMuxerWrapper, a MediaScreenEncoder fed
 * by the projection and, when an audio recorder initialises, a MediaAudioEncoder. It then starts
 * the muxer and a one-second timer. Start, stop, pause and resume all run under the inherited
 * sSync lock and share the inherited mMuxer, mMediaEncoder and mTimer. A projection callback
 * reports to mSRListener when capture is stopped from outside, and a failed start reports code
 * 1003 and is undone through stopRecord.
 */
package com.rallaria.pandora.srp.media.record;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.rallaria.pandora.nsr.RecordService;
import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ScreenRecordService extends RecordService {
    private static final String TAG = "PSR ScreenRecordService";

    /**
     * No-argument form for the system to instantiate the service; the projection manager is then
     * fetched in onCreate.
     */
    public ScreenRecordService() {
    }

    /**
     * Gives startRecord a projection manager from the given context, without waiting for onCreate.
     */
    public ScreenRecordService(Context context) {
        super(context);
        LogUtil.v(TAG, "ScreenRecordService start");
        mMediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    @Override
    public void startRecord(Intent intent) {
        synchronized (sSync) {
            // Runs only when the target SDK reported by SRCommon is above 28 and the device runs
            // API 34 (UPSIDE_DOWN_CAKE) or later.
            if (SRCommon.getTargetSdkVer() > 28) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    super.createNotificationChannel();
                }
            }

            // A null mMuxer means nothing is recording; otherwise the else branch stops the
            // current recording, so calling startRecord twice acts as a toggle.
            if(null == mMuxer)
            {
                // The flag is shared by all services; it speaks of this start only.
                mIsMuxerSuccess = false;
                // Missing extras fall back to 0 for size and bit rate, and to 1 for audio source
                // and engine type, a value that never selects the Wwise recorder.
                int resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0);
                String videoFileName = intent.getStringExtra(EXTRA_VIDEO_FILE_PATH);
                int bitRate = intent.getIntExtra(EXTRA_VIDEO_BIT_RATE, 0);
                int formatWidth = intent.getIntExtra(EXTRA_VIDEO_FORMAT_WIDTH, 0);
                int formatHeight = intent.getIntExtra(EXTRA_VIDEO_FORMAT_HEIGHT, 0);
                int audioSource = intent.getIntExtra(EXTRA_AUDIO_SOURCE, 1);
                int audioEngineType = intent.getIntExtra(EXTRA_AUDIO_ENGINE_TYPE, 1);
                mType = intent.getIntExtra(EXTRA_VIDEO_TYPE, -1);

                logVideoConfig(bitRate, formatWidth, formatHeight, videoFileName);
                String errMsg = "";

                try {
                    // A projection left from an earlier start is released first, and its callback
                    // is unregistered before stop() so that stopping it cannot fire onStop and
                    // report an interruption against the new recording.
                    if (null != mProjection) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && null != mMediaProjectionCB) {
                            mProjection.unregisterCallback((MediaProjection.Callback) mMediaProjectionCB);
                            mMediaProjectionCB = null;
                        }

                        mProjection.stop();
                        mProjection = null;
                        LogUtil.i(TAG, "mProjection is closed!");
                    }

                    // The result code and the same Intent are handed to the manager; mStartTime is
                    // taken right after, so onStop measures how long this projection has lived.
                    mProjection = mMediaProjectionManager.getMediaProjection(resultCode, intent);
                    mStartTime = System.currentTimeMillis();

                    // If getMediaProjection returned null nothing throws, mIsMuxerSuccess stays
                    // false and the finally block reports 1003 with an empty message.
                    if (null != mProjection) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (null == mMediaProjectionCB) {
                                // The callback reports (2, 1006) only when the projection stops
                                // more than 500 ms after it was obtained. For example, a stop at
                                // 300 ms is silent, while one at 2 s is reported.
                                mMediaProjectionCB = new MediaProjection.Callback() {
                                     @Override
                                     public void onStop() {
                                         super.onStop();
                                         long elapse = System.currentTimeMillis() - mStartTime;

                                         if (null != mSRListener && elapse > 500) {
                                             mSRListener.onRecordResult(2, 1006, "interrupted by other recorder");
                                         }
                                     }
                                 };

                                mProjection.registerCallback((MediaProjection.Callback) mMediaProjectionCB, null);
                            }
                        }

                        final DisplayMetrics metrics = SRCommon.getContext().getResources().getDisplayMetrics();
                        final int densityDpi = metrics.densityDpi;

                        LogUtil.v(TAG, "startRecording:");
                        // Both encoders receive the muxer before prepare() and startRecording()
                        // run below.
                        mMuxer = new MediaMuxerWrapper(videoFileName, mMediaMuxerListener);

                        mMediaEncoder = new MediaScreenEncoder(mMuxer, mMediaEncoderListener, mProjection,
                                formatWidth, formatHeight, densityDpi, bitRate);
                        mMediaEncoder.start("GR-ScreenEncoder");

                        AudioRecorder audioRecorder = null;
                        // Wwise audio needs the music-in-game default and both audio source and
                        // engine type equal to 2. Otherwise system audio is used when user setting
                        // KEY_SYSTEM_AUDIO is on, which it is by default.
                        boolean isEnable = DefaultSettings.getInstance().getSupportMusicInGame();

                        if (isEnable) {
                            if (audioSource == 2
                                    && audioEngineType == 2) {
                                audioRecorder = new WwiseAudioRecorder();
                                LogUtil.i(TAG, "use wwise audio recorder");
                            }
                        }

                        boolean isSystemAudioEnable = UserSettings.getBoolean(UserSettings.KEY_SYSTEM_AUDIO, true);
                        if (isSystemAudioEnable) {
                            //use wwiseAudioRecorder first
                            if (null == audioRecorder) {
                                audioRecorder = new SystemAudioRecord();
                            }
                        }

                        // If init() fails, the recorder is stopped and released, and there is no
                        // fallback from Wwise to system audio. When no recorder was chosen at all,
                        // the same failure callback fires. Either way the code goes on to start a
                        // video-only recording.
                        if (null != audioRecorder && audioRecorder.init()) {
                            // start audio recording thread
                            new MediaAudioEncoder(mMuxer, mMediaEncoderListener, audioRecorder)
                                    .start("GR-AudioEncoder");
                        } else {
                            if (null != audioRecorder) {
                                audioRecorder.stop();
                                audioRecorder.release();
                            }

                            mMediaEncoderListener.onAudioRecordFail();
                        }

                        mMuxer.prepare();
                        mMuxer.startRecording();

                        // Counts whole seconds from zero. The first tick comes 1 s after start and
                        // then one every second, until mDurationS reaches mDefaultMinDurationMS /
                        // 1000. With 2000 ms, the timer ends on the second tick. A value under
                        // 1000 divides to 0, so the first tick ends it.
                        mDurationS = 0;
                        final Timer timer = new Timer();
                        mTimer = timer;
                        mTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                synchronized (sSync) {
                                    // A timer replaced by a later start, or cleared by stopRecord,
                                    // finds mTimer different and cancels itself, so only the
                                    // current recording's count advances.
                                    if (mTimer != timer) {
                                        timer.cancel();
                                        return;
                                    }
                                    mDurationS++;
                                    if (mDurationS >= mDefaultMinDurationMS / 1000) {
                                        timer.cancel();
                                        mTimer = null;
                                    }
                                }
                            }
                        }, 1000, 1000);

                        // Set only after every step above has succeeded; the finally block decides
                        // on this flag alone.
                        mIsMuxerSuccess = true;
                    }
                } catch (IOException ioe) {
                    errMsg = ioe.getMessage();
                    LogUtil.e(TAG, "startScreenRecord:", ioe);
                } catch (Exception ex) {
                    errMsg = ex.getMessage();
                    LogUtil.e(TAG, "mMediaProjection stop fail:" + ex.getMessage());
                } catch (Throwable tx) {
                    // Errors land here without being logged, and getMessage() may be null, which
                    // is then passed on as errMsg.
                    errMsg = tx.getMessage();
                } finally {
                    //启动异常，也需要通知上层
                    if (!mIsMuxerSuccess) {
                        // stopRecord re-enters sSync, which Java monitors allow, and tears down
                        // whatever part of the muxer, encoder and timer was already built.
                        if (null != mSRListener) {
                            mSRListener.onRecordResult(1, 1003, errMsg);
                        }
                        stopRecord();
                    }
                }
            }
            else
            {
                // A start request during a recording ends that recording instead of beginning
                // another.
                stopRecord();
            }
        }
    }

    /**
     * The projection callback is removed so that a later stop of the projection reports nothing.
     * mProjection itself is kept until the next startRecord stops it. Each step checks for null,
     * so a call with nothing running changes nothing.
     */
    @Override
    public void stopRecord() {
        synchronized (sSync) {
            // release projection callback
            if (null != mProjection) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && null != mMediaProjectionCB) {
                    mProjection.unregisterCallback((MediaProjection.Callback) mMediaProjectionCB);
                    mMediaProjectionCB = null;
                }
            }

            // release muxer
            if (null != mMuxer) {
                // Clearing mMuxer after stopRecording() is what lets the next startRecord take the
                // start branch.
                mMuxer.stopRecording();
                mMuxer = null;
            }

            if (null != mMediaEncoder) {
                mMediaEncoder = null;
            }

            if (null != mTimer) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    /**
     * Frames come from the projection passed to MediaScreenEncoder, so the render hooks have
     * nothing to do here.
     */
    @Override
    public void onPostRender() {
        //nothing
    }
    @Override
    public void clearAllOnPostRender() {
        //nothing
    }

    @Override
    public void setCaptureTexture(long textureId, int width, int height) {
        //nothing
    }
    @Override
    public void pauseRecord() {
        // Takes the same lock as start and stop so the muxer cannot be cleared mid-call; with no
        // recording it does nothing.
        synchronized (sSync) {
            if (mMuxer != null) {
                mMuxer.pauseRecording();
            }
        }
    }

    @Override
    public void resumeRecord() {
        synchronized (sSync) {
            if (mMuxer != null) {
                mMuxer.resumeRecording();
            }
        }
    }

    private MediaProjectionManager mMediaProjectionManager = null;
    private MediaProjection mProjection = null;
    /**
     * Set right after each getMediaProjection call and read by the onStop callback to apply the
     * 500 ms threshold.
     */
    private long mStartTime = 0;
    /**
     * Held as Object and cast at each use; every use sits behind a LOLLIPOP check.
     */
    private Object mMediaProjectionCB = null;
}
