/*
 * Merges a map of parameters into a URL's query under one of three strategies for names already
 * present. concatParams reads the existing query into an ordered map, applies the strategy per new
 * key, then clears the query and writes the map back, so existing names keep their order and new
 * names follow after them.
 */
package com.tencent.gamehelper.open.utils;

import android.net.Uri;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UrlUtil {

    /***
     * 保留新的，替换同名的旧参数。
     */
    public static final String KEEP_NEW = "new";

    /***
     * 保留旧的，不替换。
     */
    public static final String KEEP_OLD = "old";

    /***
     * 保留全部，不论是否同名。
     */
    public static final String KEEP_ALL = "all";

    /**
     * KeepStrategy is a source-only lint check; an unrecognised string still compiles and then
     * adds only names not yet present.
     */
    @StringDef({KEEP_NEW, KEEP_OLD, KEEP_ALL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface KeepStrategy{}

    public static String concatParams(String url, Map<String, Object> params, @KeepStrategy String keepStrategy) {
        try {
            Uri uri = Uri.parse(url);
            List<String> keys = new ArrayList<>(uri.getQueryParameterNames());
            Map<String, List<String>> realParamsMap = new LinkedHashMap<>();
            for (String key : keys) {
                List<String> keyParams = uri.getQueryParameters(key);
                realParamsMap.put(key, keyParams);
            }

            for (String key : params.keySet()) {
                List<String> keyParams = realParamsMap.get(key);
                // An absent name is added whatever the strategy; KEEP_NEW replaces every old value
                // with the single new one. For url ?a=1&a=2 and params {a: 3}, KEEP_NEW gives a=3,
                // KEEP_OLD keeps a=1&a=2, and KEEP_ALL gives a=1&a=2&a=3.
                if (keyParams == null || keepStrategy.equals(KEEP_NEW)) {
                    List<String> newKeyParams = new ArrayList<>();
                    newKeyParams.add(params.get(key).toString());
                    realParamsMap.put(key, newKeyParams);
                } else if (keepStrategy.equals(KEEP_OLD)) {
                    // ignore
                } else if (keepStrategy.equals(KEEP_ALL)) {
                    List<String> newKeyParams = new ArrayList<>(keyParams);
                    newKeyParams.add(params.get(key).toString());
                    realParamsMap.put(key, newKeyParams);
                }

            }

            Uri.Builder builder = uri.buildUpon();
            // Without clearing, the rebuilt values would be appended after the original ones and
            // duplicate them.
            builder.clearQuery();

            for (String key : realParamsMap.keySet()) {
                List<String> keyParams = realParamsMap.get(key);
                if (keyParams != null) {
                    for (String value : keyParams) {
                        builder.appendQueryParameter(key, value);
                    }
                }
            }

            return builder.build().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null url or a null map value throws above and lands here, returning the original url
        // unchanged.
        return url;
    }
}
