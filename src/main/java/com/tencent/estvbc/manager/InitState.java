package com.tencent.estvbc.manager;

/**
 * Where the SDK init stands. curState is written by the init flow on other threads, hence volatile.
 */
public class InitState {
    public static final int UNINITIALIZED = 0;
    public static final int INITIALIZING = 1;
    public static final int INITIALIZED = 2;

    public static volatile int curState = UNINITIALIZED;
}
