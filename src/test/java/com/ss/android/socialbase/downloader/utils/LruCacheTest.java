package com.ss.android.socialbase.downloader.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

public class LruCacheTest {
    @Test
    public void theFifthEntryEvictsTheLeastRecentlyUsedOne() {
        LruCache<String, Integer> cache = new LruCache<>(4, 4);
        for (String key : new String[]{"a", "b", "c", "d"}) {
            cache.put(key, key.charAt(0) - 'a');
        }
        cache.get("a");
        cache.computeIfAbsent("e", key -> 4);
        assertEquals(new HashSet<>(Arrays.asList("a", "c", "d", "e")), cache.keySet());
    }
}
