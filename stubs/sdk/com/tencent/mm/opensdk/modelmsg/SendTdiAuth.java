package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * Stand-in for the WeChat OpenSDK: the answer to a TDI authorization, with its buffer.
 */
public class SendTdiAuth {
    public static class Resp extends BaseResp {
        public byte[] tdiAuthBuffer;

        @Override
        public int getType() {
            return 31;
        }
    }
}
