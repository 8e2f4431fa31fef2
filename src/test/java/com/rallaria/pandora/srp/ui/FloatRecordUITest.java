/*
 * Robolectric tests drive the floating recorder through ScreenRecordAssistant's static calls. They
 * check the views of the SrpUIController singleton, the reports gathered by RecorderHarness, and
 * stored settings. setUp starts a new harness before each test, and idle() drains the main looper
 * after calls that change the UI, so posted view work has run before the assertions. Views are
 * found by resource name and private controller fields are read by reflection, so renaming either
 * breaks these tests only at run time.
 */
package com.rallaria.pandora.srp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.rallaria.pandora.srp.RecorderHarness;
import com.rallaria.pandora.srp.ScreenRecordAssistant;
import com.rallaria.pandora.srp.cache.SharedPreferences;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.event.Event;
import com.rallaria.pandora.srp.event.EventCenter;
import com.rallaria.pandora.srp.event.EventSource;
import com.rallaria.pandora.srp.ui.component.FloatPanel;
import com.rallaria.pandora.srp.ui.dialog.RecordDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import rallaria.ShadowMMCodecSdk;

@RunWith(RobolectricTestRunner.class)
public class FloatRecordUITest {
    /**
     * Replaced before every test by setUp; its activity supplies the resources that find searches,
     * and await is given the opening of a report whose full text the test then compares.
     */
    private RecorderHarness h;

    @Before
    public void setUp() {
        h = RecorderHarness.start();
    }

    /**
     * Robolectric's main looper holds posted work until idled, so without this the effects of
     * shows, closes and status events would not be visible yet.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Turns the id name into an id through the harness activity's package resources, then searches
     * that panel's own container.
     */
    private View find(FloatPanel panel, String id) {
        return panel.getViewContainer().findViewById(h.activity.getResources().getIdentifier(id, "id", h.activity.getPackageName()));
    }

    /**
     * Read anew on every use because the controller swaps dialogs: once the panel expands, this
     * returns null.
     */
    private RecordDialog recordDialog() {
        return SrpUIController.getInstance().getRecordDialog();
    }

    /**
     * No public getter for the expanded panel is used, so the private field is read by reflection.
     */
    private FloatPanel expandDialog() {
        return ReflectionHelpers.getField(SrpUIController.getInstance(), "mExpandDialog");
    }

    @Test
    public void theFloatButtonShowsReactsToEventsAndCloses() throws Exception {
        ScreenRecordAssistant.showRecorderDialog(0.5f, 0.5f);
        idle();
        assertTrue(ScreenRecordAssistant.isRecorderDialogShow());
        assertEquals("(1, 1005, float record dialog showed)", h.await("(1"));
        assertNotNull(recordDialog().getViewContainer().getParent());
        assertEquals(View.VISIBLE, find(recordDialog(), "img_record_start").getVisibility());

        // A RecordStatus event with code 1000 and a file path must switch the dialog to PREVIEW
        // once the looper has run.
        EventCenter.notify(new EventSource("RecordStatus"), 1000, Event.EventRank.NORMAL, "/x.mp4");
        idle();
        assertEquals(RecordDialog.Status.PREVIEW, recordDialog().getStatus());

        // The position comes back as JSON text, and only x is checked to lie between 0 and 1.
        JSONObject position = new JSONObject(ScreenRecordAssistant.getRecorderDialogPositionPercent());
        assertTrue(position.getDouble("x") >= 0 && position.getDouble("x") <= 1);

        ScreenRecordAssistant.closeRecorderDialog();
        idle();
        assertFalse(ScreenRecordAssistant.isRecorderDialogShow());
    }

    @Test
    public void aClosedFloatButtonStaysClosedWhenTheGameComesBack() {
        ScreenRecordAssistant.showRecorderDialog(0.5f, 0.5f);
        idle();
        ScreenRecordAssistant.closeRecorderDialog();
        idle();
        // Taking the activity through background and back must not reopen a dialog the game
        // closed.
        h.controller.pause().stop().restart().resume();
        idle();
        assertFalse(ScreenRecordAssistant.isRecorderDialogShow());
    }

