package com.tencent.gcloud.gpm.gem.core.speed;

/**
 * Hands out the speed testers of this package.
 */
public final class SpeedTesters {
    private SpeedTesters() {
    }

    public static ISpeedTester createTcpSpeedTester() {
        return new TcpSpeedTester();
    }
}
