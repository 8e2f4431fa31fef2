/*
 * Hosts one rendering sub view inside a FrameLayout and forwards every call to it. InitPxView must
 * run first: it builds either a PxSubViewCanvas or a PxSubViewHD, sized to fill this frame, and
 * stores it in the matching field. Each later method checks the canvas field, then the HD field,
 * and delegates to whichever is set, passing arguments and results through unchanged. Before
 * initialization each method logs an error and returns a fixed fallback instead: 0 for the view
 * id, false for the boolean setters, -1 for the int calls and an empty string for SendMessage.
 */
package com.pelronix.embedded;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pelronix.embedded.SubView.PxSubViewCanvas;
import com.pelronix.embedded.SubView.PxSubViewHD;

public class PxView extends FrameLayout
{
    /**
     * Set when InitPxView takes the canvas path, including the fallback taken under hardware
     * acceleration; the forwarding methods test this field before mPxSubViewHD.
     */
    private PxSubViewCanvas mPxSubViewCanvas = null;
    /**
     * Set only when InitPxView is asked for a non-native view and this frame reports no hardware
     * acceleration.
     */
    private PxSubViewHD mPxSubViewHD = null;
    private boolean mBeCoreAsync = false;
    public PxView(Context context){super(context);}
    public PxView(Context context, AttributeSet attrs) {super(context, attrs);}
    public PxView(Context context, AttributeSet attrs, int defStyleAttr) {super(context, attrs, defStyleAttr);}
    public PxView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {super(context, attrs, defStyleAttr, defStyleRes);}
    /*
     pxview init
     creates the canvas sub view, or the HD sub view when hardware acceleration is off
    */
    public void InitPxView(boolean bNativeView, boolean bAsyncMode)
    {
        // Each of the three branches below creates exactly one sub view, so after a call one of
        // the two fields is non-null. bAsyncMode goes to the sub view's SetSyncModule, the same
        // call the public SetSyncModule forwards to later.
        if(bNativeView)
        {
            mPxSubViewCanvas = new PxSubViewCanvas(getContext());
            // MATCH_PARENT in both directions makes the sub view cover the whole frame.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
            mPxSubViewCanvas.setLayoutParams(lp);
            addView(mPxSubViewCanvas);
            mPxSubViewCanvas.SetSyncModule(bAsyncMode);
        }
        else
        {
            // View.isHardwareAccelerated returns false while the view is not yet attached to a
            // window, so calling InitPxView before attachment takes the HD branch.
            if(!isHardwareAccelerated())
            {
                mPxSubViewHD = new PxSubViewHD(getContext());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
                mPxSubViewHD.setLayoutParams(lp);
                addView(mPxSubViewHD);
                mPxSubViewHD.SetSyncModule(bAsyncMode);
            }
            else
            {
                // Logs the problem but does not fail: the canvas sub view is created instead, so a
                // sub view still exists for the forwarding methods.
                PxLog.Error("PxViewHD Create error do not open HardwareAccelerated,please check to open HardwareAccelerated");
                mPxSubViewCanvas = new PxSubViewCanvas(getContext());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
                mPxSubViewCanvas.setLayoutParams(lp);
                addView(mPxSubViewCanvas);
                mPxSubViewCanvas.SetSyncModule(bAsyncMode);
            }
        }
    }
    //Get PxViewId, 0 if not initialized
    public int GetPxViewId()
    {
        // Canvas is checked before HD, and the same order is used by every forwarding method; 0 is
        // the not-initialized result, so callers can test for it.
        if(mPxSubViewCanvas != null)
        {
            return mPxSubViewCanvas.GetPxViewId();
        }
        else if(mPxSubViewHD != null)
        {
            return mPxSubViewHD.GetPxViewId();
        }
        else
        {
            PxLog.Error("PxView need InitPxView first");
        }
        return 0;
    }
    /*
    SetPxViewListener
    listener Listening event
    */
    public void SetPxViewListener(IPxViewListener listener)
    {
        if(mPxSubViewCanvas != null)
        {
            mPxSubViewCanvas.SetPxViewListener(listener);
        }
        else if(mPxSubViewHD != null)
        {
            mPxSubViewHD.SetPxViewListener(listener);
        }
        else
        {
            PxLog.Error("PxView need InitPxView first");
        }
    }
    /*
    SetTouchType
    bUseTouch
    back false if not initialized
    */
    public boolean SetTouchType(boolean bUseTouch)
    {
        if(mPxSubViewCanvas != null)
        {
            // The result comes straight from the sub view; because false is also the
            // not-initialized fallback, a false return alone cannot tell the two cases apart.
            return mPxSubViewCanvas.SetTouchType(bUseTouch);
        }
        else if(mPxSubViewHD != null)
        {
            return mPxSubViewHD.SetTouchType(bUseTouch);
        }
        else
        {
            PxLog.Error("PxView need InitPxView first");
        }
        return false;
    }
    /*
   SetSyncModule
    bMainThread
    back false if not initialized
   */
    public boolean SetSyncModule(boolean bMainThread)
    {
        if(mPxSubViewCanvas != null)
        {
            return mPxSubViewCanvas.SetSyncModule(bMainThread);
        }
        else if(mPxSubViewHD != null)
        {
            return mPxSubViewHD.SetSyncModule(bMainThread);
        }
        else
        {
            PxLog.Error("PxView need InitPxView first");
        }
        return false;
    }
    /*
      LoadUrl
     strUrl
     back -1 if not initialized
    */
    public int LoadUrl(String strUrl)
    {
        if(mPxSubViewCanvas != null)
        {
            return mPxSubViewCanvas.LoadUrl(strUrl);
        }
        else if(mPxSubViewHD != null)
        {
            return mPxSubViewHD.LoadUrl(strUrl);
        }
        else
        {
            PxLog.Error("PxView need InitPxView first");
        }
        return -1;
    }
    /**
     * Forwards the byte buffer and strBaseDir unchanged to the active sub view and returns its int
     * result, or -1 when InitPxView has not run.
     */
    public int LoadData(byte[] bufferdata, String strBaseDir)
    {
        if(mPxSubViewCanvas != null)
        {
            return mPxSubViewCanvas.LoadData(bufferdata,strBaseDir);
        }
        else if(mPxSubViewHD != null)
        {
            return mPxSubViewHD.LoadData(bufferdata,strBaseDir);
        }
        else
        {
            PxLog.Error("PxView need InitPxView first");
        }
        return -1;
    }
    /*
     PostMessage
     For h5, send message strMessage
     back -1 if not initialized
    */
    public int PostMessage(String strMessage)
    {
        if(mPxSubViewCanvas != null)
        {
            return mPxSubViewCanvas.PostMessage(strMessage);
        }
        else if(mPxSubViewHD != null)
        {
            return mPxSubViewHD.PostMessage(strMessage);
        }
        else
        {
            PxLog.Error("PxView need InitPxView first");
        }
        // As with LoadUrl and LoadData, -1 is the not-initialized value, so a -1 coming back from
        // the sub view looks the same to the caller.
        return -1;
    }
    /*
    PostMessage
    For h5, send message strMessage to the view nToViewId
    back -1 if not initialized
    */
    public int PostMessage(String strMessage, int nToViewId)
    {
        if(mPxSubViewCanvas != null)
        {
            return mPxSubViewCanvas.PostMessage(strMessage,nToViewId);
        }
        else if(mPxSubViewHD != null)
        {
            return mPxSubViewHD.PostMessage(strMessage,nToViewId);
        }
        else
        {
            PxLog.Error("PxView need InitPxView first");
        }
        return -1;
    }
    /*
    SendMessage
    For h5, send message strMessage
    back value for string, "" if not initialized
    */
    public String SendMessage(String strMessage)
    {
        if(mPxSubViewCanvas != null)
        {
            return mPxSubViewCanvas.SendMessage(strMessage);
        }
        else if(mPxSubViewHD != null)
        {
            return mPxSubViewHD.SendMessage(strMessage);
        }
        else
        {
            PxLog.Error("PxView need InitPxView first");
        }
        // An empty string doubles as the not-initialized result, so an empty reply from the sub
        // view cannot be told apart from a missing sub view.
        return "";
    }
    /*
    SendMessage
    For h5, send message strMessage to the view nToViewId
    back value for string, "" if not initialized
    */
    public String SendMessage(String strMessage, int nToViewId)
    {
        if(mPxSubViewCanvas != null)
        {
            return mPxSubViewCanvas.SendMessage(strMessage,nToViewId);
        }
        else if(mPxSubViewHD != null)
        {
            return mPxSubViewHD.SendMessage(strMessage,nToViewId);
        }
        else
        {
            PxLog.Error("PxView need InitPxView first");
        }
        return "";
    }
    /*
      Close
      back -1 if not initialized
    */
    public int Close()
    {
        // Close only forwards; neither field is cleared, so methods called after Close still reach
        // the same sub view rather than the not-initialized fallbacks.
        if(mPxSubViewCanvas != null)
        {
            return mPxSubViewCanvas.Close();
        }
        else if(mPxSubViewHD != null)
        {
            return mPxSubViewHD.Close();
        }
        else
        {
            PxLog.Error("PxView need InitPxView first");
        }
        return -1;
    }
}
