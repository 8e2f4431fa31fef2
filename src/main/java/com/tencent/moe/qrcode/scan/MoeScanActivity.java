/*
 * Hosts a camera scanner and returns the first decoded text to the caller as RESULT_OK, with
 * EXTRA_KEY_URL holding the content and EXTRA_KEY_SCENENAME echoing the scene name. It closes
 * itself shortly after a result. onCreate first reads an optional JSON config from the launching
 * intent into fields, and initUI then reads those fields. Because of that, parsing must stay ahead
 * of initUI. Results reach the shared handleScanResult from three paths: the live camera callback,
 * an image picked from the gallery and decoded on FileDecodeQueue, and a configured self-code URL
 * that skips scanning. Camera and storage permissions are requested on demand, and request codes
 * route their answers back to onRequestPermissionsResult and onActivityResult.
 */
package com.tencent.moe.qrcode.scan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.moe.qrcode.QRCodeLoggerTool;
import com.tencent.moe.qrcode.R;
import com.tencent.qbar.QBar;
import com.tencent.scanlib.ScanUtil;
import com.tencent.scanlib.camera.ScanCamera;
import com.tencent.scanlib.decoder.FileDecodeQueue;
import com.tencent.scanlib.ui.ScanCodeView;

import java.net.URLDecoder;
import java.util.List;

import org.json.JSONObject;

/**
 * APP扫描入口Activity，可参考样式及功能
 * 包含：闪光灯、打开相册、我的二维码入口（可选）、扫描动画、震动
 */
public class MoeScanActivity extends Activity {
    private final static String TAG = "QRCodeHelper_Scan";

    /**
     * Request codes keep the two permission answers apart in onRequestPermissionsResult and
     * identify the gallery picker in onActivityResult, so the three values must stay distinct.
     */
    private final static int REQUEST_CODE_CAMERA = 1001;
    private final static int REQUEST_CODE_ALBUM_PERMISSION = 1002;
    private final static int REQUEST_CODE_ALBUM_PICKER = 1003;

    /**
     * Both durations are in milliseconds: the vibration length, and the wait before finishing so
     * the success tip stays visible.
     */
    private final static int VIBRATE_DURATION = 100;
    private final static int DELAY_CLOSE_DURATION = 200;

    /**
     * Replaced by getStringExtra in onCreate, so it becomes null when the launching intent lacks
     * the extra; it is copied unchanged into the result intent.
     */
    private String sceneName = "";
    private String bottomTipsTxt = "";
    /**
     * Parsed launch JSON; stays null when the extra is empty or not valid JSON, in which case
     * every option below keeps its default.
     */
    private JSONObject scanParam = null;

    private boolean hideGalleryIcon    = false;
    /**
     * A non-empty value shows the self-code entry, and tapping it returns this string as the scan
     * result without any camera decode.
     */
    private String  personalCodeCallbackUrl = "";
    // 相册权限申请方式：0表示先展示定制化提示UI再申请，2表示先弹出确认对话框，其他值直接使用系统权限弹窗。
    private int    requestPermissionType     = 0;
    /**
     * URL-decoded in onCreate; when empty, onClickGalleryPick falls back to the default
     * gallery-permission string resource.
     */
    private String galleyPermissionTipsTxt = "";

    private ScanCodeView scanView;
    private View         successTipsView;
    private View         flashContainer;
    private ImageView    flashIconView;
    private TextView     flashTextView;

    /**
     * Shown only for requestPermissionType 0 while the system permission dialog is up, and hidden
     * again on every permission answer.
     */
    private View     permissionTipsContainer;
    private TextView permissionTipsTxtView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sceneName = getIntent().getStringExtra(EXTRA_KEY_SCENENAME);
        String jsonStr = getIntent().getStringExtra(EXTRA_KEY_PARAM);

