package tdm;

import android.app.Application;

import com.minomex.callback.TDMBridgeCallback;
import com.minomex.qimei.TDMQimei;
import com.minomex.tdm.ITDataMasterCallback;
import com.minomex.tdm.MinoMex;
import com.minomex.tdm.bridge.COSFileUploadObserver;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the engine's and the TDM library's part for TDM: inits Qimei with -DappId (default
 * tdm-example) and gets both ids, initializes MinoMex and reads its device info, reports an event
 * and a binary from source -Dsrc (default 2003), then observes a COS upload of -Dfile (default
 * log.zip) that the library finishes, printing each callback.
 */
@RunWith(RobolectricTestRunner.class)
public class TdmHost {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(TdmHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int src = Integer.parseInt(System.getProperty("src", "2003"));
        String file = System.getProperty("file", "log.zip");
        TDMBridgeCallback bridge = (key, code, value) -> System.out.println("OnResult(" + key + ", " + code + ", " + value + ")");

        Map<String, Object> configs = new HashMap<>();
        configs.put(TDMQimei.AppID, System.getProperty("appId", "tdm-example"));
        configs.put(TDMQimei.AppVersion, "1.0");
        // Robolectric's clock starts at 1970; TDMQimei wants a minute since its last request (none: 0).
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        TDMQimei.GetInstance().Init(configs).GetQimei(app, bridge);
        TDMQimei.GetInstance().GetQimei36(app, bridge);
        System.out.println("Qimei SDK version " + TDMQimei.GetInstance().GetQimeiVersion());

        MinoMex tdm = MinoMex.getInstance();
        tdm.initialize();
        System.out.println("TDM uid " + tdm.getTDMUID());
        for (String key : new String[]{"AndroidID", "DeviceID", "MacAddr", "Model"}) {
            System.out.println(key + ": status " + tdm.getStringDeviceInfo(key).status + ", " + tdm.getStringDeviceInfo(key).value);
        }
        System.out.println("TotalSpace: " + tdm.getLongDeviceInfo("TotalSpace").value);

        Map<String, String> event = new HashMap<>();
        event.put("log", "hello");
        tdm.reportEvent(src, "log", event);
        tdm.reportBinary(src, "bin", "binary data".getBytes("UTF-8"), 11);
        System.out.println("TDM library received " + ShadowMinoMex.reports);

        CountDownLatch done = new CountDownLatch(1);
        ITDataMasterCallback observer = (srcID, eventName, fileName, result) -> {
            System.out.println("OnFileNotify(" + srcID + ", " + eventName + ", " + fileName + ", " + result + ")");
            done.countDown();
        };
        COSFileUploadObserver.getInstance().Add(src, "upload", file, observer);
        ShadowCOSFileUploadObserver.finishUpload(src, "upload", file, 0);
        System.out.println("upload result notified: " + done.await(10, TimeUnit.SECONDS));
        System.out.println("notifying it again returns " + COSFileUploadObserver.getInstance().NotifyUploadResult(src, "upload", file, 0));
    }
}
