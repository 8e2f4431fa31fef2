package msdk;

import com.syrotro.gcloud.msdk.api.webview.MSDKWebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the MSDK native URL encoder: it appends the signed-in user's parameters, and no
 * account is signed in here, so the URL stays as it is.
 */
@Implements(MSDKWebView.class)
public class ShadowMSDKWebView {
    @Implementation
    protected static String getEncodeUrl(String url) {
        return url;
    }
}
