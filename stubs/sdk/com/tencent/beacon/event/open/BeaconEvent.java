package com.tencent.beacon.event.open;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Beacon analytics SDK's event: app key, event code and parameters.
 */
public class BeaconEvent {
    private final String appKey;
    private final String code;
    private final Map<String, String> params;

    private BeaconEvent(Builder builder) {
        appKey = builder.appKey;
        code = builder.code;
        params = Collections.unmodifiableMap(new HashMap<>(builder.params));
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getCode() {
        return code;
    }

    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "BeaconEvent{appKey=" + appKey + ", code=" + code + ", params=" + params + "}";
    }

    public static class Builder {
        private String appKey;
        private String code;
        private Map<String, String> params = new HashMap<>();

        public Builder withAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder withCode(String code) {
            this.code = code;
            return this;
        }

        public Builder withParams(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public BeaconEvent build() {
            return new BeaconEvent(this);
        }
    }
}
