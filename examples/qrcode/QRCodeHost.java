/*
 * Exercises the QR code features from a game activity under Robolectric. The run first encodes a
 * URL with a main colour, writes the PNG that ShadowQRCodeHelper captured, and decodes its pixels
 * back to text. Next it launches the scan screen from the intent QRCodeHelper started and
 * snapshots it. The flash control is toggled twice, and the saved PNG is fed back as a gallery
 * pick. The screen's result is handed to handleGameActivityResult, and the scan results recorded
 * by ShadowQRCodeHelper are printed. The saved target/qrcode.png file links the encode half to the
 * gallery scan.
 */
package qrcode;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.epicgames.ue4.GameActivity;
import com.google.zxing.RGBLuminanceSource;
import com.tencent.moe.qrcode.R;
import com.tencent.moe.qrcode.scan.MoeScanActivity;
import com.tencent.ngr.QRCodeHelper;
import com.tencent.scanlib.decoder.FileDecodeQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import small.ShadowQRCodeHelper;

/**
 * Does the engine's part for the QR codes: encodes -Dtext (default https://e.x/ngr) into a colourful
 * code, saves it as target/qrcode.png and decodes it back; then opens the scan screen from the game
 * activity, saves it as target/qrcode-scan.png, toggles the flash light, and scans the saved code as
 * a gallery picture, printing what the engine receives.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeHost {
    public static void main(String[] args) {
        // JUnitCore runs the test from main; the exit code is 0 only when it passed.
        System.exit(JUnitCore.runClasses(QRCodeHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String text = System.getProperty("text", "https://e.x/ngr");
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

        // The options JSON gives the main colour in #AARRGGBB form.
        QRCodeHelper.encodeUrlToQRCode(game, text, new JSONObject("{\"mainColor\":\"#ff0066cc\"}"));
        // Only the first encoding is read; it is the one from the call just above.
        ShadowQRCodeHelper.Encoded encoded = ShadowQRCodeHelper.encoded.get(0);
        System.out.println("notifyQREncodeInfo(" + encoded.url + ", errorCode=" + encoded.errorCode + ", "
                + encoded.png.length + " PNG bytes)");
        // A non-zero error code ends the run, because the later steps need the PNG file.
        if (encoded.errorCode != 0) {
            return;
        }
        // The path is made absolute so Uri.fromFile later yields a full file URI for the gallery
        // pick.
        File png = new File("target/qrcode.png").getAbsoluteFile();
        Files.write(png.toPath(), encoded.png);
        Bitmap code = BitmapFactory.decodeByteArray(encoded.png, 0, encoded.png.length);
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        // The pixels are read row by row as ARGB ints, with stride equal to the width, which is
        // the layout RGBLuminanceSource expects.
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        System.out.println(png + ": " + code.getWidth() + "x" + code.getHeight() + ", decodes to: "
                + FileDecodeQueue.decode(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));

        // Camera and storage permissions are granted before scanning, so the scan screen and the
        // gallery read can proceed without asking.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // The flash feature is declared so the scan screen offers the flash control that is
        // clicked below.
        shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // The bottom tip text is passed percent-encoded; the personal-code callback URL is a
        // second option.
        QRCodeHelper.scanQRCode("lobby", game, new JSONObject("{\"bottomTipsTxt\":\"%E5%B0%86%E4%BA%8C%E7%BB%B4"
                + "%E7%A0%81%E6%94%BE%E5%85%A5%E6%A1%86%E5%86%85\",\"personalCodeCallbackUrl\":\"x://me\"}"));
        // The scan screen is started for a result, so its launch intent is taken from the
        // activity's started-for-result queue and used to build MoeScanActivity.
        Intent launch = shadowOf(game).getNextStartedActivityForResult().intent;
        MoeScanActivity scan = Robolectric.buildActivity(MoeScanActivity.class, launch).setup().get();
        System.out.println("scan screen saved as " + snapshot(scan, "target/qrcode-scan.png"));

        TextView flashText = scan.findViewById(R.id.qrcode_flash_txt);
        // Each click toggles the flash, and the label is printed after each one, showing both
        // states.
        scan.findViewById(R.id.qrcode_flash_container).performClick();
        System.out.println("flash light clicked: label now \"" + flashText.getText() + "\"");
        scan.findViewById(R.id.qrcode_flash_container).performClick();
        System.out.println("flash light clicked again: label now \"" + flashText.getText() + "\"");

        scan.findViewById(R.id.qrcode_gallery_container).performClick();
        Intent chooser = shadowOf(scan).getNextStartedActivityForResult().intent;
        // The chooser result is delivered with the saved code's file URI, as if the user had
        // picked it from the gallery.
        shadowOf(scan).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // Waits at most 250 rounds of a 20 ms sleep plus 200 ms of looper time, about 5 s of real
        // time. The decode can finish off the main thread, and the screen finishes once it has a
        // result.
        for (int i = 0; i < 250 && !scan.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        System.out.println("gallery picture scanned, screen finishing: " + scan.isFinishing());
        // The scan screen's own result code and intent are passed on, as the game activity would
        // pass them.
        QRCodeHelper.handleGameActivityResult(10066, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        // Each recorded scan holds the URL at index 0 and the scene name at index 1.
        for (String[] result : ShadowQRCodeHelper.scans) {
            System.out.println("notifyQRScanResult(url=" + result[0] + ", sceneName=" + result[1] + ")");
        }
    }

    /**
     * Measures and lays out the decor view at exactly 480x800 before drawing, since a view drawn
     * without layout has zero size, and writes the result as a PNG at the given path.
     */
    private static File snapshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(path).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
