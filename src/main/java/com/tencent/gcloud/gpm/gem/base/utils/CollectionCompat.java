/*
 * HashMap factories; a negative capacity is clamped to 0 so the constructor does not throw.
 */
package com.tencent.gcloud.gpm.gem.base.utils;

import java.util.HashMap;
import java.util.Map;

public class CollectionCompat {
    public static <K, V> Map<K, V> createMap() {
        return new HashMap<>();
    }

    public static <K, V> Map<K, V> createMap(int capacity) {
        return new HashMap<>(Math.max(capacity, 0));
    }
}
