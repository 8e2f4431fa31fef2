/*
 * Records frames handed in through onPostRender into a file, with no screen projection.
 * startRecord reads the path, size, bit rate and audio choice from the Intent and builds a
 * MediaMuxerWrapper, a MediaSurfaceEncoder and, when an audio recorder initialises, a
 * MediaAudioEncoder. It then starts the muxer and a one-second timer. Start, stop, pause and
 * resume run under the inherited sSync lock on the inherited mMuxer, mMediaEncoder and mTimer, and
 * a failed start reports (1, 1003) and is undone through stopRecord.
 */
package com.rallaria.pandora.srp.media.record;

import android.content.Intent;

import com.rallaria.pandora.nsr.RecordService;
import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class SurfaceRecordService extends RecordService {
    private static final String TAG = "PSR SurfaceRecordService";

    /**
     * Passes 2000 ms to DefaultSettings and keeps the result as the minimum duration; the timer in
     * startRecord counts seconds up to this value.
     */
    public SurfaceRecordService() {
        LogUtil.v(TAG, "SurfaceRecordService start");
        mDefaultMinDurationMS = DefaultSettings.getInstance().getFreeRecordMinDuration(2 * 1000);
    }

    @Override
    public void startRecord(Intent intent) {
        synchronized (sSync) {
            // A null mMuxer means nothing is recording; otherwise the else branch stops the
            // current recording, making a second start a toggle.
            if(null == mMuxer)
            {
                // The flag is shared by all services; it speaks of this start only.
                mIsMuxerSuccess = false;
                // Missing extras give 0 for size and bit rate, and 1 for audio source and engine
                // type, which rules out the Wwise recorder.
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
                    LogUtil.v(TAG, "startRecording");
                    mMuxer = new MediaMuxerWrapper(videoFileName, mMediaMuxerListener);
                    // Size and bit rate go straight to MediaSurfaceEncoder, which receives frames
                    // only through onPostRender below.
                    mMediaEncoder = new MediaSurfaceEncoder(mMuxer, mMediaEncoderListener, formatWidth, formatHeight, bitRate);
                    mMediaEncoder.start("GR-SurfaceEncoder");

                    AudioRecorder audioRecorder = null;
                    boolean isEnable = DefaultSettings.getInstance().getSupportMusicInGame();
                    // Wwise audio needs the music-in-game default and both audio source and engine
                    // type equal to 2. Otherwise system audio is used while user setting KEY_SYSTEM_AUDIO is
                    // on, its default.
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

                    // A recorder whose init() fails is stopped and released without falling back
                    // to system audio. With no recorder chosen the failure callback also fires,
                    // and the video recording still starts.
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

                    // Ticks first at 1 s and then each second. With a 2000 ms minimum, 2000 / 1000
                    // = 2, so the second tick ends the timer. Below 1000 ms the quotient is 0 and
                    // the first tick ends it.
                    mDurationS = 0;
                    final Timer timer = new Timer();
                    mTimer = timer;
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (sSync) {
                                // A timer superseded by a later start, or cleared by stopRecord,
                                // cancels itself here instead of counting.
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

                    // Reached only when every step above succeeded; the finally block uses this
                    // flag to decide whether to report and undo.
                    mIsMuxerSuccess = true;
                } catch (IOException ioe) {
                    errMsg = ioe.getMessage();
                    LogUtil.e(TAG, "startSurfaceRecord:", ioe);
                } catch (Exception ex) {
                    errMsg = ex.getMessage();
                    LogUtil.e(TAG, "startSurfaceRecord stop fail:" + ex.getMessage());
                } catch (Throwable tx) {
                    // Errors arrive here without a log entry, and their message may be null.
                    errMsg = tx.getMessage();
                } finally {
                    //启动异常，也需要通知上层
                    if (!mIsMuxerSuccess) {
                        if (null != mSRListener) {
                            // stopRecord re-enters sSync, which Java monitors permit, and clears
                            // whatever the failed start had built.
                            mSRListener.onRecordResult(1, 1003, errMsg);
                        }
                        stopRecord();
                    }
                }
            }
            else
            {
                // A start during a recording ends it rather than opening a second file.
                stopRecord();
            }
        }
    }

    @Override
    public void stopRecord() {
        // Every step checks for null, so stopping with nothing running changes nothing. Clearing
        // mMuxer lets the next startRecord take the start branch.
        synchronized (sSync) {
            // release muxer
            if (null != mMuxer) {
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

    @Override
    public void onPostRender() {
        // Read once into a local because this runs without sSync, so a stopRecord between the null
        // check and the call cannot clear the reference under it.
        final MediaEncoder encoder = mMediaEncoder;
        if (null != encoder) {
            encoder.onPostRender();
        }
    }
    @Override
    public void clearAllOnPostRender() {
        // Forwards to the current encoder, if any; between recordings this does nothing.
        if (null != mMediaEncoder) {
            mMediaEncoder.clearAllOnPostRender();
        }
    }

    @Override
    public void pauseRecord() {
        // Shares the lock with start and stop; with no muxer the call is ignored.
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

    /**
     * Frames arrive via onPostRender, so a texture given here is not used.
     */
    @Override
    public void setCaptureTexture(long textureId, int width, int height) {
        //nothing
    }
}
