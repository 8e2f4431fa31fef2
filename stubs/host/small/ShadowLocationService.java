package small;

import com.tencent.ngr.LocationService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the game engine's native side of LocationService: it records each location and each
 * failure {errorType, errorCode} it receives.
 */
@Implements(LocationService.class)
public class ShadowLocationService {
    public static final List<HashMap<String, String>> locations = Collections.synchronizedList(new ArrayList<>());
    public static final List<int[]> failures = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static void onLocationRsp(HashMap<String, String> loc) {
        locations.add(loc);
    }

    @Implementation
    protected static void onFailed(int errorType, int errorCode) {
        failures.add(new int[]{errorType, errorCode});
    }

    public static void reset() {
        locations.clear();
        failures.clear();
    }
}
