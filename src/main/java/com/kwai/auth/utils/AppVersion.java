/*
 * Parses and compares dotted version strings of up to four numeric parts: major, minor, bugfix and
 * build. The string factory splits on dots, parses each part with a fallback of 0, and passes the
 * numbers to the four-int factory. That factory returns null instead of throwing when any part is
 * negative. compare orders versions field by field from major to build, and equals and hashCode
 * use the same four fields.
 */
package com.kwai.auth.utils;

import android.text.TextUtils;

class AppVersion implements Comparable<AppVersion> {
    private final int major;
    private final int minor;
    private final int bugfix;
    private final int build;

    private AppVersion(final int major, final int minor, final int bugfix, final int build) {
        this.major = major;

        this.minor = minor;

        this.bugfix = bugfix;

        this.build = build;
    }

    /**
     * checkArgument throws on a negative part and the exception is caught here, so callers get
     * null and must check for it.
     */
    public static AppVersion of(int major, int minor, int bugfix, int build) {
        try {
            checkArgument(major >= 0);
            checkArgument(minor >= 0);
            checkArgument(bugfix >= 0);
            checkArgument(build >= 0);
            return new AppVersion(major, minor, bugfix, build);
        }catch (Throwable throwable){
            return null;
        }
    }

    public static AppVersion of(int major, int minor) {
        return AppVersion.of(major, minor, 0, 0);
    }

    public static AppVersion of(String ver) {
        if (TextUtils.isEmpty(ver)) {
            return null;
        }
        // split takes a regex, hence the escaped dot; it drops trailing empty strings, so "7.2."
        // still yields two parts.
        final String[] split = ver.split("\\.");
        if (split.length < 2) {
            return null;
        }
        final int major = safelyParseInt(split[0], 0);
        final int minor = safelyParseInt(split[1], 0);
        final int bugfix = split.length >= 3 //
                ? safelyParseInt(split[2], 0) //
                : 0;
        final int build = split.length >= 4 //
                ? safelyParseInt(split[3], 0) //
                : 0;
        return AppVersion.of(major, minor, bugfix, build);
    }

    /**
     * Fields are compared as numbers, not text: 7.10.0 against 7.9.5 is decided at minor, and the
     * result is positive. Null arguments throw NullPointerException.
     */
    public static int compare(final AppVersion o1, final AppVersion o2) {
        int result;

        if ((result = Integer.compare(o1.major, o2.major)) != 0) {
            return result;
        }

        if ((result = Integer.compare(o1.minor, o2.minor)) != 0) {
            return result;
        }

        if ((result = Integer.compare(o1.bugfix, o2.bugfix)) != 0) {
            return result;
        }

        if ((result = Integer.compare(o1.build, o2.build)) != 0) {
            return result;
        }

        return 0;
    }

    @Override
    public int compareTo(final AppVersion o) {
        return AppVersion.compare(this, o);
    }

    @Override
    public int hashCode() {
        int result = 1;

        result = 31 * result + this.bugfix;

        result = 31 * result + this.build;

        result = 31 * result + this.major;

        result = 31 * result + this.minor;

        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof AppVersion)) {
            return false;
        }
        final AppVersion other = (AppVersion) obj;
        if (this.bugfix != other.bugfix) {
            return false;
        }
        if (this.build != other.build) {
            return false;
        }
        if (this.major != other.major) {
            return false;
        }
        if (this.minor != other.minor) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.major).append('.').append(this.minor).append('.').append(this.bugfix);
        if (this.build > 0) {
            sb.append('.').append(this.build);
        }
        return sb.toString();
    }

    public static void checkArgument(boolean expression) {
        if (expression) return;

        throw new IllegalArgumentException();
    }

    /**
     * Null or empty input gives defaultValue. A non-numeric or out-of-range string such as
     * "99999999999" also gives defaultValue after its stack trace is printed.
     */
    public static int safelyParseInt(final String string, int defaultValue) {
        if (TextUtils.isEmpty(string)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(string);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }
}
