/*
 * Tests LruCache's eviction order and that its compute, merge and putIfAbsent overloads answer as
 * HashMap does.
 */
package com.ss.android.socialbase.downloader.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

public class LruCacheTest {
    @Test
    public void theFifthEntryEvictsTheLeastRecentlyUsedOne() {
        // With these constructor arguments the cache holds four keys, filled as a=0 through d=3.
        LruCache<String, Integer> cache = new LruCache<>(4, 4);
        for (String key : new String[]{"a", "b", "c", "d"}) {
            cache.put(key, key.charAt(0) - 'a');
        }
        // Reading a makes it the most recent, which leaves b as the least recently used.
        cache.get("a");
        Function<String, Integer> four = key -> 4;
        // Adding e as a fifth key evicts b, so a, c, d and e remain.
        cache.computeIfAbsent("e", four);
        assertEquals(new HashSet<>(Arrays.asList("a", "c", "d", "e")), cache.keySet());
    }

    /** The java.util.function overloads go through the desugared ones and answer as java.util.Map does. */
    @Test
    public void computeMergeAndPutIfAbsentAnswerAsJavaUtilMap() {
        LruCache<String, Integer> cache = new LruCache<>(4, 8);
        Map<String, Integer> plain = new HashMap<>();
        // Returns 1 for an absent key and one more otherwise; drop returns null, which makes
        // compute remove the key.
        BiFunction<String, Integer, Integer> increment = (key, value) -> value == null ? 1 : value + 1;
        BiFunction<String, Integer, Integer> drop = (key, value) -> null;
        BiFunction<Integer, Integer, Integer> sum = Integer::sum;
        for (Map<String, Integer> map : Arrays.asList(cache, plain)) {
            map.put("kept", 7);
            map.put("gone", 1);
        }
        // Expected from both maps: 1, 8, null, 13, 3, 13, null, ending with new=1, kept=13,
        // fresh=3, other=2.
        Object[] cacheAnswers = {cache.compute("new", increment), cache.compute("kept", increment),
                cache.compute("gone", drop), cache.merge("kept", 5, sum), cache.merge("fresh", 3, sum),
                cache.putIfAbsent("kept", 0), cache.putIfAbsent("other", 2)};
        Object[] plainAnswers = {plain.compute("new", increment), plain.compute("kept", increment),
                plain.compute("gone", drop), plain.merge("kept", 5, sum), plain.merge("fresh", 3, sum),
                plain.putIfAbsent("kept", 0), plain.putIfAbsent("other", 2)};
        assertEquals(Arrays.asList(plainAnswers), Arrays.asList(cacheAnswers));
        // Copying into a HashMap compares contents with HashMap's own equals.
        assertEquals(plain, new HashMap<>(cache));
    }
}
