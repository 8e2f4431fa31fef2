package small;

import com.tencent.gamehelper.open.OpenInnerBrowserHandlerBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the game's in-game browser behind OpenInnerBrowserHandlerBridge: it records each URL
 * it is asked to open as "id:url", and each handler id it is told to release.
 */
@Implements(OpenInnerBrowserHandlerBridge.class)
public class ShadowOpenInnerBrowserHandlerBridge {
    public static final List<String> opened = Collections.synchronizedList(new ArrayList<>());
    public static final List<Long> released = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static void nativeOnOpenBrowser(long nativeId, String url) {
        opened.add(nativeId + ":" + url);
    }

    @Implementation
    protected static void nativeReleaseHandler(long nativeId) {
        released.add(nativeId);
    }

    public static void reset() {
        opened.clear();
        released.clear();
    }
}
