package com.tencent.estvbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import estvbc.EstvBackend;

@RunWith(RobolectricTestRunner.class)
public class BcSDKFacadeTest {
    private EstvBackend backend;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        backend = Rig.backend();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void initRunsTheWholeFlowAndTellsTheGame() throws Exception {
        JSONObject message = new JSONObject(Rig.init(activity, Rig.PARAMS, 1));
        System.out.println(message + "\n" + backend.received);
        assertEquals("3", message.getString("type"));
        assertEquals("1", message.getString("data"));
        assertTrue(BcSDKFacade.available());
    }
}
