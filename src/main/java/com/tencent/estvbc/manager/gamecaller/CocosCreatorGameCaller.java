/*
 * Forwards each game message to a native host function, tagged with the client type fixed at
 * construction; any throwable from the native side is printed and swallowed.
 */
package com.tencent.estvbc.manager.gamecaller;

import com.tencent.estvbc.shadow.common.IGameCaller;

public class CocosCreatorGameCaller implements IGameCaller {
    private final int clientType;

    public CocosCreatorGameCaller(int clientType) {
        this.clientType = clientType;
    }

    @Override
    public void call(String message) {
        try {
            callHost(clientType, message);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public native static void callHost(int clientType, String message);
}
