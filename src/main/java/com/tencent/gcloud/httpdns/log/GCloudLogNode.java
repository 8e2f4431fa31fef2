/*
 * Adapts ILogNode calls, which use android.util.Log priorities, to GCloudLog. It maps the priority
 * to a GCloudLog level and shortens the tag on older Android versions. It appends any exception's
 * stack trace to the text. Text longer than 4000 characters is split at newlines and at the length
 * limit, with each piece passed to GCloudLog.println under the same tag and level.
 */
package com.tencent.gcloud.httpdns.log;

import android.os.Build;
import android.util.Log;

import com.tencent.gcloud.httpdns.base.log.ILogNode;

public final class GCloudLogNode implements ILogNode {
    /**
     * Longest piece sent to GCloudLog.println in one call; longer text is split inside log().
     */
    private static final int MAX_LOG_LENGTH = 4000;
    /**
     * Android tag limit, applied only on releases before API level N (24).
     */
    private static final int MAX_TAG_LENGTH = 23;

    @Override
    public void println(int priority, String classTag, String messageFormat, Throwable exception) {
        log(priority, classTag, messageFormat, exception);
    }

    private void log(int priority, String classTag, String messageFormat, Throwable exception) {
        final String tag = getTag(classTag);
        final int level = getPriority(priority);
        if (null == messageFormat) {
            messageFormat = "";
        }
        if (null != exception) {
            messageFormat += "\n" + Log.getStackTraceString(exception);
        }

        // Short text goes out in one call, including the empty string substituted for a null
        // format.
        if (MAX_LOG_LENGTH >= messageFormat.length()) {
            GCloudLog.println(level, tag, messageFormat);
            return;
        }

        final int length = messageFormat.length();
        // Splits at each newline and cuts any longer line into 4000-character pieces; the newline
        // itself is skipped by ++offset. Example: a 9000-character line with no newline yields
        // [0,4000), [4000,8000), [8000,9000), then offset becomes 9001 and the loop ends.
        for (int offset = 0; offset < length; ++offset) {
            int newline = messageFormat.indexOf('\n', offset);
            newline = -1 != newline ? newline : length;
            do {
                int start = offset;
                offset = Math.min(newline, start + MAX_LOG_LENGTH);
                final String msg = messageFormat.substring(start, offset);
                GCloudLog.println(level, tag, msg);
            } while (offset < newline);
        }
    }

    /**
     * VERBOSE folds into debug. ASSERT and any unknown value map to LOG_LEVEL_NONE, which
     * GCloudLog.println drops. No Android priority maps to LOG_LEVEL_EVENT.
     */
    private int getPriority(int priority) {
        switch (priority) {
            case Log.VERBOSE:
            case Log.DEBUG:
                return GCloudLog.LOG_LEVEL_DEBUG;
            case Log.INFO:
                return GCloudLog.LOG_LEVEL_INFO;
            case Log.WARN:
                return GCloudLog.LOG_LEVEL_WARNING;
            case Log.ERROR:
                return GCloudLog.LOG_LEVEL_ERROR;
            default:
                return GCloudLog.LOG_LEVEL_NONE;
        }
    }

    private String getTag(String classTag) {
        if (null == classTag) {
            classTag = "";
        }
        // On API N and later the full tag is kept, whatever its length.
        if (MAX_TAG_LENGTH < classTag.length() && Build.VERSION_CODES.N > Build.VERSION.SDK_INT) {
            return classTag.substring(0, MAX_TAG_LENGTH);
        }
        return classTag;
    }
}
