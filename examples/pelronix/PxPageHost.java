/*
 * Opens a page of the script UI engine in an Activity under Robolectric and drives it through
 * drawing, touch, text input, clipboard and an overlay view. After StartUp, assets are copied into
 * target/px-res, and PxResServer serves them for the page URL, fonts and images. The page view is
 * attached, and then a frame built with PxFrame is handed to ShadowPxEmbedNative.paint. The drawn
 * view is saved as a PNG, then touched, and text is typed into the input field and into the
 * floating editor. The server stays open until the overlay and the view are closed.
 * ShadowPxEmbedNative.calls collects what the engine received and is printed at the end.
 */
package pelronix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.pelronix.embedded.EPxTransformType;
import com.pelronix.embedded.IPxExternOpenListener;
import com.pelronix.embedded.IPxViewListener;
import com.pelronix.embedded.PxEmbedMgr;
import com.pelronix.embedded.PxInputSystem;
import com.pelronix.embedded.PxOverlayedEditText;
import com.pelronix.embedded.PxSoftInputDef;
import com.pelronix.embedded.PxView;
import com.pelronix.embedded.R;
import com.pelronix.embedded.Native.PxEmbedNative;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the engine's part for a page of the script UI engine: starts the engine, opens a page view
 * in an Activity on a page from the loopback server (-Dpx.url), registers fonts and loads images
 * from the assets and the server, sends a frame of draw records with the text -Dpx.text, saves the
 * drawn view as target/px-page.png, touches it, types -Dpx.type into the hidden field and the
 * floating editor, uses the clipboard and the overlay view, then stops, printing the page events
 * and what the engine received.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PxPageHost {
    public static void main(String[] args) {
        // JUnitCore runs the test from main; the process exits with 0 only when it passed.
        System.exit(JUnitCore.runClasses(PxPageHost.class).wasSuccessful() ? 0 : 1);
    }

    private static void idle(int ms) {
        // Moves the main looper forward by ms milliseconds, running the callbacks that fall due in
        // that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Copies the asset pelronix/<name> into the folder under the same file name, replacing any
     * file already there; the stream is closed by try-with-resources even if the write fails.
     */
    private static void copyAsset(Activity activity, String name, File to) throws Exception {
        try (InputStream in = activity.getAssets().open("pelronix/" + name)) {
            Files.write(new File(to, name).toPath(), in.readAllBytes());
        }
    }

    /**
     * Page listener that prints every event.
     */
    private final IPxViewListener printer = new IPxViewListener() {
        public void OnExternalOpen(String url, String name, String features, boolean replace, IPxExternOpenListener l) {
            System.out.println("page OnExternalOpen " + url);
        }
        public void OnExternalClose() { System.out.println("page OnExternalClose"); }
        public void OnViewLoaded(int code, String msg) { System.out.println("page OnViewLoaded " + code + " " + msg); }
        public void OnViewDestroy() { System.out.println("page OnViewDestroy"); }
        public void OnLoadComplete(String url, int code) { System.out.println("page OnLoadComplete " + url + " " + code); }
        public void OnEventTransform(EPxTransformType type, int x, int y) { System.out.println("page OnEventTransform " + type); }
        // Returning null gives no answer to a confirm.
        public Boolean OnEventConfirm(String msg) { return null; }
        // A prompt is answered by echoing the text it offered.
        public String OnEventPrompt(String text, String msg) { return text; }
        public void OnSetWindowPass(boolean pass) { System.out.println("page OnSetWindowPass " + pass); }
        public void OnSetWindowPriority(int priority) { System.out.println("page OnSetWindowPriority " + priority); }
        public void OnInternalError(int code, String msg) { System.out.println("page OnInternalError " + code + " " + msg); }
        public void OnMessage(String msg) { System.out.println("page OnMessage " + msg); }
    };

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int ret = PxEmbedMgr.StartUp(activity, 20, System.getProperty("px.key", ""));
        System.out.println("StartUp = " + ret);
        // A failed StartUp ends the run before anything is created, so no server or view is left
        // open.
        if (ret != 0) {
            return;
        }
        // The folder is relative to the working directory, and mkdirs does nothing if it already
        // exists.
        File folder = new File("target/px-res");
        folder.mkdirs();
        copyAsset(activity, "square.png", folder);
        copyAsset(activity, "clock.ttf", folder);
        Files.write(new File(folder, "page.html").toPath(), "<div>clock</div>".getBytes());
        // Every step that fetches from the server runs inside this try, so the server is still
        // open for the fonts, the HTTP image and the overlay page that loads the same URL.
        try (PxResServer server = new PxResServer(folder)) {
            String url = System.getProperty("px.url", server.url("page.html"));
            PxView view = new PxView(activity);
            view.InitPxView(true, false);
            view.SetPxViewListener(printer);
            // LoadUrl is called before the view is attached, so its return value shows how the
            // view handles a load requested ahead of layout.
            System.out.println("LoadUrl(" + url + ") before attach = " + view.LoadUrl(url));
            // The view is laid out at 320x160, which fixes the bitmap size used when the drawn
            // page is saved.
            activity.setContentView(view, new ViewGroup.LayoutParams(320, 160));
            idle(40);
            // The view id is read after the looper has run, and it keys every later font, image,
            // input and clipboard call.
            int id = view.GetPxViewId();
            System.out.println("page view id " + id);

            PxEmbedNative.CallJavaViewResRegisterFont(id, 1, "clock", "asset://pelronix/clock.ttf", "400", 0);
            PxEmbedNative.CallJavaViewResRegisterFont(id, 2, "clock-http", server.url("clock.ttf"), "400", 0);
            // Polls up to 100 times, for about 5 s, until the recorded calls show font 2 (the HTTP
            // one) registered. The sleep lets work outside the main looper proceed, and idle runs
            // whatever it posts back.
            for (int i = 0; i < 100 && !ShadowPxEmbedNative.calls.toString().contains("nativeFontRegister(2,"); i++) {
                Thread.sleep(50);
                idle(10);
            }
            // The two images are loaded from the asset and from the server, and the returned
            // handles are what the frame's image records refer to.
            int assetImage = ShadowPxEmbedNative.loadImage(id, "asset://pelronix/square.png");
            int httpImage = ShadowPxEmbedNative.loadImage(id, server.url("square.png"));
            int font = PxEmbedNative.CallJavaViewResCreateFont(id, "clock", 48, 400, 0, 0);
            // The frame lists draw records in painting order. The yellow rect lies between
            // clipPush and clipPop, so it is drawn under that clip. The text uses the font handle
            // created above.
            ShadowPxEmbedNative.paint(id, new PxFrame()
                    .fillRect(0, 0, 320, 160, Color.WHITE, 0)
                    .border(4, 4, 312, 152, 4, Color.DKGRAY, 12)
                    .clipPush(16, 16, 288, 40).fillRect(16, 16, 320, 40, 0xFFFFCC00, 8).clipPop()
                    .text(font, System.getProperty("px.text", "12:30"), 24, 64, 200, 60, Color.BLACK)
                    .image(assetImage, 16, 16, 240, 70, 32, 32, 0xFF000000)
                    .image(httpImage, 16, 16, 276, 70, 32, 32, 0x80000000)
                    .line(16, 140, 304, 140, 3, Color.RED)
                    .bytes());
            // 40 ms of looper time lets the painted frame be applied before the view is drawn into
            // the bitmap.
            idle(40);
            // The bitmap takes the view's laid-out size (320x160 here); createBitmap throws if
            // either side is 0.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File png = new File("target/px-page.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("drawn page " + view.getWidth() + "x" + view.getHeight() + " saved as " + png.getAbsolutePath());

            // Touches go to the view's first child, the page surface, as a down and an up at (40,
            // 90), one tap.
            View page = view.getChildAt(0);
            page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 90, 0));
            page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 90, 0));
            System.out.println("PostMessage(ping) = " + view.PostMessage("ping") + ", SendMessage(hello) = " + view.SendMessage("hello"));
            idle(40);

            String typed = System.getProperty("px.type", "hello");
            // Activating input is expected to add a hidden EditText as the last child of the decor
            // view; the next line types into it, and deactivating shows what reached the page.
            System.out.println("keyboard up: " + PxEmbedNative.CallJavaViewOnActivateInput(id, 0, "", "name"));
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            ((EditText) decor.getChildAt(decor.getChildCount() - 1)).setText(typed);
            System.out.println("keyboard down: " + PxEmbedNative.CallJavaViewOnDeactivateInput(id) + ", page field: " + ShadowPxEmbedNative.input(id));

            // Input is uninitialised and the keyboard overlay is enabled before the next
            // activation, so that activation starts the floating editor activity instead of the
            // hidden field.
            PxInputSystem.UnInit();
            PxEmbedMgr.SetEnableKeyboardOverlay(true);
            PxEmbedNative.CallJavaViewOnActivateInput(id, 2, "secret", "");
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // The editor activity is built from the exact intent the page started, so it gets the
            // preset text "secret" and the view id.
            ActivityController<PxSoftInputDef.PxFloatEditorActivity> editor =
                    Robolectric.buildActivity(PxSoftInputDef.PxFloatEditorActivity.class, intent).setup();
            PxOverlayedEditText field = editor.get().findViewById(R.id.px_edit_text_delegate);
            field.append("-" + typed);
            // IME_ACTION_DONE finishes the edit, so the field's text ("secret-hello" by default)
            // is handed back. The editor is then taken through pause, stop and destroy.
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
            editor.pause().stop().destroy();
            System.out.println("floating editor done, page field: " + ShadowPxEmbedNative.input(id));

            PxEmbedNative.CallJavaViewSetClipboardText(id, typed);
            System.out.println("clipboard: " + PxEmbedNative.CallJavaViewGetClipboardText(id));

            // The overlay loads the same URL at (10, 20) with size 200x100, and the content child
            // count is printed while it is shown.
            PxEmbedMgr.MainThreadCreatePxViewToMainUI(activity, 10, 20, 200, 100, true, false, url);
            idle(40);
            FrameLayout content = activity.findViewById(android.R.id.content);
            System.out.println("views on the content with the overlay: " + content.getChildCount());
            // The overlay is deleted and the looper is idled before Close, so its removal has run
            // before the main page view is closed.
            PxEmbedMgr.MainThreadDeletePxViewToMainUI(activity);
            idle(40);

            System.out.println("Close = " + view.Close());
            // The view is removed from the content after Close, leaving the activity without it
            // before ShutDown.
            content.removeView(view);
        }
        System.out.println("ShutDown = " + PxEmbedMgr.ShutDown());
        System.out.println("the engine received:");
        // Every call the engine received during the run is listed in order, one per line.
        for (String call : ShadowPxEmbedNative.calls) {
            System.out.println("  " + call);
        }
    }
}
