/*
 * Collects static helpers for floating panels over the game activity. isNeedPermissionPhone reads
 * system properties through the getprop command and, when both checks pass, asks
 * AppOpsManager.checkOp by reflection whether an app op is allowed. The get and set pairs for
 * system UI visibility begin at the game activity's decor view, then search the view tree depth
 * first for views of class com.unity3d.player.UnityPlayer, found by name at run time.
 * scaleAllChildren walks a view tree and multiplies sizes, margins, padding and text size by given
 * factors.
 */
package com.rallaria.pandora.srp.util;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FloatPanelUtil {
    private static final String TAG = "PSR FloatPanelUtil";

    /**
     * Returns true only when both property checks pass and the op check does not give
     * MODE_ALLOWED; every other device gets false.
     */
    public static boolean isNeedPermissionPhone(Context mContext) {
        boolean phone_permission = true;
        // Because of short-circuit evaluation, the version code is read only after the name
        // property has been found non-empty.
        if (isMIUIRom() && getMIUIVersionCode() >= 6) {
            // 24 = OP_SYSTEM_ALERT_WINDOW
            phone_permission = getAppOps(mContext, 24);
            LogUtil.i(TAG, "小米手机是否有OP_SYSTEM_ALERT_WINDOW悬浮窗权限" + phone_permission);
        }
        return !phone_permission;
    }

    /**
     * 是否为魅族手机
     */
    private static boolean isFlyme() {
        if (Build.MANUFACTURER.equals("Meizu")) {
            return true;
        }
        return false;
    }

    /**
     * 是否为MIUI系统
     */
    private static boolean isMIUIRom() {
        // Runs getprop and treats a non-empty first line as proof that the property exists; an
        // IOException gives false.
        BufferedReader in = null;
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("getprop ro.miui.ui.version.name");
            in = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), "utf-8"), 1024);
            String line = in.readLine();
            in.close();
            return !TextUtils.isEmpty(line);
        } catch (IOException e) {
            LogUtil.e(TAG, "Unable to read sysprop ro.miui.ui.version.name", e);
            return false;
        } finally {
            if (p != null) {
                // The finally block destroys the child process and closes the reader again;
                // closing a Reader that is already closed has no effect.
                p.destroy();
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                LogUtil.e(TAG, "Exception while closing InputStream", e);
            }
        }
    }

    private static int getMIUIVersionCode() {
        BufferedReader in = null;
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("getprop ro.miui.ui.version.code");
            in = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), "utf-8"), 1024);
            String line = in.readLine();
            in.close();
            // A null or non-numeric line throws NumberFormatException, which the IOException
            // handler does not catch, so it reaches the caller once the finally block has run.
            return Integer.valueOf(line);
        } catch (IOException e) {
            LogUtil.e(TAG, "Unable to read sysprop ro.miui.ui.version.code", e);
            return 0;
        } finally {
            if (p != null) {
                p.destroy();
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                LogUtil.e(TAG, "Exception while closing InputStream", e);
            }
        }
    }

    /**
     * 在4.4以上可用，检测指定的AppOps权限是否开启
     */
    private static boolean getAppOps(Context mContext, int op) {
        // Below API 19 this returns false, so isNeedPermissionPhone would report the permission as
        // needed.
        if (Build.VERSION.SDK_INT >= 19) {
            Object object = mContext.getSystemService(Context.APP_OPS_SERVICE);
            Class localClass = object.getClass();
            try {
                Class[] arrayOfClass = new Class[3];
                arrayOfClass[0] = Integer.TYPE;
                arrayOfClass[1] = Integer.TYPE;
                arrayOfClass[2] = String.class;
                // Looks up checkOp(int, int, String) and calls it with the op, the calling uid and
                // the app's package name; any reflection failure is printed, and the method then
                // returns false.
                Method method = localClass.getDeclaredMethod("checkOp", arrayOfClass);
                Object[] arrayOfObject = new Object[3];
                arrayOfObject[0] = Integer.valueOf(op);
                arrayOfObject[1] = Integer.valueOf(Binder.getCallingUid());
                arrayOfObject[2] = mContext.getApplicationContext().getPackageName();
                int m = (Integer) method.invoke(object, arrayOfObject);
                return m == AppOpsManager.MODE_ALLOWED;
            } catch (NoSuchMethodException ex) {
                ex.printStackTrace();
            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } catch (InvocationTargetException ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    public static int getUnityPlayerSystemUiVisibility() {
        Activity gameActivity = SRCommon.getGameActivity();
        ViewGroup vg = (ViewGroup) gameActivity.getWindow().getDecorView();
        // The decor view's own flags are the fallback that the recursive search returns when it
        // finds nothing better.
        int systemUiVisibility = gameActivity.getWindow().getDecorView().getSystemUiVisibility();
        LogUtil.i(TAG, "systemUiVisibility:" + systemUiVisibility);
        return getUnityPlayerSystemUiVisibility(vg, systemUiVisibility);
    }

    /**
     * At each group, a UnityPlayer child gives its window flags when they are non-zero and differ
     * from the fallback, and otherwise its own flags. Any other child is searched recursively, and
     * only a non-zero result that differs from the fallback ends the loop. Example: fallback 4,
     * window flags 4, own flags 0. A UnityPlayer directly under the root returns 0, but one deeper
     * down has its 0 filtered out, and the search ends with 4.
     */
    public static int getUnityPlayerSystemUiVisibility(View v, int systemUiVisibility) {
        if (v == null) {
            return systemUiVisibility;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View child = g.getChildAt(i);
                try {
                    // The class is looked up by name for each child; if it can't be loaded, the
                    // exception handler returns the fallback and the search stops.
                    if (Class.forName("com.unity3d.player.UnityPlayer").isInstance(child)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            int tmp = child.getWindowSystemUiVisibility();
                            if (tmp != 0 && tmp != systemUiVisibility) {
                                return tmp;
                            }
                        }
                        return child.getSystemUiVisibility();
                    }
                } catch (Exception e) {
                    LogUtil.i(TAG, "getUnityPlayerSystemUiVisibility Exception:" + e.getMessage());
                    return systemUiVisibility;
                }
                int ret = getUnityPlayerSystemUiVisibility(child, systemUiVisibility);
                if (ret != 0 && ret != systemUiVisibility) {
                    return ret;
                }
            }
        }
        return systemUiVisibility;
    }

    public static void setUnityPlayerSystemUiVisibility(int systemUiVisibility) {
        Activity gameActivity = SRCommon.getGameActivity();
        ViewGroup vg = (ViewGroup) gameActivity.getWindow().getDecorView();
        // Sets the decor view's flags first, then copies the same flags to the UnityPlayer views
        // found below it.
        gameActivity.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
        setUnityPlayerSystemUiVisibility(vg, systemUiVisibility);
    }

    public static void setUnityPlayerSystemUiVisibility(View v, int systemUiVisibility) {
        if (v == null) {
            return;
        }

        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View child = g.getChildAt(i);
                try {
                    if (Class.forName("com.unity3d.player.UnityPlayer").isInstance(child)) {
                        child.setSystemUiVisibility(systemUiVisibility);
                        // The return leaves only the current group's loop, so a UnityPlayer in a
                        // sibling branch higher up is still reached and set.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                setUnityPlayerSystemUiVisibility(child, systemUiVisibility);
            }
        }
    }

    /**
     * 按比例递归缩放所有子视图的尺寸、边距、内边距和字号
     */
    public static void scaleAllChildren(ViewGroup root, float scaleX, float scaleY) {
        // A null root does nothing.
        if (root == null) return;

        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
            // Only children with RelativeLayout params are resized, but every ViewGroup child is
            // still searched further down.
            if (layoutParams instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutParams;
                // Only positive sizes are scaled, so MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0
                // stay as they are; a width of 200 with scaleX 1.5 becomes 300.
                if (params.width > 0) {
                    params.width = (int) (params.width * scaleX);
                }
                if (params.height > 0) {
                    params.height = (int) (params.height * scaleY);
                }

                // The int cast truncates, so a margin of 5 scaled by 0.5 becomes 2; repeated calls
                // on the same tree build up both scaling and rounding loss.
                params.leftMargin = (int) (params.leftMargin * scaleX);
                params.topMargin = (int) (params.topMargin * scaleY);
                params.rightMargin = (int) (params.rightMargin * scaleX);
                params.bottomMargin = (int) (params.bottomMargin * scaleY);

                child.setPadding((int) (child.getPaddingLeft() * scaleX),
                        (int) (child.getPaddingTop() * scaleY),
                        (int) (child.getPaddingRight() * scaleX),
                        (int) (child.getPaddingBottom() * scaleY));

                if (child instanceof TextView) {
                    TextView textView = (TextView) child;
                    // getTextSize is already in pixels, so the size is set back in PX with the
                    // smaller factor; 30px with factors 0.8 and 1.2 becomes 24px.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * Math.min(scaleX, scaleY));
                }

                // The changed params are assigned back so the view requests a new layout.
                child.setLayoutParams(params);
            }

            if (child instanceof ViewGroup) {
                scaleAllChildren((ViewGroup) child, scaleX, scaleY);
            }
        }
    }
}
