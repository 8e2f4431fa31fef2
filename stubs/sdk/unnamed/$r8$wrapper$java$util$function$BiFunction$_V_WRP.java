package unnamed;

/**
 * Stand-in for the wrapper that R8's desugaring writes: turns a java.util.function.BiFunction into
 * the j$ one.
 */
public final class $r8$wrapper$java$util$function$BiFunction$_V_WRP implements j$.util.function.BiFunction {
    private final java.util.function.BiFunction wrapped;

    private $r8$wrapper$java$util$function$BiFunction$_V_WRP(java.util.function.BiFunction wrapped) {
        this.wrapped = wrapped;
    }

    public static j$.util.function.BiFunction convert(java.util.function.BiFunction function) {
        return function == null ? null : new $r8$wrapper$java$util$function$BiFunction$_V_WRP(function);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object apply(Object t, Object u) {
        return wrapped.apply(t, u);
    }
}
