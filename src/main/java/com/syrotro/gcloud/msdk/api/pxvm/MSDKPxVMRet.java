package com.syrotro.gcloud.msdk.api.pxvm;

import com.syrotro.gcloud.msdk.api.MSDKRet;

/**
 * Result of a PxEntryLite page: the request it answers and the page's own message.
 */
public class MSDKPxVMRet extends MSDKRet {
    public int requestId;
    public String message = "";

    public MSDKPxVMRet(int methodNameID, int retCode, int thirdCode, String thirdMsg) {
        super(methodNameID, retCode, thirdCode, thirdMsg);
    }

}
