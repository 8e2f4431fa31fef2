/*
 * Robolectric tests for how a PxView receives text when the engine activates input through
 * PxEmbedNative. Input can come through a hidden PxInputEditText with the soft keyboard, a
 * floating editor activity in overlay mode, or a custom IPxInputDelegate. setUp starts the engine
 * and shows one PxView, whose id keys every call, and ShadowPxEmbedNative records the calls and
 * the text for each view. tearDown stops the engine fully and clears the static overlay flag and
 * delegate.
 */
package com.pelronix.embedded;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.pelronix.embedded.Native.PxEmbedNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import pelronix.ShadowPxEmbedNative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PxInputSystemTest {
    private Activity activity;
    private int id;

    @Before
    public void setUp() {
        ShadowPxEmbedNative.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PxEmbedMgr.StartUp(activity, 0, "");
        PxView view = new PxView(activity);
        view.InitPxView(true, false);
        activity.setContentView(view);
        // This id goes into every CallJavaView call and every expected native call string.
        id = view.GetPxViewId();
    }

    @After
    public void tearDown() {
        while (PxEmbedMgr.IsStartUp()) {
            PxEmbedMgr.ShutDown();
        }
        PxEmbedMgr.SetEnableKeyboardOverlay(false);
        PxInputSystem.SetInputDelegate(null);
    }

    private static void idle() {
        // 20 ms of main looper time lets posted work run, such as finishing the editor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Builds the exact string the shadow records for keyboard input, so the check covers the text
     * and all three flags.
     */
    private boolean received(String text, boolean end, boolean lostFocus, boolean replace) {
        return ShadowPxEmbedNative.calls.contains(
                "nativeViewKeyBoardInput(" + id + "," + text + "," + end + "," + lostFocus + "," + replace + ")");
    }

    @Test
    public void hiddenFieldForwardsTypedTextAndKeysWhileActive() {
        // An id with no view is refused. The real id adds a hidden field to the decor view and
        // shows the soft keyboard.
        assertFalse(PxEmbedNative.CallJavaViewOnActivateInput(id + 100, 0, "", ""));
        assertTrue(PxEmbedNative.CallJavaViewOnActivateInput(id, 0, "", ""));
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The hidden field is the last child of the decor view.
        PxInputEditText field = (PxInputEditText) decor.getChildAt(decor.getChildCount() - 1);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        field.setText("ab");
        assertTrue(received("ab", false, false, false));
        // Typed text is forwarded and the field is then cleared, so each change carries only the
        // new text.
        assertEquals("", field.getText().toString());
        field.onCreateInputConnection(new EditorInfo()).sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        // DEL sent through the input connection reaches native as key code 8, and the shadow's
        // text goes from "ab" to "a".
        assertTrue(ShadowPxEmbedNative.calls.contains("nativeViewKeyEvent(" + id + ",8)"));
        assertEquals("a", ShadowPxEmbedNative.input(id));

        assertTrue(PxEmbedNative.CallJavaViewOnDeactivateInput(id));
        assertFalse(shadowOf(imm).isSoftInputVisible());
        field.setText("c");
        // After deactivation the keyboard is hidden, and typing in the field is no longer
        // forwarded.
        assertFalse(received("c", false, false, false));
    }

    @Test
    public void coverModeEditsInTheFloatingEditorUntilDoneOrHidden() {
        // With overlay enabled, activation starts the floating editor activity instead of using
        // the hidden field.
        PxEmbedMgr.SetEnableKeyboardOverlay(true);
        assertTrue(PxEmbedNative.CallJavaViewOnActivateInput(id, 2, "abc", ""));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Keyboard type 2 arrives as PX_INPUT_TYPE 3, and type 1 below arrives as 2. This one
        // opens as a password text field holding the current text.
        assertEquals(3, intent.getIntExtra("PX_INPUT_TYPE", 0));
        ActivityController<PxSoftInputDef.PxFloatEditorActivity> editor =
                Robolectric.buildActivity(PxSoftInputDef.PxFloatEditorActivity.class, intent).setup();
        PxOverlayedEditText field = editor.get().findViewById(R.id.px_edit_text_delegate);
        assertEquals("abc", field.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType());

        field.append("d");
        // Done finishes the editor. The whole text is delivered once the editor is destroyed, with
        // end, lost focus and replace all true.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(editor.get().isFinishing());
        editor.pause().stop().destroy();
        assertTrue(received("abcd", true, true, true));
        assertEquals("abcd", ShadowPxEmbedNative.input(id));

        assertTrue(PxEmbedNative.CallJavaViewOnActivateInput(id, 1, "", ""));
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra("PX_INPUT_TYPE", 0));
        editor = Robolectric.buildActivity(PxSoftInputDef.PxFloatEditorActivity.class, intent).setup();
        // Deactivating input while the editor is open finishes it once the looper has run.
        assertTrue(PxEmbedNative.CallJavaViewOnDeactivateInput(id));
        idle();
        assertTrue(editor.get().isFinishing());
    }

    @Test
    public void anEditorOpenedWithoutItsLayoutClosesWithoutInput() {
        // An editor started from a bare intent while the engine is stopped goes through its whole
        // lifecycle without sending keyboard input.
        PxEmbedMgr.ShutDown();
        Intent intent = new Intent(activity, PxSoftInputDef.PxFloatEditorActivity.class);
        Robolectric.buildActivity(PxSoftInputDef.PxFloatEditorActivity.class, intent).setup().pause().stop().destroy();
        assertFalse(ShadowPxEmbedNative.calls.toString().contains("nativeViewKeyBoardInput"));
    }

    @Test
    public void aKeyboardDelegateTakesTheInput() {
        String[] asked = new String[1];
        PxInputSystem.SetInputDelegate(new IPxInputDelegate() {
            // The delegate receives the keyboard type as an enum along with the text and hint, and
            // it answers through the listener.
            public boolean OnActivateInput(EPxKeyBoardType type, String text, String hint, IPxInputTextListener cb) {
                asked[0] = type + " " + text + " " + hint;
                cb.OnInputText("12", true, false, false);
                return true;
            }
            public boolean OnDeactivateInput() {
                asked[0] = "closed";
                return false;
            }
        });
        assertTrue(PxEmbedNative.CallJavaViewOnActivateInput(id, 1, "x", "h"));
        assertEquals("EPxKeyBoardTypeNumber x h", asked[0]);
        // Text from the delegate's listener reaches native with the flags the delegate passed.
        assertTrue(received("12", true, false, false));
        // Deactivation returns the delegate's answer, which is false here.
        assertFalse(PxEmbedNative.CallJavaViewOnDeactivateInput(id));
        assertEquals("closed", asked[0]);
    }
}
