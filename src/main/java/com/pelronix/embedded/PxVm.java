package com.pelronix.embedded;

import com.pelronix.embedded.Native.PxEmbedNative;

/*
    Script virtual machine wrapper
 */
public class PxVm
{
    /**
     * Above 0 means a native VM exists. 0 means none, either never created or already destroyed.
     * Every call checks this before reaching native code.
     */
    private int mIntPxVmId = 0;
    /**
     * Read only when Init creates the VM.
     */
    private IPxVmListener mIPxVmListener = null;
    /*
        listener Listening event
     */
    public void SetPxVmListener(IPxVmListener listener) {mIPxVmListener = listener;}
    /*
             Init
            bAsyncMode
            nWaitMS
    */
    public void Init(boolean bAsyncMode, int nWaitMS) {
        // The VM is created only while none exists, so a second Init is ignored along with its
        // arguments. Set the listener before this call, because SetPxVmListener afterwards only
        // changes the field. This overload always passes false for attach mode.
        if(mIntPxVmId <= 0) {
            mIntPxVmId = PxEmbedNative.ScriptVMCreate(mIPxVmListener, bAsyncMode, false, nWaitMS);
        }
    }
    /*
           Init
          bAsyncMode
          Attach supports attach mode
          nWaitMS
     */
    public void Init(boolean bAsyncMode, boolean Attach,int nWaitMS) {
        if(mIntPxVmId <= 0) {
            mIntPxVmId = PxEmbedNative.ScriptVMCreate(mIPxVmListener, bAsyncMode, Attach, nWaitMS);
        }
    }

    /*
       VmId
       back VmId
    */
    public int VmId() {return mIntPxVmId;}
    /*
    Ticks the vm, -1 if not initialized
     */
    public int Tick()
    {
        // A missing VM returns -1 here without logging anything, unlike the other calls.
        int Ret = -1;
        if(mIntPxVmId > 0) {
            Ret = PxEmbedNative.ScriptVMFrameTick(mIntPxVmId);
        }
        return Ret;
    }
    /*
        strUrl
        File path
        nWaitMS The outer layer waits for the number of mS milliseconds
        back -1 if not initialized
     */
    public int DoFile(String strUrl, int nWaitMS)
    {
        int Ret = -1;
        if(mIntPxVmId > 0)
        {
            Ret = PxEmbedNative.ScriptVMDoFile(mIntPxVmId,strUrl, nWaitMS);
        }
        else
        {
            PxLog.Error("PxVm DoFile vm not init!!!!!");
        }
        return Ret;
    }

    /*
        dataBuffer Source code content
        chunk Source code name
        bModule Load the buffer as a module
        nWaitMS The outer layer waits for the number of mS milliseconds
        back -1 if not initialized
     */

    public int DoBuffer(byte[] dataBuffer,String chunk,boolean bModule, int nWaitMS)
    {
        if(mIntPxVmId > 0)
        {
            return PxEmbedNative.ScriptVMDoBuffer(mIntPxVmId, dataBuffer, chunk, bModule,nWaitMS);
        }
        else
        {
            PxLog.Error("PxVm DoBuffer vm not init!!!!!");
        }
        return -1;
    }

