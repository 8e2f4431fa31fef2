/*
 * An invisible, non-touchable EditText that takes soft-keyboard input and passes it to
 * PxInputSystem. Each text change is sent as one string and the field is then emptied. Delete and
 * enter key-up events that reach its input connection are sent as the codes '\b' and '\r'. A
 * filter strips newlines from typed text, and Dispose detaches the text listener.
 */
package com.pelronix.embedded;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import java.util.HashMap;

public class PxInputEditText extends EditText {

    private InputFilter mFilter;
    private TextWatcher mTextWatcher = null;

    private class PxInputConnection extends InputConnectionWrapper {
        /**
         * Maps Android key codes to the character codes that PxInputSystem.OnKeyEvent receives;
         * only delete and enter are mapped.
         */
        private HashMap<Integer, Integer> mKeyMap =  new HashMap<Integer, Integer>();
        public PxInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
            mKeyMap.put(KeyEvent.KEYCODE_DEL, (int) '\b');
            mKeyMap.put(KeyEvent.KEYCODE_ENTER, (int) '\r');
        }

        /**
         * Returns -1 for any unmapped code. For example, KEYCODE_DEL gives 8 ('\b') and KEYCODE_A
         * gives -1.
         */
        private int TranslateKeyCode(int originCode){
            int resultCode = -1;
            if(mKeyMap.containsKey(originCode)) {
                resultCode = mKeyMap.get(originCode);
            }
            return resultCode;
        }

        @Override
        public boolean sendKeyEvent(KeyEvent keyEvent) {
            // Only the key-up action is forwarded, so each press is reported once; every event is
            // still passed on to the wrapped connection.
            if(keyEvent.getAction() == KeyEvent.ACTION_UP) {
                int resultCode = TranslateKeyCode(keyEvent.getKeyCode());
                if (resultCode != -1) {
                    PxInputSystem.OnKeyEvent(resultCode);
                }
            }
            return super.sendKeyEvent(keyEvent);
        }
    }

    public PxInputEditText(Context context) {
        super(context);
        setFocusable(true);
        // Alpha 0 hides the field while it stays focusable, so the soft keyboard can still attach
        // to it.
        setAlpha(0);
        setClickable(false);
        setWidth(100);
        setHeight(100);
        setGravity(Gravity.BOTTOM);
        mFilter = new InputFilter() {
            public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
                // Newlines are removed from each inserted chunk, so "ab\ncd" becomes "abcd" and
                // enter arrives only as the key event '\r'.
                return src.toString().replace("\n", "");
            }
        };
        setFilters(new InputFilter[]{mFilter});
        mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setText("") below fires this watcher again with empty text; this check stops
                // that call from sending an empty string.
                if(s.length() == 0){
                    return;
                }
                // The field is emptied after every change, so s normally holds only what was just
                // typed, and it is sent as input that is not final.
                PxInputSystem.OnKeyboardInput(s.toString(), false, false,false);
                setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        addTextChangedListener(mTextWatcher);
    }

    /**
     * Detaches the watcher so later edits no longer reach PxInputSystem; a second call does
     * nothing because the field is then null.
     */
    public void Dispose(){
        if(mTextWatcher != null) {
            this.removeTextChangedListener(mTextWatcher);
        }
        mTextWatcher = null;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Wraps the default connection so that key events sent by the keyboard pass through
        // PxInputConnection.
        return new PxInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    @Override
    public boolean checkInputConnectionProxy(View view) {
        // Returning true accepts any view as a proxy for this editor's input connection.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are refused, so focus comes only from PxInputSystem.requestFocus calls.
        return false;
    }

}
