/*
 * Shows a sequence of popup dialogs (a policy notice, rich text, local HTML or a remote page) one
 * after another inside one shared dialog fragment, and reports the user's answers through a
 * callback. show builds the needed layouts on the UI thread, then walks the configs on the calling
 * thread. Each config must pass shouldPopup's validity, platform, time-window and once-only
 * checks, and for conditional configs a blocking server query; a show*Dialog method then loads
 * verified content, posts the UI work and blocks on a CountDownLatch until the user answers. The
 * layout fields are touched only inside UI-thread runnables, while the volatile preventShowDialogs
 * flag carries a cancel back to the calling loop. Once-only state is kept in a preference store
 * keyed by the config's sig, and committed answers are reported on a background thread.
 */
package com.syrotro.gcloud.msdk.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import com.syrotro.gcloud.msdk.popup.base.IMSDKDialogLayout;
import com.syrotro.gcloud.msdk.popup.base.MSDKDialogFragment;
import com.syrotro.gcloud.msdk.popup.base.MSDKPopupLoginState;
import com.syrotro.gcloud.msdk.popup.config.MSDKPopupConfig;
import com.syrotro.gcloud.msdk.popup.network.MSDKPopupHttpUtils;
import com.syrotro.gcloud.msdk.popup.network.bean.QueryConditionRet;
import com.syrotro.gcloud.msdk.popup.network.bean.ReportDataRet;
import com.syrotro.gcloud.msdk.popup.policy.MSDKPolicyLayout;
import com.syrotro.gcloud.msdk.popup.policy.OnPolicyCallback;
import com.syrotro.gcloud.msdk.popup.richtext.MSDKRichTextLayout;
import com.syrotro.gcloud.msdk.popup.richtext.OnRichTextCallback;
import com.syrotro.gcloud.msdk.popup.utils.CommonUtils;
import com.syrotro.gcloud.msdk.popup.utils.FileUtils;
import com.syrotro.gcloud.msdk.popup.utils.JsonUtils;
import com.syrotro.gcloud.msdk.popup.utils.MSDKCryptUtils;
import com.syrotro.gcloud.msdk.popup.utils.MSDKPopupLog;
import com.syrotro.gcloud.msdk.popup.utils.MSDKPopupSpUtils;
import com.syrotro.gcloud.msdk.popup.utils.Md5;
import com.syrotro.gcloud.msdk.popup.utils.ResUtils;
import com.syrotro.gcloud.msdk.popup.utils.TimeUtils;
import com.syrotro.gcloud.msdk.popup.utils.UriUtils;
import com.syrotro.gcloud.msdk.popup.webview.IMSDKJSCall;
import com.syrotro.gcloud.msdk.popup.webview.MSDKWebLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class MSDKPopupManager {
    private static final String DIALOG_FRAGMENT_TAG = "msdk_dialog_fragment";
    private static final String MSDK_POLICY_DIALOG_BG = "msdk_policy_dialog_bg";
    private static final String MSDK_POP_DEFAULT_COLOR = "#CCFFFFFF";
    /**
     * Application context, so the manager never holds an Activity; used for the once-only
     * preference reads and writes in shouldPopup and handleAction.
     */
    private final Context applicationContext;
    /**
     * The three layout fields are created and read only inside runnables on the UI thread. At most
     * one of each kind exists per show call, and every config of that kind reuses it.
     */
    private MSDKPolicyLayout policyLayout;
    private MSDKRichTextLayout richTextLayout;
    private MSDKWebLayout webLayout;
    /**
     * Set to true on the UI thread when a dialog is cancelled, and read by the show loop and the
     * per-dialog callbacks on the calling thread; volatile makes the write visible across those
     * threads.
     */
    private volatile boolean preventShowDialogs = false;

    public MSDKPopupManager(Context context) {
        this.applicationContext = context.getApplicationContext();
    }

    /**
     * Wraps one config in a one-element list. Its dialog is therefore always the last one, so its
     * result always reaches the callback.
     */
    public void show(final Activity activity, final MSDKPopupConfig config, final IMSDKPopupWindowCallback callback, final boolean ignoreFrequency){
        ArrayList<MSDKPopupConfig> configs = new ArrayList<>();
        configs.add(config);
        show(activity,configs,callback,ignoreFrequency);
    }

    /**
     * Synchronized, and the whole sequence blocks while each dialog waits for an answer, so a
     * second show call on the same manager waits until the first sequence finishes. Each dialog
     * waits on a latch that only a UI-thread callback releases. This method must therefore run off
     * the UI thread; on the UI thread the wait would block the very thread that has to deliver the
     * answer.
     */
    public synchronized void show(final Activity activity, final ArrayList<MSDKPopupConfig> configs, final IMSDKPopupWindowCallback callback, final boolean ignoreFrequency) {
        // Clears a cancel left over from an earlier sequence; without this, a past cancel would
        // suppress every later show call.
        this.preventShowDialogs = false;
        // Posted before any dialog work, so the UI queue runs it first and the layouts exist when
        // each dialog runnable reaches them.
        activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    // Drops layouts bound to an earlier activity so that this run builds fresh
                    // ones for the current activity.
                    richTextLayout = null;
                    webLayout = null;
                    policyLayout = null;
                    for(MSDKPopupConfig config:configs){
                        MSDKPopupLoginState loginState = MSDKPopupLoginState.getInstance();
                        // Uses the same validity and platform checks as shouldPopup, so layouts
                        // are built only for configs that can pass them. Time and frequency are
                        // not checked here, so a layout may be built for a dialog that is later
                        // skipped.
                        if (config.isValid() && CommonUtils.checkValidPlatform(config.validPlatform, loginState.channelID)) {
                            // DEFAULT scene configs always use the policy layout, whatever their
                            // contentType, which matches the dispatch in showDialogAtMainThread.
                            if (config.sceneType == MSDKPopupConfig.SceneType.DEFAULT) {
                                if (policyLayout == null) {
                                    policyLayout = new MSDKPolicyLayout(activity); //在UI线程提前创建弹窗布局
                                }
                            } else {
                                switch (config.contentType) {
                                    case RICH_TEXT:
                                        if (richTextLayout == null) {
                                            richTextLayout = new MSDKRichTextLayout(activity);
                                        }
                                        break;
                                    case HTML:
                                    case URL:
                                        if (webLayout == null) {
                                            webLayout = new MSDKWebLayout(activity);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        );

        int configLen = configs.size();
        for(int i = 0;i < configLen;i++){
            final int finalI = i;
            // Checked before each config, so a cancel on one dialog stops every dialog after it.
            // For example, with three configs, a cancel on the second means the third is never
            // evaluated.
            if (!this.preventShowDialogs){
                MSDKPopupConfig config = configs.get(i);
                // Blocks until this dialog is answered, skipped or fails, so dialogs appear
                // strictly one at a time in list order.
                this.showDialogAtMainThread(
                    activity, config, ignoreFrequency,
                    new IMSDKPopupWindowCallback() {
                        @Override
                        public void onComplete(IMSDKPopupWindowCallback.Action action, String message) {
                            MSDKPopupLog.e(String.format("action = %s, message = %s",action.toString(),message));
                            // With configLen 3, only finalI 2 counts as last. An answer to index 0
                            // or 1 is forwarded only if preventShowDialogs is already true, as it
                            // is after a cancel.
                            boolean isLastDialog = finalI >= configLen - 1 ? true : false;
                            // With an empty list no callback fires at all, and only the dismissal
                            // below runs.
                            if (isLastDialog || preventShowDialogs) {
                                if(callback != null) {
                                    callback.onComplete(action, message);
                                }
                            }
                        }
                    }
                );
            }

        }

        // Posted after every dialog has been answered or skipped, so the shared fragment closes
        // once at the end of the sequence rather than between dialogs.
        activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    MSDKDialogFragment dialogFragment = MSDKDialogFragment.getInstance();
                    if (dialogFragment != null) {
                        dialogFragment.dismiss();
                    }
                }
            }
        );
    }

    /**
     * 读取HTML内容（非assets配置需先解密），并校验sig。
     * @return 空字符串表示校验不通过，否则为HTML内容
     */
    private String getValidDecryptedHtmlContent(Context context, MSDKPopupConfig config) {
        // Both branches compare the content's MD5 hex with config.sig after lowercasing both, so
        // letter case in the sig does not matter. Any failure (missing, empty, unreadable,
        // undecryptable or mismatched) returns the empty string.
        if (config.isAssetsConfig()) {
            byte[] htmlData = FileUtils.readAssets(context, config.uri);
            if (htmlData != null && htmlData.length > 0) {
                // Decodes with the platform default charset, which on Android is UTF-8. The digest
                // is computed over the decoded string.
                String html = new String(htmlData);
                if (!TextUtils.isEmpty(html) && TextUtils.equals(config.sig.toLowerCase(), Md5.md5(html).toLowerCase())){
                    return html;
                } else {
                    MSDKPopupLog.e(String.format("assets config is invalid, uri: %s", config.uri));
                }
            } else {
                MSDKPopupLog.e(String.format("assets html content is empty, uri: %s", config.uri));
            }
        } else {
            // Non-asset content is stored encrypted at the config's popup file path. The MD5 is
            // checked against the decrypted text, not the raw bytes.
            File htmlFile = new File(config.getPopupFilePath(context));
            if (htmlFile.exists()) {
                byte[] htmlData = FileUtils.read(htmlFile);
                if (htmlData != null && htmlData.length > 0){
                    String rawHtmlStr = MSDKCryptUtils.decrypt(context, htmlData);
                    if(!TextUtils.isEmpty(rawHtmlStr) && TextUtils.equals(config.sig.toLowerCase(), Md5.md5(rawHtmlStr).toLowerCase())){
                        return rawHtmlStr;
                    } else {
                        MSDKPopupLog.e(String.format("html content is invalid, uri: %s", config.uri));
                    }
                } else {
                    MSDKPopupLog.e(String.format("html content is empty, uri: %s", config.uri));
                }
            } else {
                MSDKPopupLog.e(String.format("no html file, uri: %s", config.uri));
            }
        }

        // Callers treat this empty result as the error case and report ERROR without showing
        // anything.
        return "";
    }

    /**
     * Runs on the UI thread. It does nothing if either the singleton fragment or the layout is
     * null, in which case the caller's latch is never released by this path.
     */
    private void showDialogFragment(Activity activity, IMSDKDialogLayout dialogLayout, MSDKPopupConfig config) {
        MSDKDialogFragment dialogFragment = MSDKDialogFragment.getInstance();
        if(dialogFragment != null && dialogLayout != null) {
            dialogFragment.show(activity.getFragmentManager(), DIALOG_FRAGMENT_TAG);
            dialogFragment.loadLayout(dialogLayout);
            if(config.sceneType == MSDKPopupConfig.SceneType.DEFAULT){
                // Policy dialogs use a drawable looked up by resource name. Every other scene gets
                // a flat color.
                dialogFragment.setBackgroundRes(MSDKDialogFragment.BG_IMAGE_RES, ResUtils.getDrawableId(activity, MSDK_POLICY_DIALOG_BG));
            } else {
                // The color string is in #AARRGGBB form: alpha CC (204 of 255, about 80% opaque)
                // over white.
                dialogFragment.setBackgroundRes(MSDKDialogFragment.BG_COLOR, Color.parseColor(MSDK_POP_DEFAULT_COLOR));
            }
        }
    }

    /**
     * Content is read and verified on the calling thread. Only the view work is posted to the UI
     * thread, after which the calling thread waits for the answer.
     */
    private void showPolicyDialog(final Activity activity, final MSDKPopupConfig config, final IMSDKPopupWindowCallback callback) {
        final String richTextContent = this.getValidDecryptedHtmlContent(activity, config);
        if (!TextUtils.isEmpty(richTextContent)) {
            // A single count: whichever UI outcome arrives first (confirm, cancel or missing
            // layout) releases the waiting show loop.
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            activity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (policyLayout != null) {
                                 policyLayout.setPolicyCallback(
                                        new OnPolicyCallback() {
                                            @Override
                                            public void onCancel() {
                                                // Set before the callback, so the per-dialog
                                                // callback in show already sees the stop flag and
                                                // forwards CANCEL to the caller even if this is not
                                                // the last dialog.
                                                preventShowDialogs = true;
                                                if(callback != null){
                                                    // Policy answers bypass handleAction, so no report
                                                    // is sent. Cancel is reported as CANCEL and confirm
                                                    // as SKIP.
                                                    callback.onComplete(IMSDKPopupWindowCallback.Action.CANCEL, "");
                                                }
                                                countDownLatch.countDown();
                                            }

                                            @Override
                                            public void onConfirm() {
                                                if(callback != null){
                                                    callback.onComplete(IMSDKPopupWindowCallback.Action.SKIP, "");
                                                }
                                                countDownLatch.countDown();
                                                // The sig is stored under "MSDKPopupFrequencyOnce",
                                                // which shouldPopup checks for ONCE configs; other
                                                // dialogs write it in handleAction once answered,
                                                // a policy only when confirmed. The latch is
                                                // released first, so the calling thread may move
                                                // on before the write happens.
                                                MSDKPopupSpUtils.putString(activity, "MSDKPopupFrequencyOnce", config.sig, "");
                                            }
                                        }
                                );

                                policyLayout.setHTML(richTextContent);
                                policyLayout.setButtonStyle(config.nativeStyle);
                                showDialogFragment(activity, policyLayout, config);
                            } else {
                                if(callback != null) {
                                    callback.onComplete(IMSDKPopupWindowCallback.Action.ERROR, "showPolicyDialog, policyLayout is null");
                                }
                                MSDKPopupLog.e("MSDKPopupManager.showPolicyDialog error: policyLayout is null");
                                countDownLatch.countDown();
                            }
                        }
                    }
            );
            // Interruption ends the wait early and reports ERROR. The posted UI work is not
            // withdrawn.
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                if(callback != null) {
                    callback.onComplete(IMSDKPopupWindowCallback.Action.ERROR, "showPolicyDialog, countDownLatch.wait error");
                }
                MSDKPopupLog.e("MSDKPopupManager.showPolicyDialog (countDownLatch.wait) error: " + e.toString());
            }

        } else {
            if(callback != null) {
                callback.onComplete(IMSDKPopupWindowCallback.Action.ERROR, "showPolicyDialog, richTextContent is empty");
            }
            MSDKPopupLog.e("MSDKPopupManager.showPolicyDialog, richTextContent is empty");
        }
    }

    /**
     * Same flow as the policy dialog, but every button goes through handleAction first. That call
     * records once-only state and, for COMMIT, starts a report before the caller is told.
     */
    private void showRichTextDialog(final Activity activity, final MSDKPopupConfig config, final IMSDKPopupWindowCallback callback) {
        final String richTextContent = this.getValidDecryptedHtmlContent(activity, config);
        if (!TextUtils.isEmpty(richTextContent)) {
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (richTextLayout != null) {
                            richTextLayout.setRichTextCallback(
                                new OnRichTextCallback() {
                                    @Override
                                    public void onPositive() {
                                        // Both visible buttons report COMMIT; the data "confirm"
                                        // or "cancel" tells them apart and is sent as the report
                                        // payload. A rich text dialog never yields CANCEL, so it
                                        // cannot stop the sequence.
                                        handleAction(config, IMSDKPopupWindowCallback.Action.COMMIT, "confirm");
                                        if(callback != null) {
                                            callback.onComplete(IMSDKPopupWindowCallback.Action.COMMIT, "confirm");
                                        }
                                        countDownLatch.countDown();
                                    }

                                    @Override
                                    public void onNegative() {
                                        handleAction(config, IMSDKPopupWindowCallback.Action.COMMIT, "cancel");
                                        if(callback != null) {
                                            callback.onComplete(IMSDKPopupWindowCallback.Action.COMMIT, "cancel");
                                        }
                                        countDownLatch.countDown();
                                    }

                                    @Override
                                    public void onClose() {
                                        // Closing the dialog counts as SKIP. For ONCE configs it
                                        // still marks the popup as shown.
                                        handleAction(config, IMSDKPopupWindowCallback.Action.SKIP, "");
                                        if(callback != null) {
                                            callback.onComplete(IMSDKPopupWindowCallback.Action.SKIP, "");
                                        }
                                        countDownLatch.countDown();
                                    }
                                }
                            );

                            richTextLayout.setHTML(richTextContent);
                            // Window type and native style both come from the config, so configs
                            // sharing this layout are restyled on each use.
                            richTextLayout.setStyle(config.windowType, config.nativeStyle);
                            showDialogFragment(activity, richTextLayout, config);
                        } else {
                            if(callback != null) {
                                callback.onComplete(IMSDKPopupWindowCallback.Action.ERROR, "showRichTextDialog, richTextLayout is null");
                            }
                            MSDKPopupLog.e("MSDKPopupManager.showRichTextDialog error: richTextLayout is null");
                            countDownLatch.countDown();
                        }
                    }
                }
            );

            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                if(callback != null) {
                    callback.onComplete(IMSDKPopupWindowCallback.Action.ERROR, "showRichTextDialog, countDownLatch.wait error");
                }
                MSDKPopupLog.e("MSDKPopupManager.showRichTextDialog (countDownLatch.wait) error: " + e.toString());
            }
        } else {
            if(callback != null) {
                callback.onComplete(IMSDKPopupWindowCallback.Action.ERROR, "showRichTextDialog, richTextContent is empty");
            }
            MSDKPopupLog.e("MSDKPopupManager.showRichTextDialog, richTextContent is empty");
        }
    }

    /**
     * The verified HTML string is loaded into the shared web layout. The page answers through the
     * JS bridge, which passes any action and data unchanged to handleAction and the callback.
     */
    private void showLocalHtmlDialog(final Activity activity, final MSDKPopupConfig config, final IMSDKPopupWindowCallback callback) {
        final String localHtmlContent = this.getValidDecryptedHtmlContent(activity, config);
        if (!TextUtils.isEmpty(localHtmlContent)) {
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (webLayout != null) {
                            webLayout.setWindowType(config.windowType);
                            webLayout.loadHtml(localHtmlContent, new IMSDKJSCall() {
                                @Override
                                public void onJSCall(IMSDKPopupWindowCallback.Action action, String data) {
                                    handleAction(config, action, data);
                                    if(callback != null) {
                                        callback.onComplete(action, data);
                                    }
                                    countDownLatch.countDown();
                                }
                            });
                            showDialogFragment(activity, webLayout, config);
                        } else {
                            if(callback != null) {
                                callback.onComplete(IMSDKPopupWindowCallback.Action.ERROR, "showLocalHtmlDialog, webLayout is null");
                            }
                            MSDKPopupLog.e("MSDKPopupManager.showLocalHtmlDialog error: webLayout is null");
                            countDownLatch.countDown();
                        }
                    }
                }
            );

            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                if(callback != null) {
                    callback.onComplete(IMSDKPopupWindowCallback.Action.ERROR, "showLocalHtmlDialog, countDownLatch.wait error");
                }
                MSDKPopupLog.e("MSDKPopupManager.showLocalHtmlDialog (countDownLatch.wait) error: " + e.toString());
            }
        } else {
            if(callback != null) {
                callback.onComplete(IMSDKPopupWindowCallback.Action.ERROR, "showLocalHtmlDialog, localHtmlContent is empty");
            }
            MSDKPopupLog.e("MSDKPopupManager.showLocalHtmlDialog, localHtmlContent is empty");
        }
    }

    /**
     * 设置远端页面弹窗
     *
     * @param activity     当前Activity
     * @param config       MSDK配置
     * @param queryRetData checkCanShow的queryRetData，包含从远端服务器请求到的条件
     * @param callback     弹窗回调
     */
    private void showRemoteHtmlDialog(final Activity activity, final MSDKPopupConfig config, final String queryRetData, final IMSDKPopupWindowCallback callback) {
        // Remote pages need no local content check. An empty uri alone makes this an ERROR.
        if (!TextUtils.isEmpty(config.uri)) {
            String uri = config.uri;
            // Extra parameters from the condition query are merged into the uri first, then the
            // locale and region parameters are appended.
            if (!TextUtils.isEmpty(queryRetData)) {
                uri = UriUtils.appendParamsByJson(uri, queryRetData);
            }
            final String finalUri;
            String lang =  MSDKPopupSpUtils.getString(activity, "itop", "lang_popup", "");
            String featRegionStr = MSDKPopupSpUtils.getString(activity, "itop", "region_popup", "");
            String region_country = "";
            String region_province = "";
            String region_city = "";
            // A missing or unparsable region string leaves all three region values empty. The
            // parameters are still appended, so "page?a=1" becomes
            // "page?a=1&lang=en&country=&province=&city=" when only the language is stored.
            try{
                JSONObject serverRegionJsonObject = new JSONObject(featRegionStr);
                region_country = JsonUtils.getString(serverRegionJsonObject,"country","");
                region_province = JsonUtils.getString(serverRegionJsonObject,"province","");
                region_city = JsonUtils.getString(serverRegionJsonObject,"city","");
            } catch (Exception e) {
                MSDKPopupLog.e("shouldAppendRegion error");
            }
            // Uri.Builder encodes each value, so region names with spaces or non-ASCII characters
            // are safe as query values.
            Uri.Builder authorTarget = Uri.parse(uri).buildUpon();
            authorTarget.appendQueryParameter("lang", lang);
            authorTarget.appendQueryParameter("country", region_country);
            authorTarget.appendQueryParameter("province", region_province);
            authorTarget.appendQueryParameter("city", region_city);
            finalUri = authorTarget.build().toString();
            MSDKPopupLog.d("popupRegionCountry = " + region_country + ",popupRegionProvince = " + region_province + ",popupRegionCity = " + region_city);
            MSDKPopupLog.d("webView will loadRequest the popupUri = " + finalUri);

            final CountDownLatch countDownLatch = new CountDownLatch(1);
            activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (webLayout != null) {
                            webLayout.setWindowType(config.windowType);
                            webLayout.loadUrl(finalUri, new IMSDKJSCall() {
                                @Override
                                public void onJSCall(IMSDKPopupWindowCallback.Action action, String data) {
                                    handleAction(config, action, data);
                                    if(callback != null) {
                                        callback.onComplete(action, data);
                                    }
                                    countDownLatch.countDown();
                                }
                            });
                            showDialogFragment(activity, webLayout, config);
                        } else {
                            if(callback != null) {
                                callback.onComplete(IMSDKPopupWindowCallback.Action.ERROR, "showRemoteHtmlDialog, webLayout is null");
                            }
                            MSDKPopupLog.e("MSDKPopupManager.showRemoteHtmlDialog error: webLayout is null");
                            countDownLatch.countDown();
                        }
                    }
                }
            );
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                if(callback != null) {
                    callback.onComplete(IMSDKPopupWindowCallback.Action.ERROR, "showRemoteHtmlDialog, countDownLatch.wait error");
                }
                MSDKPopupLog.e("MSDKPopupManager.showRemoteHtmlDialog (countDownLatch.wait) error: " + e.toString());
            }
        }
        else{
            if(callback != null) {
                callback.onComplete(IMSDKPopupWindowCallback.Action.ERROR, "showRemoteHtmlDialog, uri is empty");
            }
            MSDKPopupLog.e("MSDKPopupManager.showRemoteHtmlDialog, uri is empty");
        }
    }

    /**
     * Despite the name, this runs on the calling thread; only the show*Dialog methods post to the
     * UI thread. The callback here is always the non-null per-dialog callback from show, which is
     * why it is not null-checked.
     */
    private void showDialogAtMainThread(final Activity activity, final MSDKPopupConfig config, final boolean ignoreFrequency, final IMSDKPopupWindowCallback callback) {
        if (!this.shouldPopup(config, ignoreFrequency)) { //检查是否可以弹窗
            callback.onComplete(IMSDKPopupWindowCallback.Action.ERROR, "should not show this dialog");
            return;
        }

        QueryConditionRet queryConditionRet = null;
        // Only CONDITION configs hit the network. The query blocks the calling thread, and any
        // result other than code 0 with needPopup 1 (including null) skips the dialog with ERROR.
        if (config.frequency == MSDKPopupConfig.Frequency.CONDITION) {
            MSDKPopupLog.d("checkCanShow, scene = " + config.sceneType.name());
            queryConditionRet = MSDKPopupHttpUtils.queryCondition(config); //获取条件是否通过，耗时操作
            if (queryConditionRet == null || queryConditionRet.code != 0 || queryConditionRet.needPopup != 1) {
                callback.onComplete(IMSDKPopupWindowCallback.Action.ERROR, String.format("should not show this conditional dialog, queryConditionRet = %s", queryConditionRet == null ? "null" : queryConditionRet.toString()));
                return;
            }
        }

        // DEFAULT scene configs always take the policy path, whatever their contentType.
        if (config.sceneType == MSDKPopupConfig.SceneType.DEFAULT) {
            this.showPolicyDialog(activity, config, callback);
        } else {
            switch (config.contentType) {
                case RICH_TEXT:
                    this.showRichTextDialog(activity, config, callback);
                    break;
                case HTML:
                    this.showLocalHtmlDialog(activity, config, callback);
                    break;
                case URL:
                    // Only URL dialogs use the query result; its extra JSON becomes query
                    // parameters on the page uri.
                    this.showRemoteHtmlDialog(activity, config, queryConditionRet == null ? "" : queryConditionRet.extra, callback);
                    break;
                default:
                    callback.onComplete(IMSDKPopupWindowCallback.Action.ERROR, String.format("should not show this dialog, contentType is error: %s", config.contentType));
                    MSDKPopupLog.e("MSDKPopupManager.showDialogAtMainThread, richTextContent is empty");
                    break;
            }
        }
    }

    /**
     * 配置有效性验证，检查配置中属性
     *
     * @param config           MSDK配置
     * @param ignoreFrequency  是否忽略弹窗频率
     * @return true: 可弹窗, false: 不可弹窗
     */
    public boolean shouldPopup(MSDKPopupConfig config, boolean ignoreFrequency) {
        //合法性验证：config非空且有效、渠道号ID合不合法、时间是否合法
        if (config == null || !config.isValid()) {
            MSDKPopupLog.d("config is invalid");
            return false;
        }

        MSDKPopupLoginState loginState = MSDKPopupLoginState.getInstance();
        if(!CommonUtils.checkValidPlatform(config.validPlatform, loginState.channelID)) {
            MSDKPopupLog.d("channelID is invalid");
            return false;
        }

        // TimeUtils.currentTime is divided by 1000, so validTime and expireTime are compared in
        // seconds. A bound of 0 or less is ignored. With validTime 1000 and expireTime 2000, a
        // time of 1500 passes, while 900 or 2500 fails.
        long currentTime = TimeUtils.currentTime() / 1000L;
        if ((config.validTime > 0 && currentTime < config.validTime) || (config.expireTime > 0 && currentTime > config.expireTime)) {
            MSDKPopupLog.d("time is incorrect");
            return false;
        }

        // ignoreFrequency skips only this once-only check; validity, platform and time checks
        // still apply.
        if (!ignoreFrequency && config.frequency == MSDKPopupConfig.Frequency.ONCE) { //一次性弹窗检查是否弹过了
            // Presence of the sig key alone means shown. It is written by handleAction, or by a
            // confirmed policy dialog.
            if (MSDKPopupSpUtils.contains(this.applicationContext, "MSDKPopupFrequencyOnce", config.sig)) {
                MSDKPopupLog.d("dialog can not show again");
                return false;
            }
        }
        return true;
    }

    /**
     * Called on the UI thread from dialog callbacks, before the caller's callback runs, so the
     * stop flag and once-only record are in place by the time the caller hears the result.
     */
    private void handleAction(final MSDKPopupConfig config, IMSDKPopupWindowCallback.Action action, final String data) {
        // Any answer to a ONCE config marks it as shown, including SKIP and anything sent from a
        // web page. A later non-ignoring call is then refused by shouldPopup.
        if (config.frequency == MSDKPopupConfig.Frequency.ONCE) {
            MSDKPopupSpUtils.putString(this.applicationContext, "MSDKPopupFrequencyOnce", config.sig, "");
        }
        if (action == IMSDKPopupWindowCallback.Action.CANCEL) {
            // Stops the show loop before its next config and makes the per-dialog callback forward
            // this result.
            this.preventShowDialogs = true;
        } else if (action == IMSDKPopupWindowCallback.Action.COMMIT && !TextUtils.isEmpty(config.reportUrl)) { //上报弹窗事件
            // The report runs on its own thread because this method runs on the UI thread. Its
            // result is only logged and the dialog flow does not wait for it.
            Thread requestThread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        ReportDataRet reportDataRet = MSDKPopupHttpUtils.reportData(config, data);
                        if (reportDataRet != null) {
                            MSDKPopupLog.d(String.format("handleWebViewMessage, reportDataRet = %s", reportDataRet.stringify()));
                        }
                    }
                }
            );
            requestThread.setPriority(Thread.MAX_PRIORITY);
            requestThread.start();
        }
    }
}
