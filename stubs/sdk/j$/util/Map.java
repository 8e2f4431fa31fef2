package j$.util;

import j$.util.function.BiConsumer;
import j$.util.function.BiFunction;
import j$.util.function.Function;

/**
 * Stand-in for the Android desugar runtime's Map: the default methods of java.util.Map that
 * desugared code overrides under the j$ package, with j$ function types. Map$_CC holds their
 * bodies.
 */
public interface Map {
    Object compute(Object key, BiFunction function);

    Object computeIfAbsent(Object key, Function function);

    Object computeIfPresent(Object key, BiFunction function);

    void forEach(BiConsumer consumer);

    Object getOrDefault(Object key, Object defaultValue);

    Object merge(Object key, Object value, BiFunction function);

    Object putIfAbsent(Object key, Object value);

    boolean remove(Object key, Object value);

    Object replace(Object key, Object value);

    boolean replace(Object key, Object oldValue, Object newValue);

    void replaceAll(BiFunction function);
}
