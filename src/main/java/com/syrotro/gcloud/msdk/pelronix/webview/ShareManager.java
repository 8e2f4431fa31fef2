package com.syrotro.gcloud.msdk.pelronix.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The share menu of the web views: its channels, the browser share, and the result toast.
 */
public class ShareManager {
    static final String[] CHANNELS = {"WeChat", "Moment", "QQ", "Qzone", "Browser", "Facebook"};

    public static void shareToBrowser(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MSDKLog.e("", "no browser to open " + url);
        }
    }

    /**
     * Tells the player how a share ended: retCode 0 is success, 2 a cancel, others a failure.
     */
    public static void showToast(Context context, int retCode) {
        String text = retCode == 0 ? "Shared" : retCode == 2 ? "Share cancelled" : "Share failed (" + retCode + ")";
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The known channels named in channels (comma-separated), in the menu's order; none for "NONE".
     */
    public static List<ShareAdapter.ItemData> getShareListData(Context context, String channels) {
        List<ShareAdapter.ItemData> list = new ArrayList<>();
        String named = "," + (channels == null ? "" : channels.replace(" ", "")) + ",";
        for (String channel : CHANNELS) {
            if (named.contains("," + channel + ",")) {
                list.add(new ShareAdapter.ItemData(channel));
            }
        }
        return list;
    }
}
