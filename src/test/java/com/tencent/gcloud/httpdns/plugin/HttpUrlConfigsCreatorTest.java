/*
 * Checks which token createRecursiveConfigs decodes. A cloud token stored under KEY_DNS_HDK beats
 * the token passed in, which in turn beats ShadowPluginJni.defaultToken. Tokens are built by
 * ShadowPluginJni.token from a label, a hash and a JSON URL list, and the result exposes these as
 * mHash and mConfigs.
 */
package com.tencent.gcloud.httpdns.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tencent.gcloud.httpdns.config.GCloudCoreRemoteConfigProvider;
import com.tencent.gcloud.httpdns.core.config.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import httpdns.ShadowGCloudCoreRemoteConfigProvider;
import httpdns.ShadowPluginJni;

@RunWith(RobolectricTestRunner.class)
public class HttpUrlConfigsCreatorTest {
    @Test
    public void cloudTokenWinsOverUserTokenOverDefault() {
        // With this provider installed, the values put into
        // ShadowGCloudCoreRemoteConfigProvider.config are the ones read back.
        ConfigManager.setRemoteConfigProvider(new GCloudCoreRemoteConfigProvider());
        ShadowPluginJni.defaultToken = ShadowPluginJni.token("def", "h1", "[\"http://127.0.0.1:1/d\"]");
        String user = ShadowPluginJni.token("user", "h2", "[\"http://127.0.0.1:2/d\"]");
        try {
            ShadowGCloudCoreRemoteConfigProvider.config.put(ConfigManager.KEY_DNS_HDK,
                    ShadowPluginJni.token("cloud", "h3", "[\"http://127.0.0.1:3/d\"]"));
            // The cloud entry wins here, so the hash is h3 and not the user token's h2.
            assertEquals("h3", HttpUrlConfigsCreator.createRecursiveConfigs(user).mHash);

            ShadowGCloudCoreRemoteConfigProvider.config.remove(ConfigManager.KEY_DNS_HDK);
            // With the cloud entry removed, the user token wins and mConfigs lists its single URL.
            assertEquals("[http://127.0.0.1:2/d]", HttpUrlConfigsCreator.createRecursiveConfigs(user).mConfigs.toString());
            // A token that decodes to no URL list falls through to the default.
            assertEquals("h1", HttpUrlConfigsCreator.createRecursiveConfigs("a-h2-z").mHash);

            ShadowPluginJni.defaultToken = "";
            // With every source empty there is nothing to decode, and the result is null.
            assertNull(HttpUrlConfigsCreator.createRecursiveConfigs(""));
        } finally {
            // defaultToken is static, so it is cleared even when an assertion fails, keeping later
            // tests from seeing h1.
            ShadowPluginJni.defaultToken = "";
        }
    }
}
