/*
 * Returns its params with "@" and the platform given at construction appended, ignoring
 * userPlatform.
 */
package com.syrotro.gcloud.msdk.pelronix.extend;

public class TestExtend {
    private final String platform;

    public TestExtend(String platform) {
        this.platform = platform;
    }

    public String echo(String params, String userPlatform) {
        return params + "@" + platform;
    }
}
