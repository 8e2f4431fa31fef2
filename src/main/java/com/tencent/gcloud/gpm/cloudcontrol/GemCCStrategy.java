/*
 * Answers module and feature queries for the gem module, mostly by passing a per-rule key and the
 * value true to the inherited getBool. Some rules return a fixed constant, and any unknown rule
 * returns false without logging.
 */
package com.tencent.gcloud.gpm.cloudcontrol;

import com.tencent.gcloud.gpm.template.CCStrategyTemplate;

public class GemCCStrategy extends CCStrategyTemplate {

    public GemCCStrategy(){
        super();
    }

    /**
     * 方法 checkModuleEnabled
     *
     * @return boolean
     */
    @Override
    public boolean checkModuleEnabled() {

        // The module switch comes from the "gem" key, with true passed as the second argument.
        return getBool("gem", true);
    }

    @Override
    public boolean isFeatureEnabled(String rule) {

        switch (rule) {
            case "INIT": {
                return getBool("gem_init", true);
            }

            case "MARK_LEVEL_LOAD":
            case "MARK_LEVEL_LOAD_COMPLETED":
            case "MARK_LEVEL_FIN":
            // SAVE_FPS shares the "gem_start" key with the level rules, so one setting gates all
            // four.
            case "SAVE_FPS": {
                return getBool("gem_start", true);
            }

            case "POST_EVENT": {
                return getBool("gem_report_event", true);
            }

            case "POST_STEP_EVENT": {
                return getBool("gem_set_event", true);
            }

            case "DETECH_IN_TIMEOUT": {
                return getBool("gem_detect_in_timeout", true);
            }

            // These rules are always on here, ENABLED_DEBUG_MODE included.
            case "SET_SERVERINFO":
            case "ENABLED_DEBUG_MODE":
            case "SET_OPENID": {
                return true;
            }

            case "TAG_FUNC":
            case "CHECK_DECLS_BY_QCC":
            case "CHECK_DECLS_BY_QCC_SYNC":
            case "POST_VALUE_XX":
            case "POST_FRAME":
            case "POST_TRACK_STATE":
            case "DEF_DCLS":
            case "SET_QUALITY":
            case "POST_NETWORK_LATENCY":
            case "SET_VERSION_IDEN": {
                return false;
            }

            // Gives the same result as the explicit false group above.
            default: {
                return false;
            }
        }
    }
}
