/*
 * Connects native game code to a QR library for scanning and encoding. For scanning, scanQRCode
 * launches MoeScanActivity with a scene name and optional JSON parameters;
 * handleGameActivityResult then takes the matching result and passes the url and scene name to
 * native notifyQRScanResult. For encoding, encodeUrlToQRCode reads size, edge width and main color
 * from optional JSON, falls back to defaults, and asks ColorfulQRCodeTool to render. Its callback
 * pads the bitmap with a white border, compresses it to PNG bytes and sends them through
 * notifyQREncodeInfo, or sends an empty array with the library's error code.
 */
package com.tencent.ngr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import com.tencent.moe.qrcode.QRCodeLoggerTool;
import com.tencent.moe.qrcode.color.ColorfulQRCodeTool;
import com.tencent.moe.qrcode.scan.MoeScanActivity;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.json.JSONObject;

public class QRCodeHelper {

    public static final String TAG = "QRCodeHelper";

    /**
     * Width and height in pixels, used when either requested dimension is missing or not positive.
     */
    private static final int DEFAULT_QRCODE_SIZE = 400;
    /**
     * White padding in pixels added on every side when the caller gives no edgeWidth.
     */
    private static final int DEFAULT_QRCODE_WHITE_EDGE = 10;

    //扫描
    private static final int REQUEST_CODE_SCAN_CODE = 10066;

    public static native int notifyQREncodeInfo(String url, int errorCode, byte[] bitmapData);

    public static native int notifyQRScanResult(String url, String sceneName);

