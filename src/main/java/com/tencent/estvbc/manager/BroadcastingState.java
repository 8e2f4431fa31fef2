/*
 * Integer markers for whether a broadcast is idle or live.
 */
package com.tencent.estvbc.manager;

public class BroadcastingState {
    public static int UNBROADCASTED = 0;
    public static int BROADCASTING = 1;
}
