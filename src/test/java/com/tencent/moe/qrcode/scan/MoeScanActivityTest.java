/*
 * Runs MoeScanActivity the way the engine starts it, through QRCodeHelper.scanQRCode on a plain
 * game activity, and checks each way a result or message comes back. A code reaches the screen
 * either as a synthetic camera preview frame or as a PNG picked from the gallery. The result is
 * fed back through QRCodeHelper.handleGameActivityResult and read from ShadowQRCodeHelper.scans as
 * the scanned text paired with the request id s1. NATIVE graphics mode gives Bitmap real pixels
 * and PNG encoding, which the gallery tests depend on.
 */
package com.tencent.moe.qrcode.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.moe.qrcode.R;
import com.tencent.ngr.QRCodeHelper;
import com.tencent.scanlib.ui.ScanCodeView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import small.ShadowQRCodeHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoeScanActivityTest {
    private Activity game;

    @Before
    public void setUp() {
        // The shadow's recorded scans outlive a test, so they are cleared before each one.
        ShadowQRCodeHelper.reset();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Starts the scan screen the way the engine does, through QRCodeHelper.scanQRCode. */
    private MoeScanActivity launch(String scanParam, String... granted) throws Exception {
        // Permissions are granted before the screen is created, because it asks for the camera
        // while starting up; deniedCameraOnlyToasts grants none.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        // A null scanParam passes no JSON at all rather than an empty object.
        QRCodeHelper.scanQRCode("s1", game, scanParam == null ? null : new JSONObject(scanParam));
        // The helper starts the scan screen for result from the game activity; that intent is
        // replayed into a real controller so the screen sees the same extras.
        Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
        ActivityController<MoeScanActivity> controller = Robolectric.buildActivity(MoeScanActivity.class, intent);
        return controller.setup().get();
    }

    private static BitMatrix qr(String text, int size) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted, such as dialogs, toasts or
        // permission requests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The engine's side: the scan result it receives through the game activity. */
    private String[] deliverResult(MoeScanActivity scan) {
        QRCodeHelper.handleGameActivityResult(10066, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        // Returns null when the helper recorded nothing; otherwise returns the first entry, the
        // text and the request id.
        return ShadowQRCodeHelper.scans.isEmpty() ? null : ShadowQRCodeHelper.scans.get(0);
    }

    @Test
    public void aCodeSeenByTheCameraGoesBackToTheEngine() throws Exception {
        MoeScanActivity scan = launch(null, Manifest.permission.CAMERA);
        ScanCodeView view = scan.findViewById(R.id.qrcode_scan_view);
        Camera camera = ReflectionHelpers.getField(view.getScanCamera(), "camera");
        // The preview size of the shadow camera decides the layout of the frame built below.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is drawn at the smaller side of the preview so it fits inside the frame.
        BitMatrix code = qr("u", Math.min(size.width, size.height));
        // width*height*3/2 is the NV21 size: a full luminance plane plus a half-size chroma plane.
        // A 640x480 preview gives 307200 + 153600 = 460800 bytes. Only the luminance bytes are
        // set, and the chroma bytes stay zero.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Pixels outside the code's matrix stay light, so the code sits on a white field
                // in the top left corner.
                boolean dark = x < code.getWidth() && y < code.getHeight() && code.get(x, y);
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
        // The success tip shows at once, but the screen is not yet finishing.
        assertEquals(View.VISIBLE, scan.findViewById(R.id.qrcode_success_tips).getVisibility());
        assertFalse(scan.isFinishing());
        // Moving the clock on 200 ms lets the delayed finish run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(scan.isFinishing());
        // u is the decoded text and s1 the id passed to scanQRCode.
        assertArrayEquals(new String[]{"u", "s1"}, deliverResult(scan));
    }

    @Test
    public void deniedCameraOnlyToasts() throws Exception {
        MoeScanActivity scan = launch(null);
        // With no permission granted, the screen asks for CAMERA at start-up.
        assertEquals(Manifest.permission.CAMERA, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is answered on request code 1001, the camera request.
        scan.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(scan.getString(R.string.ym_qrcode_camera_permission_failed), ShadowToast.getTextOfLatestToast());
        // A denied camera only toasts and leaves the screen open.
        assertFalse(scan.isFinishing());
    }

    /**
     * Opens the gallery from a screen holding both camera and storage permissions. Saves the
     * picture as a PNG in the cache directory and returns its file URI as the chooser's result,
     * then waits until the screen either finishes or toasts.
     */
    private MoeScanActivity pickFromGallery(Bitmap picture) throws Exception {
        MoeScanActivity scan = launch(null, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        click(scan, R.id.qrcode_gallery_container);
        // The gallery button starts a chooser whose EXTRA_INTENT wraps the ACTION_PICK intent.
        Intent chooser = shadowOf(scan).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File file = new File(scan.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(scan).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The result may arrive from another thread, so the loop alternates real sleeps with
        // advancing the main looper. It stops once the screen finishes, a toast appears or ten
        // seconds pass.
        long end = System.currentTimeMillis() + 10_000;
        while (!scan.isFinishing() && ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        return scan;
    }

    @Test
    public void aGalleryPictureIsDecoded() throws Exception {
        BitMatrix code = qr("https://e.x/gallery", 300);
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // Dark modules are painted light blue, Color.rgb(170, 190, 230), on white, so the
                // decoder must read a low-contrast code rather than black on white.
                picture.setPixel(x, y, code.get(x, y) ? Color.rgb(170, 190, 230) : Color.WHITE);
            }
        }
        MoeScanActivity scan = pickFromGallery(picture);
        assertTrue(scan.isFinishing());
        assertArrayEquals(new String[]{"https://e.x/gallery", "s1"}, deliverResult(scan));
    }

    @Test
    public void aGalleryPictureWithoutACodeToastsNotFound() throws Exception {
        Bitmap blank = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        MoeScanActivity scan = pickFromGallery(blank);
        // A picture without a code only toasts, and the screen stays open.
        assertEquals(scan.getString(R.string.ym_qrcode_gallery_scan_not_found), ShadowToast.getTextOfLatestToast());
        assertFalse(scan.isFinishing());
    }

    @Test
    public void flashLightTogglesAndGoesOffOnStop() throws Exception {
        // The flash feature is declared before the activity is created, so the flash button can
        // turn the torch on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // The screen is built directly from a bare Intent rather than through launch, so no scan
        // parameters are passed.
        ActivityController<MoeScanActivity> controller = Robolectric.buildActivity(MoeScanActivity.class,
                new Intent(game, MoeScanActivity.class));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MoeScanActivity scan = controller.setup().get();
        ScanCodeView view = scan.findViewById(R.id.qrcode_scan_view);
        click(scan, R.id.qrcode_flash_container);
        assertTrue(view.getScanCamera().isFlashOpened());
        assertEquals(scan.getString(R.string.ym_qrcode_light_close), text(scan, R.id.qrcode_flash_txt));
        // Pausing and stopping the activity turns the torch off and restores the open label.
        controller.pause().stop();
        assertFalse(view.getScanCamera().isFlashOpened());
        assertEquals(scan.getString(R.string.ym_qrcode_light_open), text(scan, R.id.qrcode_flash_txt));
    }

    @Test
    public void flashLightWithoutATorchToasts() throws Exception {
        // Without FEATURE_CAMERA_FLASH the flash button only toasts that the light is unsupported.
        MoeScanActivity scan = launch(null, Manifest.permission.CAMERA);
        click(scan, R.id.qrcode_flash_container);
        assertEquals(scan.getString(R.string.ym_qrcode_light_open_unsupport), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myCodeShortcutReturnsItsUrl() throws Exception {
        // Without personalCodeCallbackUrl the my-code shortcut is hidden.
        assertEquals(View.GONE, launch(null, Manifest.permission.CAMERA)
                .findViewById(R.id.qrcode_selfcode_container).getVisibility());
        // bottomTipsTxt arrives URL-encoded, so a%20b shows as "a b"; hideGalleryIcon hides the
        // gallery button.
        MoeScanActivity scan = launch("{\"personalCodeCallbackUrl\":\"x://me\",\"hideGalleryIcon\":true,"
                + "\"bottomTipsTxt\":\"a%20b\"}", Manifest.permission.CAMERA);
        assertEquals(View.GONE, scan.findViewById(R.id.qrcode_gallery_container).getVisibility());
        assertEquals("a b", text(scan, R.id.qrcode_tips_txt));
        click(scan, R.id.qrcode_selfcode_container);
        // The finish after the click is delayed, so the clock is moved on 10 ms before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(scan.isFinishing());
        // The callback URL comes back in place of a scanned text, still paired with s1.
        assertArrayEquals(new String[]{"x://me", "s1"}, deliverResult(scan));
    }

    @Test
    public void galleryPermissionAskedThroughADialog() throws Exception {
        // requestPermissionType 2 routes the storage request through a dialog first. Only CAMERA
        // is granted, so the gallery click still needs storage permission.
        MoeScanActivity scan = launch("{\"requestPermissionType\":2}", Manifest.permission.CAMERA);
        click(scan, R.id.qrcode_gallery_container);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog cannot be cancelled, leaving only its buttons to close it.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 1002 is the request code of the gallery storage request, as opposed to 1001 for the
        // camera.
        assertEquals(1002, shadowOf(scan).getLastRequestedPermission().requestCode);
    }

    @Test
    public void galleryPermissionTipShowsUntilTheAnswer() throws Exception {
        // The key galleyPermissionTipsTxt is the one the screen reads, and its value is
        // URL-decoded like the other parameters.
        MoeScanActivity scan = launch("{\"galleyPermissionTipsTxt\":\"need%20album\"}", Manifest.permission.CAMERA);
        click(scan, R.id.qrcode_gallery_container);
        assertEquals(View.VISIBLE, scan.findViewById(R.id.qrcode_permission_tips_container).getVisibility());
        assertEquals("need album", text(scan, R.id.qrcode_permission_tips_txt));
        // The tip is showing while the storage request with code 1002 is still unanswered.
        assertEquals(1002, shadowOf(scan).getLastRequestedPermission().requestCode);
        scan.onRequestPermissionsResult(1002, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Once the answer arrives the tip is hidden again, and a denial adds the
        // gallery-permission toast.
        assertEquals(View.GONE, scan.findViewById(R.id.qrcode_permission_tips_container).getVisibility());
        assertEquals(scan.getString(R.string.ym_qrcode_gallery_permission_failed), ShadowToast.getTextOfLatestToast());
    }
}
