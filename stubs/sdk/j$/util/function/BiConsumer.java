package j$.util.function;

/** Stand-in for the Android desugar runtime's BiConsumer: java.util.function.BiConsumer under the j$ package. */
public interface BiConsumer<T, U> {
    void accept(T t, U u);
}
