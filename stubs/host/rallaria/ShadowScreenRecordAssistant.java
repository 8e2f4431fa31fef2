package rallaria;

import com.rallaria.pandora.srp.ScreenRecordAssistant;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the game engine's native result receiver (nativeOnRecordResult, reached when the
 * game set a C++ listener pointer): it records each result with the pointer it was meant for.
 */
@Implements(ScreenRecordAssistant.class)
public class ShadowScreenRecordAssistant {
    public static final List<String> results = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static void nativeOnRecordResult(int eventID, int errorCode, String obj, long listener) {
        results.add("listener " + listener + ": (" + eventID + ", " + errorCode + ", " + obj + ")");
    }
}
