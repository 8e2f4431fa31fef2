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
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }
}
