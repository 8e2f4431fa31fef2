/*
 * Extends the non-full-screen panel so its window position persists in a global SharedPreferences
 * cache between showings. saveMarkPosition writes the window attributes' x and y on hide, stop and
 * destroy; onStart reads them back and pulls a window that sat partly past an edge back inside
 * before use. initPosition applies caller-given coordinates only when nothing has been saved yet.
 * The two flags let subclasses turn restoring and saving off separately.
 */
package com.rallaria.pandora.srp.ui.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.WindowManager;

import com.rallaria.pandora.srp.util.PreferenceUtil;
import com.rallaria.pandora.srp.util.log.LogUtil;

public class MarkableFloatPanel extends SRPNotFullFloatPanel {
    private String TAG = "PSR MarkableFloatPanel";
    /**
     * Stored values are window offsets in pixels; -1 in a key means no position was saved.
     */
    private static final String KEY_RECORD_ICON_POSITION_X ="record_icon_position_x";
    private static final String KEY_RECORD_ICON_POSITION_Y ="record_icon_position_y";

    private SharedPreferences mSharedPreferences;
    private Context mContext;
    /**
     * Both flags default to true; setRevertMark(false) skips restoring in onStart and
     * setSaveMark(false) makes saveMarkPosition do nothing.
     */
    private boolean isRevertMark = true;
    private boolean isSaveMark = true;

    public MarkableFloatPanel(Context context) {
        super(context);
        mContext = context;
        mSharedPreferences = PreferenceUtil.getGlobalCachePreference(context);
    }

    protected void setRevertMark(boolean isRevertMark) {
        this.isRevertMark = isRevertMark;
    }

    protected void setSaveMark(boolean isSaveMark) {
        this.isSaveMark = isSaveMark;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isRevertMark) {
            WindowManager.LayoutParams l = getAttributes();
            Point point = getRecordIconPositionByPreF();
            // (-1, -1) is what the getter returns when nothing is stored, and then the current
            // attributes are left as they are.
            if (!point.equals(-1, -1)) {
                int state = 0;   // 0 : 添加到屏幕中的位置 ，1 ：超出左侧 ，2：出去右侧
                // absX is the saved right edge. Example with width 100: saved x=-40 gives absX=60,
                // inside (0, 100), so x snaps to 0; on a 1080 px screen saved x=1020 gives
                // absX=1120, inside (1080, 1180), so x becomes 980. Any other value is used
                // unchanged.
                int absX = point.x + getViewContainer().getMeasuredWidth();
                if(absX > 0 && absX < getViewContainer().getMeasuredWidth()){
                    l.x = 0;
                    state = 1;
                }else if(absX > getScreenWidth() && absX < (getScreenWidth() + getViewContainer().getMeasuredWidth())){
                    l.x = getScreenWidth() - getViewContainer().getMeasuredWidth();
                    state = 2;
                }else{
                    l.x = point.x;
                }

                LogUtil.i(TAG,"onStart setPositionX : " + l.x + ";state:" + state);

                // Same clamping on the vertical axis using the height; state is overwritten here
                // and serves only the log line.
                int absY = point.y + getViewContainer().getMeasuredHeight();
                if(absY > 0 && absY < getViewContainer().getMeasuredHeight()){
                    l.y = 0;
                    state = 1;
                }else if(absY > getScreenHeight() && absY < (getScreenHeight() + getViewContainer().getMeasuredHeight())){
                    l.y = getScreenHeight() - getViewContainer().getMeasuredHeight();
                    state = 2;
                }else{
                    l.y = point.y;
                }

                LogUtil.i(TAG,"onStart setPositionY : " + l.y + ";state:" + state);
            }

            // Gravity and offsets are applied only when the inherited isNeedPermissionPhone is
            // set; otherwise the values stay in the attributes object from getAttributes.
            if(isNeedPermissionPhone){
                setGravity(Gravity.TOP|Gravity.LEFT, l.x, l.y);
            }
        }
    }

    protected void initPosition(float x, float y) {
        WindowManager.LayoutParams l = getAttributes();
        Point point = getRecordIconPositionByPreF();
        // Either coordinate at -1 counts as unsaved, and then the arguments are read by range.
        if(point.x == -1 || point.y == -1){
            // Negative x pins to the left edge; 0..1 is the panel center as a fraction of screen
            // width (0.5 on 1080 px with width 100 gives 540-50=490); above 1 is taken as pixels.
            if (x < 0) {
                l.x = 0;
            } else if (x <= 1) {
                l.x = (int) (getScreenWidth() * x - getViewContainer().getMeasuredWidth() / 2);
                if (l.x < 0) {
                    l.x = 0;
                }
            } else {
                l.x = (int) x;
            }

            // Negative y pins to the bottom edge, whereas negative x pins to the left.
            if (y < 0) {
                l.y = getScreenHeight() - getViewContainer().getMeasuredHeight();
            } else if (y <= 1) {
                l.y = (int) (getScreenHeight() * y - getViewContainer().getMeasuredHeight() / 2);
                if (l.y < 0) {
                    l.y = 0;
                }
            } else {
                l.y = (int) y;
            }
        }else{
            // A saved position overrides the arguments.
            if (point.equals(0, 0)) {
                l.x = 0;
                l.y = 0;
            } else {
                l.x = point.x;
                l.y = point.y;
            }
        }
    }

    public Point getCurCenterPosition(){
        WindowManager.LayoutParams l = getAttributes();
        // Center is the window's top-left offset plus half the measured container size, in integer
        // pixels.
        int x = l.x + getViewContainer().getMeasuredWidth()/2;
        int y = l.y + getViewContainer().getMeasuredHeight()/2;

        return new Point(x, y);
    }

    public PointF getCurCenterPositionPercent(){
        int screenW = getScreenWidth();
        int screenH = getScreenHeight();
        Point recordPosition = getCurCenterPosition();

        float xPrecent = 0;
        float yPrecent = 0;
        // A zero screen dimension leaves that fraction at 0 instead of dividing by zero. Example:
        // center (540, 960) on a 1080x1920 screen gives (0.5, 0.5).
        if (screenW != 0)
            xPrecent = recordPosition.x * 1.0f / screenW;
        if(screenH != 0)
            yPrecent = recordPosition.y * 1.0f / screenH;

        return new PointF(xPrecent, yPrecent);
    }

    protected void setRecordIconPositionToPreF(int x, int y) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putInt(KEY_RECORD_ICON_POSITION_X, x);
        edit.putInt(KEY_RECORD_ICON_POSITION_Y, y);
        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        edit.commit();
    }

    protected Point getRecordIconPositionByPreF() {
        int x = mSharedPreferences.getInt(KEY_RECORD_ICON_POSITION_X, -1);
        int y = mSharedPreferences.getInt(KEY_RECORD_ICON_POSITION_Y, -1);
        return new Point(x, y);
    }

    protected void saveMarkPosition() {
        if (isSaveMark) {
            WindowManager.LayoutParams l = getAttributes();
            int x = l.x;
            int y = l.y;
            LogUtil.i(TAG, "saveMarkPosition x,y:" + x + ":" + y);
            setRecordIconPositionToPreF(x, y);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saved on stop, hide and destroy so the last position is kept whichever way the panel
        // goes away.
        saveMarkPosition();
    }

    @Override
    public void hide(){
        super.hide();
        saveMarkPosition();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        saveMarkPosition();
    }
}
