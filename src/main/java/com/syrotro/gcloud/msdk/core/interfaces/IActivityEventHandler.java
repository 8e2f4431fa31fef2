package com.syrotro.gcloud.msdk.core.interfaces;

import android.content.Intent;

/**
 * Subclasses must implement onActivityResult. onDestroy does nothing by default and is only
 * overridden when something needs releasing.
 */
public abstract class IActivityEventHandler {
    /**
     * Activity生命周期 onActivityResult监听
     *
     * @param requestCode 请求码
     * @param resultCode  响应码
     * @param data        返回数据
     */
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Activity生命周期 onDestroy 调用用作一些释放操作
     */
    public void onDestroy() {
    }
}
