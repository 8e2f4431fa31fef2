package unnamed;

/**
 * Stand-in for the wrapper that R8's desugaring writes: turns a java.util.function.BiConsumer into
 * the j$ one.
 */
public final class $r8$wrapper$java$util$function$BiConsumer$_V_WRP implements j$.util.function.BiConsumer {
    private final java.util.function.BiConsumer wrapped;

    private $r8$wrapper$java$util$function$BiConsumer$_V_WRP(java.util.function.BiConsumer wrapped) {
        this.wrapped = wrapped;
    }

    public static j$.util.function.BiConsumer convert(java.util.function.BiConsumer consumer) {
        return consumer == null ? null : new $r8$wrapper$java$util$function$BiConsumer$_V_WRP(consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void accept(Object t, Object u) {
        wrapped.accept(t, u);
    }
}
