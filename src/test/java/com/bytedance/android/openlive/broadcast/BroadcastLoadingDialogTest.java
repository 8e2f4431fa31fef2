/*
 * Robolectric tests that call the broadcast SDK manager's init with an activity and backend from
 * Rig, then check the loading dialog it shows. Each test takes the latest AlertDialog right after
 * init. It then waits with Rig.await until the callback has written outcome[0]. Only then does it
 * check the dialog, so that check runs after the load result has arrived.
 */
package com.bytedance.android.openlive.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.tencent.estvbc.Rig;
import com.tencent.estvbc.utils.DouyinBCSManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import estvbc.EstvBackend;

@RunWith(RobolectricTestRunner.class)
public class BroadcastLoadingDialogTest {
    private EstvBackend backend;
    private Activity activity;
    /**
     * One-element array so the anonymous callback can record its result. It stays null until a
     * callback fires, which is the condition Rig.await polls for.
     */
    private final String[] outcome = new String[1];
    private final DouyinBroadcastCallback callback = new DouyinBroadcastCallback() {
        @Override
        public void onSuccess() {
            outcome[0] = "success";
        }

        @Override
        public void onFailed(int code, String msg) {
            // The failure code is kept in the text, so code 1 becomes "failed 1".
            outcome[0] = "failed " + code;
        }
    };

    @Before
    public void setUp() throws Exception {
        backend = Rig.backend();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Rig.openPanel(activity);
    }

    @After
    public void tearDown() {
        // Stops the backend obtained in setUp after every test.
        backend.stop();
    }

    @Test
    public void theLoadingDialogShowsWhileTheSdkLoadsAndGoesWhenItIsReady() {
        DouyinBCSManager.getInstance().init(activity, callback);
        // Taken before waiting, so the first assertion sees the dialog while loading is still
        // under way.
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(loading.isShowing());
        Rig.await(() -> outcome[0] != null);
        assertEquals("success", outcome[0]);
        assertFalse(loading.isShowing());
    }

    @Test
    public void aFailedLoadClosesTheDialogAndSaysSo() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device looks offline. The test expects this to end in failure
        // code 1, a closed dialog and the failure toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        DouyinBCSManager.getInstance().init(activity, callback);
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        Rig.await(() -> outcome[0] != null);
        assertEquals("failed 1", outcome[0]);
        assertFalse(loading.isShowing());
        assertEquals("加载失败，请稍后重试~", ShadowToast.getTextOfLatestToast());
    }
}
