/*
 * Delivers a broadcast token with its account info, or a failure that carries no details.
 */
package com.tencent.estvbc.callback;

import com.bytedance.android.openlive.broadcast.api.model.AccountInfoResp;
import com.bytedance.android.openlive.broadcast.api.model.Token;

public interface DouyinAccountDataCallback {
    void onSuccess(Token token, AccountInfoResp accountInfo);

    void onFail();
}
