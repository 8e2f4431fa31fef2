package pelronix;

import com.pelronix.PxNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the PxExtJava native library behind PxNative, the script side of the dynamic
 * listeners: it records each event posted to it and each listener call (name, method, parameter
 * count, encoded parameters and the class names of the objects passed aside), and answers a call
 * with the value its script side last gave through setResult (false, 0, "" or null until then).
 */
@Implements(PxNative.class)
public class ShadowPxNative {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private static volatile Object result;

    /** What the script returns from the listener calls that follow. */
    public static void setResult(Object value) {
        result = value;
    }

    @Implementation
    protected static void nativePostMessage(int nArg1, int nArg2, String str) {
        calls.add("nativePostMessage(" + nArg1 + "," + nArg2 + "," + str + ")");
    }

    @Implementation
    protected static void nativeListenerInvoke(String str_listener_name, String str_fun_name, int n_param_count,
            String str_param, Object[] objs, Object[] obj_name, int n_obj_count) {
        calls.add("nativeListenerInvoke(" + str_listener_name + "," + str_fun_name + "," + n_param_count + ","
                + str_param + "," + Arrays.toString(Arrays.copyOf(obj_name, n_obj_count)) + ")");
    }

    @Implementation
    protected static boolean nativeListenerResultBoolean() {
        return result instanceof Boolean && (Boolean) result;
    }

    @Implementation
    protected static double nativeListenerResultNumber() {
        return result instanceof Number ? ((Number) result).doubleValue() : 0;
    }

    @Implementation
    protected static String nativeListenerResultString() {
        return result instanceof String ? (String) result : "";
    }

    @Implementation
    protected static Object nativeListenerResultObject() {
        return result;
    }

    @Resetter
    public static void reset() {
        calls.clear();
        result = null;
    }
}
