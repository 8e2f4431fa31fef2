package nettool;

import com.dorlevo.nettool.plugin.NetToolAppLifecycleListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the net tool's native lifecycle hooks in the engine: it records each call by name.
 */
@Implements(NetToolAppLifecycleListener.class)
public class ShadowNetToolAppLifecycleListener {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected void nativeOnCreate() {
        calls.add("create");
    }

    @Implementation
    protected void nativeOnPause() {
        calls.add("pause");
    }

    @Implementation
    protected void nativeOnResume() {
        calls.add("resume");
    }

    @Implementation
    protected void nativeOnDestroy() {
        calls.add("destroy");
    }

    @Resetter
    public static void reset() {
        calls.clear();
    }
}
