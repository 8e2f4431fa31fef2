package estvbc;

import com.tencent.estvbc.manager.gamecaller.CocosCreatorGameCaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the game engine's native side of CocosCreatorGameCaller.callHost (registered by the engine's
 * library): it records each message the game script would receive, as "clientType:message".
 */
@Implements(CocosCreatorGameCaller.class)
public class ShadowCocosCreatorGameCaller {
    public static final List<String> received = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static void callHost(int clientType, String message) {
        received.add(clientType + ":" + message);
    }

    @Resetter
    public static void reset() {
        received.clear();
    }
}
