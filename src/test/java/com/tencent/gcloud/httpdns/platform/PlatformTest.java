/*
 * Installs a message-channel config and checks that Platform routes messages, and the current
 * activity, through UnityPlayer.
 */
package com.tencent.gcloud.httpdns.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    @Test
    public void underUnityMessagesGoToTheConfiguredGameObject() {
        // The game object name Obj given here becomes the first element of each message Platform
        // hands to UnityPlayer.
        Platform.install(new IMessageChannelConfig() {
            @Override
            public Class<?> getJniClass() {
                return Object.class;
            }

            @Override
            public String getUnityGameObjectName() {
                return "Obj";
            }
        });
        // The Message's first two values follow the object name as method and payload: OnX and c.
        Platform.get().sendMessage(new Message("OnX", "c", false));
        assertArrayEquals(new String[]{"Obj", "OnX", "c"}, UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));

        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).get();
        assertSame(UnityPlayer.currentActivity, Platform.get().getActivity());
        // UnityPlayer.currentActivity is static, so it is reset to keep this activity out of later
        // tests.
        UnityPlayer.currentActivity = null;
    }
}
