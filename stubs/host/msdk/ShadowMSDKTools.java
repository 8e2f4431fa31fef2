package msdk;

import com.syrotro.gcloud.msdk.api.tools.MSDKTools;
import com.syrotro.gcloud.msdk.api.tools.MSDKToolsObserver;
import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.tools.CommonTools;
import com.syrotro.gcloud.msdk.pelronix.core.tools.IT;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the MSDK native tools module: a config map the host fills, the guest id it keeps,
 * the channel read from the APK and the app check through the package manager. No account is signed in, so no channel has an
 * openID; deep links, Prajna pages and reports, and short URLs are recorded, not served.
 */
@Implements(MSDKTools.class)
public class ShadowMSDKTools {
    public static final Map<String, String> config = new ConcurrentHashMap<>();
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public static volatile String guestId = "";
    public static volatile MSDKToolsObserver observer;

    @Implementation
    protected static String getConfig(String key, String defStr) {
        String value = config.get(key);
        return value == null ? defStr : value;
    }

    @Implementation
    protected static String getLoginChannelOpenID(String pfKey) {
        return "";
    }

    @Implementation
    protected static String getConfigChannelID() {
        return IT.getConfigChannelID("", false, MSDKTools.getConfig("MSDK_V2_SIGN_ENABLE", true));
    }

    @Implementation
    protected static String getGuestId() {
        return guestId;
    }

    @Implementation
    protected static void setGuestId(String id) {
        guestId = id;
    }

    @Implementation
    protected static void openDeepLink(String url) {
        calls.add("openDeepLink " + url);
    }

    @Implementation
    protected static boolean isAppInstalled(String identifier) {
        return CommonTools.isAppInstalled(MSDKPlatform.getActivity(), identifier);
    }

    @Implementation
    protected static boolean openPrajnaWebView(String url) {
        calls.add("openPrajnaWebView " + url);
        return false;
    }

    @Implementation
    protected static boolean reportPrajna(String content) {
        calls.add("reportPrajna " + content);
        return false;
    }

    @Implementation
    protected static void setToolsObserver(MSDKToolsObserver toolsObserver) {
        observer = toolsObserver;
    }

    @Implementation
    protected static boolean convertShortUrl(String url, String savePath) {
        calls.add("convertShortUrl " + url);
        return false;
    }
}
