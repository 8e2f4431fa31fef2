/*
 * Delivers a broadcast token, or a failure that carries no details.
 */
package com.tencent.estvbc.callback;

import com.bytedance.android.openlive.broadcast.api.model.Token;

public interface DouyinTokenCallback {
    void onSuccess(Token token);

    void onFail();
}
