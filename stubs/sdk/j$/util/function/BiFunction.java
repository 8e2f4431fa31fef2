package j$.util.function;

/** Stand-in for the Android desugar runtime's BiFunction: java.util.function.BiFunction under the j$ package. */
public interface BiFunction<T, U, R> {
    R apply(T t, U u);
}
