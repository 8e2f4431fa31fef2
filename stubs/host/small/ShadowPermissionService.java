package small;

import com.tencent.ngr.PermissionService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the game engine's native side of PermissionService: it records each permission result
 * it receives, as "permission=grant" strings.
 */
@Implements(PermissionService.class)
public class ShadowPermissionService {
    public static final List<String> results = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static void nativeRequestPermissionsResult(String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            results.add(permissions[i] + "=" + grantResults[i]);
        }
    }

    public static void reset() {
        results.clear();
    }
}
