package com.syrotro.gcloud.msdk.pelronix.core.tools;

/**
 * Method ids of the messages Java sends to the JS modules. The ids are the wire contract with the
 * msdkpix scripts: lifecycle events ("android-lifecycle") count from 1 in the order below, and the
 * sensitive-info setters ("msdkpix-sensitive") from 1 likewise.
 */
public class JSMessageDefine {
    public enum LifeCycleMethod {
        onCreate(1),
        onNewIntent(2),
        onActivityCreated(3),
        onActivityStarted(4),
        onActivityResumed(5),
        onActivityPaused(6),
        onActivityStopped(7),
        onActivitySaveInstanceState(8),
        onActivityDestroyed(9),
        onActivityResult(10),
        onRequestPermissionsResult(11),
        onReceiveIntent(12);

        private final int value;

        LifeCycleMethod(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum SensitiveMethod {
        setCouldCollectSensitiveInfo(1),
        setSensitiveInfo(2),
        setCollectSensitiveInfo(3);

        private final int value;

        SensitiveMethod(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
