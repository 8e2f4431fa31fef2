/*
 * Tests the recording services' start path with RecorderHarness, whose await returns the next
 * report starting with a given prefix. Each test first runs a brief recording through
 * ScreenRecordAssistant, waiting for a "(1, 1002" report. It then starts a service with an empty
 * Intent and expects the next "(1" report to begin "(1, 1003".
 */
package com.rallaria.pandora.nsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.rallaria.pandora.srp.RecorderHarness;
import com.rallaria.pandora.srp.ScreenRecordAssistant;
import com.rallaria.pandora.srp.media.record.RenderTextureRecordService;
import com.rallaria.pandora.srp.media.record.ScreenRecordService;
import com.rallaria.pandora.srp.media.record.SurfaceRecordService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordServiceTest {
    /** A recording that starts well and stops at once. */
    private static void recordBriefly(RecorderHarness h) throws InterruptedException {
        ScreenRecordAssistant.setCaptureSource(2);
        ScreenRecordAssistant.startRecorder();
        assertNotNull(h.await("(1, 1002"));
        ScreenRecordAssistant.stopRecorder();
    }

    @Test
    public void aStartingRecordingRunsInTheForeground() throws Exception {
        RecorderHarness h = RecorderHarness.start();
        recordBriefly(h);
        // Built through Robolectric so the service has a context. Before the start fails, it must
        // show foreground notification 110 on channel "notification_id" and register that channel
        // with the NotificationManager.
        ScreenRecordService service = Robolectric.buildService(ScreenRecordService.class).create().get();
        // No projection comes with this intent, so the start fails after going foreground.
        service.startRecord(new Intent());
        assertEquals(110, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("notification_id", notification.getChannelId());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("notification_id"));
        assertEquals("(1, 1003", h.await("(1").substring(0, 8));
    }

    @Test
    public void aFailedStartIsReportedAfterARecordingThatStartedWell() throws Exception {
        RecorderHarness h = RecorderHarness.start();
        // Both services are constructed directly. Each pass first makes a fresh good recording, so
        // the failure is the next "(1" report.
        for (RecordService service : new RecordService[]{new RenderTextureRecordService(), new SurfaceRecordService()}) {
            recordBriefly(h);
            // No file path comes with this intent.
            service.startRecord(new Intent());
            assertEquals("(1, 1003", h.await("(1").substring(0, 8));
        }
    }
}
