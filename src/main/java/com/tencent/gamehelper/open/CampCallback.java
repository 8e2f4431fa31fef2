package com.tencent.gamehelper.open;

/**
 * Result of an openCamp or sendMessage call, handed in by the host; code is an ErrorCode value and
 * msg may be null.
 */
public interface CampCallback {

    void onSuccess();

    void onFail(int code, String msg);
}
