package com.bytedance.android.dy.sdk.api.service;

/**
 * DSService 内部 Function Check/Invoke 函数
 */
public abstract class DSServiceFunction {
    /**
     * Accepts every argument list by default; override to let DSService skip this function.
     */
    public boolean check(Object... params) {
        return true;
    }

    public abstract Object onInvoke(Object... params);
}
