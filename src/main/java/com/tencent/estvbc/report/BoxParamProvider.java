/*
 * Supplies the environment name to the trackLite reporter by mapping InitData.envId: 0 gives
 * "local", 1 gives "test" and 4 gives "pre", while 2 or any other value, e.g. 3, gives "pro". The
 * room, match and tournament IDs are always empty.
 */
package com.tencent.estvbc.report;

import com.tencent.box.trackLite.IParamProvider;
import com.tencent.estvbc.manager.InitData;

/**
 * 盒子 trackLite 上层扩展信息(被动提供)
 */
public class BoxParamProvider implements IParamProvider {

    @Override
    public String getEnv() {
        String env;
        switch (InitData.getInstance().envId) {
            case 0:
                env = "local";
                break;
            case 1:
                env = "test";
                break;
            case 4:
                env = "pre";
                break;
            case 2:
            default:
                env = "pro";
        }
        return env;
    }

    @Override
    public String getRoomID() {
        // 透传空字符串给 trackLite 上报
        return "";
    }

    @Override
    public String getMatchName() {
        // 透传空字符串给 trackLite 上报
        return "";
    }

    @Override
    public String getTournamentId() {
        // 透传空字符串给 trackLite 上报
        return "";
    }
}
