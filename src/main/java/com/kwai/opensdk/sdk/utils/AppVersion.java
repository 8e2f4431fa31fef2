/*
 * Parses and compares dotted versions of up to four numbers: major.minor.bugfix.build. The string
 * factory splits on dots and parses each part, using 0 when a part is not a number. It then hands
 * the numbers to the four-int factory, which returns null instead of throwing when any part is
 * negative. Ordering compares major first and goes down to build.
 */
package com.kwai.opensdk.sdk.utils;

import android.text.TextUtils;

class AppVersion implements Comparable<AppVersion> {
    private final int build;
    private final int bugfix;
    private final int major;
    private final int minor;

    private AppVersion(int major, int minor, int bugfix, int build) {
        this.major = major;
        this.minor = minor;
        this.bugfix = bugfix;
        this.build = build;
    }

    public static AppVersion of(int major, int minor, int bugfix, int build) {
        try {
            boolean buildValid = true;
            checkArgument(major >= 0);
            checkArgument(minor >= 0);
            checkArgument(bugfix >= 0);
            if (build < 0) {
                buildValid = false;
            }
            checkArgument(buildValid);
            return new AppVersion(major, minor, bugfix, build);
        } catch (Throwable th) {
            // Catches the IllegalArgumentException from checkArgument, so an invalid part yields
            // null rather than an exception.
            return null;
        }
    }

    public static AppVersion of(int major, int minor) {
        return of(major, minor, 0, 0);
    }

    public static AppVersion of(String ver) {
        if (TextUtils.isEmpty(ver)) {
            return null;
        }
        String[] list = ver.split("\\.");
        if (list.length < 2) {
            return null;
        }
        // A part that cannot be parsed falls back to 0, so "2.x" becomes 2.0.0.0. Parts after the
        // fourth are ignored.
        return of(safelyParseInt(list[0], 0), safelyParseInt(list[1], 0), list.length >= 3 ? safelyParseInt(list[2], 0) : 0, list.length >= 4 ? safelyParseInt(list[3], 0) : 0);
    }

    /**
     * Neither argument may be null, because its fields are read directly. For example, 1.2.9
     * versus 1.3.0 first differs at minor, so the result is negative.
     */
    public static int compare(AppVersion o1, AppVersion o2) {
        int result = Integer.compare(o1.major, o2.major);
        if (result != 0) {
            return result;
        }
        int result2 = Integer.compare(o1.minor, o2.minor);
        if (result2 != 0) {
            return result2;
        }
        int result3 = Integer.compare(o1.bugfix, o2.bugfix);
        if (result3 != 0) {
            return result3;
        }
        int result4 = Integer.compare(o1.build, o2.build);
        if (result4 != 0) {
            return result4;
        }
        return 0;
    }

    @Override
    public int compareTo(AppVersion o) {
        return compare(this, o);
    }

    @Override
    public int hashCode() {
        return (((((((1 * 31) + this.bugfix) * 31) + this.build) * 31) + this.major) * 31) + this.minor;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof AppVersion)) {
            return false;
        }
        AppVersion other = (AppVersion) obj;
        if (this.bugfix != other.bugfix || this.build != other.build || this.major != other.major || this.minor != other.minor) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.major);
        sb.append('.');
        sb.append(this.minor);
        sb.append('.');
        sb.append(this.bugfix);
        if (this.build > 0) {
            sb.append('.');
            sb.append(this.build);
        }
        return sb.toString();
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static int safelyParseInt(String string, int defaultValue) {
        if (TextUtils.isEmpty(string)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(string);
        } catch (NumberFormatException e) {
            // Parse failures are printed to standard error and replaced by the default.
            e.printStackTrace();
            return defaultValue;
        }
    }
}
