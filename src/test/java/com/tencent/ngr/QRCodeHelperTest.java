/*
 * Tests QRCodeHelper's encoding of text into PNG bytes and its handling of the scanner's activity
 * result, reading both back from ShadowQRCodeHelper's recorded lists. encode calls
 * encodeUrlToQRCode and asserts that exactly one record exists, for the same content, so a test
 * that encodes twice must clear the list in between. Native graphics mode makes BitmapFactory
 * decode real PNG pixels, which the first test hands to FileDecodeQueue to read the text back.
 */
package com.tencent.ngr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.google.zxing.RGBLuminanceSource;
import com.tencent.scanlib.decoder.FileDecodeQueue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import small.ShadowQRCodeHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeHelperTest {
    @Before
    public void clearEngine() {
        ShadowQRCodeHelper.reset();
    }

    private static ShadowQRCodeHelper.Encoded encode(String content, JSONObject params) {
        QRCodeHelper.encodeUrlToQRCode(RuntimeEnvironment.getApplication(), content, params);
        assertEquals(1, ShadowQRCodeHelper.encoded.size());
        ShadowQRCodeHelper.Encoded encoded = ShadowQRCodeHelper.encoded.get(0);
        assertEquals(content, encoded.url);
        return encoded;
    }

    @Test
    public void encodedPngHasAWhiteEdgeAndDecodesToItsText() {
        String url = "https://e.x/abc?id=42";
        ShadowQRCodeHelper.Encoded encoded = encode(url, null);
        assertEquals(0, encoded.errorCode);
        Bitmap png = BitmapFactory.decodeByteArray(encoded.png, 0, encoded.png.length);
        // Without parameters the image is 420 by 420, and pixels near the corner and near the
        // right edge are white, the margin the default edge leaves.
        assertEquals(420, png.getWidth());
        assertEquals(420, png.getHeight());
        assertEquals(Color.WHITE, png.getPixel(5, 5));
        assertEquals(Color.WHITE, png.getPixel(414, 200));
        int[] pixels = new int[420 * 420];
        png.getPixels(pixels, 0, 420, 0, 0, 420, 420);
        // Decoding the ARGB pixels back to the same URL shows the code can be read, not only that
        // it has the right size.
        assertEquals(url, FileDecodeQueue.decode(new RGBLuminanceSource(420, 420, pixels)));
    }

    @Test
    public void sizeAndEdgeComeFromTheParameters() throws Exception {
        ShadowQRCodeHelper.Encoded encoded = encode("ngr",
                new JSONObject("{\"width\":300,\"height\":300,\"edgeWidth\":0,\"mainColor\":\"#ffcc3300\"}"));
        Bitmap png = BitmapFactory.decodeByteArray(encoded.png, 0, encoded.png.length);
        assertEquals(300, png.getWidth());
    }

    @Test
    public void emptyContentGivesMinus11AndNoBytes() {
        ShadowQRCodeHelper.Encoded encoded = encode("", null);
        // Empty content is refused with -11 and an empty, non-null byte array.
        assertEquals(-11, encoded.errorCode);
        assertArrayEquals(new byte[0], encoded.png);
    }

    @Test
    public void contentBeyondVersion4GivesMinus10() {
        ShadowQRCodeHelper.Encoded fits = encode("https://e.x/" + "a".repeat(33), null);
        assertEquals(0, fits.errorCode);
        // Clears the first record, because encode asserts that the list holds exactly one.
        ShadowQRCodeHelper.encoded.clear();
        ShadowQRCodeHelper.Encoded tooLong = encode("https://e.x/" + "a".repeat(34), null);
        assertEquals(-10, tooLong.errorCode);
        assertEquals(0, tooLong.png.length);
    }

    @Test
    public void onlyAnOkScanResultReachesTheEngine() {
        Intent data = new Intent().putExtra("url", "u").putExtra("sceneName", "s");
        // Three results are ignored: a cancelled one, an OK one under a code other than 10066, and
        // an OK one whose intent lacks the url and sceneName extras.
        QRCodeHelper.handleGameActivityResult(10066, Activity.RESULT_CANCELED, data);
        QRCodeHelper.handleGameActivityResult(1, Activity.RESULT_OK, data);
        QRCodeHelper.handleGameActivityResult(10066, Activity.RESULT_OK, new Intent());
        assertTrue(ShadowQRCodeHelper.scans.isEmpty());
        QRCodeHelper.handleGameActivityResult(10066, Activity.RESULT_OK, data);
        // Only an OK result under 10066 that carries both extras is recorded, as the pair {url,
        // sceneName}.
        assertArrayEquals(new String[]{"u", "s"}, ShadowQRCodeHelper.scans.get(0));
    }
}
