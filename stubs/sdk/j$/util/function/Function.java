package j$.util.function;

/** Stand-in for the Android desugar runtime's Function: java.util.function.Function under the j$ package. */
public interface Function<T, R> {
    R apply(T t);
}
