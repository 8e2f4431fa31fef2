package com.tencent.mm.opensdk.diffdev;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WeChat OpenSDK's QR-code login. WeChat's login server is not here, so auth
 * draws the QR code of the request itself (app id, scope, nonce and time stamp) and hands it to
 * the listeners; no WeChat account is there to scan it, so the login stays open until it is
 * stopped. An empty app id is refused.
 */
public class DiffDevOAuthFactory {
    private static final IDiffDevOAuth instance = new IDiffDevOAuth() {
        private final List<OAuthListener> listeners = new ArrayList<>();
        private final Handler main = new Handler(Looper.getMainLooper());

        @Override
        public boolean auth(String appId, String scope, String nonceStr, String timeStamp, String signature,
                            OAuthListener listener) {
            if (appId == null || appId.isEmpty()) {
                return false;
            }
            final byte[] png;
            try {
                BitMatrix matrix = new QRCodeWriter().encode("wechat-login:" + appId + ":" + scope + ":" + nonceStr + ":"
                        + timeStamp, BarcodeFormat.QR_CODE, 256, 256);
                Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                for (int x = 0; x < 256; x++) {
                    for (int y = 0; y < 256; y++) {
                        bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                png = out.toByteArray();
            } catch (Exception e) {
                return false;
            }
            synchronized (listeners) {
                listeners.add(listener);
            }
            main.post(() -> {
                List<OAuthListener> current;
                synchronized (listeners) {
                    current = new ArrayList<>(listeners);
                }
                for (OAuthListener each : current) {
                    each.onAuthGotQrcode(null, png);
                }
            });
            return true;
        }

        @Override
        public boolean stopAuth() {
            main.removeCallbacksAndMessages(null);
            return true;
        }

        @Override
        public void removeAllListeners() {
            synchronized (listeners) {
                listeners.clear();
            }
        }

        @Override
        public void detach() {
            stopAuth();
            removeAllListeners();
        }
    };

    public static IDiffDevOAuth getDiffDevOAuth() {
        return instance;
    }
}
