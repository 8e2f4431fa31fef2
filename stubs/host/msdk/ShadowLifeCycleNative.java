package msdk;

import com.syrotro.gcloud.msdk.pelronix.core.lifecycle.LifeCycleNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the MSDK native library's lifecycle hooks: it records each call, onCreate with the
 * JSON of the launch extras it received.
 */
@Implements(LifeCycleNative.class)
public class ShadowLifeCycleNative {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected void onCreate(byte[] intentDataByte) {
        calls.add("onCreate " + (intentDataByte == null ? null : new String(intentDataByte, StandardCharsets.UTF_8)));
    }

    @Implementation
    protected void onStart() {
        calls.add("onStart");
    }

    @Implementation
    protected void onResume() {
        calls.add("onResume");
    }

    @Implementation
    protected void onPause() {
        calls.add("onPause");
    }

    @Implementation
    protected void onStop() {
        calls.add("onStop");
    }

    @Resetter
    public static void reset() {
        calls.clear();
    }
}
