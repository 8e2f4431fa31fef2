/*
 * Turns one popup entry from JSON into a configuration and back, maps four integer codes to enums,
 * and checks that the popup's content is present and matches its signature. parse returns null
 * when the JSON is malformed or when any of scene_type, pop_type, content_type and pop_freq is
 * missing or unknown, since each then maps to ERROR. checkLegality sets the flag read by isValid,
 * getPopupFilePath names the cached local file that check reads, and compareTo orders popups by
 * priority, publish time and scene.
 */
package com.syrotro.gcloud.msdk.popup.config;

import android.content.Context;
import android.text.TextUtils;

import com.syrotro.gcloud.msdk.popup.base.MSDKCloneable;
import com.syrotro.gcloud.msdk.popup.utils.FileUtils;
import com.syrotro.gcloud.msdk.popup.utils.JsonUtils;
import com.syrotro.gcloud.msdk.popup.utils.MSDKCryptUtils;
import com.syrotro.gcloud.msdk.popup.utils.MSDKPopupLog;
import com.syrotro.gcloud.msdk.popup.utils.Md5;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MSDKPopupConfig implements MSDKCloneable<MSDKPopupConfig>, Comparable {
    /**
     * Written only by checkLegality and copy; volatile so a result written on one thread is seen
     * by readers on others.
     */
    private volatile boolean isValid = false;

    public int popID;
    /**
     * Each enum field holds ERROR when its JSON code is missing or unknown, and parse returns a
     * config only when none of them is ERROR.
     */
    public SceneType sceneType;
    public String scene;
    public String validPlatform;
    /**
     * pop_type 1可跳过, 2不可跳过
     */
    public WindowType windowType;
    public ContentType contentType;
    /**
     * A remote address for URL content; for rich text or HTML, either a remote address or an asset
     * path, as isAssetsConfig decides.
     */
    public String uri = "";
    /**
     * Expected MD5 hex of the content, compared case-insensitively in checkLegality and also used
     * to name the cached file.
     */
    public String sig = "";
    public Frequency frequency;
    public int priority = 0;
    public long publishTime = 0;
    public String checkUrl = "";
    public String reportUrl = "";
    public String nativeStyle = "";
    public long validTime = 0;
    public long expireTime = 0;

    /**
     * Used only by clone, which fills every field through copy.
     */
    private MSDKPopupConfig() {}

    /**
     * json字符串构造
     */
    private MSDKPopupConfig(String json) throws JSONException {
        try {
            JSONObject jsonObject = new JSONObject(json);
            initWithJson(jsonObject);
        } catch (JSONException e) {
            MSDKPopupLog.e("MSDKPopupConfig.Constructor err: " + e.toString());
            // Rethrown after logging so parse can return null.
            throw e;
        }
    }

    /**
     * JsonObject 构造
     */
    private MSDKPopupConfig(JSONObject jsonObject) {
        // Unlike the string constructor, nothing checked can be thrown here; missing keys fall
        // back to the defaults in initWithJson.
        initWithJson(jsonObject);
    }

    /**
     * json字符串拼装
     */
    public static MSDKPopupConfig parse(String json) {
        final String errDesc = "MSDKPopupConfig.parse err: ";
        MSDKPopupConfig popupConfig = null;
        try {
            popupConfig = new MSDKPopupConfig(json);
        } catch (JSONException e) {
            MSDKPopupLog.e(errDesc + e);
            return null;
        }

        // Example: pop_type 3 has no WindowType, so it maps to ERROR and the whole config is
        // rejected.
        if (popupConfig.sceneType == SceneType.ERROR
                || popupConfig.windowType == WindowType.ERROR
                || popupConfig.contentType == ContentType.ERROR
                || popupConfig.frequency == Frequency.ERROR) {
            return null;
        }
        return popupConfig;
    }

    /**
     * JsonObject 拼装
     */
    public static MSDKPopupConfig parse(JSONObject jsonObject) {
        // Same checks as the string version, without the JSON syntax step.
        MSDKPopupConfig popupConfig = new MSDKPopupConfig(jsonObject);
        if (popupConfig.sceneType == SceneType.ERROR
                || popupConfig.windowType == WindowType.ERROR
                || popupConfig.contentType == ContentType.ERROR
                || popupConfig.frequency == Frequency.ERROR) {
            return null;
        }
        return popupConfig;
    }

    /**
     * Writes the same keys initWithJson reads, so the result can be fed back to parse; any
     * exception, such as from a null enum field, yields null.
     */
    public JSONObject toJSONObject() {
        final String errDesc = "MSDKPopupConfig.toJsonString err: ";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(PopupJsonKey.POP_ID, popID);
            jsonObject.put(PopupJsonKey.SCENE_TYPE, sceneType.id);
            jsonObject.put(PopupJsonKey.SCENE, scene);
            jsonObject.put(PopupJsonKey.VALID_PLATFORM, validPlatform);
            jsonObject.put(PopupJsonKey.WINDOW_TYPE, windowType.id);
            jsonObject.put(PopupJsonKey.CONTENT_TYPE, contentType.id);
            jsonObject.put(PopupJsonKey.URI, uri);
            jsonObject.put(PopupJsonKey.SIG, sig);
            jsonObject.put(PopupJsonKey.FREQUENCY, frequency.id);
            jsonObject.put(PopupJsonKey.PRIORITY, priority);
            jsonObject.put(PopupJsonKey.PUBLISH_TIME, publishTime);
            jsonObject.put(PopupJsonKey.CHECK_URL, checkUrl);
            jsonObject.put(PopupJsonKey.REPORT_URL, reportUrl);
            jsonObject.put(PopupJsonKey.NATIVE_STYLE, nativeStyle);
            jsonObject.put(PopupJsonKey.VALID_TIME, validTime);
            jsonObject.put(PopupJsonKey.EXPIRE_TIME, expireTime);
        } catch (Exception e) {
            MSDKPopupLog.e(errDesc + e.toString());
            return null;
        }
        return jsonObject;
    }

    /**
     * Enums are copied through valueOf(id), which yields the same constant; the source's enum
     * fields must not be null.
     */
    public void copy(MSDKPopupConfig t) {
        this.popID = t.popID;
        this.sceneType = SceneType.valueOf(t.sceneType.id);
        this.scene = t.scene;
        this.validPlatform = t.validPlatform;
        this.windowType = WindowType.valueOf(t.windowType.id);
        this.contentType = ContentType.valueOf(t.contentType.id);
        this.uri = t.uri;
        this.sig = t.sig;
        this.frequency = Frequency.valueOf(t.frequency.id);
        this.priority = t.priority;
        this.publishTime = t.publishTime;
        this.validTime = t.validTime;
        this.checkUrl = t.checkUrl;
        this.reportUrl = t.reportUrl;
        this.nativeStyle = t.nativeStyle;
        this.expireTime = t.expireTime;
        this.isValid = t.isValid;
    }

    @Override
    public MSDKPopupConfig clone() {
        MSDKPopupConfig clone = new MSDKPopupConfig();
        clone.copy(this);
        return clone;
    }

    /**
     * Both cache folders live under the app's private files directory, in popup/html and
     * popup/plugin.
     */
    static File getHtmlFileDir(Context context) {
        return new File(context.getFilesDir(), "popup" + File.separator + "html");
    }

    static File getPluginFileDir(Context context) {
        return new File(context.getFilesDir(), "popup" + File.separator + "plugin");
    }

    /**
     * 获取文件在本地的路径
     */
    public String getPopupFilePath(Context context) {
        // Example: LAUNCH(1), CAN_SKIP(1), HTML(2) and sig abc give
        // <filesDir>/popup/html/MSDKPopup_1_1_2_abc.html; PLUGIN content gets the same name with
        // .apk under popup/plugin, and URL content returns an empty string.
        if (contentType == ContentType.RICH_TEXT || contentType == ContentType.HTML) {
            return String.format(
                    "%s%sMSDKPopup_%d_%d_%d_%s.html",
                    getHtmlFileDir(context).getAbsolutePath(),
                    File.separator,
                    sceneType.id,
                    windowType.id,
                    contentType.id,
                    sig);
        } else if (contentType == ContentType.PLUGIN) {
            return String.format(
                    "%s%sMSDKPopup_%d_%d_%d_%s.apk",
                    getPluginFileDir(context).getAbsolutePath(),
                    File.separator,
                    sceneType.id,
                    windowType.id,
                    contentType.id,
                    sig);
        }
        return "";
    }

    public boolean isAssetsConfig() {
        return (contentType == ContentType.RICH_TEXT || contentType == ContentType.HTML)
                && !TextUtils.isEmpty(uri)
                && !uri.startsWith("http:")
                && !uri.startsWith("https");
    }

    public boolean isValid() {
        return isValid;
    }

    /**
     * 校验md5是否一致
     */
    public boolean checkLegality(final Context context) {
        // Reset first, so every failing path, including PLUGIN and ERROR content, returns false.
        isValid = false;
        if (contentType == ContentType.RICH_TEXT || contentType == ContentType.HTML) {
            if (isAssetsConfig()) {
                // Assets are only checked for existence; no signature is compared.
                isValid = FileUtils.isAssetExists(context, uri);
            } else {
                String popupFilePath = getPopupFilePath(context);
                File file = new File(popupFilePath);
                // A missing, empty or undecryptable file each logs its own message and leaves
                // isValid false.
                if (file.exists()) {
                    byte[] content = FileUtils.read(file);
                    if (content != null && content.length > 0) {
                        // When decrypt invokes the listener, the bytes it passes are encrypted
                        // again and written over the same file.
                        String decryptedContent = MSDKCryptUtils.decrypt(context, content, new MSDKCryptUtils.OnUpdateEncryptionListener() {
                            @Override
                            public void onUpdate(byte[] bytes) {
                                String newEncryptedContent = MSDKCryptUtils.encrypt(context, bytes);
                                FileUtils.write(file.getAbsolutePath(), newEncryptedContent.getBytes());
                            }
                        });
                        if (!TextUtils.isEmpty(decryptedContent)) {
                            // The signature is the MD5 of the decrypted text, compared in lower
                            // case so hex of either case matches.
                            isValid = TextUtils.equals(sig.toLowerCase(), Md5.md5(decryptedContent).toLowerCase());
                            if (!isValid) {
                                MSDKPopupLog.e(String.format("%s, md5 is invalid", popupFilePath));
                            }
                        } else {
                            MSDKPopupLog.e(String.format("%s, decryptedContent is empty", popupFilePath));
                        }
                    } else {
                        MSDKPopupLog.e(String.format("%s, content is empty", popupFilePath));
                    }
                } else {
                    MSDKPopupLog.e(String.format("%s is not exists", popupFilePath));
                }
            }
        } else if (contentType == ContentType.URL) {
            // For URL content the signature covers the address string itself, not the page it
            // points to.
            isValid = TextUtils.equals(sig.toLowerCase(), Md5.md5(uri).toLowerCase());
            if (!isValid) {
                MSDKPopupLog.e(String.format("%s, md5 is invalid", uri));
            }
        } else if (contentType == ContentType.PLUGIN) {

        }
        return isValid;
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException if given anything other than a MSDKPopupConfig.
        MSDKPopupConfig tmp = (MSDKPopupConfig) o;
        // Higher priority sorts first: with this at 5 and tmp at 3, 3 - 5 = -2, which places this
        // before tmp.
        int orderRes = (tmp.priority - priority);
        if (orderRes == 0) {
            long createTimeRes = (tmp.publishTime - publishTime);
            if (createTimeRes == 0) {
                //根据scene区分
                if (!TextUtils.isEmpty(tmp.scene) && !TextUtils.isEmpty(scene)) {
                    // Ties fall to scene in reverse order: with this scene "a" and tmp scene "b",
                    // "b".compareTo("a") is positive, so "b" comes first. An empty scene on either
                    // side makes them equal.
                    return tmp.scene.compareTo(scene);
                } else {
                    return 0;
                }
            } else {
                // Later publish times sort first; the long difference is reduced to its sign, so
                // it is never narrowed to int.
                return createTimeRes > 0 ? 1 : -1;
            }
        } else {
            return orderRes;
        }
    }

    /**
     * Missing keys default to 0 or empty strings, and the four enum codes default to -1, so they
     * map to ERROR and parse rejects the config.
     */
    private void initWithJson(JSONObject jsonObject) {
        popID = JsonUtils.getInt(jsonObject, PopupJsonKey.POP_ID, 0);
        sceneType = SceneType.valueOf(JsonUtils.getInt(jsonObject, PopupJsonKey.SCENE_TYPE, SceneType.ERROR.id));
        scene = JsonUtils.getString(jsonObject, PopupJsonKey.SCENE, "");
        validPlatform = JsonUtils.getString(jsonObject, PopupJsonKey.VALID_PLATFORM, "");
        windowType = WindowType.valueOf(JsonUtils.getInt(jsonObject, PopupJsonKey.WINDOW_TYPE, WindowType.ERROR.id));
        contentType = ContentType.valueOf(JsonUtils.getInt(jsonObject, PopupJsonKey.CONTENT_TYPE, ContentType.ERROR.id));
        uri = JsonUtils.getString(jsonObject, PopupJsonKey.URI, "");
        sig = JsonUtils.getString(jsonObject, PopupJsonKey.SIG, "");
        frequency = Frequency.valueOf(JsonUtils.getInt(jsonObject, PopupJsonKey.FREQUENCY, Frequency.ERROR.id));
        priority = JsonUtils.getInt(jsonObject, PopupJsonKey.PRIORITY, 0);
        publishTime = JsonUtils.getLong(jsonObject, PopupJsonKey.PUBLISH_TIME, 0);
        checkUrl = JsonUtils.getString(jsonObject, PopupJsonKey.CHECK_URL, "");
        reportUrl = JsonUtils.getString(jsonObject, PopupJsonKey.REPORT_URL, "");
        nativeStyle = JsonUtils.getString(jsonObject, PopupJsonKey.NATIVE_STYLE, "");
        validTime = JsonUtils.getLong(jsonObject, PopupJsonKey.VALID_TIME, 0);
        expireTime = JsonUtils.getLong(jsonObject, PopupJsonKey.EXPIRE_TIME, 0);
    }

    /**
     * The integer id is the code stored in JSON and used in cached file names.
     */
    public enum SceneType {
        ERROR(-1),
        DEFAULT(0),
        LAUNCH(1),
        BEFORE_PLATFORM_LOGIN(2),
        AFTER_PLATFROM_LOGIN(3),
        BEFORE_LOGIN_CALLBACK(4),
        BEFORE_AUTO_LOGIN_CALLBACK(5);

        public int id;

        SceneType(int id) {
            this.id = id;
        }

        /**
         * Linear scan over the constants; an unknown id is logged and returns ERROR instead of
         * throwing.
         */
        public static SceneType valueOf(int id) throws IllegalArgumentException {
            SceneType[] values = SceneType.values();
            for (SceneType type : values) {
                if (type.id == id) {
                    return type;
                }
            }
            MSDKPopupLog.e(String.format("SceneType.valueOf err: %d cannot match SceneType", id));
            return SceneType.ERROR;
        }
    }

    public enum WindowType {
        ERROR(-1),
        CAN_SKIP(1),
        NO_SKIP(2);

        public int id;

        WindowType(int id) {
            this.id = id;
        }

        public static WindowType valueOf(int id) throws IllegalArgumentException {
            WindowType[] values = WindowType.values();
            for (WindowType type : values) {
                if (type.id == id) {
                    return type;
                }
            }
            MSDKPopupLog.e(String.format("WindowType.valueOf err: %d cannot match WindowType", id));
            return WindowType.ERROR;
        }
    }

    /**
     * RICH_TEXT and HTML are cached as .html files and checked by the MD5 of their decrypted
     * content, URL by the MD5 of the address, and PLUGIN files get an .apk name.
     */
    public enum ContentType {
        ERROR(-1),
        RICH_TEXT(1),
        HTML(2),
        URL(3),
        PLUGIN(4);

        public int id;

        ContentType(int id) {
            this.id = id;
        }

        public static ContentType valueOf(int id) throws IllegalArgumentException {
            ContentType[] values = ContentType.values();
            for (ContentType contentType : values) {
                if (contentType.id == id) {
                    return contentType;
                }
            }
            MSDKPopupLog.e(String.format("ContentType.valueOf err: %d cannot match ContentType", id));
            return ContentType.ERROR;
        }
    }

    public enum Frequency {
        ERROR(-1),
        ONCE(1),
        ALWAYS(2),
        CONDITION(3);

        public int id;

        Frequency(int id) {
            this.id = id;
        }

        public static Frequency valueOf(int id) throws IllegalArgumentException {
            Frequency[] values = Frequency.values();
            for (Frequency frequency : values) {
                if (frequency.id == id) {
                    return frequency;
                }
            }
            MSDKPopupLog.e(String.format("Frequency.valueOf err: %d cannot match Frequency", id));
            return Frequency.ERROR;
        }
    }

    /**
     * Key names differ from field names in places: windowType is read from pop_type and frequency
     * from pop_freq.
     */
    private interface PopupJsonKey {
        String POP_ID = "pop_id";
        String SCENE_TYPE = "scene_type";
        String SCENE = "scene";
        String VALID_PLATFORM = "valid_platform";
        String WINDOW_TYPE = "pop_type";
        String CONTENT_TYPE = "content_type";
        String URI = "uri";
        String SIG = "sig";
        String FREQUENCY = "pop_freq";
        String PRIORITY = "priority";
        String PUBLISH_TIME = "publish_time";
        String CHECK_URL = "check_url";
        String REPORT_URL = "report_url";
        String NATIVE_STYLE = "native_style";
        String VALID_TIME = "valid_time";
        String EXPIRE_TIME = "expire_time";
    }
}
