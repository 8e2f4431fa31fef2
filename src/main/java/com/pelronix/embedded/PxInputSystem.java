/*
 * Routes keyboard input between the app's views and the native engine, using static state shared
 * by every caller. At Init, gInputType selects one mechanism: a hidden PxInputEditText (NoCover)
 * or a PxSoftInputDef editor activity (Cover). OnActivateInput records the target view id and
 * shows input through a delegate if one is set, otherwise through the chosen mechanism.
 * OnKeyboardInput and OnKeyEvent forward text and keys to PxEmbedNative only while a view id is
 * set, and OnDeactivateInput clears it. Every entry point calls Init lazily, so SetKeyboardType
 * must come before the first of them and stay unchanged until UnInit, which also checks the type
 * when it runs.
 */
package com.pelronix.embedded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.pelronix.embedded.Native.PxEmbedNative;

public class PxInputSystem {

    public static final int EPxInputKeyBoard_Default = 0x00;
    public static final int EPxInputKeyBoard_Number = 0x01;
    public static final int EPxInputKeyBoard_Password = 0x02;

    /**
     * 0 means no view is active, and input is dropped while it is 0.
     */
    private static int gIntCurrentViewId = 0;
    private static IPxInputDelegate gIPxInputDelegate = null;
    private static PxInputEditText gInputEditText = null;
    private static PxSoftInputDef gSoftInputDef = null;
    private static boolean gBeInit = false;
    static PxKeyboardType gInputType = PxKeyboardType.NoCover;

    /**
     * Builds only the object for the current type, and only if it is absent, so repeated calls add
     * at most one hidden field. If the decor view is not a FrameLayout, the cast throws, gBeInit
     * stays false, and the next input call runs Init again.
     */
    public static void Init(Activity activity) {
        try {
            if(gInputType == PxKeyboardType.NoCover) {
                if (gInputEditText == null) {
                    PxInputEditText inputEditText = new PxInputEditText(activity);
                    View view = activity.getWindow().getDecorView();
                    FrameLayout decorView = (FrameLayout) view;
                    decorView.addView(inputEditText);
                    gInputEditText = inputEditText;
                }
            }else {
                if(gSoftInputDef == null) {
                    gSoftInputDef = new PxSoftInputDef(activity);
                }
            }
            gBeInit = true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static void UnInit() {

        // Copied to a final local because the removal runs later on the main thread, while the
        // static is cleared at once.
        final PxInputEditText tempInputEditText = gInputEditText;
        if(gInputType == PxKeyboardType.NoCover) {
            // Posting to the main looper lets UnInit be called from any thread while the view
            // changes still happen on the UI thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (tempInputEditText != null) {
                            tempInputEditText.Dispose();
                            if (tempInputEditText.getParent() instanceof ViewGroup) {
                                ((ViewGroup) tempInputEditText.getParent()).removeView(tempInputEditText);
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });
            gInputEditText = null;
        }else{
            gSoftInputDef = null;
        }
        gBeInit = false;
    }

    public static void SetInputDelegate(IPxInputDelegate iPxInputDelegate){
        gIPxInputDelegate = iPxInputDelegate;
    }

    public static void SetKeyboardType(PxKeyboardType type){
        gInputType = type;
    }

    public static PxKeyboardType GetKeyboardType(){
        return gInputType;
    }

    /**
     * Focuses the hidden field and asks the input method to show; flag 1 is SHOW_IMPLICIT. Returns
     * false if there is no field, no manager, or an exception.
     */
    private static boolean DefaultActivateInput(EPxKeyBoardType ePxKeyBoardType, String strDefaultText, String pszHintText) {
        try {
            if (gInputEditText != null) {
                gInputEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) PxEmbedMgr.GetMainContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    return imm.showSoftInput(gInputEditText,0x00000001);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return false;
    }

    private static boolean DefaultDeactivateInput() {
        try {
            if (gInputEditText != null) {
                InputMethodManager imm = (InputMethodManager) PxEmbedMgr.GetMainContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // Flag 1 is HIDE_IMPLICIT_ONLY.
                    return imm.hideSoftInputFromWindow(gInputEditText.getWindowToken(),0x00000001);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * Checks in this order: the delegate, then the Cover editor activity, then the hidden field.
     * The view id is stored before showing, so text that arrives during the show already has a
     * target.
     */
    public static boolean OnActivateInput(int nViewId, EPxKeyBoardType ePxKeyBoardType, String strDefaultText, String pszHintText){

        try {
            if(!gBeInit){
                Init(PxEmbedMgr.GetActivity());
            }
            gIntCurrentViewId = nViewId;
            if(gIPxInputDelegate != null){
                return gIPxInputDelegate.OnActivateInput(ePxKeyBoardType, strDefaultText, pszHintText, new IPxInputTextListener() {
                    @Override
                    public void OnInputText(String strNewText, boolean bEndInput, boolean bLostFocus,boolean bReplace) {
                        OnKeyboardInput(strNewText, bEndInput, bLostFocus,bReplace);
                    }
                });
            }else if(gInputType == PxKeyboardType.Cover && gSoftInputDef != null){
                // These are the PX_INPUT_TYPE codes that PxFloatEditorActivity reads: 3 becomes a
                // text password there, while 2 and 1 are used directly as the InputType values
                // TYPE_CLASS_NUMBER and TYPE_CLASS_TEXT.
                int type;
                if(ePxKeyBoardType == EPxKeyBoardType.EPxKeyBoardTypePassword){
                    type = 3;
                }else if(ePxKeyBoardType == EPxKeyBoardType.EPxKeyBoardTypeNumber){
                    type = 2;
                }else{
                    type = 1;
                }
                gSoftInputDef.showInput(type, strDefaultText);
                return true;
            }
            return DefaultActivateInput(ePxKeyBoardType, strDefaultText, pszHintText);
        }
        catch (Exception exception){
            exception.printStackTrace();
            return false;
        }
    }

    public static boolean OnDeactivateInput(int nViewId){
        try {
            if(!gBeInit){
                Init(PxEmbedMgr.GetActivity());
            }
            // Clearing the id makes later OnKeyboardInput and OnKeyEvent calls do nothing until
            // the next activation.
            gIntCurrentViewId = 0;
            if(gIPxInputDelegate != null){
                return gIPxInputDelegate.OnDeactivateInput();
            }else if(gInputType == PxKeyboardType.Cover && gSoftInputDef != null){
                gSoftInputDef.hideInput();
                return true;
            }
            return DefaultDeactivateInput();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Returns true even after an exception, unlike OnActivateInput, which returns false.
        return true;
    }

    /**
     * Called by the hidden field, by the delegate's listener and by the Cover editor activity when
     * it is destroyed.
     */
    public static void OnKeyboardInput(String strInput, boolean bEndInput, boolean bLostFocus,boolean bReplace){
        try {
            if (!gBeInit) {
                Init(PxEmbedMgr.GetActivity());
            }
            if (gIntCurrentViewId > 0) {
                PxEmbedNative.ViewKeyBoardInput(gIntCurrentViewId, strInput, bEndInput, bLostFocus,bReplace);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    static public void OnKeyEvent(int keyCode){
        try {
            if (!gBeInit) {
                Init(PxEmbedMgr.GetActivity());
            }
            if (gIntCurrentViewId > 0) {
                PxEmbedNative.ViewKeyEvent(gIntCurrentViewId, keyCode);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

}
