package j$.util;

import j$.util.function.BiConsumer;
import j$.util.function.BiFunction;
import j$.util.function.Function;

import java.util.Objects;

/**
 * Stand-in for the Android desugar runtime's companion of j$.util.Map: the bodies of
 * java.util.Map's default methods, run on the given map through its get, put, containsKey and
 * remove, so that the map's own rules (such as an eviction on put) still apply.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class Map$_CC {
    private Map$_CC() {}

    public static Object $default$compute(java.util.Map map, Object key, BiFunction function) {
        Object oldValue = map.get(key);
        Object newValue = function.apply(key, oldValue);
        if (newValue == null) {
            if (oldValue != null || map.containsKey(key)) {
                map.remove(key);
            }
            return null;
        }
        map.put(key, newValue);
        return newValue;
    }

    public static Object $default$computeIfAbsent(java.util.Map map, Object key, Function function) {
        Object value = map.get(key);
        if (value == null) {
            value = function.apply(key);
            if (value != null) {
                map.put(key, value);
            }
        }
        return value;
    }

    public static Object $default$computeIfPresent(java.util.Map map, Object key, BiFunction function) {
        Object oldValue = map.get(key);
        if (oldValue == null) {
            return null;
        }
        Object newValue = function.apply(key, oldValue);
        if (newValue == null) {
            map.remove(key);
        } else {
            map.put(key, newValue);
        }
        return newValue;
    }

    // Unlike java.util.Map's default forEach, a null consumer is not checked up front, so an empty
    // map returns quietly instead of throwing NullPointerException. An IllegalStateException from
    // an entry is also not turned into a ConcurrentModificationException.
    public static void $default$forEach(java.util.Map map, BiConsumer consumer) {
        for (Object o : map.entrySet()) {
            java.util.Map.Entry entry = (java.util.Map.Entry) o;
            consumer.accept(entry.getKey(), entry.getValue());
        }
    }

    public static Object $default$getOrDefault(java.util.Map map, Object key, Object defaultValue) {
        Object value = map.get(key);
        return value != null || map.containsKey(key) ? value : defaultValue;
    }

    // A null value is not rejected here, unlike java.util.Map's default merge, which throws
    // NullPointerException. Here, a null value for an absent or null-mapped key falls through to
    // map.remove(key), and the call returns null.
    public static Object $default$merge(java.util.Map map, Object key, Object value, BiFunction function) {
        Object oldValue = map.get(key);
        Object newValue = oldValue == null ? value : function.apply(oldValue, value);
        if (newValue == null) {
            map.remove(key);
        } else {
            map.put(key, newValue);
        }
        return newValue;
    }

    public static Object $default$putIfAbsent(java.util.Map map, Object key, Object value) {
        Object oldValue = map.get(key);
        return oldValue == null ? map.put(key, value) : oldValue;
    }

    public static boolean $default$remove(java.util.Map map, Object key, Object value) {
        Object oldValue = map.get(key);
        if (!Objects.equals(oldValue, value) || (oldValue == null && !map.containsKey(key))) {
            return false;
        }
        map.remove(key);
        return true;
    }

    public static Object $default$replace(java.util.Map map, Object key, Object value) {
        return map.get(key) != null || map.containsKey(key) ? map.put(key, value) : null;
    }

    public static boolean $default$replace(java.util.Map map, Object key, Object oldValue, Object newValue) {
        Object value = map.get(key);
        if (!Objects.equals(value, oldValue) || (value == null && !map.containsKey(key))) {
            return false;
        }
        map.put(key, newValue);
        return true;
    }

    // Unlike java.util.Map's default replaceAll, a null function is not checked before the loop,
    // so an empty map passes quietly. An IllegalStateException from getKey, getValue or setValue
    // is passed on as it is rather than turned into a ConcurrentModificationException.
    public static void $default$replaceAll(java.util.Map map, BiFunction function) {
        for (Object o : map.entrySet()) {
            java.util.Map.Entry entry = (java.util.Map.Entry) o;
            entry.setValue(function.apply(entry.getKey(), entry.getValue()));
        }
    }
}
