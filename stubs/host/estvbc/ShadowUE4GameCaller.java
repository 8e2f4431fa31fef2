package estvbc;

import com.tencent.estvbc.manager.gamecaller.UE4GameCaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the game engine's native side of UE4GameCaller.callHost (registered by the engine's
 * library): it records each message the game script would receive, as "clientType:message".
 */
@Implements(UE4GameCaller.class)
public class ShadowUE4GameCaller {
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