        // Options are read in order inside one try, so a failure part way through (for example a
        // malformed percent escape in bottomTipsTxt) leaves later options at their defaults while
        // earlier ones keep their parsed values.
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                scanParam = new JSONObject(jsonStr);
                hideGalleryIcon = scanParam.optBoolean("hideGalleryIcon", false);
                personalCodeCallbackUrl = scanParam.optString("personalCodeCallbackUrl", "");
                bottomTipsTxt = scanParam.optString("bottomTipsTxt", "");
                if (!TextUtils.isEmpty(bottomTipsTxt)) {
                    // URLDecoder also maps '+' to a space, so a value of "Scan+here%21" becomes
                    // "Scan here!".
                    bottomTipsTxt = URLDecoder.decode(bottomTipsTxt, "UTF-8");
                }
                requestPermissionType = scanParam.optInt("requestPermissionType", 0);
                galleyPermissionTipsTxt = scanParam.optString("galleyPermissionTipsTxt", "");
                if (!TextUtils.isEmpty(galleyPermissionTipsTxt)) {
                    galleyPermissionTipsTxt = URLDecoder.decode(galleyPermissionTipsTxt, "UTF-8");
                }
            } catch (Exception e) {
                QRCodeLoggerTool.e(TAG, "onCreate json error" + jsonStr, e);
            }
        }

        QRCodeLoggerTool.i(TAG, "onCreate --- " + sceneName);

        // The permission request is asynchronous, so if it is granted the answer arrives after
        // scanView is assigned, and the grant branch then resumes the scan view to start the
        // camera.
        checkPermission();

        setContentView(R.layout.activity_scan);
        // initUI must follow setContentView (it looks up views) and the config parsing (it reads
        // bottomTipsTxt, hideGalleryIcon and personalCodeCallbackUrl).
        initUI();

        scanView = (ScanCodeView) findViewById(R.id.qrcode_scan_view);
        scanView.setScanCallBack(new ScanCodeView.ScanCallBack() {
            @Override
            public void onScanSuccess(Bundle bundle) {
                // The scan view reports decoded text under "result_content"; a missing bundle or
                // empty text is ignored, and no result is returned.
                if (bundle != null) {
                    String content = bundle.getString("result_content", "");
                    QRCodeLoggerTool.e(TAG, "onScanSuccess ---" + content);
                    if (!TextUtils.isEmpty(content)) {
                        handleScanResult(content, false);
                    }
                }
            }
        });
        scanView.onCreate();

        overridePendingTransition(-1, -1);
    }

    /**
     * fakeResult is true only for the self-code path: there is no vibration and no success tip,
     * and the close delay drops from 200 ms to 10 ms. The result is set before the delayed close
     * so that finish() delivers it to the caller.
     */
    private void handleScanResult(String content, boolean fakeResult) {
        int finalDelayCloseDuration = DELAY_CLOSE_DURATION;
        if (!fakeResult) {
            playVibrate(VIBRATE_DURATION);
            successTipsView.setVisibility(View.VISIBLE);
        } else {
            finalDelayCloseDuration = 10;
        }
        // Scanning is halted before the delay, so the view is idle while the success tip shows
        // during the 200 ms wait.
        scanView.setShowScanline(false);
        scanView.onStop();
        Intent data = new Intent();
        data.putExtra(EXTRA_KEY_SCENENAME, sceneName);
        data.putExtra(EXTRA_KEY_URL, content);
        setResult(Activity.RESULT_OK, data);

        scanView.postDelayed(new Runnable() {
            @Override
            public void run() {
                QRCodeLoggerTool.i(TAG, "onScanSuccess --- closeSelf");
                closeSelf();
            }
        }, finalDelayCloseDuration);
    }

    /**
     * Binds views, applies the parsed options and wires the click handlers; all the optional
     * entries depend on fields filled in onCreate.
     */
    private void initUI() {
        successTipsView = findViewById(R.id.qrcode_success_tips);

        flashContainer = findViewById(R.id.qrcode_flash_container);
        flashIconView = (ImageView) findViewById(R.id.qrcode_flash_icon);
        flashTextView = (TextView) findViewById(R.id.qrcode_flash_txt);

        permissionTipsContainer = findViewById(R.id.qrcode_permission_tips_container);
        permissionTipsTxtView = (TextView) findViewById(R.id.qrcode_permission_tips_txt);
        TextView permissionTipsTitle = (TextView) findViewById(R.id.qrcode_permission_tips_title);
        // FILL_AND_STROKE strokes the glyph outlines as well as filling them, which gives the
        // title a bolder look.
        permissionTipsTitle.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);

        TextView bottomTipsTxtView = (TextView) findViewById(R.id.qrcode_tips_txt);
        bottomTipsTxtView.setText(bottomTipsTxt);

        findViewById(R.id.qrcode_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QRCodeLoggerTool.i(TAG, "click back icon");
                closeSelf();
            }
        });
        findViewById(R.id.qrcode_gallery_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QRCodeLoggerTool.i(TAG, "click gallery icon");
                onClickGalleryPick();
            }
        });
        // The gallery click listener is still attached; hiding the container only removes the
        // entry from view.
        if (hideGalleryIcon) {
            findViewById(R.id.qrcode_gallery_container).setVisibility(View.GONE);
        }
        flashContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QRCodeLoggerTool.i(TAG, "click flash icon");
                onClickFlashLight();
            }
        });
        if (TextUtils.isEmpty(personalCodeCallbackUrl)) {
            findViewById(R.id.qrcode_selfcode_container).setVisibility(View.GONE);
        } else {
            findViewById(R.id.qrcode_selfcode_container).setVisibility(View.VISIBLE);
            findViewById(R.id.qrcode_selfcode_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QRCodeLoggerTool.i(TAG, "click self code icon");
                    handleScanResult(personalCodeCallbackUrl, true);
                }
            });
        }
    }

    /**
     * Toggles against the camera's current flash state. Support is checked only when turning the
     * flash on, so an unsupported device gets a toast and the UI stays unchanged. Exceptions from
     * the camera are logged and swallowed.
     */
    private void onClickFlashLight() {
        try {
            ScanCamera cameraMgr = scanView.getScanCamera();
            if (cameraMgr != null) {
                boolean openFlash = !cameraMgr.isFlashOpened();
                if (openFlash) {
                    if (!cameraMgr.isFlashSupported()) {
                        QRCodeLoggerTool.e(TAG, "onClickFlashLight not support");
                        showToast(R.string.ym_qrcode_light_open_unsupport, Toast.LENGTH_SHORT);
                        return;
                    }
                }

                changeFlashLight(openFlash);
            }
        } catch (Exception e) {
            QRCodeLoggerTool.e(TAG, "onClickFlashLight error", e);
        }
    }

    /**
     * The icon, text and color start at their "off" values and are switched to "on" only after
     * openFlash() is called. An unsupported open returns before any UI change, while a close
     * always resets the UI. onStop calls this with false to switch the light off when the activity
     * leaves the screen.
     */
    private void changeFlashLight(boolean openFlash) {
        try {
            ScanCamera cameraMgr = scanView.getScanCamera();
            if (cameraMgr != null) {
                int flashIcon = R.drawable.ym_qrcode_icon_flash_off;
                int flashTxt = R.string.ym_qrcode_light_open;
                int iFlashTxtColor = Color.parseColor("#ffffff");

                if (!openFlash) {
                    QRCodeLoggerTool.i(TAG, "close flash light");
                    cameraMgr.closeFlash();
                } else {
                    QRCodeLoggerTool.i(TAG, "open flash light");
                    if (!cameraMgr.isFlashSupported()) {
                        QRCodeLoggerTool.e(TAG, "onClickFlashLight not support");
                        return;
                    }
                    cameraMgr.openFlash();

                    flashIcon = R.drawable.ym_qrcode_icon_flash_on;
                    flashTxt = R.string.ym_qrcode_light_close;
                    // Highlight color for the "close light" label while the flash is on; white
                    // marks the off state.
                    iFlashTxtColor = Color.parseColor("#12ebf7");
                }

                flashIconView.setImageResource(flashIcon);
                flashTextView.setText(flashTxt);
                flashTextView.setTextColor(iFlashTxtColor);
            }
        } catch (Exception e) {
            QRCodeLoggerTool.e(TAG, "changeFlashLight error", e);
        }
    }

    /**
     * Only finishes; any result set earlier by handleScanResult is what the caller receives.
     */
    private void closeSelf() {
        finish();
    }

    /**
     * Requests CAMERA only when it is not already granted; the answer comes back under
     * REQUEST_CODE_CAMERA.
     */
    private void checkPermission() {
        boolean hasPermission = (ContextCompat.checkSelfPermission(MoeScanActivity.this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            ActivityCompat.requestPermissions(MoeScanActivity.this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CODE_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        QRCodeLoggerTool.i(TAG, "onRequestPermissionsResult, requestCode= " + requestCode +
                ", grantResults= " + grantResults);
        // The permission tips view is hidden on every answer, whichever request it belongs to.
        dismissPermissionTipView();
        if (requestCode == REQUEST_CODE_CAMERA) {
            // Only one permission is requested per call, so only grantResults[0] is checked; an
            // empty array, as on an interrupted request, counts as a denial.
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                QRCodeLoggerTool.i(TAG, "REQUEST_CODE_CAMERA, permission success");
                // The camera could not open without permission, so the scan view is resumed here
                // once permission is granted.
                scanView.onResume();
            } else {
                QRCodeLoggerTool.e(TAG, "REQUEST_CODE_CAMERA, permission deny");
                showToast(R.string.ym_qrcode_camera_permission_failed, Toast.LENGTH_SHORT);
            }
        } else if (requestCode == REQUEST_CODE_ALBUM_PERMISSION) {
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                QRCodeLoggerTool.i(TAG, "REQUEST_CODE_ALBUM_PERMISSION, permission success");
                finalOpenAlbumPiker();
            } else {
                QRCodeLoggerTool.e(TAG, "REQUEST_CODE_ALBUM_PERMISSION, permission deny");
                showToast(R.string.ym_qrcode_gallery_permission_failed, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Does nothing if the views have not been bound yet or the text is empty, so the container
     * only appears with text in it.
     */
    private void showPermissionTipView(String tipsTxt) {
        QRCodeLoggerTool.i(TAG, "showPermissionTipView - " + tipsTxt);
        if (permissionTipsContainer == null || permissionTipsTxtView == null
                || TextUtils.isEmpty(tipsTxt)) {
            return;
        }
        permissionTipsContainer.setVisibility(View.VISIBLE);
        permissionTipsTxtView.setText(tipsTxt);
    }

    private void dismissPermissionTipView() {
        QRCodeLoggerTool.i(TAG, "dismissPermissionTipView");
        if (permissionTipsContainer != null) {
            permissionTipsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Lifecycle calls are forwarded to the scan view, which drives the camera alongside the
     * activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        scanView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        QRCodeLoggerTool.i(TAG, "onStop---");
        // Switching the flash off here also resets the flash icon and label, so they are correct
        // when the activity returns.
        changeFlashLight(false);
        scanView.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        scanView.onDestroy();
    }

    /**
     * Any exception is logged and ignored, so a failed vibration never prevents the result from
     * being returned.
     */
    private void playVibrate(long duration) {
        try {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(duration);
        } catch (Exception e) {
            QRCodeLoggerTool.e(TAG, "playVibrate exception ---", e);
        }
    }

    /**
     * Toast failures are logged, not thrown, because this is called from click handlers and async
     * callbacks.
     */
    private void showToast(int resId, int duration) {
        try {
            Toast.makeText(this, resId, duration).show();
        } catch (Exception e) {
            QRCodeLoggerTool.e(TAG, "showToast exception", e);
        }
    }

    /**
     * Without READ_EXTERNAL_STORAGE, requestPermissionType picks the flow. A value of 0 shows the
     * tips view and then the system request; 2 shows a non-cancelable confirmation dialog whose
     * positive button makes the request; any other value requests directly. If building the prompt
     * throws, the tip is toasted and the request is made directly. With the permission granted,
     * the picker opens at once.
     */
    private void onClickGalleryPick() {
        boolean hasPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
        QRCodeLoggerTool.i(TAG, "onClickGalleryPick hasPermission= " + hasPermission
                + " - " + requestPermissionType);
        if (!hasPermission) {
            try {
                // 提示用户授予相册权限，未配置提示文案时使用默认文案
                String permissionTips = galleyPermissionTipsTxt;
                if (TextUtils.isEmpty(permissionTips)) {
                    permissionTips = getResources().getString(R.string.ym_qrcode_gallery_permission);
                }
                if (requestPermissionType != 2) {
                    if (requestPermissionType == 0) {
                        showPermissionTipView(permissionTips);
                    }
                    ActivityCompat.requestPermissions(MoeScanActivity.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_CODE_ALBUM_PERMISSION);
                } else {
                    Dialog promptDialog = new AlertDialog.Builder(this,
                            android.R.style.Theme_DeviceDefault_Light_Dialog)
                            .setMessage(permissionTips)
                            .setPositiveButton(R.string.ym_qrcode_gallery_permission_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The dialog may be answered after the activity has
                                            // started finishing, and requesting permissions then
                                            // is skipped.
                                            if (!isFinishing() && !isDestroyed()) {
                                                ActivityCompat.requestPermissions(MoeScanActivity.this,
                                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                                        REQUEST_CODE_ALBUM_PERMISSION);
                                            }
                                        }
                                    })
                            .setNegativeButton(R.string.ym_qrcode_gallery_permission_deny,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // 用户拒绝授权，不做处理
                                        }
                                    })
                            .create();
                    promptDialog.setCancelable(false);
                    promptDialog.show();
                }
            } catch (Exception e) {
                QRCodeLoggerTool.e(TAG, "onClickGalleryPick permissionDialog exception= ", e);
                showToast(R.string.ym_qrcode_gallery_permission, Toast.LENGTH_SHORT);
                ActivityCompat.requestPermissions(MoeScanActivity.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_CODE_ALBUM_PERMISSION);
            }
        } else {
            finalOpenAlbumPiker();
        }
    }

    /**
     * Picks from external images through a chooser with an empty title. If launching throws, the
     * flow is routed into onActivityResult as RESULT_CANCELED, which only logs the failure.
     */
    private void finalOpenAlbumPiker() {
        QRCodeLoggerTool.i(TAG, "finalOpenAlbumPiker");
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        try {
            startActivityForResult(Intent.createChooser(pickIntent, ""), REQUEST_CODE_ALBUM_PICKER);
            QRCodeLoggerTool.i(TAG, "OpenAlbumPiker success!");
        } catch (Exception e) {
            QRCodeLoggerTool.e(TAG, "OpenAlbumPiker fail!", e);
            onActivityResult(REQUEST_CODE_ALBUM_PICKER, Activity.RESULT_CANCELED, pickIntent);
        }
    }

    /**
     * Handles only the picker. It resolves the picked URI to a file path and queues a file decode
     * keyed by a millisecond timestamp session. The first result's text then goes through
     * handleScanResult like a camera scan. Failures along the way end in a toast or a log, and the
     * activity stays open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_CODE_ALBUM_PICKER) {
            if (intent != null && resultCode == Activity.RESULT_OK) {
                Uri uri = intent.getData();
                if (uri == null) {
                    QRCodeLoggerTool.e(TAG, "REQUEST_CODE_ALBUM_PICKER uri is null!");
                    return;
                }

                try {
                    String filePath = parseFilePath(uri);
                    QRCodeLoggerTool.i(TAG, "REQUEST_CODE_ALBUM_PICKER uri = " + uri
                            + ", filePath = " + filePath);
                    if (ScanUtil.isNullOrNil(filePath)) {
                        showToast(R.string.ym_qrcode_gallery_pic_not_found, Toast.LENGTH_SHORT);
                    } else {
                        // The session value is captured by the callback below and compared with
                        // the session the queue reports back.
                        final long curSession = System.currentTimeMillis();
                        QRCodeLoggerTool.i(TAG, "REQUEST_CODE_ALBUM_PICKER success, beginDecode--- " + curSession);
                        FileDecodeQueue.getInstance().addDecodeTask(this, curSession, filePath,
                                new FileDecodeQueue.FileDecodeCallBack() {
                                    @Override
                                    public void afterDecode(final long session, final List<QBar.QBarResult> results) {
                                        QRCodeLoggerTool.i(TAG, "REQUEST_CODE_ALBUM_PICKER success! afterDecode--- " + curSession);
                                        // The decode callback is switched to the UI thread because
                                        // handleScanResult and showToast touch views.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // 只处理本次解码请求的结果
                                                if (curSession == session && session != 0) {
                                                    if (results != null && !results.isEmpty()) {
                                                        // Only the first decoded code is used when the image
                                                        // holds several; empty text is dropped silently,
                                                        // while an empty list gets the not-found toast.
                                                        String content = results.get(0).data;
                                                        QRCodeLoggerTool.e(TAG, "final gallery onScanSuccess ---" + content);
                                                        if (!TextUtils.isEmpty(content)) {
                                                            handleScanResult(content, false);
                                                        }
                                                    } else {
                                                        showToast(R.string.ym_qrcode_gallery_scan_not_found, Toast.LENGTH_SHORT);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                        );
                    }
                } catch (Exception e) {
                    QRCodeLoggerTool.e(TAG, "REQUEST_CODE_ALBUM_PICKER exception! ", e);
                }
            } else {
                QRCodeLoggerTool.e(TAG, "REQUEST_CODE_ALBUM_PICKER fail! " + resultCode);
            }
        }
    }

    /**
     * Resolves the URI by querying the MediaStore DATA column and taking the first row. When the
     * query returns no cursor or no rows, it falls back to the URI's own path, as with a file URI.
     * Any exception is logged, and the method returns null, which the caller treats as "picture
     * not found".
     */
    private String parseFilePath(Uri uri) {
        String filePath = null;
        if (uri != null) {
            try {
                String[] projection = new String[]{MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    try {
                        // The cursor is closed in finally, so a failing column lookup or read
                        // still releases it before the outer catch logs the error.
                        cursor.moveToFirst();
                        int position = cursor.getColumnIndex(projection[0]);
                        filePath = cursor.getString(position);
                    } finally {
                        cursor.close();
                    }
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (!ScanUtil.isNullOrNil(uri.getPath())) {
                        filePath = uri.getPath();
                    }
                }
            } catch (Exception e) {
                QRCodeLoggerTool.e(TAG, "parseFilePath fail! " + uri, e);
            }
        }
        return filePath;
    }

    // ---------------------------------- 配置相关参数 ----------------------------------------
    public static final String EXTRA_KEY_URL = "url";
    /**
     * Intent keys: the scene name is read at launch and echoed back, and the decoded or self-code
     * text is returned under EXTRA_KEY_URL.
     */
    public static final String EXTRA_KEY_SCENENAME = "sceneName";
    /**
     * Value is a JSON string. The keys read are hideGalleryIcon, personalCodeCallbackUrl,
     * bottomTipsTxt and galleyPermissionTipsTxt (the last two URL-encoded), and
     * requestPermissionType.
     */
    public static final String EXTRA_KEY_PARAM = "scanParam";
}
