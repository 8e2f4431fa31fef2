package com.tencent.gcloud.gpm.matrix.backtrace;

import android.content.Context;

/**
 * Stand-in for the settings side of the native stack unwinder (libApmBacktrace, loaded just before
 * it) that jank stack traces use: it keeps the committed mode for the native side.
 */
public class Backtrace {
    /**
     * Unwinding modes, indexed by the cloud-control jstMode: frame pointers (the default), the
     * quicken unwind tables, or DWARF.
     */
    public enum Mode {
        Fp, Quicken, Dwarf
    }

    private static final Backtrace sInstance = new Backtrace();
    private volatile Mode mMode = null;

    public static Backtrace instance() {
        return sInstance;
    }

    public Configuration configure(Context context) {
        return new Configuration(context);
    }

    public class Configuration {
        private Mode mConfigMode = Mode.Fp;

        Configuration(Context context) {
        }

        public Configuration setBacktraceMode(Mode mode) {
            mConfigMode = mode;
            return this;
        }

        public void commit() {
            mMode = mConfigMode;
        }
    }
}
