package com.tencent.gcloud.gpm.cloudcontrol;

import com.tencent.gcloud.gpm.template.CCStrategyTemplate;

/**
 * The agent-wide gate in front of every module: each rule is on unless the cloud sends its name
 * with 0.
 */
public class GPMCCStrategy extends CCStrategyTemplate {
    @Override
    public boolean checkModuleEnabled() {
        return getBool("gpm", true);
    }

    @Override
    public boolean isFeatureEnabled(String rule) {
        return getBool(rule, true);
    }
}