    /**
     * Must be fed from the activity's onActivityResult. Only RESULT_OK results with the scan code
     * are forwarded, and only when at least one of url or sceneName is non-empty, so the other may
     * reach native as null.
     */
    public static void handleGameActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_SCAN_CODE && resultCode == Activity.RESULT_OK) {
            QRCodeLoggerTool.e(TAG, "handleGameActivityResult -- " + intent);
            if (intent != null) {
                String url = intent.getStringExtra("url");
                String sceneName = intent.getStringExtra("sceneName");
                if (!TextUtils.isEmpty(sceneName) || !TextUtils.isEmpty(url)) {
                    notifyQRScanResult(url, sceneName);
                }
            }
        }
    }

    /**
     * @param scanParam 扫描参数
     */
    public static void scanQRCode(String sceneName, Context context, JSONObject scanParam) {
        QRCodeLoggerTool.i(TAG, "launchScanActivity - " + context);
        Intent intent = new Intent(context, MoeScanActivity.class);
        // A non-activity context cannot start for a result. It needs NEW_TASK to launch at all,
        // and its scan result never comes back through handleGameActivityResult.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("sceneName", sceneName);
        // The JSON is passed as its string form under "scanParam".
        if (scanParam != null) intent.putExtra("scanParam", scanParam.toString());
       if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE_SCAN_CODE);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * @param encodeParam 可编码宽、高，副主色等
     */
    public static void encodeUrlToQRCode(Context context, String content, JSONObject encodeParam) {
        int width = 0;
        int height = 0;
        int edgeWidth = DEFAULT_QRCODE_WHITE_EDGE;
        boolean useOldApi = false;
        String mainColor = "";
        if (encodeParam != null) {
            // optInt gives 0 for a missing key. For example, width 300 with no height fails the
            // check below, and both become 400.
            width = encodeParam.optInt("width");
            height = encodeParam.optInt("height");
            // Defaults to 10 when absent; zero or a negative value later skips padding.
            edgeWidth = encodeParam.optInt("edgeWidth", DEFAULT_QRCODE_WHITE_EDGE);
            useOldApi = encodeParam.optBoolean("useOldApi", false);
            mainColor = encodeParam.optString("mainColor");
        }
        if (width <= 0 || height <= 0) {
            width = DEFAULT_QRCODE_SIZE;
            height = DEFAULT_QRCODE_SIZE;
        }

        // The result is delivered asynchronously through the callback, never by a return value.
        encodeQRCodeNewZxing(context, content, width, height, edgeWidth, mainColor);
    }

    private static void encodeQRCodeNewZxing(Context context, String content, int width, int height, int edgeWidth, String mainColor) {
        final long startTime = System.currentTimeMillis();
        QRCodeLoggerTool.i(TAG, "encodeQRCodeNewZxing BEGIN---");
        ColorfulQRCodeTool.INSTANCE.encodeQRCode(context, content, width, height, edgeWidth, mainColor, new ColorfulQRCodeTool.QREncodeCallback() {
            @Override
            public void encodeResult(int errorCode, Bitmap qrCodeBitmap) {
                if (errorCode == 0 && qrCodeBitmap != null) {
                    // On success addEdgeToQrCode recycles qrCodeBitmap, so only finalBitmap may be
                    // used after this.
                    Bitmap finalBitmap = addEdgeToQrCode(qrCodeBitmap, edgeWidth);
                    byte[] finalBytes = convertBitmapToByteArray(finalBitmap);
                    QRCodeLoggerTool.i(TAG, "encodeQRCodeNewZxing result, costTime= " + (System.currentTimeMillis() - startTime) + ", finalBytes= " + (finalBytes != null ? finalBytes.length : 0));
                    // Reports code 0 even if compression failed and finalBytes is empty.
                    notifyQREncodeInfo(content, 0, finalBytes);
                    try {
                        // Native already holds the byte copy, so the padded bitmap is released
                        // here.
                        finalBitmap.recycle();
                    } catch (Exception e) {
                        QRCodeLoggerTool.e(TAG, "encodeQRCodeNewZxing exception ", e);
                    } catch (Error error) {
                        QRCodeLoggerTool.e(TAG, "encodeQRCodeNewZxing error ", error);
                    }
                } else {
                    QRCodeLoggerTool.e(TAG, "encodeQRCodeNewZxing result, errorCode= " + errorCode + ", colorBitmap= " + qrCodeBitmap);
                    // An empty array rather than null, so native always receives an array.
                    notifyQREncodeInfo(content, errorCode, new byte[0]);
                }
            }
        });

    }

    /**
     * 给二维码图片加边距，默认的白边太小，二维码在图片中占的比例太大
     */
    private static Bitmap addEdgeToQrCode(Bitmap originBitmap, int edge) {
        if (edge <= 0) { return originBitmap; }
        try {
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            //加了白边后的图片宽高
            int newWidth = originBitmap.getWidth() + edge * 2;
            int newHeight = originBitmap.getHeight() + edge * 2;
            Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight, originBitmap.getConfig());
            Canvas gc = new Canvas(newBitmap);
            //默认白色背景
            gc.drawRect(0, 0, newWidth, newHeight, paint);
            //设置二维码的起始坐标
            gc.drawBitmap(originBitmap, edge, edge, paint);
            originBitmap.recycle();
            return newBitmap;
        } catch (Exception e) {
            QRCodeLoggerTool.e(TAG, "addEdgeToQrCode exception", e);
        } catch (Error error) {
            QRCodeLoggerTool.e(TAG, "addEdgeToQrCode Error", error);
        }
        return originBitmap;
    }

    /**
     * Encodes as PNG into a stream sized for 4 bytes per pixel (420x420 gives 705,600). PNG is
     * lossless, so the quality value of 100 does not matter. Any failure yields an empty array.
     */
    public static byte[] convertBitmapToByteArray(Bitmap bitmap) {
        byte[] rets = new byte[0];
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream(bitmap.getWidth() * bitmap.getHeight() * 4);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            rets = baos.toByteArray();
        } catch (Exception e) {
            QRCodeLoggerTool.e(TAG, "convertBitmapToByteArray exception", e);
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception e) {
                    QRCodeLoggerTool.e(TAG, "convertBitmapToByteArray close exception", e);
                }
            }
        }
        return rets;
    }

    /**
     * Copies the raw pixels in the bitmap's own memory layout instead of an encoded image, and
     * returns an empty array on failure.
     */
    private static byte[] convertBitmapToByteArrayBackUp(Bitmap bitmap) {
        try {
            ByteBuffer buffer = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * 4);
            bitmap.copyPixelsToBuffer(buffer);
            return buffer.array();
        } catch (Exception e) {
            QRCodeLoggerTool.e(TAG, "convertBitmapToByteArrayBackUp exception", e);
        }
        return new byte[0];
    }
}
