package unnamed;

/**
 * Stand-in for the wrapper that R8's desugaring writes: turns a java.util.function.Function into
 * the j$ one.
 */
public final class $r8$wrapper$java$util$function$Function$_V_WRP implements j$.util.function.Function {
    private final java.util.function.Function wrapped;

    private $r8$wrapper$java$util$function$Function$_V_WRP(java.util.function.Function wrapped) {
        this.wrapped = wrapped;
    }

    public static j$.util.function.Function convert(java.util.function.Function function) {
        return function == null ? null : new $r8$wrapper$java$util$function$Function$_V_WRP(function);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object apply(Object t) {
        return wrapped.apply(t);
    }
}
