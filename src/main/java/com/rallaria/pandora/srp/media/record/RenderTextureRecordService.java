/*
 * Records a render texture to a video file. startRecord builds a muxer, a video encoder fed from a
 * captured texture and, if one initializes, an audio encoder, all while holding the shared lock
 * sSync. If a muxer already exists, startRecord instead stops the current recording, so a second
 * start call ends the first. onPostRender, clearAllOnPostRender and setCaptureTexture pass
 * render-thread events on to the current encoder, and stopRecord drops the muxer, encoder and
 * timer.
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

public class RenderTextureRecordService extends RecordService {
    private static final String TAG = "PSR RenderTextureRecordService";

    public RenderTextureRecordService() {
        // Falls back to 2000 ms when no default is configured; the timer below works in whole
        // seconds, so 2000 becomes 2 ticks.
        mDefaultMinDurationMS = DefaultSettings.getInstance().getFreeRecordMinDuration(2000);
    }

    @Override
    public void startRecord(Intent intent) {
        synchronized (sSync) {
            String errMsg = "";
            if (mMuxer == null) {
                // The flag is shared by all services; it speaks of this start only.
                mIsMuxerSuccess = false;
                String videoPath = intent.getStringExtra(EXTRA_VIDEO_FILE_PATH);
                int bitRate = intent.getIntExtra(EXTRA_VIDEO_BIT_RATE, 0);
                int videoWidth = intent.getIntExtra(EXTRA_VIDEO_FORMAT_WIDTH, 0);
                int videoHeight = intent.getIntExtra(EXTRA_VIDEO_FORMAT_HEIGHT, 0);
                // Both audio extras default to 1, so an intent without them never selects the
                // Wwise recorder, which needs 2 for both.
                int audioSource = intent.getIntExtra(EXTRA_AUDIO_SOURCE, 1);
                int audioEngineType = intent.getIntExtra(EXTRA_AUDIO_ENGINE_TYPE, 1);
                // -1 when the intent carries no type extra.
                mType = intent.getIntExtra(EXTRA_VIDEO_TYPE, -1);
                logVideoConfig(bitRate, videoWidth, videoHeight, videoPath);
                try {
                    mMuxer = new MediaMuxerWrapper(videoPath, mMediaMuxerListener);
                    mMediaEncoder = new MediaRenderTextureEncoder(mMuxer, mMediaEncoderListener, videoWidth, videoHeight, bitRate);
                    mMediaEncoder.start("GR-RenderTextureEncoder");
                    AudioRecorder audioRecorder = null;
                    // The Wwise recorder is used only when in-game music is supported and both the
                    // audio source and the engine type are 2. Otherwise the system recorder is
                    // used if user setting KEY_SYSTEM_AUDIO allows it.
                    if (DefaultSettings.getInstance().getSupportMusicInGame()) {
                        if (audioSource == 2 && audioEngineType == 2) {
                            audioRecorder = new WwiseAudioRecorder();
                            LogUtil.i(TAG, "use wwise audio recorder");
                        }
                    }
                    if (UserSettings.getBoolean(UserSettings.KEY_SYSTEM_AUDIO, true) && audioRecorder == null) {
                        audioRecorder = new SystemAudioRecord();
                    }
                    // When the recorder is missing or its init fails, it is stopped and released,
                    // the listener is told of the audio failure, and video recording still goes
                    // ahead.
                    if (audioRecorder != null && audioRecorder.init()) {
                        new MediaAudioEncoder(mMuxer, mMediaEncoderListener, audioRecorder).start("GR-AudioEncoder");
                    } else {
                        if (audioRecorder != null) {
                            audioRecorder.stop();
                            audioRecorder.release();
                        }
                        mMediaEncoderListener.onAudioRecordFail();
                    }

                    // The muxer is prepared and started only after both encoders have been created
                    // with it.
                    mMuxer.prepare();
                    mMuxer.startRecording();
                    mDurationS = 0;
                    mTimer = new Timer();
                    // count elapsed seconds until the minimum record duration is reached
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (sSync) {
                                mDurationS += 1;
                                // Integer division: 2000 ms gives 2, and so does 2500 ms, so the
                                // timer cancels itself after the second tick. The null check
                                // covers a stopRecord that already cleared mTimer.
                                if (mDurationS >= (mDefaultMinDurationMS / 1000) && mTimer != null) {
                                    mTimer.cancel();
                                    mTimer = null;
                                }
                            }
                        }
                    }, 1000L, 1000L);
                    // Set only after every step above succeeds, so any throw leaves it false and
                    // the finally block reports the failure.
                    mIsMuxerSuccess = true;
                } catch (IOException ioe) {
                    errMsg = ioe.getMessage();
                    LogUtil.e(TAG, "startRenderTextureRecord:", ioe);
                } catch (Exception e) {
                    errMsg = e.getMessage();
                    LogUtil.e(TAG, "startRenderTextureRecord:", e);
                } catch (Throwable t) {
                    // Only the message is kept; this case is not logged.
                    errMsg = t.getMessage();
                } finally {
                    // Reports code 1003 with the captured message, then stopRecord releases
                    // whatever was built. Re-entering sSync there works because Java monitors are
                    // reentrant.
                    if (!mIsMuxerSuccess) {
                        if (mSRListener != null) {
                            mSRListener.onRecordResult(1, 1003, errMsg);
                        }
                        stopRecord();
                    }
                }
            } else {
                // A muxer already exists, so this call ends the running recording.
                stopRecord();
            }
        }
    }

    @Override
    public void stopRecord() {
        synchronized (sSync) {
            if (mMuxer != null) {
                mMuxer.stopRecording();
                mMuxer = null;
            }
            if (mMediaEncoder != null) {
                // Only the reference is dropped; the muxer is the one told to stop.
                mMediaEncoder = null;
            }
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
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

    @Override
    public void pauseRecord() {
        synchronized (sSync) {
            if (mMuxer != null) {
                mMuxer.pauseRecording();
            }
        }
    }

    @Override
    public void onPostRender() {
        // A local copy, because this runs without sSync and a concurrent stopRecord could null the
        // field between the check and the call.
        final MediaEncoder encoder = mMediaEncoder;
        if (encoder != null) {
            encoder.onPostRender();
        }
    }

    @Override
    public void clearAllOnPostRender() {
        if (mMediaEncoder != null) {
            mMediaEncoder.clearAllOnPostRender();
        }
    }

    @Override
    public void setCaptureTexture(long textureId, int width, int height) {
        if (mMediaEncoder != null) {
            mMediaEncoder.setCaptureTexture(textureId, width, height);
        }
    }
}