    /*
       strMessage MessageBody
     * The message receiver is this VM itself
       back -1 if not initialized
    */
    public int PostMessage (String strMessage)
    {
        if(mIntPxVmId > 0)
        {
            // The VM's own id is passed as both sender and receiver.
            return PxEmbedNative.ScriptVMPostMessage(mIntPxVmId,strMessage,mIntPxVmId);
        }
        else
        {
            PxLog.Error("PxVm PostMessage vm not init!!!!!");
        }
        return -1;
    }
    /*
    strMessage
    nToVmID
    back -1 if not initialized
    */
    public int PostMessage (String strMessage, int nToVmID)
    {
        if(mIntPxVmId > 0)
        {
            return PxEmbedNative.ScriptVMPostMessage(mIntPxVmId,strMessage,nToVmID);
        }
        else
        {
            PxLog.Error("PxVm PostMessage vm not init!!!!!");
        }
        return -1;
    }
    /*
    Thread-safe PostMessage to this VM itself
    strMessage
    back -1 if not initialized
    */
    public int PostMessageThreadSafe (String strMessage)
    {
        if(mIntPxVmId > 0)
        {
            return PxEmbedNative.ScriptVMPostMessageSafeThread(mIntPxVmId,strMessage,mIntPxVmId);
        }
        else
        {
            PxLog.Error("PxVm PostMessageThreadSafe vm not init!!!!!");
        }
        return -1;
    }
    /*
    Thread-safe PostMessage
    strMessage
    nToVmID
    back -1 if not initialized
    */
    public int PostMessageThreadSafe (String strMessage, int nToVmID)
    {
        if(mIntPxVmId > 0)
        {
            return PxEmbedNative.ScriptVMPostMessageSafeThread(mIntPxVmId,strMessage,nToVmID);
        }
        else
        {
            PxLog.Error("PxVm PostMessageThreadSafe vm not init!!!!!");
        }
        return -1;
    }
    /*
    SendMessage to this VM itself
    strMessage
    nWaitMS The outer layer waits for the number of mS milliseconds
    back "" if not initialized, otherwise the returned string
    */
    public String SendMessage(String strMessage, int nWaitMS)
    {
        if(mIntPxVmId > 0)
        {
            return PxEmbedNative.ScriptVMSendMessage(mIntPxVmId, strMessage, mIntPxVmId, nWaitMS);
        }
        else
        {
            PxLog.Error("PxVm SendMessage vm not init!!!!!");
        }
        return "";
    }
    /*
    strMessage
    nToVmID
    nWaitMS The outer layer waits for the number of mS milliseconds
    back "" if not initialized, otherwise the returned string

    */
    public String SendMessage(String strMessage, int nToVmID, int nWaitMS)
    {
        if(mIntPxVmId > 0)
        {
            return PxEmbedNative.ScriptVMSendMessage(mIntPxVmId, strMessage, nToVmID, nWaitMS);
        }
        else
        {
            PxLog.Error("PxVm SendMessage vm not init!!!!!");
        }
        return "";
    }
    /*
    Thread-safe SendMessage to this VM itself
    back "" if not initialized
    */
    public String SendMessageSafeThread (String strMessage, int nWaitMS)
    {
        if(mIntPxVmId > 0)
        {
            return PxEmbedNative.ScriptVMSendMessageSafeThread(mIntPxVmId, strMessage, mIntPxVmId, nWaitMS);
        }
        else
        {
            PxLog.Error("PxVm SendMessageSafeThread vm not init!!!!!");
        }
        return "";
    }
    /*
    Thread-safe SendMessage
    nToVmID
    nWaitMS The outer layer waits for the number of mS milliseconds
    back "" if not initialized
    */
    public String SendMessageSafeThread (String strMessage, int nToVmID, int nWaitMS)
    {
        if(mIntPxVmId > 0)
        {
            return PxEmbedNative.ScriptVMSendMessageSafeThread(mIntPxVmId, strMessage, nToVmID, nWaitMS);
        }
        else
        {
            PxLog.Error("PxVm SendMessageSafeThread vm not init!!!!!");
        }
        return "";
    }
    /**
     * Returns false and logs when no VM exists.
     */
    public boolean AttachCurrentThread()
    {
        if(mIntPxVmId > 0)
        {
            return PxEmbedNative.ScriptVMAttachCurrentThread(mIntPxVmId);
        }
        else
        {
            PxLog.Error("PxVm AttachCurrentThread vm not init!!!!!");
        }
        return false;
    }
    public boolean DetachCurrentThread()
    {
        if(mIntPxVmId > 0)
        {
            return PxEmbedNative.ScriptVMDetachCurrentThread(mIntPxVmId);
        }
        else
        {
            PxLog.Error("PxVm DetachCurrentThread vm not init!!!!!");
        }
        return false;
    }
    /*
    Close
    nWaitMS The outer layer waits for the number of mS milliseconds
    return -1 if not initialized
    */
    public int Close(int nWaitMS)
    {
        int Ret = -1;
        if(mIntPxVmId > 0)
        {
            // Close leaves the id in place, so the VM still counts as created. Init stays a no-op,
            // and other calls still reach native code with this id. Only Destroy releases the id.
            Ret = PxEmbedNative.ScriptVMFrameClose(mIntPxVmId,nWaitMS);
        }
        else
        {
            PxLog.Error("PxVm Close vm not init!!!!!");
        }
        return Ret;
    }
    public int Destroy(int nWaitMS)
    {
        int Ret = -1;
        if(mIntPxVmId > 0)
        {
            Ret = PxEmbedNative.ScriptVMDestroy(mIntPxVmId,nWaitMS);
            // The id is cleared whatever the native destroy returns. After that Init can create a
            // fresh VM, and all other calls fall back to their not-initialized results.
            mIntPxVmId = 0;
        }
        else
        {
            PxLog.Error("PxVm Destroy vm not init!!!!!");
        }
        return Ret;
    }
}