    @Test
    public void aTapExpandsThePanelWhoseButtonsReport() throws Exception {
        ScreenRecordAssistant.showRecorderDialog(0.5f, 0.5f);
        idle();
        // Tapping the collapsed button replaces it: the record dialog is cleared and the expanded
        // panel is set.
        find(recordDialog(), "record_layout").performClick();
        idle();
        assertNull(recordDialog());
        FloatPanel expand = expandDialog();
        assertNotNull(expand);

        // Toggling UI control off reports "(7, 0, 0)", clears isUIControlStatus and relabels the
        // button "Show UI".
        find(expand, "btn_ui_control").performClick();
        assertEquals("(7, 0, 0)", h.await("(7"));
        assertFalse(ScreenRecordAssistant.isUIControlStatus());
        assertEquals("Show UI", ((TextView) find(expand, "text_ui_control")).getText().toString());

        find(expand, "btn_videomanager").performClick();
        assertEquals("(4, 0, )", h.await("(4"));

        // Back collapses the panel and brings the record dialog back.
        find(expand, "ic_back").performClick();
        idle();
        assertNotNull(recordDialog());
    }

    @Test
    public void theRedDotLockAndWarningFollowTheGame() throws Exception {
        ScreenRecordAssistant.showRecorderDialog(0.5f, 0.5f);
        idle();
        ScreenRecordAssistant.updateRedDot(true);
        idle();
        assertEquals(View.VISIBLE, find(recordDialog(), "red_dot").getVisibility());
        // The red dot state is stored as well as shown.
        assertTrue(SharedPreferences.getInstance().isRedDotShow());
        ScreenRecordAssistant.updateRedDot(false);
        idle();
        assertEquals(View.GONE, find(recordDialog(), "red_dot").getVisibility());

        ScreenRecordAssistant.lockRecorderPosition();
        // Each check passes a default opposite to the expected value, so only a stored value can
        // satisfy it.
        assertTrue(UserSettings.getBoolean(UserSettings.KEY_LOCK_POSITION, false));
        ScreenRecordAssistant.unLockRecorderPosition();
        assertFalse(UserSettings.getBoolean(UserSettings.KEY_LOCK_POSITION, true));

        SrpUIController.getInstance().showRecordDialogForRecording(h.activity);
        idle();
        ScreenRecordAssistant.notifySpaceNotEnough();
        // The warning takes turns with the recording time, on the dialog's one-second clock.
        TextView status = (TextView) find(recordDialog(), "txt_status");
        // Polls in real time for up to 20 s, sleeping 10 ms and idling each turn so the dialog's
        // timed posts run; a single check could land on the time instead, and on timeout the
        // assertion below shows the last text seen.
        long end = System.currentTimeMillis() + 20_000;
        while (!"Storage almost full".contentEquals(status.getText()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("Storage almost full", status.getText().toString());
    }

    @Test
    public void theConsoleSetsQualityAndLogLevelAndCloses() {
        ScreenRecordAssistant.showConsole();
        View console = ReflectionHelpers.getField(SrpUIController.getInstance(), "mConsoleContainer");
        assertNotNull(console.getParent());
        // Clicks act here without idling; the quality read uses default 2, so 3 must have been
        // stored.
        console.findViewById(com.rallaria.pandora.srp.R.id.quality_high).performClick();
        assertEquals(3, UserSettings.getInt(UserSettings.KEY_QUALITY_FLAG, 2));
        console.findViewById(com.rallaria.pandora.srp.R.id.log_level_warning).performClick();
        assertEquals(2, ShadowMMCodecSdk.logLevel);
        console.findViewById(com.rallaria.pandora.srp.R.id.log_level_all).performClick();
        console.findViewById(com.rallaria.pandora.srp.R.id.btn_close).performClick();
        // Closing both clears the controller's field and detaches the view.
        assertNull(ReflectionHelpers.getField(SrpUIController.getInstance(), "mConsoleContainer"));
        assertNull(console.getParent());
    }
}
