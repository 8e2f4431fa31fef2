/*
 * Shows an invisible floating panel that asks the game activity for one runtime permission and
 * reports the outcome through the supplied listener. startActivity builds the panel on the main
 * thread and calls show then hide. onCreate and onStart each report true and finish when the
 * permission is already held or no request is needed. Otherwise onStart sends the request, and
 * onRequestPermissionsResult passes the first result to the listener and finishes.
 */
package com.rallaria.pandora.srp.ui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

import com.rallaria.pandora.srp.ui.component.FloatPanel;
import com.rallaria.pandora.srp.util.PermissionUtil;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.log.LogUtil;

/**
 * 系统弹窗权限提示
 */
@SuppressLint("NewApi")
public class RuntimePermissionDialog extends FloatPanel {
    private static final String TAG = "PSR RuntimePermissionDialog";

    /**
     * Holds the instance most recently built by startActivity; each call replaces it.
     */
    public static RuntimePermissionDialog mPermissionDialog = null;
    /**
     * Request-code counter shared by every instance; it starts at 1 and is incremented before each
     * request, so the first request uses 2, the next 3, and so on.
     */
    private static int mRetCode = 1;

    private Context mContext;
    private PermissionUtil.OnCheckPermissionListener mPermissionListener;
    private String mPermission;

    public RuntimePermissionDialog(Context context, PermissionUtil.OnCheckPermissionListener listener, String permission) {
        super(context);
        mContext = context;
        mPermissionListener = listener;
        mPermission = permission;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // When the permission is already held, the listener gets true and the panel finishes; the
        // return skips setting any content.
        if (PermissionUtil.hasPermission(mContext, mPermission)) {
            if (mPermissionListener != null) {
                mPermissionListener.onResult(mPermission, true);
            }
            finish();
            return;
        }
        // An empty LinearLayout on a transparent background gives the panel no visible content of
        // its own.
        View contentView = new LinearLayout(mContext);
        this.setContentView(contentView);
        this.setBackgroundResource(android.R.color.transparent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        String[] requestPermission = null;
        // Below API 23 requestPermission stays null, so the block at the end reports the
        // permission as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionUtil.hasPermission(mContext, mPermission)) {
                requestPermission = new String[]{mPermission};
                mRetCode++;
                // The request goes through the game activity, tagged with the fresh code from
                // mRetCode.
                SRCommon.getGameActivity().requestPermissions(requestPermission, mRetCode);
            }
        }
        // A null array means nothing was requested, either because of the API level or because the
        // permission was granted meanwhile.
        if (null == requestPermission) {
            if (mPermissionListener != null) {
                mPermissionListener.onResult(mPermission, true);
            }
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.i(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG, "onDestroy");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    @Override
    protected void onFloatPanelResult(int requestCode, int resultCode, Intent data) {
        super.onFloatPanelResult(requestCode, resultCode, data);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtil.w(TAG, "onRequestPermissionsResult is called");
        if (mPermissionListener != null) {
            // Only the first permission and its grant result are reported; empty arrays give the
            // fixed name "permission not found" with false.
            if (permissions.length > 0 && grantResults.length > 0) {
                mPermissionListener.onResult(permissions[0], grantResults[0] == PackageManager.PERMISSION_GRANTED);
            } else {
                mPermissionListener.onResult("permission not found", false);
            }
        }
        finish();
    }

    public static void startActivity(final Context context, final PermissionUtil.OnCheckPermissionListener listener, final String permission) {
        SRCommon.runOnMain(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread because the panel is built and shown there; the instance
                // is also kept in mPermissionDialog.
                mPermissionDialog = new RuntimePermissionDialog(context, listener, permission);
                mPermissionDialog.show();
                mPermissionDialog.hide();
            }
        });
    }
}
