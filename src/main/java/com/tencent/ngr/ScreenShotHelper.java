/*
 * Detects screenshots by watching the internal and external MediaStore image tables while started.
 * On each change, and only while a listener is set, it queries the newest row by DATE_ADDED. The
 * row is accepted when its path contains a screenshot keyword, it was not handled in the last few
 * seconds, and its DATE_TAKEN is within two seconds of now. An accepted path is remembered, and
 * the listener's onShot is posted to the main thread. start and stop register and unregister the
 * observers behind an atomic flag, and a delayed task clears the remembered paths three seconds
 * after the last accepted shot.
 */
package com.tencent.ngr;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScreenShotHelper {

    public interface OnScreenShotListener {
        void onShot();
    }

    /**
     * Matched as case-insensitive substrings of the full file path; for example,
     * ".../Screenshots/Screenshot_1.png" matches "screenshot".
     */
    private static final String[] KEYWORDS = {
            //自带截屏
            "screenshot", "screen_shot", "screen-shot", "screen shot",//英文Screenshot
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap",
            //第三方截屏
            "snap", "截屏"//快速截屏 && 同时兼容中文手机

    };
    /**
     * processData reads these columns back by name.
     */
    private static final String[] MEDIA_PROJECTIONS = new String[]{
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.DATE_ADDED,
    };

    private static ScreenShotHelper instance;

    /**
     * start, stop and the listener all act on this single lazily created instance.
     */
    public static ScreenShotHelper getInstance() {
        if (instance == null) {
            instance = new ScreenShotHelper();
        }
        return instance;
    }

    // 添加截屏回调
    public void setScreenShotListener(OnScreenShotListener listener) {
        if (listener != null) {
            Log.i("ScreenShotHelper", "addScreenShotListener!");
        } else {
            Log.i("ScreenShotHelper", "removeScreenShotListener!");
        }
        // The listener is checked on every change. While it is null, changes are ignored even
        // though the observers stay registered.
        this.listener = listener;
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * A second start while running does nothing. notifyForDescendants is true, so changes to
     * individual image URIs under each table also fire.
     */
    public void start(Context context) {
        if (running.get()) return;
        running.set(true);
        mResolver = context.getApplicationContext().getContentResolver();
        mResolver.registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, mInternalObserver);
        mResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mExternalObserver);
    }

    /**
     * Does nothing unless start ran first, which is also where mResolver gets set.
     */
    public void stop() {
        if (!running.get()) return;
        running.set(false);
        mResolver.unregisterContentObserver(mInternalObserver);
        mResolver.unregisterContentObserver(mExternalObserver);
    }

    /**
     * With a null handler, onChange arrives on a binder thread, so processData runs off the main
     * thread and the listener is reached through mHandler.
     */
    private final ContentObserver mInternalObserver = new MediaContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, null);
    private final ContentObserver mExternalObserver = new MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);

    private ContentResolver mResolver;
    /**
     * Guarded by the instance monitor, which both processData and the cleanup task hold.
     */
    private ArrayList<String> mLastHandledData = new ArrayList<>();
    private OnScreenShotListener listener;
    private final AtomicBoolean running = new AtomicBoolean(false);

    private final Runnable mCleanHandleDataTask = new Runnable() {
        @Override
        public void run() {
            synchronized (ScreenShotHelper.this) {
                mLastHandledData.clear();
            }
            Log.i("ScreenShotHelper", "mLastHandledData clear!");
        }
    };

    /**
     * Reads listener when it runs, so clearing the listener after posting suppresses the call.
     */
    private final Runnable shotCallBack = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                Log.i("ScreenShotHelper", "OnScreenShotListener onShot!");
                listener.onShot();
            }
        }
    };

    private Cursor tryGetCursor(Uri contentUri) {
        // From API 30, sorting and the one-row limit go through a Bundle; older levels append
        // "limit 1" to the sort string. Either way at most the newest row comes back.
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            Bundle queryArgs = new Bundle();
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{
                    MediaStore.Files.FileColumns.DATE_ADDED
            });
            queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
            queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
            queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, 0);
            Log.i("ScreenShotHelper", "tryGetCursor queryArgs!");
            return mResolver.query(contentUri, MEDIA_PROJECTIONS, queryArgs, null);
        } else {
            Log.w("ScreenShotHelper", "tryGetCursor default!");
            return mResolver.query(contentUri, MEDIA_PROJECTIONS, null, null,
                    MediaStore.Files.FileColumns.DATE_ADDED + " desc limit 1");
        }
    }

    private boolean isScreenShotString(String path) {
        String pathLowcase = path.toLowerCase();
        for (String keyWork : KEYWORDS) {
            if (pathLowcase.contains(keyWork.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private static final long HANDLE_DATA_CLEAN_DELAY = 3 * 1000;
    private static final long DATE_TAKEN_MAX_GAP = 2 * 1000;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Checks run from cheapest to costliest: path keyword, then a duplicate path, then the time
     * taken.
     */
    private synchronized void processData(Cursor cursor) {
        if (!cursor.moveToFirst()) {
            Log.w("ScreenShotHelper", "processData moveToFirst failed!!");
            return;
        }
        int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        int dateTakenIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
        int dateAddIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED);

        String data = cursor.getString(dataIndex);
        if (!isScreenShotString(data)) {
            Log.i("ScreenShotHelper", "processData data is not screenshot string");
            return;
        }
        if (mLastHandledData.contains(data)) {
            Log.i("ScreenShotHelper", "processData data already handled.");
            return;
        }

        // DATE_TAKEN is in milliseconds, like currentTimeMillis. A shot taken 1500 ms ago passes,
        // one taken 2500 ms ago is rejected, and abs also tolerates a clock slightly behind.
        long dateTaken = cursor.getLong(dateTakenIndex);
        long dateAdd = cursor.getLong(dateAddIndex);

        long current = System.currentTimeMillis();
        if (Math.abs(current - dateTaken) > DATE_TAKEN_MAX_GAP) {
            Log.w("ScreenShotHelper", "processData dateTaken pass too long.");
            return;
        }

        // The path is recorded before posting, so that the other table's observer firing for the
        // same file is skipped.
        mLastHandledData.add(data);
        mHandler.post(shotCallBack);

        // Rescheduling restarts the 3-second window with each accepted shot, so the list is
        // cleared only after a quiet period.
        mHandler.removeCallbacks(mCleanHandleDataTask);
        mHandler.postDelayed(mCleanHandleDataTask, HANDLE_DATA_CLEAN_DELAY);
        Log.w("ScreenShotHelper", "processData done.");
    }

    /**
     * Query and processing failures are logged and swallowed, and the cursor is closed in either
     * case.
     */
    private void handleMediaContentChange(Uri contentUri) {
        Log.w("ScreenShotHelper", "handleMediaContentChange!");
        Cursor cursor = null;
        try {
            cursor = tryGetCursor(contentUri);
        } catch (Exception e) {
            Log.e("ScreenShotHelper", "handleMediaContentChange try get cursor failed!");
            e.printStackTrace();
        }
        if (cursor == null) {
            Log.e("ScreenShotHelper", "handleMediaContentChange cursor is null!");
            return;
        }
        try {
            processData(cursor);
        } catch (Exception e) {
            Log.e("ScreenShotHelper", "processData failed!");
            e.printStackTrace();
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * There is one observer per image table, and each remembers which URI to query.
     */
    private class MediaContentObserver extends ContentObserver {

        private final Uri mContentUri;

        MediaContentObserver(Uri contentUri, Handler handler) {
            super(handler);
            mContentUri = contentUri;
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.i("ScreenShotHelper", "onChange!");
            super.onChange(selfChange);
            // Without a listener, no query is made.
            if (listener != null) {
                handleMediaContentChange(mContentUri);
            }
        }
    }
}
