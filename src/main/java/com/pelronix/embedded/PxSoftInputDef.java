/*
 * Provides the Cover-mode keyboard. showInput starts PxFloatEditorActivity, a bottom-aligned
 * window whose editor is preloaded with the text and input type carried in the intent extras.
 * hideInput sends a finish broadcast limited to this package, and FinishActivityReceiver finishes
 * whichever instance is current. The static gCurrentEditorActivity tracks the live instance from
 * onCreate to onDestroy. onDestroy also sends the final text to PxInputSystem as the view's
 * replacement content. The editor closes when the keyboard reports Done.
 */
package com.pelronix.embedded;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class PxSoftInputDef {
    
    private boolean mShowKeyboard;
    private Context mContext;

    public PxSoftInputDef(Context ctx)
    {
        mContext = ctx;
        mShowKeyboard = false;
    }

    /**
     * Type 1 is plain text.
     */
    public void showInput(String src)
    {
        showInput(1, src);
    }
    
    public void showInput(int inputType, String src)
    {
        // When PxInputSystem.Init builds this object, mContext is an Activity, which lets
        // startActivity run without FLAG_ACTIVITY_NEW_TASK.
        Intent intent = new Intent();
        intent.setClass(mContext, PxFloatEditorActivity.class);
        // A null text becomes "", so the editor always receives a string.
        intent.putExtra("PX_SOURCE_TEXT", src==null?"":src);
        intent.putExtra("PX_INPUT_TYPE", inputType);
        mContext.startActivity(intent);
    }

    public void hideInput()
    {
        // setPackage limits delivery to receivers in this app. Finishing happens later, so the
        // final text is sent from onDestroy, not from here.
        mContext.sendBroadcast(new Intent(PxFloatEditorActivity.RECEIVER_ACTION_FINISH_PxFloatEditorActivity).setPackage(mContext.getPackageName()));
    }

    public boolean IsKeyboardVisible()
    {
        // True from an instance's onCreate until that instance is destroyed.
        return PxFloatEditorActivity.gCurrentEditorActivity != null;
    }


    public static class PxFloatEditorActivity extends Activity {
        /**
         * FinishActivityReceiver matches this exact action string before finishing.
         */
        static final String RECEIVER_ACTION_FINISH_PxFloatEditorActivity = "receiver_action_finish_";
        static PxFloatEditorActivity gCurrentEditorActivity = null;
        PxOverlayedEditText mET;

        private void modifyEditTextAttribute(EditText editText, Intent intent) {
            if (intent != null) {
                String src = intent.getStringExtra("PX_SOURCE_TEXT");
                editText.setText(src);

                // Code 4 becomes a number password and 3 a text password; any other value is used
                // directly as InputType flags, so 2 is TYPE_CLASS_NUMBER and 1 is TYPE_CLASS_TEXT.
                int inputType = intent.getIntExtra("PX_INPUT_TYPE", 1);
                if (inputType == 4)
                {
                    inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
                }
                else if (inputType == 3)
                {
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }
                // Puts the cursor after the preloaded text; it reads mET, which is the editText
                // that onCreate passes in.
                editText.setSelection(mET.getText().length());
                editText.setInputType(inputType);
            }
            editText.requestFocus();
        }

        public static class FinishActivityReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Other actions are ignored, and nothing happens if no editor instance is live.
                if (RECEIVER_ACTION_FINISH_PxFloatEditorActivity.equals(intent.getAction())) {
                    if (gCurrentEditorActivity != null){
                        gCurrentEditorActivity.finish();
                    }
                }
            }
        }

		
        @Override
        public void onCreate(Bundle savedInstanceState) 
        {
            super.onCreate(savedInstanceState);
            try {
				
                // Context 返回Activity的信息 或者是 Application的信息
                Context mainContext = PxEmbedMgr.GetMainContext();
                // 获取当前引用包的资源
                Resources res = mainContext.getResources();
                // 按照字符串查找根据上下文变量包名进行查找
                int layoutId = res.getIdentifier("px_soft_input_delegate", "layout", mainContext.getPackageName());
                // getIdentifier returns 0 when the main context's package has no resource by that
                // name, and then the library's own R layout is used.
                if(layoutId == 0){
                    setContentView(R.layout.px_soft_input_delegate);
                }else{
                    setContentView(layoutId);
                }

                // The edit text id uses the same lookup, falling back to the library's R id when
                // the result is 0.
                int viewId = mainContext.getResources().getIdentifier("px_edit_text_delegate", "id", mainContext.getPackageName());
                // 获取mET对象
                if(viewId == 0){
                    mET = (PxOverlayedEditText)findViewById(R.id.px_edit_text_delegate);
                }else {
                    mET = (PxOverlayedEditText)findViewById(viewId);
                }
                if (mET != null) {
                    modifyEditTextAttribute(mET, getIntent());
                    mET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                finish();
                            }
                            // Returns true for every action, so the editor consumes them all, but
                            // only Done closes the activity.
                            return true;
                        }
                    });
                } else {
                    PxLog.Error("findViewById(R.id.px_edit_text_delegate) null");
                }
            }catch (Exception exception){
                PxLog.Error("can not found px_soft_input_delegate in layout, Exception:" + exception.toString());
            }
            // Sizes the window to full width and content height, pinned to the bottom of the
            // screen.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            getWindow().setGravity(Gravity.BOTTOM);
            // Set even when loading the layout failed, so hideInput can still finish this
            // instance.
            gCurrentEditorActivity = this;
        }

        @Override
        protected void onDestroy() {
            // Clears the reference only if it still points here, so a newer instance started
            // before this one is destroyed stays tracked.
            if (gCurrentEditorActivity == this){
                gCurrentEditorActivity = null;
            }
            // Sends the final text with end, lost-focus and replace all true, so the engine
            // replaces the view's text with these contents. Without its layout there is none.
            if (mET != null) {
                PxInputSystem.OnKeyboardInput(mET.getText().toString(), true, true,true);
            }
            super.onDestroy();
        }
    }


}
