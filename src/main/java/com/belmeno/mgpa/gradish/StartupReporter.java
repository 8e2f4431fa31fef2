/*
 * Runs a one-off startup report on a single background thread: it reads id-keyed blocks from the
 * installed APK and, unless a skip block is present, sends the hash blocks it finds with device,
 * app and id fields as a beacon event. startReport installs a debug logger bridge and queues a
 * ReportTask. The volatile reported flag is set only after reportLocalData returns without
 * throwing, so later calls in the same process do nothing. A failed send is retried on channel 2,
 * then on channel 1 after a one-second pause.
 */
package com.belmeno.mgpa.gradish;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.belmeno.mgpa.report.Reporter;
import com.belmeno.mgpa.report.entity.BeaconEvent;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.DateUtil;
import com.belmeno.mgpa.toolkit.util.DeviceUtil;
import com.belmeno.mgpa.toolkit.util.EngineUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.SharedPrefUtil;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StartupReporter {

    private static final String TAG = SdkConstants.TAG + "_DEV";
    /**
     * Volatile because the executor thread writes it while caller threads read it in startReport
     * and isReported.
     */
    private static volatile boolean reported = false;
    /**
     * One worker runs queued tasks in order, so a second task queued before the first finishes
     * sees the flag the first one set.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();


    /**
     * Returns null when the info is missing or any Throwable is raised, and the caller then skips
     * the report.
     */
    private static String getSourceDir(final Context context) {
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            if (applicationInfo == null) {
                return null;
            }
            return applicationInfo.sourceDir;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Adds the common fields to the caller's map in place. It starts the Reporter only when
     * needed. The results of the retry sends are ignored.
     */
    private static void sendReport(HashMap<String, String> info) {
        info.put("event_time", DateUtil.getCurrentTime(DateUtil.DatePattern.PATTERN2.getFormat()));
        info.put("report_time", DateUtil.getCurrentTimeStampMillis());
        info.put("version_code", String.valueOf(412));
        info.put("version_name", "4.0.9.12");
        info.put("vmp_number", VmpHelper.getVmpNumber());
        info.put("uuid", generateUuid());
        info.put("open_id", SharedPrefUtil.getUserId());
        info.put("uid", String.valueOf(IdProvider.getUid()));
        info.put("xid", String.valueOf(IdProvider.getXid()));
        info.put("oaid", OaidHelper.getOaid());
        info.put("manufacturer", DeviceUtil.getProductManufacture());
        info.put("model", DeviceUtil.getProductModel());
        info.put("plat_type", "Android");
        info.put("sdk_tag", EngineUtil.getGameEngineType().getTag());
        info.put("install_sign", SignUtil.getInstallSign());
        info.put("main_version", AppUtil.getAPPVersionName());
        info.put("sub_version", String.valueOf(AppUtil.getAPPVersionCode()));
        info.put("bundle_id", AppUtil.getGamePackageName());
        info.put("os_version", Build.VERSION.RELEASE);
        if (!Reporter.hadInit()) {
            initReporter();
        }
        // on failure, retry through the second channel, then once more through the first
        if (!Reporter.reportSync(BeaconEvent.VMP_WM_REPORT, info, 1)) {
            Reporter.reportSync(BeaconEvent.VMP_WM_REPORT, info, 2);
            // The pause blocks only the worker thread, which delays any later queued task.
            SystemClock.sleep(1000);
            Reporter.reportSync(BeaconEvent.VMP_WM_REPORT, info, 1);
        }
    }

    public static boolean isReported() {
        return reported;
    }

    /**
     * Yields 32 hex characters: the 36-character form minus its four dashes. A new value is made
     * for each send.
     */
    private static String generateUuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void initReporter() {
        Reporter.init(ContextHolder.getContext(), false, "com.minomex.tdm.MinoMex");
        VmpHelper.init();
    }

    private static void reportLocalData() {
        String apkPath = getSourceDir(AppUtil.getAppContext());
        if (apkPath == null) {
            return;
        }
        // an entry under this id in the installed APK means nothing has to be reported
        if (!TextUtils.isEmpty(FileHashUtil.readApkBlock(new File(apkPath), 1903261812))) {
            LogUtil.debug("fy no need to report!");
            return;
        }
        // Each read opens the APK again from the same path.
        String hashV1 = FileHashUtil.readApkBlock(new File(apkPath), 1868786530);
        String hashV2 = FileHashUtil.readApkBlock(new File(apkPath), -2012129793);

        // One hash block is enough for a send.
        if (TextUtils.isEmpty(hashV1) && TextUtils.isEmpty(hashV2)) {
            LogUtil.debug("no data is found to report!");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        // A null block result is sent as the text "null", not left out of the map.
        params.put("hash", String.valueOf(hashV1));
        params.put("hash_b", String.valueOf(hashV2));
        sendReport(params);
    }

    /**
     * This early check is not atomic, so ReportTask checks the flag again.
     */
    public static void startReport() {
        if (reported) {
            LogUtil.debug("this startup has already reported data!");
            return;
        }
        // Replaces the logger on each call that gets past the flag check.
        LogBridge.setLogger(new DebugLogger() {
            @Override
            public void debug(String text) {
                LogUtil.d(TAG, text);
            }
        });
        if (executor != null) {
            executor.execute(new ReportTask());
        }
    }


    private static class ReportTask implements Runnable {

        public ReportTask() {
            super();
        }

        @Override
        public void run() {
            // Several tasks may be queued before the first one finishes, so the flag is checked
            // again here.
            if (reported) {
                LogUtil.debug("this startup has already reported data!");
                return;
            }
            try {
                reportLocalData();
                // Also set when nothing was sent because of the skip block or missing hashes. A
                // Throwable leaves the flag false, so a later startReport tries again.
                reported = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

}
