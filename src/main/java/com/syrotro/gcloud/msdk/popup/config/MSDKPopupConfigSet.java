/*
 * Holds a list of parsed popup configs together with two indexes over the same objects: one by
 * scene string and one by scene type id, with each type's list sorted. A set can be built from a
 * JSON object with a "popups" array or from the array itself, and it counts as inited only when
 * the array parse finishes. Lookups return null and checkLegality reports failure until the set is
 * inited. toJsonString writes the object form back out, and clone copies every config and rebuilds
 * both indexes.
 */
package com.syrotro.gcloud.msdk.popup.config;

import android.content.Context;
import android.text.TextUtils;

import com.syrotro.gcloud.msdk.popup.base.MSDKCloneable;
import com.syrotro.gcloud.msdk.popup.utils.MSDKPopupLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSDKPopupConfigSet implements MSDKCloneable<MSDKPopupConfigSet> {
    private static final String POPUPS = "popups";
    /**
     * Set to true only at the end of a successful array parse, or copied over by clone.
     */
    private boolean isInited = false;

    /**
     * 进入场景对应的弹框数组
     */
    HashMap<Integer/*sceneTypeId*/, ArrayList<MSDKPopupConfig>> sceneTypeConfigMap;

    /**
     * 场景对应弹框信息
     */
    HashMap<String /*scene*/, MSDKPopupConfig> sceneConfigMap;

    /**
     * 弹框信息数组
     */
    public ArrayList<MSDKPopupConfig> popupConfigs = new ArrayList<>();

    /**
     * Used only by clone, which fills the list and both indexes itself.
     */
    private MSDKPopupConfigSet() {
        sceneTypeConfigMap = new HashMap<>();
        sceneConfigMap = new HashMap<>();
    }

    /**
     * Any exception, including invalid JSON, is caught. The set is then left uninited, and its
     * maps stay null if parsing failed before initWithJson ran.
     */
    public MSDKPopupConfigSet(String jsonStr) {
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            initWithJson(jsonObj);
        } catch (Exception e) {
            MSDKPopupLog.e("MSDKPopupConfigSet.Constructor err: " + e.toString());
        }
    }

    /**
     * Array elements that are not JSON objects, and those that MSDKPopupConfig.parse rejects, are
     * skipped.
     */
    public MSDKPopupConfigSet(JSONArray jsonRootArray) {
        initWithJson(jsonRootArray);
    }

    public MSDKPopupConfigSet(JSONObject jsonObj) {
        initWithJson(jsonObj);
    }

    /**
     * Returns an empty string as soon as any config serializes to null, so partial output is never
     * produced. For example, if the second of three configs fails, the result is "".
     */
    public String toJsonString() {
        JSONObject jsonPopupSet = new JSONObject();
        try {
            JSONArray jsonPopups = new JSONArray();
            for (MSDKPopupConfig popupConfig : popupConfigs) {
                JSONObject jsonPopup = popupConfig.toJSONObject();
                if (jsonPopup == null) {
                    return "";
                }

                jsonPopups.put(jsonPopup);
            }
            jsonPopupSet.put(POPUPS, jsonPopups);
        } catch (JSONException e) {
            MSDKPopupLog.e("MSDKPopupConfigSet.toJsonString err: " + e.toString());
            return "";
        }

        return jsonPopupSet.toString();
    }

    /**
     * Clones each config and indexes the copies, so the new set shares no config objects with this
     * one. As in parsing, a later duplicate scene replaces an earlier one in the scene index.
     */
    @Override
    public MSDKPopupConfigSet clone() {
        MSDKPopupConfigSet configSet = new MSDKPopupConfigSet();
        for (MSDKPopupConfig popupConfig : popupConfigs) {
            MSDKPopupConfig copiedPopupConfig = popupConfig.clone();
            configSet.popupConfigs.add(copiedPopupConfig);
            configSet.sceneConfigMap.put(copiedPopupConfig.scene, copiedPopupConfig);
            ArrayList<MSDKPopupConfig> sceneTypeConfigs = configSet.sceneTypeConfigMap.get(copiedPopupConfig.sceneType.id);
            if (sceneTypeConfigs == null) {
                sceneTypeConfigs = new ArrayList<>();
                configSet.sceneTypeConfigMap.put(copiedPopupConfig.sceneType.id, sceneTypeConfigs);
            }
            sceneTypeConfigs.add(copiedPopupConfig);
        }

        for (Map.Entry<Integer, ArrayList<MSDKPopupConfig>> entry : configSet.sceneTypeConfigMap.entrySet()) {
            ArrayList<MSDKPopupConfig> arr = entry.getValue();
            Collections.sort(arr);
            entry.setValue(arr);
        }
        configSet.isInited = this.isInited;
        return configSet;
    }

    public boolean isInited() {
        return isInited;
    }

    /**
     * Possible outcomes: an uninited set calls onFail(null), an empty list calls onSucc, and
     * otherwise every config is checked with no early stop, followed by onSucc or onFail with the
     * configs that failed.
     */
    public void checkLegality(Context context, ICheckPopupConfigCallback checkPopupConfig) {
        if (!isInited) {
            if (checkPopupConfig != null) {
                checkPopupConfig.onFail(null);
            }
            return;
        }

        if (null == popupConfigs || 0 >= popupConfigs.size()) {
            if (checkPopupConfig != null) {
                checkPopupConfig.onSucc();
            }
            return;
        }

        ArrayList<MSDKPopupConfig> invalidPopupConfigs = new ArrayList<>();
        for (MSDKPopupConfig popupConfig : popupConfigs) {
            if (!popupConfig.checkLegality(context)) {
                invalidPopupConfigs.add(popupConfig);
            }
        }

        if (invalidPopupConfigs.size() == 0) {
            if (checkPopupConfig != null) {
                checkPopupConfig.onSucc();
            }
        } else {
            if (checkPopupConfig != null) {
                checkPopupConfig.onFail(invalidPopupConfigs);
            }
        }
    }

    /**
     * Returns null when the set is not inited, when the index is empty, when the type is null or
     * ERROR, or when no configs exist for that type. Otherwise it returns the set's own sorted
     * list.
     */
    public ArrayList<MSDKPopupConfig> getPopupsBySceneType(MSDKPopupConfig.SceneType sceneType) {
        if (!this.isInited) {
            return null;
        }

        if (null == sceneTypeConfigMap
                || 0 >= sceneTypeConfigMap.size()
                || null == sceneType
                || sceneType == MSDKPopupConfig.SceneType.ERROR) {
            return null;
        }

        return sceneTypeConfigMap.get(sceneType.id);
    }

    /**
     * Returns null when the set is not inited, when the scene is empty, or when no config has that
     * scene.
     */
    public MSDKPopupConfig getPopupByScene(String scene) {
        if (!this.isInited) {
            return null;
        }

        if (null == sceneConfigMap
                || 0 >= sceneConfigMap.size()
                || TextUtils.isEmpty(scene)) {
            return null;
        }

        return sceneConfigMap.get(scene);
    }

    /**
     * A missing or non-array "popups" value is logged and leaves the set uninited.
     */
    private void initWithJson(JSONObject jsonObj) {
        try {
            JSONArray jsonPopups = jsonObj.getJSONArray(POPUPS);
            initWithJson(jsonPopups);
        } catch (JSONException e) {
            MSDKPopupLog.e("MSDKPopupConfigSet.initWithJson err: " + e.toString());
        }
    }

    /**
     * Both indexes are recreated, but popupConfigs is appended to. An IllegalArgumentException
     * leaves isInited false, while any configs added before it remain in the list.
     */
    private void initWithJson(JSONArray jsonConfigArray) {
        try {
            int len = jsonConfigArray.length();
            sceneTypeConfigMap = new HashMap<>();
            sceneConfigMap = new HashMap<>();
            for (int i = 0; i < len; i++) {
                Object obj = jsonConfigArray.opt(i);
                if (obj != null && obj instanceof JSONObject) {
                    JSONObject jsonPopup = (JSONObject) obj;
                    MSDKPopupConfig popupConfig = MSDKPopupConfig.parse(jsonPopup);
                    if (popupConfig != null) {
                        popupConfigs.add(popupConfig);

                        ArrayList<MSDKPopupConfig> sceneTypeConfigs = sceneTypeConfigMap.get(popupConfig.sceneType.id);
                        if (sceneTypeConfigs == null) {
                            sceneTypeConfigs = new ArrayList<>();
                            sceneTypeConfigMap.put(popupConfig.sceneType.id, sceneTypeConfigs);
                        }
                        sceneTypeConfigs.add(popupConfig);

                        // With duplicate scenes, the scene index keeps the last one, while the
                        // list and the type index keep all of them.
                        sceneConfigMap.put(popupConfig.scene, popupConfig);
                    }
                }
            }

            for (Map.Entry<Integer, ArrayList<MSDKPopupConfig>> entry : sceneTypeConfigMap.entrySet()) {
                ArrayList<MSDKPopupConfig> arr = entry.getValue();
                // Each type's list is sorted by MSDKPopupConfig's natural order before the set is
                // marked inited.
                Collections.sort(arr);
                entry.setValue(arr);
            }

            isInited = true;
        } catch (IllegalArgumentException e) {
            MSDKPopupLog.e("MSDKPopupConfigSet.initWithJson err: " + e.toString());
        }
    }
}
