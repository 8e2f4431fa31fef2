package msdk;

import android.net.Uri;

import com.syrotro.gcloud.msdk.api.webview.MSDKWebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the MSDK native URL encoder: it appends the parameters of the signed-in user, which
 * the host keeps in params (none, as no account is signed in).
 */
@Implements(MSDKWebView.class)
public class ShadowMSDKWebView {
    public static final Map<String, String> params = new LinkedHashMap<>();

    @Implementation
    protected static String getEncodeUrl(String url) {
        StringBuilder encoded = new StringBuilder(url);
        for (Map.Entry<String, String> param : params.entrySet()) {
            char last = encoded.charAt(encoded.length() - 1);
            encoded.append(encoded.indexOf("?") < 0 ? "?" : last == '?' || last == '&' ? "" : "&")
                    .append(Uri.encode(param.getKey())).append('=').append(Uri.encode(param.getValue()));
        }
        return encoded.toString();
    }
}
