package com.kwai.opensdk.sdk.model.base;

/**
 * Stand-in for the Kwai open SDK's response: the outcome of one request.
 */
public class BaseResp {
    public int errorCode;
    public String errorMsg;
    public String transaction;
    public String sessionId;

    public BaseResp(int errorCode, String errorMsg, BaseReq req) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.transaction = req.transaction;
        this.sessionId = req.sessionId;
    }
}
