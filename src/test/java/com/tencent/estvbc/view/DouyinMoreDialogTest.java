/*
 * Opens the more-options dialog the way the plugin does and checks what it reports. setUp starts a
 * backend and panel and clears the dialog the manager singleton holds. It then initializes, starts
 * a broadcast with the text switch on and a rule tip, presses the plugin's more button, and keeps
 * the latest dialog. One test picks mic, text, size, colour and place and reads the JSON sent to
 * the plugin on confirm. The other toggles the rule-tips popup.
 */
package com.tencent.estvbc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.byted.broadcast.lite.BroadcastLitePlugin;
import com.tencent.estvbc.R;
import com.tencent.estvbc.Rig;
import com.tencent.estvbc.shadow.common.PluginDataHolder;
import com.tencent.estvbc.utils.DouyinBCSManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import estvbc.EstvBackend;

@RunWith(RobolectricTestRunner.class)
public class DouyinMoreDialogTest {
    private EstvBackend backend;
    private Dialog dialog;

    @Before
    public void setUp() throws Exception {
        backend = Rig.backend();
        Rig.openPanel(Robolectric.buildActivity(Activity.class).setup().get());
        // Clears the dialog field that the manager singleton keeps between tests.
        ReflectionHelpers.setField(DouyinBCSManager.getInstance(), "dialog", null);
        String[] ready = new String[1];
        // Init must answer before the broadcast is started. The callback only records that an
        // answer came.
        PluginDataHolder.getInstance().hostCaller.callHostMethod("douyinInit", "", (code, data) -> ready[0] = code + data);
        Rig.await(() -> ready[0] != null);
        // The first test expects the text switch row to be visible with this switch set to "1".
        // The tip string is what the rule popup shows.
        PluginDataHolder.getInstance().hostCaller.callHostMethod("douyinStartBroadcast",
                "{\"kaibo_text_switch\":\"1\",\"kaibo_text_tips\":\"Up to 10 characters\"}", null);
        // Rig.await retries the press until the plugin's more button accepts it.
        Rig.await(() -> BroadcastLitePlugin.press("on_more_click"));
        dialog = ShadowDialog.getLatestDialog();
    }

    @After
    public void tearDown() {
        // Presses the plugin's cancel button before the backend stops.
        BroadcastLitePlugin.press("on_cancel_click");
        backend.stop();
    }

    /**
     * Clicks the view, then idles the main looper so anything the click posts runs before the next
     * check.
     */
    private void tap(int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void confirmSendsTheChosenMicTextSizeColourAndPlaceToThePlugin() throws Exception {
        assertTrue(dialog instanceof DouyinMoreDialog && dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.douyin_text_switch_container).getVisibility());
        // Each option is tapped once: mic on, text on, large size, red, then bottom followed by
        // mid. The later place, mid, is the one the sent location reflects.
        tap(R.id.douyin_mic_open_checkbox);
        tap(R.id.douyin_text_open_checkbox);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.douyin_text_container).getVisibility());
        ((EditText) dialog.findViewById(R.id.douyin_text_title_edit)).setText("hi");
        tap(R.id.douyin_text_style_large);
        tap(R.id.douyin_text_style_red);
        tap(R.id.douyin_text_location_bottom_checkbox);
        tap(R.id.douyin_text_location_mid_checkbox);
        // The colours act as one group, so selecting red leaves the other colour view unselected.
        assertTrue(dialog.findViewById(R.id.douyin_text_style_red).isSelected());
        assertFalse(dialog.findViewById(R.id.douyin_text_style_while).isSelected());
        tap(R.id.douyin_confirm_tv);
        // The first dialog-data notification carries every choice. Size "36" and colour "#FF0000"
        // come from the large and red taps.
        JSONObject sent = new JSONObject(Rig.pluginCalls("notifyDouyinMoreDialogData", 1).get(0));
        assertEquals("{\"is_mic_on\":true,\"switch\":true,\"text\":\"hi\",\"size\":\"36\",\"color\":\"#FF0000\",\"location\":5}",
                sent.toString());
        // Confirm also closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theRuleButtonShowsTheTipsAndASecondTapHidesThem() {
        // The first tap shows a popup with the tip text given at broadcast start. The second tap
        // dismisses that same popup.
        tap(R.id.douyin_text_rule);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("Up to 10 characters",
                ((TextView) popup.getContentView().findViewById(R.id.broadcast_douyin_rule_tv)).getText().toString());
        tap(R.id.douyin_text_rule);
        assertFalse(popup.isShowing());
    }
}
