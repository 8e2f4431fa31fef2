package com.tencent.tdm.qimei.sdk;

/** Stand-in for the Qimei SDK's listener of an id that was not ready yet (see QimeiSDK). */
public interface IAsyncQimeiListener {
    void onQimeiDispatch(Qimei qimei);
}
