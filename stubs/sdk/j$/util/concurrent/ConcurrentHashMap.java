package j$.util.concurrent;

/**
 * Stand-in for the Android desugar runtime's ConcurrentHashMap, which desugared code names under
 * the j$ package: the JDK map itself.
 */
public class ConcurrentHashMap<K, V> extends java.util.concurrent.ConcurrentHashMap<K, V> {
}
