package com.rallaria.pandora.srp.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.rallaria.pandora.srp.ui.dialog.RuntimePermissionDialog;

/**
 * Runtime permission checks and requests. A request goes through an invisible
 * RuntimePermissionDialog; the game activity forwards the answer to dispatchPermissionResult.
 */
public class PermissionUtil {
    public interface OnCheckPermissionListener {
        void onResult(String permission, boolean isGrant);
    }

    public static boolean hasPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Answers at once when granted; otherwise asks the user and answers when the result comes. */
    public static void checkSystemPermission(Context context, OnCheckPermissionListener listener, String permission) {
        if (hasPermission(context, permission)) {
            listener.onResult(permission, true);
        } else {
            RuntimePermissionDialog.startActivity(context, listener, permission);
        }
    }

    /** Hands a permission result to the pending request, once. */
    public static void dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        RuntimePermissionDialog dialog = RuntimePermissionDialog.mPermissionDialog;
        if (dialog != null) {
            RuntimePermissionDialog.mPermissionDialog = null;
            dialog.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
