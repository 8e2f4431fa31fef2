/*
 * Tests drawing and resources of a page view, using Robolectric native graphics so rendered pixels
 * can be read. Each test starts the manager and adds a 100×100 PxView to a row with id 1; page()
 * creates that row once per activity and reuses it, so a second call adds a sibling. Frames are
 * built with PxFrame and passed to ShadowPxEmbedNative.paint for one view id. They show only after
 * idle(); draw() then measures, lays out and renders the view into a new bitmap. Resource tests
 * call the PxEmbedNative entry points with the view id and check the returned ids and sizes and
 * the recorded native calls.
 */
package com.pelronix.embedded.SubView.Canvas;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.pelronix.embedded.PxEmbedMgr;
import com.pelronix.embedded.PxView;
import com.pelronix.embedded.Native.PxEmbedNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import pelronix.PxFrame;
import pelronix.PxResServer;
import pelronix.ShadowPxEmbedNative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PxCanvasTest {
    private static final String SQUARE = "asset://pelronix/square.png";
    private static final String CLOCK = "asset://pelronix/clock.ttf";
    /**
     * Colour the test expects the drawn square image to show at (70,70).
     */
    private static final int BLUE = 0xFF3366CC;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private PxView view;
    private int id;

    @Before
    public void setUp() {
        ShadowPxEmbedNative.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PxEmbedMgr.StartUp(activity, 0, "");
        view = page();
        id = view.GetPxViewId();
    }

    @After
    public void tearDown() {
        while (PxEmbedMgr.IsStartUp()) {
            PxEmbedMgr.ShutDown();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private PxView page() {
        PxView page = new PxView(activity);
        page.InitPxView(true, false);
        // findViewById(1) finds the row from an earlier call; only the first call creates it and
        // makes it the content view.
        LinearLayout row = activity.findViewById(1);
        if (row == null) {
            row = new LinearLayout(activity);
            row.setId(1);
            activity.setContentView(row);
        }
        row.addView(page, new LinearLayout.LayoutParams(100, 100));
        return page;
    }

    private static Bitmap draw(PxView page) {
        // The view is measured and laid out at exactly 100×100 here, so drawing does not depend on
        // a layout pass having run.
        int exactly = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        page.measure(exactly, exactly);
        page.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // A new ARGB_8888 bitmap starts all zero, so any pixel no record covers reads 0; the
        // assertions of 0 rely on this.
        page.draw(new Canvas(bitmap));
        return bitmap;
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = activity.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aFrameOfDrawRecordsIsDrawnOnTheView() throws Exception {
        // The font and image ids are referenced by the text and image records below.
        int font = PxEmbedNative.CallJavaViewResCreateFont(id, "default", 16, 400, 0, 0);
        int image = ShadowPxEmbedNative.loadImage(id, SQUARE);
        // Expected results: red fills 0..10; the green fill of 20..60 is clipped to 20..30, so
        // (25,5) is green and (35,5) stays 0. The 4-wide border of the 30×30 box at (0,40) makes
        // (1,55) black and leaves (15,55) empty. The line runs along y 90, and the image box at
        // 60,60 of size 20 covers (70,70).
        ShadowPxEmbedNative.paint(id, new PxFrame()
                .fillRect(0, 0, 10, 10, Color.RED, 0)
                .clipPush(20, 0, 10, 10).fillRect(20, 0, 40, 10, Color.GREEN, 0).clipPop()
                .border(0, 40, 30, 30, 4, Color.BLACK, 0)
                .line(0, 90, 100, 90, 2, Color.MAGENTA)
                .image(image, 16, 16, 60, 60, 20, 20, 0xFF000000)
                .text(font, "Hi", 40, 0, 60, 30, Color.BLACK)
                .bytes());
        idle();
        Bitmap bitmap = draw(view);
        assertEquals(Color.RED, bitmap.getPixel(5, 5));
        assertEquals(Color.GREEN, bitmap.getPixel(25, 5));
        assertEquals(0, bitmap.getPixel(35, 5));
        assertEquals(Color.BLACK, bitmap.getPixel(1, 55));
        assertEquals(0, bitmap.getPixel(15, 55));
        assertEquals(Color.MAGENTA, bitmap.getPixel(50, 90));
        assertEquals(BLUE, bitmap.getPixel(70, 70));
        // Any non-zero pixel in the 60×30 text box counts as text, since glyph shapes depend on
        // the font.
        boolean text = false;
        for (int x = 40; x < 100; x++) {
            for (int y = 0; y < 30; y++) {
                text |= bitmap.getPixel(x, y) != 0;
            }
        }
        assertTrue(text);
    }

    @Test
    public void eachViewInOneBufferGetsItsOwnRecords() {
        // Both views sit in the same row, but each paint targets one id, and each view draws only
        // its own records.
        PxView second = page();
        ShadowPxEmbedNative.paint(id, new PxFrame().fillRect(0, 0, 10, 10, Color.RED, 0).bytes());
        ShadowPxEmbedNative.paint(second.GetPxViewId(), new PxFrame().fillRect(0, 0, 10, 10, Color.GREEN, 0).bytes());
        idle();
        assertEquals(Color.RED, draw(view).getPixel(5, 5));
        assertEquals(Color.GREEN, draw(second).getPixel(5, 5));
    }

    @Test
    public void anEmptyFrameKeepsTheLastAndUnknownOrUnfilledRecordsAreSkipped() throws Exception {
        ShadowPxEmbedNative.paint(id, new PxFrame().fillRect(0, 0, 10, 10, Color.RED, 0).bytes());
        idle();
        // An empty byte array does not replace the previous frame, so red is still at (5,5).
        ShadowPxEmbedNative.paint(id, new byte[0]);
        idle();
        assertEquals(Color.RED, draw(view).getPixel(5, 5));

        int unfilled = PxEmbedNative.CallJavaViewResCreateImage(id, "asset://later.png");
        // This frame does replace the red one. The record of type 0x55 and the image whose asset
        // was never loaded are skipped, while the green fill after them is still drawn.
        ShadowPxEmbedNative.paint(id, new PxFrame()
                .record(0x55, new byte[] {1, 2, 3, 4})
                .image(unfilled, 16, 16, 0, 0, 10, 10, 0xFF000000)
                .fillRect(20, 0, 10, 10, Color.GREEN, 0)
                .bytes());
        idle();
        Bitmap bitmap = draw(view);
        assertEquals(0, bitmap.getPixel(5, 5));
        assertEquals(Color.GREEN, bitmap.getPixel(25, 5));
    }

    @Test
    public void imagesLoadFromAssetsAndTheirIdsAreReused() throws Exception {
        int loaded = ShadowPxEmbedNative.loadImage(id, SQUARE);
        // The square asset reports 16 for both size indexes.
        assertEquals(16, PxEmbedNative.CallJavaViewResGetImageSize(id, loaded, 0));
        assertEquals(16, PxEmbedNative.CallJavaViewResGetImageSize(id, loaded, 1));
        assertFalse(PxEmbedNative.CallJavaViewResIsExternalImage(id, loaded));
        // Deleting a live image gives true, and deleting it again gives false. Creating from the
        // same URL then gives back the same id.
        assertTrue(PxEmbedNative.CallJavaViewResDeleteImage(id, loaded));
        assertFalse(PxEmbedNative.CallJavaViewResDeleteImage(id, loaded));
        assertEquals(loaded, PxEmbedNative.CallJavaViewResCreateImage(id, SQUARE));
        assertTrue(PxEmbedNative.CallJavaViewResDeleteImage(id, loaded));
        // A 2×2 update with 15 bytes is refused and the size stays at 10. With 16 bytes (2×2×4) it
        // is accepted and the size becomes 2.
        int image = PxEmbedNative.CallJavaViewResCreateImage(id, "raw");
        assertFalse(PxEmbedNative.CallJavaViewResUpdateImageByRawData(id, image, 2, 2, 0, 0, new byte[15]));
        assertEquals(10, PxEmbedNative.CallJavaViewResGetImageSize(id, image, 0));
        assertTrue(PxEmbedNative.CallJavaViewResUpdateImageByRawData(id, image, 2, 2, 0, 0, new byte[16]));
        assertEquals(2, PxEmbedNative.CallJavaViewResGetImageSize(id, image, 0));
        // An unknown view id yields image id 0.
        assertEquals(0, PxEmbedNative.CallJavaViewResCreateImage(id + 100, "raw"));

        int[] offMain = {-1};
        // Creating an image from a thread other than the main thread returns 0.
        Thread thread = new Thread(() -> {
            try {
                offMain[0] = PxEmbedNative.CallJavaViewResCreateImage(id, "raw");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        thread.start();
        thread.join();
        assertEquals(0, offMain[0]);
    }

    @Test
    public void fontsMeasureTextForThePage() throws Exception {
        int font = PxEmbedNative.CallJavaViewResCreateFont(id, "default", 16, 400, 0, 0);
        assertTrue(font > 0);
        assertTrue(PxEmbedNative.CallJavaViewResGetFontInfo(id, font, 1) > 0);
        assertTrue(PxEmbedNative.CallJavaViewResTextWidth(id, font, "abc") > 0);
        // Default font size 16 and name "default"; 12 pt converts to 16 px in this environment.
        assertEquals(16, PxEmbedNative.CallJavaViewResDefaultFontSize());
        assertEquals("default", PxEmbedNative.CallJavaViewResDefaultFontName());
        assertEquals(16f, PxEmbedNative.CallJavaViewResPtToPix(12), 0f);
        assertEquals(0, PxEmbedNative.CallJavaViewResCreateSlot(id, "asset://p.html", "slot"));
        assertFalse(PxEmbedNative.CallJavaViewCheckSupportCapability(0));
        assertTrue(PxEmbedNative.CallJavaViewResDeleteFont(id, font));
        assertFalse(PxEmbedNative.CallJavaViewResDeleteFont(id, font));
        // Once the font is deleted, measuring text with its id gives width 0.
        assertEquals(0, PxEmbedNative.CallJavaViewResTextWidth(id, font, "abc"), 0f);
    }

    @Test
    public void fontsRegisterFromAssetsFilesHttpAndBytes() throws Exception {
        // Asset fonts register synchronously: the recorded calls show success for request 5 and
        // the family added by path. The family then reports support value 100.
        PxEmbedNative.CallJavaViewResRegisterFont(id, 5, "AssetClock", CLOCK, "400", 0);
        assertTrue(ShadowPxEmbedNative.calls.contains("nativeFontRegister(5," + id + ",true)"));
        assertTrue(ShadowPxEmbedNative.calls.contains("nativeAddInnerFontByPath(AssetClock," + CLOCK + ",false)"));
        assertEquals(100, PxEmbedNative.CallJavaFunCheckNativeFontSupport("AssetClock", 400, 0));

        File ttf = folder.newFile("clock.ttf");
        Files.write(ttf.toPath(), asset("pelronix/clock.ttf"));
        PxEmbedNative.CallJavaViewResRegisterFont(id, 6, "FileClock", "file://" + ttf.getPath(), "400", 0);
        assertTrue(ShadowPxEmbedNative.calls.contains("nativeFontRegister(6," + id + ",true)"));

        // HTTP registration finishes asynchronously. The loop polls up to 100 times, sleeping 50
        // ms and idling each time (about 5 s), until the success call appears.
        try (PxResServer server = new PxResServer(folder.getRoot())) {
            PxEmbedNative.CallJavaViewResRegisterFont(id, 7, "HttpClock", server.url("clock.ttf"), "400", 0);
            for (int i = 0; i < 100 && !ShadowPxEmbedNative.calls.contains("nativeFontRegister(7," + id + ",true)"); i++) {
                Thread.sleep(50);
                idle();
            }
        }
        assertTrue(ShadowPxEmbedNative.calls.contains("nativeFontRegister(7," + id + ",true)"));
        // The downloaded font is kept in the manager's cache path under font/ with its original
        // file name.
        assertTrue(new File(PxEmbedMgr.GetCachePath() + "/font/clock.ttf").isFile());

        assertEquals(0, PxEmbedMgr.AddFontByBuffer("BufferClock", asset("pelronix/clock.ttf")));
        // An empty buffer is refused with -2, while valid font bytes return 0.
        assertEquals(-2, PxEmbedMgr.AddFontByBuffer("Empty", new byte[0]));
        assertTrue(PxEmbedNative.CallJavaFunAddNativeFontByData("BufferClock2", asset("pelronix/clock.ttf")));
        assertEquals(100, PxEmbedNative.CallJavaFunCheckNativeFontSupport("BufferClock", 400, 0));
    }

    @Test
    public void aFontThatDoesNotLoadIsReportedFailed() throws Exception {
        // An asset that does not exist is reported through nativeFontRegister with false.
        PxEmbedNative.CallJavaViewResRegisterFont(id, 8, "NoClock", "asset://pelronix/none.ttf", "400", 0);
        assertTrue(ShadowPxEmbedNative.calls.contains("nativeFontRegister(8," + id + ",false)"));
    }

    @Test
    public void bitmapFontGlyphsAreBuiltAndRendered() {
        int[] info = new int[4];
        // The info array is filled by the call; the test expects 1000 in its fourth slot.
        int font = PxEmbedNative.CallJavaCreateBitmapFont("default", 400, 0, info);
        assertTrue(font > 0);
        assertEquals(1000, info[3]);
        int[] glyph = new int[6];
        // Building glyph 'A' at 32×32 fills the six-int array, and slot 4 must be positive.
        assertEquals(0, PxEmbedNative.CallJavaBitmapFontBuildText(font, 'A', 32, 32, glyph));
        assertTrue(glyph[4] > 0);
        int[] pixels = new int[32 * 32];
        // Rendering fills 32×32 ARGB ints, and at least one pixel must have non-zero alpha.
        assertEquals(0, PxEmbedNative.CallJavaBitmapFontRenderText(font, 'A', 32, 32, pixels));
        boolean inked = false;
        for (int pixel : pixels) {
            inked |= Color.alpha(pixel) != 0;
        }
        assertTrue(inked);
        // An unknown font id gives -1. Destroying a font succeeds once and then returns false.
        assertEquals(-1, PxEmbedNative.CallJavaBitmapFontRenderText(font + 100, 'A', 32, 32, pixels));
        assertTrue(PxEmbedNative.CallJavaDestroyBitmapFont(font));
        assertFalse(PxEmbedNative.CallJavaDestroyBitmapFont(font));
    }
}
