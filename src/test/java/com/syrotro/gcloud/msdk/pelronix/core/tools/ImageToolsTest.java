/*
 * Tests ImageTools under Robolectric. The first test encodes a PNG to base64 and passes it to
 * convertBase64ToImage with a save path and a URL, in three parallel one-element lists. Futures
 * turn the asynchronous callback into results the test thread can wait on, and the test then
 * checks that the file exists and that both result maps are keyed by the URL. The second test
 * checks the size imageCompress gives a bitmap for a pixel budget.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ImageToolsTest {
    @Test
    public void base64ImagesAreSavedAndTakeTheirUrlsPlaces() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Width and height differ, so the height of 3 checked at the end ties the decoded bitmap
        // to this image.
        Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.png").getPath();
        CompletableFuture<HashMap<String, String>> paths = new CompletableFuture<>();
        CompletableFuture<HashMap<String, Bitmap>> bitmaps = new CompletableFuture<>();

        // Flag 0 is Base64.DEFAULT, which wraps lines, so the conversion is expected to accept
        // line breaks in its input.
        ImageTools.convertBase64ToImage(new ArrayList<>(Arrays.asList(Base64.encodeToString(png.toByteArray(), 0))),
                new ArrayList<>(Arrays.asList(saved)), new ArrayList<>(Arrays.asList("http://img.example/y")),
                new ImageTools.IGetImagePathAndBitmapCallback() {
                    @Override
                    public void onSuccess(HashMap<String, String> allPaths, HashMap<String, Bitmap> allBitmaps) {
                        paths.complete(allPaths);
                        bitmaps.complete(allBitmaps);
                    }

                    @Override
                    public void onError(String message) {
                        // Only the paths future fails, so paths.get rethrows the message inside an
                        // ExecutionException instead of waiting out its timeout.
                        paths.completeExceptionally(new AssertionError(message));
                    }
                });

        assertEquals(saved, paths.get(10, TimeUnit.SECONDS).get("http://img.example/y"));
        assertTrue(new File(saved).isFile());
        Bitmap bitmap = bitmaps.get().get("http://img.example/y");
        assertNotNull(bitmap);
        assertEquals(3, bitmap.getHeight());
    }

    @Test
    public void aCompressedBitmapFitsThePixelBudgetOnBothSides() {
        // 400x100 is 40,000 pixels, four times the 10,000 budget. The expected 100x25 divides each
        // side by that factor of four, not by its square root, which would give 200x50.
        Bitmap bitmap = ImageTools.imageCompress(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888), 10000);
        assertEquals(100, bitmap.getWidth());
        assertEquals(25, bitmap.getHeight());
    }
}
