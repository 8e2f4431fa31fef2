package small;

import android.app.Activity;
import android.content.Context;

import com.calnenex.g6base.G6JNIBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the G6 native library behind G6JNIBridge: it records each nativeCreate and each
 * network state it is told.
 */
@Implements(G6JNIBridge.class)
public class ShadowG6JNIBridge {
    public static final List<Activity> created = Collections.synchronizedList(new ArrayList<>());
    public static final List<Integer> states = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected void nativeCreate(Activity activity, Context context) {
        created.add(activity);
    }

    @Implementation
    protected void nativeNetworkStateChangeNotify(int networkState) {
        states.add(networkState);
    }

    public static void reset() {
        created.clear();
        states.clear();
    }
}
